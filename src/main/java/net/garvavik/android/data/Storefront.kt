/*
 * Groups storefront settings with its plan list and a pending RenewRequest that may be null; every
 * field must be given.
 */
package net.garvavik.android.data

data class Storefront(
    val resellerManaged: Boolean,
    val currency: String,
    val cardNumber: String,
    val cardHolder: String,
    val cryptoAvailable: Boolean,
    val supportId: String,
    val storefrontEnabled: Boolean,
    val renewTelegram: String,
    val plans: List<StorefrontPlan>,
    val pending: RenewRequest?,
)
