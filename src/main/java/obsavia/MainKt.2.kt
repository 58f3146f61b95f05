package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.FrameWindowScope
import obsavia.ui.DialogSpec
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Re-shows the window if it is hidden (bumping the reshow counter), brings it
 *  to front, then shows [spec] as the in-app dialog. */
private fun FrameWindowScope.showWindowAndAsk(
    windowReshown: MutableState<Int>,
    dialog: MutableState<DialogSpec?>,
    spec: DialogSpec
) {
    if (!window.isVisible) {
        window.isVisible = true
        // Bumped only when the window was hidden, matching the reopen listener's rule.
        windowReshown.value = windowReshown.value + 1
    }
    window.toFront()
    // The dialog is set after the window is visible and in front, so it appears on a showing
    // window.
    dialog.value = spec
}

private data class CloseGuardRequest(
    val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    val onExit: () -> Unit,
    val operationBusyState: MutableState<Boolean>,
    val windowHost: FrameWindowScope,
    val windowReshown: MutableState<Int>,
    val dialog: MutableState<DialogSpec?>,
)

/** Window-close guard: while a Git operation runs the window stays open with a
 *  notice; with dirty conflict drafts the user is asked to discard them and close;
 *  otherwise the app exits right away. */
private fun closeWindowGuarded(request: CloseGuardRequest) {
    /**
     * A running operation blocks closing even when drafts are dirty. Confirming does nothing, so
     * the window stays open.
     */
    if (request.operationBusyState.value) {
        request.windowHost.showWindowAndAsk(
            request.windowReshown,
            request.dialog,
            DialogSpec(
                title = t("Operation in progress", "操作正在执行"),
                message = t(
                    "Wait for the Git operation to finish before closing.",
                    "请等 Git 操作结束后再关闭。"
                ),
                confirm = t("Keep open", "保持打开"),
                onConfirm = { _, _ -> },
            )
        )
    } else if (request.conflictDrafts.values.any { it.dirty }) {
        // The app exits only on confirm; otherwise the window and drafts stay.
        request.windowHost.showWindowAndAsk(
            request.windowReshown,
            request.dialog,
            DialogSpec(
                title = t("Discard unsaved conflict drafts?", "放弃未保存的冲突草稿？"),
                message = t(
                    "Save the drafts before closing, or discard them and close.",
                    "关闭前请先保存草稿，或放弃草稿后关闭。"
                ),
                confirm = t("Discard and close", "放弃并关闭"),
                destructive = true,
                onConfirm = { _, _ -> request.onExit() },
            )
        )
    } else {
        request.onExit()
    }
}

private data class CloseReopenBridgeRequest(
    val onWindowCloseRequest: (() -> Unit) -> Unit,
    val closeWindow: State<() -> Unit>,
    val windowHost: FrameWindowScope,
    val windowReshown: MutableState<Int>,
    val dispose: DisposableEffectScope,
)

/** Registers the current close action for window close requests, routes the
 *  system Quit to the same action (after cancelling the quit itself) and re-shows
 *  the window when the app is reopened. Undone when the effect is disposed. */
private fun closeReopenBridge(request: CloseReopenBridgeRequest): DisposableEffectResult = with(request.dispose) {
    /**
     * The lambda reads closeWindow.value on each request rather than capturing it at registration,
     * so a recomposed close action takes effect without re-registering.
     */
    request.onWindowCloseRequest { request.closeWindow.value() }
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
        // The quit is always cancelled here, so the system never ends the app on its own; exiting
        // is left to the close action, which may keep the window open.
        desktop.setQuitHandler { _, response ->
            response.cancelQuit() // the close action decides whether to exit
            // invokeLater runs the close action on the Swing event thread after this handler
            // returns. The action is read from the State at that moment, so it is the latest one.
            SwingUtilities.invokeLater { request.closeWindow.value() }
        }
    }
    // Reopening the app (e.g. a Dock icon click) re-shows a hidden window and
    // brings it to front.
    val reopen = AppReopenedListener {
        // Runs on the Swing event thread because it changes window visibility and Compose state.
        SwingUtilities.invokeLater {
            if (!request.windowHost.window.isVisible) {
                request.windowHost.window.isVisible = true
                // The counter grows only when a hidden window is actually shown again, once per
                // reshow.
                request.windowReshown.value = request.windowReshown.value + 1
            }
            request.windowHost.window.toFront()
        }
    }
    /**
     * The listener is only added where reopen events are supported.
     */
    if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) {
        desktop.addAppEventListener(reopen)
    }
    onDispose {
        // A no-op replaces the handler, so a close request arriving after disposal does nothing.
        request.onWindowCloseRequest {}
        if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
            desktop.setQuitHandler(null)
        }
        desktop?.removeAppEventListener(reopen)
    }
}

/** Current value of the open-generation counter. */
private fun mainOpenGeneration(state: MutableState<Long>): Long = state.value

private fun writeOpenGeneration(state: MutableState<Long>, v: Long) { state.value = v }

/** Current history error message; null when there is none. */
private fun mainHistoryError(state: MutableState<String?>): String? = state.value

private fun writeHistoryError(state: MutableState<String?>, v: String?) { state.value = v }

private data class OpenAppRequest(
    val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    val dir: File,
    val quiet: Boolean,
    val minShowMs: Long,
    val reportSuccess: Boolean,
    val internalRefresh: Boolean,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val dialog: MutableState<DialogSpec?>,
    val operationBusy: MutableState<Boolean>,
    val openGeneration: MutableState<Long>,
    val loading: MutableState<*>,
    val commitListState: LazyListState,
    val historyLock: Mutex,
    val selected: MutableState<*>,
    val historyError: MutableState<String?>,
    val refsSeen: MutableState<*>,
    val previewContent: MutableState<*>,
    val view: MutableState<*>,
    val working: MutableState<*>,
    val stashes: MutableState<*>,
    val operation: MutableState<*>,
    val draftSession: MutableState<*>,
    val stashSelected: MutableState<*>,
    val changesFocus: MutableState<*>,
    val hoveredRef: MutableState<*>,
    val query: MutableState<*>,
    val preview: MutableState<*>,
    val branchDrop: MutableState<*>,
    val pullDialog: MutableState<*>,
    val menu: MutableState<*>,
    val scrollTarget: MutableState<*>,
    val net: MutableState<*>,
)

/** Clears all conflict drafts, then opens [OpenAppRequest.dir] again with the
 *  same options and the final flag set. */
private fun openAfterClear(request: OpenAppRequest) {
    /**
     * Drafts are cleared before reopening and cannot be restored.
     */
    request.conflictDrafts.clear()
    /**
     * Arguments are positional, so their order must match appOpen's parameters.
     */
    appOpen(
        request.conflictDrafts,
        request.scope,
        request.state,
        request.dialog,
        request.operationBusy,
        request.openGeneration,
        request.loading,
        request.commitListState,
        request.historyLock,
        request.selected,
        request.historyError,
        request.refsSeen,
        request.previewContent,
        request.view,
        request.working,
        request.stashes,
        request.operation,
        request.draftSession,
        request.stashSelected,
        request.changesFocus,
        request.hoveredRef,
        request.query,
        request.preview,
        request.branchDrop,
        request.pullDialog,
        request.menu,
        request.scrollTarget,
        request.net,
        request.dir,
        request.quiet,
        request.minShowMs,
        request.reportSuccess,
        request.internalRefresh,
        true
    )
}
