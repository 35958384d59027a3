package net.garvavik.android

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings store: the session (tokens, device id, last panel base, servers cache) and the
 * user's settings, in one SharedPreferences file bound by [init] from App.onCreate.
 * The defaults are the ones AppViewModel.resetSettings restores.
 */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("garvavik_prefs", Context.MODE_PRIVATE)
    }

    // ---------- session ----------
    var accessToken: String? by nullableString("access_token")
    var refreshToken: String? by nullableString("refresh_token")

    /** Logout drops the session only; settings and the device id stay. */
    fun clearTokens() {
        sp.edit().remove("access_token").remove("refresh_token").apply()
    }

    /** Created on first use and kept, so the panel sees one device across sign-ins. */
    val deviceId: String
        @Synchronized get() = sp.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("device_id", it).apply() }

    /** The panel base that answered last; "" until one has. */
    fun getActiveBase(): String = sp.getString("active_base", "") ?: ""
    fun setActiveBase(base: String) {
        sp.edit().putString("active_base", base).apply()
    }

    /** The last server list as the panel's JSON array text; null when none is cached. */
    var serversCache: String? by nullableString("servers_cache")
    var lastServerId: Int by int("last_server_id", -1)

    // ---------- settings ----------
    var autoConnectOnLaunch: Boolean by bool("auto_connect_on_launch", false)
    var autoReconnect: Boolean by bool("auto_reconnect", true)
    var autoFailover: Boolean by bool("auto_failover", true)
    var failoverFallbackGlobal: Boolean by bool("failover_fallback_global", true)
    var accentTheme: String by string("accent_theme", "violet")
    /** True once the user picked an accent, so a reseller brand accent no longer overrides it. */
    var accentUserSet: Boolean by bool("accent_user_set", false)
    var adBlock: Boolean by bool("ad_block", false)
    var ipv6: Boolean by bool("ipv6", false)

    /** Custom DNS as typed: a plain IP or an https resolver URL; "" uses the default resolvers. */
    val customDns: String by string("custom_dns", "")
    fun setCustomDns(v: String) {
        sp.edit().putString("custom_dns", v).apply()
    }

    /** Split tunnel: "off", "exclude" or "include" the [splitApps] package names. */
    var splitMode: String by string("split_mode", "off")
    var splitApps: Set<String> by stringSet("split_apps")
    var myIsps: Set<String> by stringSet("my_isps")
    /** Favourite server ids, as strings. */
    var favorites: Set<String> by stringSet("favorites")
    var theme: String by string("theme", "dark")
    var language: String by string("language", "fa")
    /** "auto", "off" or "aggressive". */
    var antiCensorMode: String by string("anti_censor_mode", "auto")
    /** LAN proxy sharing, with optional credentials ("" = open proxy). */
    var shareProxy: Boolean by bool("share_proxy", false)
    var shareUser: String by string("share_user", "")
    var sharePass: String by string("share_pass", "")

    // ---------- storage ----------
    private fun bool(key: String, def: Boolean) = pref({ sp.getBoolean(key, def) }) { putBoolean(key, it) }
    private fun int(key: String, def: Int) = pref({ sp.getInt(key, def) }) { putInt(key, it) }
    private fun string(key: String, def: String) = pref({ sp.getString(key, def) ?: def }) { putString(key, it) }
    private fun nullableString(key: String) = pref<String?>({ sp.getString(key, null) }) {
        if (it == null) remove(key) else putString(key, it)
    }
    // SharedPreferences must not see its returned set changed, so reads hand out a copy.
    private fun stringSet(key: String) = pref<Set<String>>({ sp.getStringSet(key, null)?.toSet() ?: emptySet() }) {
        putStringSet(key, it.toSet())
    }

    private fun <T> pref(read: () -> T, write: SharedPreferences.Editor.(T) -> Unit) =
        object : ReadWriteProperty<Prefs, T> {
            override fun getValue(thisRef: Prefs, property: KProperty<*>): T = read()
            override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) {
                val e = sp.edit()
                e.write(value)
                e.apply()
            }
        }
}
