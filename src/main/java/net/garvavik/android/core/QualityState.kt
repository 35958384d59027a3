package net.garvavik.android.core

/** Record probe quality onto state only when still CONNECTED. */
internal class QualityState(private val q: ConnQuality) : (ConnState) -> ConnState {
    /**
     * A late probe result is dropped once the state has left CONNECTED.
     */
    override fun invoke(s: ConnState): ConnState =
        if (s.status == ConnStatus.CONNECTED) s.copy(quality = q) else s
}
