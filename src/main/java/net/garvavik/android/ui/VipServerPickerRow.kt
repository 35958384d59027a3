/*
 * Item content for a lazy list of VIP servers, drawing one row per index. The list and the shared
 * row state are fixed at construction, and each call passes them with items[index] to
 * serverPickerListRowFor, which draws the row.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.garvavik.android.core.ConnState
import net.garvavik.android.data.ServerPublic

class VipServerPickerRow(
    private val items: List<ServerPublic>,
    private val vipExhausted: Boolean,
    private val vm: AppViewModel,
    private val isConnected: Boolean,
    private val conn: ConnState,
    private val mine: Set<String>,
    private val lang: String,
    private val onDone: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is not below items.size.
        serverPickerListRowFor(
            vipExhausted,
            vm,
            isConnected,
            conn,
            mine,
            lang,
            onDone,
            items[index],
        )
    }
}
