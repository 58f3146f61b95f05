/*
 * Closes the loaded repository when the owning Compose effect is disposed.
 */
package obsavia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RepoStateDisposable(private val state: MutableState<RepoState?>) : DisposableEffectResult {
    override fun dispose() {
        state.value?.repo?.close()
    }
}
