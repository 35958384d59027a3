package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The daily usage chart over the last 14 days. */
@Composable
fun UsageScreen(vm: AppViewModel, onBack: () -> Unit) {
    val lang = vm.language
    // Keyed on Unit, so usage loads once each time the screen is opened.
    LaunchedEffect(Unit) { vm.loadUsage() }
    // The 14 below must match takeLast(14) in UsageContent. Otherwise a larger day that is not
    // drawn would shrink every bar.
    val points = vm.usage
    // The bars scale to the largest of the days drawn; at least 1 so an all-zero history draws
    // empty bars instead of dividing by zero.
    val maxDay = points.takeLast(14).maxOfOrNull { it.bytesUp + it.bytesDown }?.coerceAtLeast(1L) ?: 1L

    // The whole column scrolls, which is why UsageContent lays out its bars in a plain Column.
    Column(Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { BackButtonContent(lang)(this) }
        ScreenTitle(tr(lang, "مصرف", "Usage"))
        Spacer(Modifier.height(12.dp))
        SurfaceCard { UsageContent(lang, vm, points, maxDay)() }
    }
}
