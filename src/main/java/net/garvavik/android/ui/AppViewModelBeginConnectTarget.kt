package net.garvavik.android.ui

import net.garvavik.android.data.ServerPublic

/**
 * Delegates target resolution to the model, so any failure from resolveTarget reaches the caller;
 * null when no server fits the choice.
 */
internal class AppViewModelBeginConnectTarget(private val model: AppViewModel) {
    suspend fun run(): ServerPublic? = model.resolveTarget()
}
