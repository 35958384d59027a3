/*
 * Carries an account's plan, expiry, status, device count against its limit, regular and VIP
 * traffic in bytes, and branding strings.
 */
package net.garvavik.android.data

/**
 * Defaulted fields can be left out when built, and the byte counters then start at zero.
 */
data class MeResponse(
    val username: String,
    val referralCode: String = "",
    val plan: String?,
    val nextPlan: String? = null,
    val expiresAt: String?,
    val status: String,
    val devices: Int,
    val deviceLimit: Int,
    val trafficUsedBytes: Long = 0,
    val trafficLimitBytes: Long = 0,
    val vipTrafficUsedBytes: Long = 0,
    val vipTrafficLimitBytes: Long = 0,
    val vipAccess: Boolean = false,
    val resellerManaged: Boolean = false,
    val brandA: String = "",
    val brandB: String = "",
    val brandAccent: String = "",
    val brandLogo: String = "",
    val supportId: String = "",
)
