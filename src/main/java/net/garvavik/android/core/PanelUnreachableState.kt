package net.garvavik.android.core

/** Stamp the panel-unreachable failure onto state. */
internal data object PanelUnreachableState : (ConnState) -> ConnState {
    /**
     * Unlike revocation, the revoked flag is left as it was.
     */
    override fun invoke(s: ConnState): ConnState =
        s.copy(status = ConnStatus.ERROR, message = "panel_unreachable")
}
