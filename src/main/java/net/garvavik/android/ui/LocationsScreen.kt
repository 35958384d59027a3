package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.core.ConnState
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.data.countryFromFlag
import net.garvavik.android.data.ispMatch

/**
 * The server picker: the auto pick, pinned favourites, the VIP group, then the other servers
 * grouped by location (region rank, then name), and a field to ask for a missing location.
 * Choosing a server or a location's auto pick calls onDone.
 */
@Composable
fun LocationsScreen(vm: AppViewModel, conn: ConnState, onDone: () -> Unit) {
    // Every list below is derived afresh each composition from the view model and the search
    // field.
    val lang = vm.language
    // Every visit measures afresh, so the pings shown match the network the user is on now.
    LaunchedEffect(Unit) { vm.testAllDelays() }
    // These states are remembered only while the screen is shown; opening it again starts
    // collapsed and unsearched.
    val query = remember { mutableStateOf("") }
    val reqLoc = remember { mutableStateOf("") }
    // Keyed by the location or city string; a missing entry means closed.
    val expandedLoc = remember { mutableStateMapOf<String, Boolean>() }
    val expandedCity = remember { mutableStateMapOf<String, Boolean>() }
    val showAllRows = remember { mutableStateMapOf<String, Boolean>() }
    val me = vm.me
    // The same limit VipGroupHead shows as "data used up": VIP access with a positive limit that
    // usage has reached.
    val vipExhausted = me != null && me.vipAccess && me.vipTrafficLimitBytes > 0L &&
        me.vipTrafficUsedBytes >= me.vipTrafficLimitBytes
    // Only CONNECTED counts as live; a server being connected to isn't marked.
    val isConnected = conn.status == ConnStatus.CONNECTED
    val mine = vm.myIsps
    // Trimmed, so a query of spaces alone counts as no search.
    val q = query.value.trim()
    val searching = q.isNotEmpty()
    // A search matches the server name, its location and city, or the country's name.
    val shown = if (!searching) vm.servers else vm.servers.filter { s ->
        listOfNotNull(s.name, s.country, locationOf(s), cityOf(s), countryFromFlag(s.flag))
            .any { it.contains(q, ignoreCase = true) }
    }
    // Pinned servers stay in their own group as well; the "p" and "v" key prefixes keep the two
    // entries of one server apart.
    val pinned = shown.filter { it.id.toString() in vm.favorites }
    // Only tier "vip" goes here; every other tier, null included, goes to the location groups.
    val vip = shown.filter { it.tier == "vip" }
    // Sorted by region rank, ties broken by group name.
    val groups = shown.filter { it.tier != "vip" }
        .groupBy { locationOf(it) }
        .toList()
        .sortedWith(compareBy(GroupRegionRankKey, GroupNameKey))

    // The list takes the height left under the header through weight(1f) and scrolls on its own.
    Column(Modifier.fillMaxSize().background(backgroundBrush).padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle(tr(lang, "انتخاب لوکیشن", "Choose a location"), Modifier.weight(1f))
            // The measurement started on entry is still running.
            if (vm.pinging) {
                CircularProgressIndicator(Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.height(10.dp))
        BrandField(query.value, SearchQueryChange(query), tr(lang, "جستجوی کشور، شهر یا سرور…", "Search country, city or server…"), false)
        Spacer(Modifier.height(10.dp))
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // Always first and always present, even when the search matches nothing.
            item(key = "auto") { ServerPickerAutoItem(vm, lang, onDone) }
            if (pinned.isNotEmpty()) {
                item(key = "pinned_head") { PinnedGroupHeader(lang) }
                // Pinned keys carry their own prefix, so a pinned server can also appear in its
                // usual group without a duplicate key.
                items(
                    pinned.size,
                    key = ItemKey(PinnedServerKey, pinned),
                    contentType = ItemContentType(DefaultContentType, pinned),
                    // The row pieces are classes with a composable invoke, called from a lambda: a class
                    // can't stand as a composable function value itself.
                    itemContent = { ServerPickerRow(pinned, vipExhausted, vm, isConnected, conn, mine, lang, onDone)(this, it) },
                )
            }
            // A VIP group still usable comes before the standard servers.
            if (vip.isNotEmpty() && !vipExhausted) {
                // Same key as the exhausted head below; only one of the two branches ever runs, so
                // the key stays unique.
                item(key = "vip_head") { VipGroupHead(vm, lang)(this) }
                items(
                    vip.size,
                    key = VipItemKey(VipServerKey, vip),
                    contentType = VipItemContentType(VipContentType, vip),
                    itemContent = { VipServerPickerRow(vip, vipExhausted, vm, isConnected, conn, mine, lang, onDone)(this, it) },
                )
            }
            if (groups.isNotEmpty()) {
                item(key = "standard_head") { StandardGroupHeader(lang) }
                // One item per location group; its rows are drawn inside, not as separate lazy
                // items.
                items(
                    groups.size,
                    key = ItemKeyAt(LocationGroupKey, groups),
                    contentType = ItemContentTypeAt(ItemNoContentType, groups),
                    itemContent = {
                        ServerPickerListItem(
                            groups, searching, expandedLoc, vm, lang, onDone, expandedCity, showAllRows,
                            vipExhausted, isConnected, conn, mine,
                        )(this, it)
                    },
                )
            }
            // Once the VIP data is used up its servers can't be picked, so the group sinks below
            // the ones that can.
            if (vip.isNotEmpty() && vipExhausted) {
                // Shares "vip_head" with the usable branch above; vipExhausted picks exactly one
                // of the two.
                item(key = "vip_head") { VipGroupHead(vm, lang)(this) }
                items(
                    vip.size,
                    key = ExhaustedVipItemKey(VipServerKey, vip),
                    contentType = ExhaustedVipItemContentType(ExhaustedVipContentType, vip),
                    itemContent = { VipServerPickerRow(vip, vipExhausted, vm, isConnected, conn, mine, lang, onDone)(this, it) },
                )
            }
            // Always last, after every group, whatever the search shows.
            item(key = "request_location") { ServerPickerLocationItem(lang, vm, reqLoc) }
        }
    }
}

/** Region rank of a location group's server, the rank the view model's auto pick uses. */
internal fun groupRegionRank(s: ServerPublic): Int = AppViewModel.regionRankOf(s)

/** Reads the requested-location field through its state holder. */
internal fun getReqLoc(state: MutableState<String>): String = state.value

/** Writes the requested-location field through its state holder. */
internal fun setReqLoc(state: MutableState<String>, value: String) {
    state.value = value
}

/** A location given as a two-letter code shows as its country's name; a city shows as it is. */
private fun placeName(loc: String, flag: String?): String =
    if (loc.length == 2) countryFromFlag(flag) ?: loc.uppercase() else loc

/** Green for a quick answer, red for a slow one, dim while unmeasured. */
private fun pingColor(ms: Int?): Color = when {
    // Under 200 ms is green, 200 to 599 normal, 600 and over red; e.g. 150, 450 and 600 ms take
    // the three colours.
    ms == null -> textMid
    ms < 200 -> Ok
    ms < 600 -> textHi
    else -> Danger
}

/**
 * The frame of a picker card: full width, tinted and outlined in the accent while [selected], the
 * TV focus ring, then the tap.
 */
private fun Modifier.pickerCard(shape: Shape, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    fillMaxWidth().clip(shape)
        .background(if (selected) accent.copy(alpha = 0.14f) else surface1)
        .border(1.dp, if (selected) accent else hair, shape)
        .tvFocusRing(shape)
        .clickable(enabled = enabled, onClick = onClick)

/** A section title in the picker list. */
@Composable
internal fun GroupHead(text: String) {
    Text(
        text,
        color = textMid,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/** The picker's top card: let the app choose the fastest server. */
@Composable
internal fun AutoCard(selected: Boolean, connected: Boolean, lang: String, onClick: () -> Unit) {
    Row(
        Modifier.pickerCard(RoundedCornerShape(16.dp), selected, onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⚡", fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(lang, "انتخاب خودکار", "Auto select"), color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(tr(lang, "سریع‌ترین سرور برای اینترنت تو", "The fastest server for your network"), color = textMid, fontSize = 12.sp)
        }
        // The check turns green when the auto pick is the live connection.
        if (selected) Text("✓", color = if (connected) Ok else accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Inside an open location or city: connect to its best server, chosen when connecting. */
@Composable
internal fun LocationAutoCard(loc: String, lang: String, selected: Boolean, onClick: () -> Unit) {
    // No flag is passed, so the name depends on loc alone.
    val name = placeName(loc, null)
    Row(
        Modifier.pickerCard(RoundedCornerShape(12.dp), selected, onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⚡", fontSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        Text(
            tr(lang, "بهترین سرورِ $name", "Best server in $name"),
            color = textHi,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        if (selected) Text("✓", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Header of a location or city: flag, name, server count, best ping, and open or closed. */
@Composable
internal fun LocationGroupHead(
    loc: String,
    flag: String?,
    servers: Int,
    bestPing: Int?,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.pickerCard(RoundedCornerShape(14.dp), false, onClick = onClick).padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A server without a flag gets an empty string.
        CircleFlag(flag ?: "", 30.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            placeName(loc, flag),
            color = textHi,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        Text(
            "$servers",
            color = textMid,
            fontSize = 12.sp,
            modifier = Modifier.clip(CircleShape).background(hair).padding(horizontal = 8.dp, vertical = 2.dp),
        )
        Spacer(Modifier.width(8.dp))
        // An unmeasured location shows a dash in the dim colour.
        Text(bestPing?.let { "$it ms" } ?: "—", color = pingColor(bestPing), fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Text(if (expanded) "▾" else "▸", color = textMid, fontSize = 14.sp)
    }
}

/** The small filled button beside the requested-location field. */
@Composable
internal fun PickerActionButton(modifier: Modifier, label: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button drops the accent gradient for a flat hair fill.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier.clip(shape)
            .background(if (enabled) accentBrush else SolidColor(hair), shape)
            .tvFocusRing(shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) OnAccent else textMid, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Rows shown in one open location or city before "show all" is needed. */
private const val PICKER_ROW_CAP = 5

/** The server rows of one location or city, capped until "show all" is tapped for its key. */
@Composable
internal fun serverPickerListCappedRows(
    showAllRows: SnapshotStateMap<String, Boolean>,
    lang: String,
    vipExhausted: Boolean,
    vm: AppViewModel,
    isConnected: Boolean,
    conn: ConnState,
    mine: Set<String>,
    onDone: () -> Unit,
    servers: List<ServerPublic>,
    capKey: String,
) {
    // A key never tapped is absent and counts as capped.
    val all = showAllRows[capKey] == true
    // take returns the whole list when it holds 5 or fewer servers.
    for (s in if (all) servers else servers.take(PICKER_ROW_CAP)) {
        // Keyed by id, so a row keeps its own state when "show all" or a new order shifts its
        // position.
        key(s.id) { serverPickerListRowFor(vipExhausted, vm, isConnected, conn, mine, lang, onDone, s) }
    }
    // Shown only past the cap; e.g. 8 servers show 5 rows and "Show all (8)". Once tapped it stays
    // open for that key while the screen lives.
    if (!all && servers.size > PICKER_ROW_CAP) {
        Text(
            tr(lang, "نمایش همه (${servers.size})", "Show all (${servers.size})"),
            color = accent,
            fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { showAllRows[capKey] = true }
                .padding(horizontal = 8.dp, vertical = 6.dp),
        )
    }
}

/** One server: flag, name, badges, ping and the pin star; a tap picks it and closes. */
@Composable
internal fun serverPickerListRowFor(
    vipExhausted: Boolean,
    vm: AppViewModel,
    isConnected: Boolean,
    conn: ConnState,
    mine: Set<String>,
    lang: String,
    onDone: () -> Unit,
    s: ServerPublic,
) {
    // A VIP server can't be picked once the VIP data is used up.
    val locked = s.tier == "vip" && vipExhausted
    // Selection follows vm.selected, set only by a tap here or elsewhere in the view model.
    val selected = vm.selected == s.id
    // Live needs both a connected status and a matching server id.
    val live = isConnected && conn.serverId == s.id
    // Pings are keyed by server id; a missing entry means not yet measured.
    val ping = vm.pings[s.id]
    val pinnedNow = s.id.toString() in vm.favorites
    // Alpha comes before the card, so a locked row fades as a whole; enabled = false blocks only
    // the row tap, not the star.
    Row(
        Modifier.alpha(if (locked) 0.5f else 1f)
            .pickerCard(RoundedCornerShape(14.dp), selected, enabled = !locked) { vm.selected = s.id; onDone() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleFlag(s.flag ?: "", 26.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(s.name, color = textHi, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (s.tier == "vip") Text("👑 VIP", color = accent, fontSize = 11.sp)
                if (ispMatch(s.isps, mine)) Text(tr(lang, "✓ مناسب اینترنت تو", "✓ Suits your ISP"), color = Ok, fontSize = 11.sp)
                if (live) Text(tr(lang, "● متصل", "● Connected"), color = Ok, fontSize = 11.sp)
                if (locked) Text(tr(lang, "حجم VIP تمام شد", "VIP data used up"), color = Danger, fontSize = 11.sp)
            }
        }
        Text(ping?.let { "$it ms" } ?: "—", color = pingColor(ping), fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        // The star has its own clickable, so it toggles the pin without selecting the server or
        // closing the picker.
        Text(
            if (pinnedNow) "★" else "☆",
            color = if (pinnedNow) accent else textMid,
            fontSize = 18.sp,
            modifier = Modifier.clip(CircleShape).clickable { vm.toggleFavorite(s.id) }.padding(6.dp),
        )
    }
}
