/*
 * Wraps the onOpenTickets lambda as a Function0 that simply calls it.
 */
package net.garvavik.android.ui

/** Opens tickets. */
internal class OpenTicketsClick(private val onOpenTickets: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        return onOpenTickets()
    }
}
