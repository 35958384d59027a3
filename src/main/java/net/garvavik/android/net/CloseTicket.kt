package net.garvavik.android.net

/** POST /api/tickets/{id}/close -- closes the ticket. */
internal suspend fun closeTicket(id: Int) {
    // The response body is discarded; only a thrown failure tells the caller the close did not
    // happen.
    ApiClient.authed("/api/tickets/$id/close", "POST")
}
