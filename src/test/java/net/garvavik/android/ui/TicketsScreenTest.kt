package net.garvavik.android.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import net.garvavik.android.DEAD_BASE
import net.garvavik.android.SignedInScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketsScreenTest : SignedInScreen() {
    @Test
    fun newTicketListedRepliedAnsweredAndClosed() {
        openFromSettings("Support & tickets").use {
            waitFor("You have no tickets yet.")
            compose.onNodeWithText("+ New ticket").performClick()
            // The first editable field is the subject, the second the body; the subject is padded
            // to check trimming.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("  No connection ")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("It drops after a minute")
            // Out of reach the form stays with the error; the next Send creates the one ticket.
            stand.bases(DEAD_BASE)
            compose.onNodeWithText("Send").performClick()
            waitFor("اتصال به سرور برقرار نشد", substring = true)
            stand.bases(panel.baseUrl)
            compose.onNodeWithText("Send").performClick()
            // The created ticket opens as its thread; subject and body reach the panel trimmed.
            waitFor("Send reply")
            compose.onNodeWithText("It drops after a minute").assertExists()
            // single() fails if the failed Send had also created a ticket.
            val t = panel.tickets("ana").single()
            assertEquals("No connection", t.subject)

            // In the thread the reply box is the only editable field.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("On every server")
            compose.onNodeWithText("Send reply").performClick()
            waitFor("On every server")
            // Both the opening body and the reply are stored as sent by the user.
            assertEquals(listOf("user", "user"), t.messages.map { it.sender })

            // Back in the list the ticket is there; opening it again fetches support's answer.
            panel.replyAsSupport(t.id, "Try another network")
            compose.onNodeWithText("‹ Back").performClick()
            compose.onNodeWithText("No connection").performClick()
            waitFor("Answered")
            // The answer may lie below the visible part of the thread.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Try another network"))
            compose.onNodeWithText("Support").assertExists()

            // Closing refetches the ticket: it shows closed and takes no more replies.
            compose.onNodeWithText("Close ticket").performClick()
            waitFor("Closed")
            compose.onNodeWithText("Send reply").assertDoesNotExist()
            // The panel's own record is closed, not only the screen.
            assertEquals("closed", t.status)
        }
    }
}
