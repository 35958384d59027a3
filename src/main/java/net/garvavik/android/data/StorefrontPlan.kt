/*
 * Holds one plan's terms as plain values; every field must be given, as none has a default.
 */
package net.garvavik.android.data

data class StorefrontPlan(
    val planId: Int,
    val name: String,
    val durationDays: Int,
    val trafficLimitBytes: Long,
    val vipAccess: Boolean,
    val deviceLimit: Int,
    val isEconomy: Boolean,
    val price: Double,
)
