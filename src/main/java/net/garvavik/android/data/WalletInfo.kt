/*
 * Holds a balance in a single currency together with its list of WalletTxn records.
 */
package net.garvavik.android.data

data class WalletInfo(val balance: Double, val currency: String, val transactions: List<WalletTxn>)
