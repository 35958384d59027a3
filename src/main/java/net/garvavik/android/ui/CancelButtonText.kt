/*
 * Supplies a button's row-scoped label as an object, showing small text in the Danger colour whose
 * wording tr picks from lang and the two given phrases.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * متن دکمهٔ «انصراف / تغییر پلن» درون StorefrontCard.
 */
internal class CancelButtonText(private val lang: String) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) {
        androidx.compose.material3.Text(tr(lang, "انصراف / تغییر پلن", "Cancel / change plan"),
            color = Danger, fontSize = 12.sp)
    }
}
