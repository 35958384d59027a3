package net.garvavik.android.ui

import android.content.Context

import kotlinx.coroutines.CoroutineScope

// Loads the launchable-app list for the split-tunnel screen.
internal class SplitTunnelAppsLoader(private val ctx: Context) {
  /**
   * The scope parameter is unused; the list comes entirely from loadLaunchableApps for this
   * context.
   */
  suspend operator fun invoke(scope: CoroutineScope): List<AppEntry> = loadLaunchableApps(ctx)
}
