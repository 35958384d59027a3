/*
 * Renders the Updates block of the settings screen from AppViewModel state. It reads three things
 * from the model: updateUpToDate, updateInfo and updateChecking. From them it builds a header with
 * the current version, an optional up-to-date line, an optional release card with a download
 * button, and a check button. All actions go through OpenUpdateUrl and ClearAndCheckUpdate, and
 * every label passes through tr with a Persian and an English variant.
 */
package net.garvavik.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Updates --------------------------------------------------------------

@Composable
internal fun SettingsUpdatesSection(
    lang: String,
    model: AppViewModel,
    context: Context
) {
    Column(Modifier.padding(16.dp)) {
        Text(tr(lang, "بروزرسانی", "Updates"),
            color = textHi, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // The version shown is a fixed literal, so it stays "2.5.4" whatever build is installed
        // until this line is edited.
        Text(tr(lang, "نسخه فعلی: ", "Current version: ") + "2.5.4",
            color = textMid, fontSize = 12.sp)

        // This flag and the updateInfo card below are checked independently, so if the model sets
        // both, both are drawn.
        if (model.updateUpToDate) {
            Spacer(Modifier.height(6.dp))
            Text(tr(lang, "آخرین نسخه را داری ✓", "You're up to date ✓"),
                color = accent, fontSize = 12.sp)
        }

        // The card exists only while updateInfo is non-null, and info is the non-null snapshot
        // used by the text and the click action.
        model.updateInfo?.let { info ->
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.10f))
                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                Column {
                    Text(
                        tr(lang, "نسخه جدید ${info.versionName} موجود است",
                                 "Update available: ${info.versionName}"),
                        color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                    // Empty or whitespace-only notes are skipped together with their spacer, so no
                    // blank gap appears under the title.
                    if (info.notes.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(info.notes, color = textHi, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    // A clickable Box rather than a button, so it has no disabled state and stays
                    // tappable whenever the card is shown.
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(accent)
                            // The release carries one download link (its url), opened from the
                            // passed Context.
                            .clickable(onClick = OpenUpdateUrl(context, info))
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        // The fixed dark text colour is drawn on the solid accent fill of this
                        // Box.
                        Text(tr(lang, "📥 دانلود نسخه جدید", "📥 Download update"),
                            color = Color(0xFF06231C), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // While a check runs the button is disabled and relabelled, which keeps a second check
        // from starting on top of the first. A manual check also reports "up to date".
        GradientButton(
            text = if (model.updateChecking)
                tr(lang, "در حال بررسی…", "Checking…")
            else tr(lang, "بررسی بروزرسانی", "Check for updates"),
            enabled = !model.updateChecking,
            onClick = ClearAndCheckUpdate(model)
        )
    }
}
