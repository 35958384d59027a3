/*
 * Supplies the app's outer frame and its bottom tab bar. TvFrame publishes the TV flag through
 * LocalTv to every screen drawn inside it and, on a TV, narrows the content. AppBottomNav turns a
 * tab string into three items and reports the tapped tab's string through onSelect, leaving the
 * caller to store it.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** True inside a TvFrame on a TV; Login reads it to offer TV pairing. */
val LocalTv = staticCompositionLocalOf { false }

/**
 * The app's backdrop. On a TV the content is kept to a centred column of phone width, so the
 * landscape screen doesn't stretch every row across it.
 */
@Composable
fun TvFrame(tv: Boolean, content: @Composable () -> Unit) {
    // LocalTv is a static local, so a change of tv recomposes the whole content rather than only
    // the places that read it.
    CompositionLocalProvider(LocalTv provides tv) {
        Box(Modifier.fillMaxSize().background(backgroundBrush), contentAlignment = Alignment.TopCenter) {
            if (tv) {
                // Only a maximum is set: content that fills its width gets 640 dp, centred by the
                // outer Box's TopCenter alignment, and a narrower screen keeps its own width.
                Box(Modifier.fillMaxHeight().widthIn(max = 640.dp)) { content() }
            } else {
                content()
            }
        }
    }
}

/** Bottom tabs: Connect (Home), Locations and Settings; "account" is shown under Settings. */
@Composable
fun AppBottomNav(tab: String, lang: String, onSelect: (String) -> Unit) {
    // One colour set, built each composition, is shared by all three items.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = accent,
        selectedTextColor = accent,
        indicatorColor = accent.copy(alpha = 0.15f),
        unselectedIconColor = textMid,
        unselectedTextColor = textMid,
    )
    NavigationBar(containerColor = ink2) {
        NavigationBarItem(
            selected = tab == "connect",
            onClick = { onSelect("connect") },
            icon = { Icon(Icons.Filled.Home, contentDescription = null) },
            label = { Text(tr(lang, "اتصال", "Connect")) },
            colors = colors,
        )
        NavigationBarItem(
            selected = tab == "locations",
            onClick = { onSelect("locations") },
            icon = { Icon(Icons.Filled.LocationOn, contentDescription = null) },
            label = { Text(tr(lang, "لوکیشن‌ها", "Locations")) },
            colors = colors,
        )
        // The Settings item lights up for "account" too, but tapping it always reports "settings",
        // so from the account view it returns to Settings.
        NavigationBarItem(
            selected = tab == "settings" || tab == "account",
            onClick = { onSelect("settings") },
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
            label = { Text(tr(lang, "تنظیمات", "Settings")) },
            colors = colors,
        )
    }
}
