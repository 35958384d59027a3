package net.garvavik.android.core

/** Connection-quality snapshot. */
data class ConnQuality(
    val pingMs: Int? = null,
    val jitterMs: Int? = null,
    val lossPct: Int = 0,
    val grade: String = "none",
)
