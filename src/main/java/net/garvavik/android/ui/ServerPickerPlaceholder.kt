package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Localized placeholder text for the requested-location field. */
@Composable internal fun ServerPickerPlaceholder(lang: String) { Text(tr(lang, "مثلاً ژاپن، برزیل…", "e.g. Japan, Brazil…"), fontSize = 12.sp) }
