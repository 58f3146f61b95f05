package obsavia

import androidx.compose.runtime.MutableState
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reveal [dir] in the OS file manager on the IO dispatcher. Success is silent; a failure is reported
 * in [netState] with the folder name and the error message. */
suspend fun revealDir(dir: File, netState: MutableState<NetStatus?>) {
    // Launching the file manager may block, so it runs off the UI thread.
    val failure = withContext(Dispatchers.IO) { revealError(dir) }
    if (failure != null) {
        // When the exception has no message, toString is used instead.
        netState.value = NetStatus(t("Couldn't show " + dir.name, "无法显示 " + dir.name), failure.message ?: failure.toString(), NetState.FAILED)
    }
}
