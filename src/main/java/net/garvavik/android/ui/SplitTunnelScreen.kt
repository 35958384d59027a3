package net.garvavik.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvavik.android.Prefs

/** One launchable app on the split-tunnel list. */
internal data class AppEntry(val label: String, val pkg: String)

/**
 * The apps with a launcher entry, without this app. An app with several launcher activities is
 * listed once, since the list is keyed by package name.
 */
internal fun loadLaunchableApps(ctx: Context): List<AppEntry> {
    /**
     * An app with several launcher activities yields one match per activity; distinctBy below
     * keeps the first label found for each package.
     */
    val pm = ctx.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .map { AppEntry(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
        .filter { it.pkg != ctx.packageName }
        .distinctBy { it.pkg }
        .sortedBy { it.label.lowercase() }
}

// The screen's two local helpers: each change is written to Prefs at once, so the tunnel reads
// it on its next start and it survives a restart.
internal fun setSplitTunnelMode(mode: MutableState<String>, m: String) {
    mode.value = m
    Prefs.splitMode = m
}

internal fun toggle(selected: MutableState<Set<String>>, pkg: String) {
    // Set plus and minus return a new set, so the state gets a value unequal to the old one and
    // the list recomposes.
    selected.value = if (pkg in selected.value) selected.value - pkg else selected.value + pkg
    // Written after the state, so Prefs always holds the same set the screen shows.
    Prefs.splitApps = selected.value
}

/** Split tunneling: the mode (off, exclude, include) and the apps it applies to. */
@Composable
fun SplitTunnelScreen(vm: AppViewModel, onBack: () -> Unit) {
    val lang = vm.language
    val ctx = LocalContext.current
    // Prefs is read once, when the screen enters composition; after that the helpers above keep
    // state and Prefs in step.
    val mode = remember { mutableStateOf(Prefs.splitMode) }
    val selected = remember { mutableStateOf(Prefs.splitApps) }
    // Null means the query is still running; an empty list means it finished and found no other
    // launchable app.
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    var query by remember { mutableStateOf("") }
    // The PackageManager query is slow on phones with many apps, so it runs off the main thread.
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { SplitTunnelAppsLoader(ctx)(this) } }

    Column(Modifier.fillMaxSize().background(ink).padding(16.dp)) {
        TextButton(onClick = onBack) { SplitTunnelBackLabel(lang)(this) }
        ScreenTitle(tr(lang, "تونل تفکیکی", "Split tunneling"))
        Spacer(Modifier.height(10.dp))
        SurfaceCard { SplitTunnelModeOptions(lang, mode)() }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { SearchPlaceholder(lang)() },
        )
        Spacer(Modifier.height(8.dp))
        // A delegated var cannot be smart-cast, so it is copied to a local first.
        val list = apps
        if (list == null) {
            LoadingSpinner()
        } else {
            val q = query.trim()
            // A blank query shows every app. Otherwise it matches label or package name, ignoring
            // case: "mail" finds both "Mail" and "com.x.mail".
            val shown = if (q.isEmpty()) list else list.filter {
                it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true)
            }
            // weight(1f) gives the list the height left in the Column, so it scrolls inside it.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), content = SplitTunnelList(shown, selected))
        }
    }
}
