/*
 * Shows the support-ticket area as one screen that swaps between three views: the ticket list, one
 * ticket's message thread, and a form for a new ticket. The view model's current ticket picks the
 * view whenever it is set; otherwise a local composing flag chooses between the form and the list.
 * Every action goes to AppViewModel: loading, opening, creating, replying and closing. Each view
 * reads back its tickets, ticketsLoading, ticketBusy and ticketError state, so the screen itself
 * holds only drafts and the composing flag. All three views show the same shared error line.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.data.Ticket

/** Shown name of a ticket status; an unknown status is shown as the panel sent it. */
private fun ticketStatus(lang: String, status: String): String = when (status) {
    "open" -> tr(lang, "باز", "Open")
    "answered" -> tr(lang, "پاسخ داده شده", "Answered")
    "closed" -> tr(lang, "بسته", "Closed")
    else -> status
}

/** Support tickets: the list, one ticket's thread, and a new ticket. */
@Composable
fun TicketsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val lang = vm.language
    // Local to this composition, so leaving the screen and coming back starts on the list again;
    // only the list's new-ticket button sets it to true.
    var composing by remember { mutableStateOf(false) }
    // Keyed on Unit, the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadTickets() }
    val current = vm.ticketCurrent

    Column(Modifier.fillMaxSize().background(ink).padding(16.dp)) {
        // Back steps out of a thread or the new-ticket form first, then closes the screen.
        TextButton(onClick = {
            when {
                // composing is cleared too because creating a ticket sets the current ticket while
                // composing is still true. Without this, back from that new thread would land on
                // an empty form instead of the list.
                current != null -> { vm.closeTicketView(); composing = false }
                composing -> composing = false
                else -> onBack()
            }
        }) { BackButtonContent(lang)(this) }
        // A created ticket becomes the current one, so the thread shows in place of the form.
        when {
            // current is checked first, so a thread shows even while composing is still true.
            current != null -> TicketThread(vm, lang, current)
            composing -> NewTicketForm(vm, lang)
            else -> TicketList(vm, lang) { composing = true }
        }
    }
}

@Composable
private fun TicketList(vm: AppViewModel, lang: String, onNew: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take the free width and pushes the new-ticket button to the
        // row's end.
        ScreenTitle(tr(lang, "تیکت‌های پشتیبانی", "Support tickets"), Modifier.weight(1f))
        TextButton(onClick = onNew) { Text(tr(lang, "+ تیکت جدید", "+ New ticket"), color = accent) }
    }
    TicketErrorText(vm)
    Spacer(Modifier.height(8.dp))
    val list = vm.tickets
    when {
        // The spinner shows only before any list has arrived; a reload while a list is held keeps
        // showing that list.
        list == null && vm.ticketsLoading -> LoadingSpinner()
        // A null list that is not loading, such as after a failed load, shows the same empty text
        // as an empty list, with the error line above it.
        list.isNullOrEmpty() -> Text(
            tr(lang, "هنوز تیکتی نداری.", "You have no tickets yet."),
            color = textMid,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 24.dp),
        )
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row's identity across reloads; ids must be unique in the
            // list, since LazyColumn rejects a repeated key.
            items(list, key = { it.id }) { t ->
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(surface1)
                        .clickable { vm.openTicket(t.id) }
                        .padding(12.dp),
                ) {
                    Text(t.subject, color = textHi, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // listOfNotNull drops a missing updatedAt, so an open ticket with no time
                    // reads "Open", and one with a time reads "Open · " followed by that time.
                    Text(
                        listOfNotNull(ticketStatus(lang, t.status), t.updatedAt).joinToString(" · "),
                        color = textMid,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun NewTicketForm(vm: AppViewModel, lang: String) {
    // Drafts live only in this composition and are lost when the form is left, including when a
    // sent ticket replaces it with its thread.
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    ScreenTitle(tr(lang, "تیکت جدید", "New ticket"))
    Spacer(Modifier.height(10.dp))
    BrandField(subject, { subject = it }, tr(lang, "موضوع", "Subject"), false)
    Spacer(Modifier.height(8.dp))
    BrandField(body, { body = it }, tr(lang, "پیام", "Message"), false, Modifier.height(160.dp), singleLine = false)
    Spacer(Modifier.height(10.dp))
    // Whitespace-only input counts as blank and keeps the button off; otherwise the text goes to
    // newTicket exactly as typed.
    GradientButton(
        text = tr(lang, "ارسال", "Send"),
        enabled = !vm.ticketBusy && subject.isNotBlank() && body.isNotBlank(),
        onClick = { vm.newTicket(subject, body) },
    )
    TicketErrorText(vm)
}

/**
 * The ColumnScope receiver lets the message list take weight(1f), so it fills the height left over
 * and the reply box stays at the bottom.
 */
@Composable
private fun ColumnScope.TicketThread(vm: AppViewModel, lang: String, t: Ticket) {
    // Keyed on the ticket id: opening another ticket starts an empty draft, while a refresh of the
    // same ticket keeps what was typed.
    var reply by remember(t.id) { mutableStateOf("") }
    // Only the exact status "closed" hides the close button and the reply box; any other status,
    // known or not, allows both.
    val closed = t.status == "closed"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t.subject, color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(ticketStatus(lang, t.status), color = textMid, fontSize = 11.sp)
        }
        if (!closed) {
            TextButton(onClick = { vm.closeTicket() }, enabled = !vm.ticketBusy) {
                Text(tr(lang, "بستن تیکت", "Close ticket"), color = Danger)
            }
        }
    }
    TicketErrorText(vm)
    Spacer(Modifier.height(8.dp))
    // The sender is "user" for this account's own messages; every other sender is support.
    LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // No key is given, so messages are tracked by their position in the list.
        items(t.messages) { m ->
            val mine = m.sender == "user"
            // Own messages sit at the start edge and support's at the end; Start and End follow
            // the layout direction, so the sides swap in right-to-left layouts.
            Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterStart else Alignment.CenterEnd) {
                Column(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (mine) accent.copy(alpha = 0.16f) else surface1)
                        .padding(10.dp),
                ) {
                    Text(
                        if (mine) tr(lang, "شما", "You") else tr(lang, "پشتیبانی", "Support"),
                        color = textMid,
                        fontSize = 10.sp,
                    )
                    Text(m.body, color = textHi, fontSize = 13.sp)
                    // A message with no createdAt gets no time line.
                    m.createdAt?.let { Text(it, color = textMid, fontSize = 9.sp) }
                }
            }
        }
    }
    if (!closed) {
        Spacer(Modifier.height(8.dp))
        BrandField(reply, { reply = it }, tr(lang, "پاسخ", "Reply"), false, singleLine = false)
        Spacer(Modifier.height(8.dp))
        // The click hands the current draft to replyTicket first and only then clears the field.
        GradientButton(
            text = tr(lang, "ارسال پاسخ", "Send reply"),
            enabled = !vm.ticketBusy && reply.isNotBlank(),
            onClick = { vm.replyTicket(reply); reply = "" },
        )
    }
}

@Composable
private fun TicketErrorText(vm: AppViewModel) {
    // Shows nothing while ticketError is null; a present error is passed through friendlyError
    // before display.
    vm.ticketError?.let { Text(friendlyError(it), color = Danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
}
