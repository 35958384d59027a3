package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Localized placeholder text for the requested-location field. */
@Composable internal fun ServerPickerPlaceholder(lang: String) { Text(tr(lang, "مثلاً ژاپن، برزیل…", "e.g. Japan, Brazil…")) }
