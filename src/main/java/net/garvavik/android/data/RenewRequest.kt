/*
 * Records one renewal: nullable plan name, payment method, amount, status, card last four and
 * invoice URL.
 */
package net.garvavik.android.data

data class RenewRequest(
    val id: Int,
    val planName: String?,
    val method: String,
    val amount: Double,
    val status: String,
    val cardLast4: String,
    val paidAtHint: String,
    val invoiceUrl: String,
)
