/*
 * Undoes desktop hooks when the owning Compose effect leaves composition. It clears the close
 * callback, the quit handler and the reopen listener.
 */
package obsavia

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

class DesktopListenersDisposable(
    private val registerClose: ((() -> Unit)?) -> Unit,
    private val desktop: Desktop?,
    private val reopen: AppReopenedListener,
) : DisposableEffectResult {
    /**
     * The isSupported checks matter because AWT Desktop throws UnsupportedOperationException for
     * unsupported actions.
     */
    override fun dispose() {
        registerClose(null)
        desktop?.let {
            if (it.isSupported(Desktop.Action.APP_QUIT_HANDLER)) it.setQuitHandler(null)
            // Only removes the exact listener instance given to the constructor.
            if (it.isSupported(Desktop.Action.APP_EVENT_REOPENED)) it.removeAppEventListener(reopen)
        }
    }
}
