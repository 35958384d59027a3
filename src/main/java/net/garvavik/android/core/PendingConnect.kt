package net.garvavik.android.core

/**
 * In-memory connect handoff.
 *
 * `config` is the tunnel config blob; `bypass` is the panel's bypass: an
 * anti-DPI profile (JSON, for BypassEngine) or a package list kept outside
 * the tunnel, or null = full tunnel. `kind` defaults to "normal";
 * `tier` defaults to "standard".
 */
object PendingConnect {
    /**
     * Each field is volatile on its own, so a reader can see one field updated before the others.
     */
    @Volatile var config: String? = null
    @Volatile var bypass: String? = null
    @Volatile var kind: String = "normal"
    @Volatile var tier: String = "standard"
}
