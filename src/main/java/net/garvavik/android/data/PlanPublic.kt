/*
 * Describes one plan's length in days, device and byte-traffic limits, price and VIP access.
 */
package net.garvavik.android.data

data class PlanPublic(
    val id: Int,
    val name: String,
    val durationDays: Int,
    val deviceLimit: Int,
    val trafficLimitBytes: Long,
    val price: Double,
    val vipAccess: Boolean,
)
