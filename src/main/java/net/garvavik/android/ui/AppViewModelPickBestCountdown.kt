/*
 * Runs the model's autoCountdownWait as a suspending step.
 */
package net.garvavik.android.ui

internal class AppViewModelPickBestCountdown(private val model: AppViewModel) {
    suspend fun run() {
        model.autoCountdownWait()
    }
}
