/*
 * Plain value holder describing one app version and whether it is flagged mandatory.
 */
package net.garvavik.android.data

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val mandatory: Boolean,
)
