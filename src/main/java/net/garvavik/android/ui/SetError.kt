/*
 * State transition to ERROR with the given message; server fields and the revoked flag keep their
 * values.
 */
package net.garvavik.android.ui

internal class SetError(private val msg: String?) : (net.garvavik.android.core.ConnState) -> net.garvavik.android.core.ConnState {
    override fun invoke(it: net.garvavik.android.core.ConnState) = it.copy(status = net.garvavik.android.core.ConnStatus.ERROR, message = msg)
}
