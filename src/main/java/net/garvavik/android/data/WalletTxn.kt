/*
 * Records one wallet transaction with its amount and the balance after it; ref is the only
 * nullable field.
 */
package net.garvavik.android.data

data class WalletTxn(val id: Int, val amount: Double, val balanceAfter: Double, val kind: String, val ref: String?, val createdAt: String)
