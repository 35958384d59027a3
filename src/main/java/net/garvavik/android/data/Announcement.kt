package net.garvavik.android.data

/** ---------------- Announcements ---------------- */
data class Announcement(
    val id: Int,
    val title: String,
    val body: String,
    val severity: String,
)
