package obsavia

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Move keyboard focus to the history column after the next frame. */
suspend fun focusHistoryAfterFrame(historyFocus: FocusRequester) {
    // Waits one frame so the history column exists before focus is requested.
    withFrameNanos {}
    historyFocus.requestFocus()
}
