/*
 * Builds a Storefront from /api/storefront on the IO dispatcher by reading its plans array into
 * StorefrontPlan items and adding top-level payment, support and reseller settings. Any pending
 * object is passed to parseRenew.
 */
package net.garvavik.android.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.data.Storefront
import net.garvavik.android.data.StorefrontPlan
import org.json.JSONArray

suspend fun ApiClient.getStorefront(): Storefront = withContext(Dispatchers.IO) {
    val j = authed("/api/storefront", "GET")
    // Unlike getPlans, a missing plans array becomes an empty JSONArray, so the loop runs zero
    // times and the other settings are still read.
    val arr = j.optJSONArray("plans") ?: JSONArray()
    val plans = mutableListOf<StorefrontPlan>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Each plan needs plan_id and name, or the call throws; deviceLimit defaults to 1 here,
        // not the 0 used for plans and the profile.
        plans.add(StorefrontPlan(
            planId = o.getInt("plan_id"),
            name = o.getString("name"),
            durationDays = o.optInt("duration_days", 0),
            trafficLimitBytes = o.optLong("traffic_limit_bytes", 0),
            vipAccess = o.optBoolean("vip_access", false),
            deviceLimit = o.optInt("device_limit", 1),
            isEconomy = o.optBoolean("is_economy", false),
            price = o.optDouble("price", 0.0)))
    }
    val resellerManaged = j.optBoolean("reseller_managed", false)
    val currency = j.optString("currency", "")
    val cardNumber = j.optString("card_number", "")
    val cardHolder = j.optString("card_holder", "")
    val cryptoAvailable = j.optBoolean("crypto_available", false)
    val supportId = j.optString("support_id", "")
    // This is the only flag that defaults to true when the key is absent; the others default to
    // false.
    val storefrontEnabled = j.optBoolean("storefront_enabled", true)
    val renewTelegram = j.optString("renew_telegram", "")
    // Pending stays null when the key is absent, and parseRenew runs only on an object that is
    // present.
    val pending = j.optJSONObject("pending")?.let { parseRenew(it) }
    Storefront(
        resellerManaged = resellerManaged,
        currency = currency,
        cardNumber = cardNumber,
        cardHolder = cardHolder,
        cryptoAvailable = cryptoAvailable,
        supportId = supportId,
        storefrontEnabled = storefrontEnabled,
        renewTelegram = renewTelegram,
        plans = plans,
        pending = pending)
}
