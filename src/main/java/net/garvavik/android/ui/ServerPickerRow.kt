package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import net.garvavik.android.core.ConnState
import net.garvavik.android.data.ServerPublic

class ServerPickerRow(
    private val items: List<ServerPublic>,
    private val vipExhausted: Boolean,
    private val vm: AppViewModel,
    private val isConnected: Boolean,
    private val conn: ConnState,
    private val mine: Set<String>,
    private val lang: String,
    private val dirty: Int,
    private val onDone: () -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma")
        // Bits 1–3 (mask 14) hold scope's change state; when unknown, the composer is asked: 4
        // means changed, 2 means the same.
        if ((changed and 14) ==
            0
        ) {
            changed = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 4–6 (mask 112) do the same for index: 32 means changed, 16 means the same.
        if ((changed and 112) ==
            0
        ) {
            changed = (if (composer.changed(index)) 32 else 16) or changed
        }
        // A value of 146 (2 | 16 | 128) means scope and index are both unchanged, so the row may
        // be skipped when the composer allows it.
        if ((changed and 731) ==
            146 &&
            composer.skipping
        ) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)",
                )
            }
            // The last argument forwards the stability bits of the server together with the
            // scope's change bits.
            serverPickerListRowFor(
                vipExhausted,
                vm,
                isConnected,
                conn,
                mine,
                lang,
                dirty,
                onDone,
                items[index],
                composer,
                ServerPublic.`$stable` or (((changed and 14) shr 3) and 14),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
