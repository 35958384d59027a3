/*
 * Draws one expandable location group for a lazy server picker, using the index the list passes in
 * to pick a location and its servers, which are then grouped by city. The location header toggles
 * the group. When the group is open, an auto-select card is shown if there is more than one
 * server, followed by either per-city sub-groups or capped server rows for the whole location.
 * Open or closed state and the show-all state live in the shared snapshot maps, keyed by location
 * or by "location|city". While searching, every level is forced open.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.garvavik.android.core.ConnState
import net.garvavik.android.data.ServerPublic

/** Renders one location group of the server picker list. */
class ServerPickerListItem(
    private val items: List<Pair<String, List<ServerPublic>>>,
    private val searching: Boolean,
    private val expandedLoc: SnapshotStateMap<String, Boolean>,
    private val vm: AppViewModel,
    private val lang: String,
    private val onDone: () -> Unit,
    private val expandedCity: SnapshotStateMap<String, Boolean>,
    private val showAllRows: SnapshotStateMap<String, Boolean>,
    private val vipExhausted: Boolean,
    private val isConnected: Boolean,
    private val conn: ConnState,
    private val mine: Set<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
          // The index must be within items, or this lookup throws.
          val (location, servers) = items[index]
          // Searching overrides the stored state. A location missing from the map reads as null,
          // which is not true, so it starts collapsed.
          val expanded = searching || (expandedLoc[location] == true)
          // groupBy keeps cities in the order their first server appears. For example, servers A
          // (city X), B (city Y), C (city X) become [(X, [A, C]), (Y, [B])], so multiCity is true.
          val byCity = servers.groupBy { cityOf(it) }.toList()
          val multiCity = byCity.size > 1
          Column(Modifier, Arrangement.Top, Alignment.Start) {
              // first() throws on an empty list, so every group needs at least one server.
              // bestPing is the lowest ping among servers that have an entry in vm.pings, or null
              // when none has one.
              LocationGroupHead(
                  loc = location,
                  flag = servers.first().flag,
                  servers = servers.size,
                  bestPing = servers.mapNotNull { vm.pings[it.id] }.minOrNull(),
                  expanded = expanded,
                  onClick = ToggleLocationExpanded(expandedLoc, location),
              )
              if (expanded) {
                  Row(
                      modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 8.dp),
                      horizontalArrangement = Arrangement.Start,
                      verticalAlignment = Alignment.Top,
                  ) {
                      // A thin accent rail. fillMaxHeight makes it as tall as the Row, which is
                      // set by the column beside it.
                      Box(
                          modifier = Modifier.width(2.dp).fillMaxHeight().background(accent.copy(alpha = 0.22f), RoundedCornerShape(2.dp))
                      )
                      Column(
                          modifier = Modifier.padding(start = 12.dp),
                          verticalArrangement = Arrangement.spacedBy(8.dp),
                          horizontalAlignment = Alignment.Start,
                      ) {
                          // A single server needs no auto choice. The card counts as selected only
                          // when auto mode is on and the auto target equals this location's name.
                          if (servers.size > 1) {
                              LocationAutoCard(
                                  loc = location,
                                  lang = lang,
                                  selected = vm.isLocationAuto && vm.locationAuto == location,
                                  onClick = SelectLocationAndDone(vm, location, onDone),
                              )
                          }
                          // With only one city, the city level is skipped and the rows are keyed
                          // by the location alone (see the else branch).
                          if (multiCity) {
                              for ((city, cityServers) in byCity) {
                                  // Pairing location and city keeps the same city name under two
                                  // locations from sharing expand or show-all state.
                                  val ckey = "${location}|${city}"
                                  // This reads as searching || (expandedCity[ckey] == true), so
                                  // search forces every city open, just as at the location level.
                                  val cexpanded = searching || expandedCity[ckey] == true
                                  Column(Modifier, Arrangement.Top, Alignment.Start) {
                                      LocationGroupHead(
                                          loc = city,
                                          flag = cityServers.first().flag,
                                          servers = cityServers.size,
                                          bestPing = cityServers.mapNotNull { vm.pings[it.id] }.minOrNull(),
                                          expanded = cexpanded,
                                          onClick = ToggleCityExpanded(expandedCity, ckey),
                                      )
                                      if (cexpanded) {
                                          Row(
                                              modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp),
                                              horizontalArrangement = Arrangement.Start,
                                              verticalAlignment = Alignment.Top,
                                          ) {
                                              // A lighter rail marks the city level, nested inside
                                              // the location rail.
                                              Box(
                                                  modifier = Modifier.width(2.dp).fillMaxHeight().background(accent.copy(alpha = 0.16f), RoundedCornerShape(2.dp))
                                              )
                                              Column(
                                                  modifier = Modifier.padding(start = 10.dp),
                                                  verticalArrangement = Arrangement.spacedBy(8.dp),
                                                  horizontalAlignment = Alignment.Start,
                                              ) {
                                                  // Selection here compares the auto target with the
                                                  // bare city name, not with ckey, so a city and a
                                                  // location with the same name would both show as
                                                  // selected.
                                                  if (cityServers.size > 1) {
                                                      LocationAutoCard(
                                                          loc = city,
                                                          lang = lang,
                                                          selected = vm.isLocationAuto && vm.locationAuto == city,
                                                          onClick = SelectCityAndClose(vm, city, onDone),
                                                      )
                                                  }
                                                  // The row cap for this city is tracked in
                                                  // showAllRows under ckey, so expanding one city's
                                                  // full list leaves other cities capped.
                                                  serverPickerListCappedRows(
                                                      showAllRows,
                                                      lang,
                                                      vipExhausted,
                                                      vm,
                                                      isConnected,
                                                      conn,
                                                      mine,
                                                      onDone,
                                                      cityServers,
                                                      ckey,
                                                  )
                                              }
                                          }
                                      }
                                  }
                              }
                          } else {
                              // With a single city, the show-all state is keyed by the plain
                              // location. This key cannot clash with the city keys, because those
                              // always contain "|".
                              serverPickerListCappedRows(
                                  showAllRows,
                                  lang,
                                  vipExhausted,
                                  vm,
                                  isConnected,
                                  conn,
                                  mine,
                                  onDone,
                                  servers,
                                  location,
                              )
                          }
                      }
                  }
              }
          }
    }
}
