/*
 * Holds the desktop Git client's entry point and its root composable: main picks the first
 * repository and builds the window, and MainContent creates every piece of UI state once as a
 * Compose state and passes those states to the top-level functions here. appOpen loads a
 * repository off the main thread and installs it under historyLock. A shared open-generation
 * counter lets a newer open or history load drop an older one. runOp runs each mutating Git
 * command behind the operationBusy gate, then calls appReloadWorking, which refreshes the working
 * tree, stashes and operation state and reopens history when the refs have moved. A watcher, a
 * poller and a fallback timer all reload through that same function.
 */
package obsavia

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import obsavia.git.Askpass
import obsavia.git.BranchForcePush
import obsavia.git.CommitInfo
import obsavia.git.CompareRequest
import obsavia.git.GitCli
import obsavia.git.GitFailure
import obsavia.git.GitOperation
import obsavia.git.GitRepo
import obsavia.git.GitResult
import obsavia.git.HistoryQuery
import obsavia.git.HistoryScopeException
import obsavia.git.NETWORK_TIMEOUT_SECONDS
import obsavia.git.OperationIntent
import obsavia.git.OperationKind
import obsavia.git.OperationPlan
import obsavia.git.OperationRequest
import obsavia.git.PullSettings
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.ResetMode
import obsavia.git.SearchResult
import obsavia.git.StashEntry
import obsavia.git.SubmoduleInfo
import obsavia.git.WorkingFile
import obsavia.git.WorktreeInfo
import obsavia.git.conflictSession
import obsavia.git.executePlan
import obsavia.git.matchesQuery
import obsavia.git.planOperation
import obsavia.git.pull
import obsavia.git.repoNameFromUrl
import obsavia.git.updateSubmodule
import obsavia.logic.TextDocument
import obsavia.platform.GlassWindow
import obsavia.platform.RememberWindowSize
import obsavia.platform.chooseDirectory
import obsavia.platform.initialWindowSize
import obsavia.service.AppRelease
import obsavia.service.AvailableUpdate
import obsavia.service.DOWNLOAD_PAGE
import obsavia.ui.CommandRegistry
import obsavia.ui.CommitDraft
import obsavia.ui.DialogHost
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.MenuEntry
import obsavia.ui.MenuHost
import obsavia.ui.MenuItem
import obsavia.ui.NetOp
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.ObsaViaTheme
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.Settings
import obsavia.ui.StatusBanner
import obsavia.ui.TextFocus
import obsavia.ui.UpdateBanner
import obsavia.ui.changes.ChangesView
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.changes.StashView
import obsavia.ui.changes.askStash
import obsavia.ui.describe
import obsavia.ui.describeAction
import obsavia.ui.history.CommitHistoryInsets
import obsavia.ui.history.Message
import obsavia.ui.isMac
import obsavia.ui.operationTitles
import obsavia.ui.panels.CommandPalette
import obsavia.ui.panels.CompareView
import obsavia.ui.panels.OperationPreview
import obsavia.ui.panels.PullDialog
import obsavia.ui.panels.WorktreesView
import obsavia.ui.preview.PreviewContent
import obsavia.ui.preview.PreviewView
import obsavia.ui.t
import obsavia.ui.tools.InsightsView
import java.awt.Desktop
import java.awt.Taskbar
import java.awt.desktop.AppReopenedListener
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import javax.swing.SwingUtilities
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Floor on the commits-pane width the user can drag it to. */
private val MinSidebarWidth = 200.dp
/** Ceiling on the commits-pane width the user can drag it to. */
private val MaxSidebarWidth = 440.dp

/** Keeps the startup splash on screen at least this long, so it doesn't flash. */
private const val STARTUP_MIN_SHOW_MS = 600L

/** How often the repo poller re-checks the working tree for changes. */
private const val POLL_INTERVAL_MS = 3_000L
/** Refreshes landing within this window of each other collapse into one (e.g. a
 *  watcher event immediately followed by its poller tick). */
private const val MIN_RELOAD_GAP_MS = 1_500L
/** Interval of the periodic fallback reload. */
private const val FALLBACK_RELOAD_MS = 30_000L

/**
 * Builds the window around MainContent. The first argument, when given, becomes the initial
 * repository, and the whole argument array is also handed on to MainContent.
 */
fun main(args: Array<String>) {
    // Set the app name early (before AWT initializes) so it also shows up in the
    // macOS menu bar and Dock.
    System.setProperty("apple.awt.application.name", AppIcon.name)

    // Open the repo passed as an argument, else the most recently opened one,
    // else the current shell directory.
    val initialRepo = args.firstOrNull()?.let { File(it) }
        ?: Settings.recentRepos.firstOrNull()?.let { File(it) }
        ?: File(System.getProperty("user.dir"))

    // Match the native window appearance to the app's theme.
    System.setProperty(
        "apple.awt.application.appearance",
        if (Palette.isDark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
    )
    // The saved width and height are plain numbers that are read as dp, so a stored 1200×800 opens
    // a window of 1200.dp by 800.dp.
    val savedSize = initialWindowSize()
    // This size is only the starting size for either window branch; RememberWindowSize inside root
    // handles the size from then on.
    val size = DpSize(savedSize.width.dp, savedSize.height.dp)

    // Declared up front so the lambda can capture it before it's assigned.
    var requestClose: (() -> Unit)? = null
    // Both window branches share this one composable, so they show the same content; each passes
    // in its own exitApplication as the exit callback.
    val root: @Composable FrameWindowScope.(exit: () -> Unit) -> Unit = { exit ->
        // Persisted window-size memory.
        RememberWindowSize(window)
        ObsaViaTheme {
            // setRequestClose stores MainContent's guarded close action in requestClose, which the
            // window close handlers read each time they run.
            MainContent(
                window = window,
                initialRepo = initialRepo,
                args = args,
                closeApp = exit,
                setRequestClose = { requestClose = it },
            )
        }
    }

    // Dock/taskbar icon, where the platform supports it.
    val appIcon = AppIcon.load()
    // The icon is set only when a taskbar exists and supports ICON_IMAGE, because AWT's Taskbar
    // throws UnsupportedOperationException for a feature the platform lacks.
    if (appIcon != null && Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
        // Leaving iconImage unset when no icon loads keeps the platform's default dock and taskbar
        // icon.
        Taskbar.getTaskbar().iconImage = appIcon
    }
    // application keeps the process alive until exitApplication runs, which happens either
    // directly or through the exit lambda passed into root.
    application {
        // On macOS the custom GlassWindow is used; every other platform gets the stock Compose
        // Window with an icon painter.
        if (isMac) {
            // GlassWindow gets the title, the starting size and the close callback as positional
            // arguments, followed by its content.
            GlassWindow(
                AppIcon.name,
                size,
                {
                    // requestClose is read when the close request arrives, not when the lambda is
                    // built. Once MainContent has registered its guard, closing goes through the
                    // busy and draft checks; before that (null) the app just exits.
                    val close = requestClose
                    // After MainContent's effect is disposed, requestClose holds an empty lambda
                    // rather than null, so a close request then does nothing.
                    if (close != null) close() else exitApplication()
                },
            ) {
                // Here exit is exitApplication, which MainContent calls as closeApp once the close
                // guard allows it.
                root { exitApplication() }
            }
        } else {
            // The converted bitmap is remembered, so it is not rebuilt on every recomposition; a
            // null appIcon leaves icon null and the window uses its default.
            val icon = appIcon?.let { remember { BitmapPainter(it.toComposeImageBitmap()) } }
            // The close handler here is the same read-at-call-time dispatch as in the macOS
            // branch.
            Window(
                onCloseRequest = {
                    val close = requestClose
                    if (close != null) close() else exitApplication()
                },
                state = rememberWindowState(size = size),
                title = AppIcon.name,
                icon = icon,
            ) {
                // Same root content as on macOS, with exitApplication as the exit callback.
                root { exitApplication() }
            }
        }
    }
}

/** Default selection: the checked-out (HEAD) commit, else the first non-stash commit, else the first commit. */
fun defaultSelection(commits: List<CommitInfo>, headId: String?): CommitInfo? =
    commits.firstOrNull { it.id == headId } ?: commits.firstOrNull { !it.isStash } ?: commits.firstOrNull()

/**
 * Opens [dir] as the current repository. Unsaved conflict drafts of another repository are
 * only dropped after the user confirms; a newer open request supersedes older ones.
 */
fun appOpen(
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    scope: CoroutineScope,
    state: MutableState<RepoState?>,
    dialog: MutableState<DialogSpec?>,
    operationBusy: MutableState<Boolean>,
    openGeneration: MutableState<Long>,
    loading: MutableState<Boolean>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    refsSeen: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    net: MutableState<NetStatus?>,
    dir: File,
    quiet: Boolean = false,
    minShowMs: Long = 0L,
    reportSuccess: Boolean = false,
    internalRefresh: Boolean = false,
    discardDrafts: Boolean = false,
) {
    // discardDrafts is true only on the retry made from the confirm dialog below, or from
    // openAfterClear, so the user is asked at most once per request.
    if (!discardDrafts) {
        // The current state is read once so the comparison below uses a single snapshot.
        val s = state.value
        // Canonical paths make the same folder reached through a symlink or a relative path count
        // as the current repository, and reopening the current repository never prompts. With no
        // repository open, currentTree is null, so any dir counts as a switch.
        val currentTree = s?.repo?.workTree?.canonicalFile
        // The prompt appears only when switching repositories and at least one conflict draft is
        // dirty; clean drafts are dropped silently later on.
        if (currentTree != dir.canonicalFile && conflictDrafts.values.any { it.dirty }) {
            // The confirm callback calls appOpen again with every original argument and
            // discardDrafts = true. The drafts themselves are cleared only when the new repository
            // is installed.
            dialog.value = DialogSpec(
                title = t("Discard conflict drafts?", "放弃冲突草稿？"),
                message = t("Save the drafts before switching repositories, or discard them.", "切换仓库前请先保存草稿，或放弃这些草稿。"),
                confirmLabel = t("Discard and switch", "放弃并切换"),
                destructive = true,
                onConfirm = { _, _ ->
                    appOpen(
                        conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading,
                        commitListState, historyLock, selected, historyError, refsSeen, previewContent, view,
                        working, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef,
                        query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
                        dir, quiet, minShowMs, reportSuccess, internalRefresh, discardDrafts = true
                    )
                }
            )
            // Returning here leaves loading and openGeneration untouched, so nothing is superseded
            // until the user confirms.
            return
        }
    }
    // While a Git operation holds operationBusy, opens started by the user are dropped. runOp's
    // own history refresh passes internalRefresh = true to get past this gate.
    if (operationBusy.value && !internalRefresh) return
    // Each accepted open bumps the counter, and the value captured next marks this request.
    // Example: opens of A and then B get generations 5 and 6; when A finishes, 5 ≠ 6, so A's
    // repository is closed and thrown away.
    openGeneration.value = openGeneration.value + 1
    // The generation is captured before launching; showHistoryOf bumps the same counter, so a
    // history switch also makes this open stale.
    val generation = openGeneration.value
    // loading is set before the coroutine starts, so runOp, startPull and the others see it as
    // busy at once.
    loading.value = true
    scope.launch {
            // Timing starts inside the coroutine, so minShowMs counts from when the work begins.
            val startedAt = System.currentTimeMillis()
            loading.value = true
            try {
                // The old state is read before loading so the selection and scroll position can be
                // carried across a refresh.
                val oldState = state.value
                // The ids that must stay loaded: the key of the last visible row in the commit
                // list (taken only when that key is a String) and the selected commit's id.
                val requestedCommits = buildList {
                    commitListState.layoutInfo.visibleItemsInfo.lastOrNull()?.key.let { it as? String }?.let { add(it) }
                    selected.value?.id?.let { add(it) }
                }
                // requestedCount is one past the highest old index among those ids, so a refresh
                // loads at least as far as the user had scrolled. Example: last visible row at
                // index 149 and selection at 20 give 150. With no old state or no known id it is
                // 0.
                val requestedCount = oldState?.let { s ->
                    requestedCommits.mapNotNull { s.indexById[it] }.maxOrNull()?.plus(1) ?: 0
                } ?: 0
                // These holders act as out-parameters: newRepoState fills one with the refs
                // snapshot it saw and the other with the README document it found.
                val observedRefs = Ref.ObjectRef<String?>()
                val openedReadme = Ref.ObjectRef<TextDocument?>()
                // Opening runs on the IO dispatcher; any exception it throws goes to the catch
                // below, with the repository left unchanged.
                val opened = withContext(Dispatchers.IO) { newRepoState(dir, observedRefs, oldState, requestedCount, requestedCommits, openedReadme) }
                // Elapsed time since the coroutine started, used only for the minimum show time.
                val elapsed = System.currentTimeMillis() - startedAt
                // Example: with minShowMs 600 and a 200 ms load, this waits another 400 ms; loads
                // that take longer than minShowMs, or the default 0, do not wait.
                if (elapsed < minShowMs) delay(minShowMs - elapsed)
                // A quick staleness check before taking the lock; a stale result closes its own
                // repository so its handle is released.
                if (generation != openGeneration.value) { opened.repo.close(); return@launch }
                // Checked again under historyLock because a newer open, showHistoryOf or loadMore
                // may have changed the state while this one waited for the lock. The swap and the
                // close of the old repository happen together under the lock.
                val replaced = historyLock.withLock {
                    // Same generation test as above, now made while no other history writer can
                    // run.
                    if (generation != openGeneration.value) {
                        // Closes the freshly opened repository, since it will never be installed.
                        opened.repo.close()
                        // false tells the caller the state was not replaced.
                        return@withLock false
                    }
                    // The previous repository is closed before the new state is published, so at
                    // most one is open through this state.
                    state.value?.repo?.close()
                    // Publishing the new state recomposes everything that reads it and restarts
                    // the effects keyed on the repository.
                    state.value = opened
                    // true means this open won and the rest of the UI update goes ahead.
                    true
                }
                // When superseded nothing else is touched; the finally block also leaves loading
                // alone, because the newer generation owns it.
                if (!replaced) return@launch
                // A successful open clears any earlier history-scope error.
                historyError.value = null
                // refsSeen records the refs snapshot seen with this load; appReloadWorking
                // compares later snapshots against it to decide whether history must be reopened.
                refsSeen.value = observedRefs.element
                // Only repositories with a work tree go into the recent list.
                opened.repo.workTree?.let { Settings.addRecentRepo(it.path) }
                // The commit list of the page that was just loaded; the selection below is chosen
                // from it.
                val openedCommits = opened.result.commits
                // A refresh of the same git directory keeps the selection and the per-repository
                // UI state; opening a different directory counts as a switch.
                val preserveSelection = oldState?.repo?.repository?.directory == opened.repo.repository.directory
                // On a refresh the old selection is kept by id if that commit is still among the
                // loaded commits, otherwise defaultSelection picks HEAD, then the first non-stash
                // commit, then the first commit. On a switch defaultSelection is always used.
                selected.value = if (preserveSelection) selected.value?.let { old -> openedCommits.firstOrNull { it.id == old.id } } ?: defaultSelection(openedCommits, opened.headId) else defaultSelection(openedCommits, opened.headId)
                // Only a switch touches the preview; a refresh leaves the preview and the current
                // view alone.
                if (!preserveSelection) {
                    // The README document that newRepoState found, if any.
                    val readme = openedReadme.element
                    // A found README is shown as a document preview; without one the preview
                    // content becomes null.
                    previewContent.value = readme?.let { PreviewContent.Document(it) }
                    // The view follows the preview: it moves to PREVIEW when there is something to
                    // show, and leaves PREVIEW for HISTORY when there is not, because the view
                    // switcher hides PREVIEW without content.
                    if (previewContent.value != null) view.value = MainView.PREVIEW
                    else if (view.value == MainView.PREVIEW) view.value = MainView.HISTORY
                }
                // A switch resets every piece of state that belongs to one repository, so nothing
                // from the old repository is shown against the new one.
                if (!preserveSelection) {
                    // The working files and stashes are emptied until the next appReloadWorking
                    // fills them for the new repository.
                    working.value = emptyList()
                    stashes.value = emptyList()
                    // The operation in progress and its draft session are cleared together, so the
                    // session comparison in appReloadWorking starts fresh.
                    operation.value = null
                    draftSession.value = null
                    // Selections, focus and hover from the old repository are cleared.
                    stashSelected.value = null
                    changesFocus.value = null
                    hoveredRef.value = null
                    // The search query is cleared, which also makes the search effect drop its
                    // filtered and search results.
                    query.value = ""
                    // Any operation preview, pending branch drop or pull dialog started in the old
                    // repository is closed.
                    preview.value = null
                    branchDrop.value = null
                    pullDialog.value = false
                    // Clearing here is safe for the user's work, because dirty drafts either did
                    // not exist or were confirmed away by the prompt above.
                    conflictDrafts.clear()
                    // Open dialogs and menus are closed, since their actions captured the old
                    // repository.
                    dialog.value = null
                    menu.value = null
                    // Setting scrollTarget makes MainContent's scroll effect bring the new
                    // selection into view.
                    scrollTarget.value = selected.value?.id
                }
                // Only reloadRepo (the refresh command) asks for a success banner; startup,
                // switches and background reopens stay silent.
                if (reportSuccess) {
                    // The success banner's wording depends on whether this was a refresh of the
                    // same directory or a newly opened repository.
                    net.value = NetStatus(
                        message = if (preserveSelection) {
                            // Shown when preserveSelection is true, that is, the same git
                            // directory was reloaded.
                            t("Repository refreshed", "仓库已刷新")
                        } else {
                            // Shown when a different repository, or the first one, was opened.
                            t("Repository opened", "仓库已打开")
                        },
                        detail = opened.repo.displayName,
                        state = NetState.DONE
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation still propagates; on the JVM
                // the coroutine CancellationException is this same java.util.concurrent class.
                if (e is CancellationException) throw e
                // A HistoryScopeException also goes into historyError, which the history pane
                // shows above the list, but only while this open is still the newest.
                if (e is HistoryScopeException && generation == openGeneration.value) historyError.value = e.message
                // quiet hides the failure banner except for history-scope errors, and a stale open
                // never shows one. appReloadWorking passes quiet = true for its background reopen.
                if ((!quiet || e is HistoryScopeException) && generation == openGeneration.value) net.value = NetStatus(
                    message = t("Couldn't open repository", "打开仓库失败"),
                    detail = e.message ?: e.toString(),
                    state = NetState.FAILED
                )
            } finally {
                // Only the newest open clears loading, so an older open that fails or is
                // superseded cannot hide the progress of a newer one.
                if (generation == openGeneration.value) loading.value = false
            }
    }
}

/**
 * Runs [op] through [runOp] under a running [NetStatus] labelled [running]; the result is
 * described with [running] and [done], and [completed] is handed on to [runOp].
 */
private fun startAction(
    cli: GitCli?,
    workTree: File,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    running: String,
    done: String,
    op: (GitCli) -> GitResult,
    completed: (Boolean) -> Unit,
) {
    // Differs from startActionWithErrors only in quiet = true, so keep the other arguments
    // of the two in step. The banner detail is left blank and running is the only label. Both
    // running and done are passed to describeAction so it can word the outcome. refreshHistory =
    // false is passed explicitly rather than taken from runOp's default.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        running = NetStatus(running, "", NetState.RUNNING),
        finish = { describeAction(running, done, it) },
        refreshHistory = false,
        onCompleted = completed,
        quiet = true,
        op = op,
    )
}

/**
 * Like [startAction], with [runOp]'s error reporting turned on.
 */
private fun startActionWithErrors(
    cli: GitCli?,
    workTree: File,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    running: String,
    done: String,
    op: (GitCli) -> GitResult,
    completed: (Boolean) -> Unit,
) {
    // Same as startAction apart from quiet = false. Any change to the shared arguments has to
    // be made in both places.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        running = NetStatus(running, "", NetState.RUNNING),
        finish = { describeAction(running, done, it) },
        refreshHistory = false,
        onCompleted = completed,
        quiet = false,
        op = op,
    )
}

/**
 * Pulls with [settings], showing `remote/branch` in the running banner; everything else
 * uses [runOp]'s defaults.
 */
private fun runPull(
    cli: GitCli?,
    workTree: File?,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    settings: PullSettings,
) {
    // The detail reads remote and branch joined by a slash, e.g. remote "origin" and branch "main"
    // give "origin/main". The shimmering banner marks network work, which the plain action banners
    // do not. refreshHistory, onCompleted and quiet are left to runOp's defaults, so changing
    // those defaults changes how pulls behave.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        running = NetStatus(
            NetOp.PULL.running, "${settings.remote}/${settings.branch}", NetState.RUNNING,
            shimmer = true,
        ),
        finish = { describe(NetOp.PULL, it) },
        op = { pull(settings) },
    )
}

/**
 * Entry for pulling: reads the saved pull settings off the main thread, then opens the pull
 * dialog when there are none, or pulls with them right away.
 */
private fun startPull(
    cli: GitCli?,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    workTree: File?,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
) {
    // Without a CLI no repository is open, so there is nothing to pull.
    if (cli == null) return
    // The CLI is captured under its own name for the background block below.
    val git = cli
    // Nothing starts while another operation or a load is running.
    if (operationBusy.value || loading.value) return
    // The config read happens in a coroutine so the UI thread never waits on a git process.
    scope.launch {
        // Read the saved settings on IO, then re-check the gate before acting on them.
        val settings = withContext(Dispatchers.IO) { savedPullSettings(git) }
        // The gate is checked again, because an operation or a load may have started while the
        // config was being read.
        if (cli !== git || operationBusy.value || loading.value) return@launch
        // Without saved settings the pull dialog opens, and its confirm calls runPull with what
        // the user chose; otherwise the pull starts with the saved remote and branch.
        if (settings == null) pullDialog.value = true
        else runPull(
            cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
            state, working, stashes, operation, draftSession, workingReloads, refsSeen,
            dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent,
            view,
            stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog,
            menu, scrollTarget, settings,
        )
    }
}

/**
 * Pushes [branch]. A forced push is first planned off the main thread and
 * only runs once the user confirms it in a dialog.
 */
private fun runBranchPush(cli: GitCli?, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, repoState: MutableState<RepoState?>, workTree: File?, net: MutableState<NetStatus?>, runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, branch: String, force: Boolean) {
    // With no CLI there is no repository to push from.
    val git = cli ?: return
    // The same busy gate as runOp, checked early so no planning starts while another operation
    // runs.
    if (operationBusy.value || loading.value) return
    // A plain push needs no plan: it runs at once with plan = null, which appRunBranchPushExecute
    // turns into NetOp.PUSH.
    if (!force) {
        // Here git and cli are the same object, passed twice because the callee takes both.
        appRunBranchPushExecute(git, branch, repoState, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, null)
        return
    }
    // A forced push is planned in a coroutine, because planning runs git config and rev-parse
    // processes.
    scope.launch {
        // Resolve the force-push plan off the main thread.
        val plan = withContext(Dispatchers.IO) {
            // Returns null when the branch has no remote upstream or its remote-tracking ref has
            // not been fetched.
            planBranchForcePush(git, branch)
        }
        // The open repository, the busy flags or the dialog may have changed
        // while planning; the dialog is only offered if none of them did.
        val current = repoState.value
        // Nothing is offered if another repository is open now (work trees compared), if an
        // operation or a load started, or if a dialog is already showing, so an open dialog is
        // never replaced.
        if (current?.repo?.workTree != git.workTree || operationBusy.value || loading.value || dialog.value != null) return@launch
        // A missing plan becomes a failure banner that asks the user to configure and fetch the
        // upstream.
        if (plan == null) {
            // The banner names the branch so the user knows which upstream to fetch.
            net.value = NetStatus(t("Couldn't prepare force push", "无法准备强制推送"), t("Fetch $branch's remote upstream to verify its current commit.", "请确认 $branch 已配置远程上游，并先获取该远程分支。"), NetState.FAILED)
            return@launch
        }
        // The message shows the first 12 characters of the leased remote commit id. Confirming
        // calls appRunBranchPushExecute with the plan, which checks again that the same repository
        // is still open.
        setDialog(dialog, DialogSpec(title = t("Force push $branch → ${plan.destination}", "强制推送 $branch → ${plan.destination}"), message = t("Replace ${plan.destination} with your local $branch. Commits unique to the remote branch will be removed from it. Git will refuse to overwrite a remote commit other than ${plan.expectedRemote.take(12)}.", "用本地 $branch 覆盖 ${plan.destination}，移除只存在于该远程分支的提交。远程提交与 ${plan.expectedRemote.take(12)} 不符时，Git 会拒绝覆盖。"), confirmLabel = t("Force push", "强制推送"), destructive = true, onConfirm = { _, _ ->
            appRunBranchPushExecute(git, branch, repoState, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, plan
            )
        }))
    }
}

/** Puts [v] into the dialog slot. */
private fun setDialog(d: MutableState<DialogSpec?>, v: DialogSpec) { d.value = v }

/**
 * Runs [op] through [runOp] behind a RUNNING banner; [describeResult] turns
 * the finished [GitResult] into the final status.
 */
private fun runDescribedOperation(cli: GitCli, workTree: File, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus?>, runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, repoState: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, running: String, done: String, op: (GitCli) -> GitResult) {
    // Leaves refreshHistory, onCompleted and quiet at runOp's defaults (false, a no-op, false), so
    // the running banner shows at once and history is not reopened; the ChangesView continue
    // button uses this.
    runOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(running, detail = "", state = NetState.RUNNING), { describeResult(running, done, it) }, op = op)
}

/** Maps a finished [GitResult] to the banner status. */
private fun describeResult(running: String, done: String, r: GitResult): NetStatus = describeAction(running, done, r)

/**
 * Copies text for the actions object; the confirmation banner is optional, the copy itself always
 * happens.
 */
private fun copyToClipboard(
    clipboard: ClipboardManager,
    operationBusy: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    text: String,
) {
    // The clipboard is written whether or not an operation is running.
    clipboard.setText(AnnotatedString(text))
    // While an operation runs its banner is left alone, so the copy notice cannot hide a running
    // or final status.
    if (!operationBusy.value)
        // A DONE banner with an empty detail.
        net.value = NetStatus(t("Copied to clipboard", "已复制到剪贴板"), "", NetState.DONE)
}

/**
 * Opens the operation preview panel for an intent, unless an operation or a load is running.
 */
private fun previewOperation(
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    preview: MutableState<OperationIntent?>,
    intent: OperationIntent,
) {
    // While busy the request is dropped silently, so a preview never opens over a running
    // operation.
    if (operationBusy.value || loading.value) return
    // A non-null value makes MainContent compose OperationPreview for this intent.
    preview.value = intent
}

/**
 * Stores the interactive-rebase base the user types in the preview panel.
 */
private fun interactiveBaseChanged(
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    interactiveBase: MutableState<String?>,
    text: String,
) {
    // Edits made while busy are ignored, so the base cannot change under a running operation.
    if (operationBusy.value || loading.value) return
    // The value is passed back to OperationPreview as its current base on the next composition.
    interactiveBase.value = text
}

/**
 * Reads the cached search filter, whose indices refer to the state they were computed for.
 */
private fun filteredValue(filtered: MutableState<Filtered?>): Filtered? = filtered.value

/**
 * Replaced by the search effect whenever the state or the query changes, and cleared to null for a
 * blank query.
 */
private fun setFiltered(filtered: MutableState<Filtered?>, value: Filtered?) {
    filtered.value = value
}

/**
 * The result of the background search across all history; null while it runs or when the query is
 * blank.
 */
private fun searchValue(search: MutableState<SearchResult?>): SearchResult? = search.value

/**
 * Written only by the search effect, and only while its job is still active.
 */
private fun setSearch(search: MutableState<SearchResult?>, value: SearchResult?) {
    search.value = value
}

// Pages in more history commits; with a target, keeps paging until that commit is indexed.
suspend fun loadMore(
    historyLock: Mutex,
    state: MutableState<RepoState?>,
    loadingMore: MutableState<Boolean>,
    target: String? = null,
): Boolean {
    // With a target the loop pages until that commit is indexed or history runs out; without one
    // it loads one page and returns.
    while (true) {
        // Each round starts from the current state, so a state replaced between rounds is picked
        // up; with no repository there is nothing to load.
        val snapshot = state.value ?: return false
        // A target already indexed returns true before any load, so jumpTo can rely on indexById
        // afterwards.
        if (target != null && snapshot.indexById.containsKey(target)) return true
        // Nothing more to load when the result is not truncated or there is no history handle;
        // false then means the target is not reachable by paging.
        if (!snapshot.result.truncated || snapshot.history == null) return false
        // The page size is 2000 without a target. With one it is the number already loaded, with
        // 2000 as the minimum, so the requests grow with the history: 1500 loaded gives 2000, 5000
        // loaded gives 5000.
        val increment =
            if (target == null) 2000
            else snapshot.result.commits.size.coerceAtLeast(2000)
        // loadingMore drives the "Loading more…" footer in the history pane.
        loadingMore.value = true
        try {
            // historyLock keeps appOpen and showHistoryOf from swapping the state while a page is
            // appended.
            historyLock.withLock {
                // Identity check: if the state was replaced while waiting for the lock, this page
                // is skipped and the next round starts from the new state.
                if (state.value === snapshot) {
                    // The load runs on IO while the lock is held; the result replaces the whole
                    // state object, so readers see either the old page or the new one.
                    state.value = withContext(Dispatchers.IO) { snapshot.loadMore(increment) }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled seek stops paging at once.
            throw e
        } catch (e: Exception) {
            // Any other failure stops paging.
            return false
        } finally {
            // Cleared in every outcome, including failure and cancellation.
            loadingMore.value = false
        }
        // An untargeted call reports true after one round, even when the state changed and nothing
        // was appended.
        if (target == null) return true
    }
}

/**
 * Selects commit id, and with select = false only makes sure it is loaded. Loaded commits are
 * handled at once; others are reached by a background seek stored in seekingDelegate.
 */
fun jumpTo(s: RepoState?, scope: CoroutineScope, selectedDelegate: MutableState<CommitInfo?>,
                   scrollTargetDelegate: MutableState<String?>, seekingDelegate: MutableState<Seek?>,
                   stateDelegate: MutableState<RepoState?>, historyLock: Mutex,
                   loadingMoreDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>,
                   id: String, select: Boolean = true, direct: Boolean = false) {
  // No repository, nothing to jump to.
  if (s == null) return
  // Fast path: an indexed commit is selected and scrolled to without starting a job; with select =
  // false it returns without doing anything.
  s.indexById[id]?.let { idx -> if (select) { writeSelected(selectedDelegate, s.result.commits[idx]); writeScrollTarget(scrollTargetDelegate, id) }; return }
  // A new jump cancels the previous seek, so only the latest target is pursued.
  readSeeking(seekingDelegate)?.job?.cancel()
  // Started lazily so the seek is recorded before the job can clear it in its finally block.
  val job = scope.launch(start = CoroutineStart.LAZY) {
    // The job's own handle, used in finally to clear seeking only if it still points at this job.
    val me = coroutineContext.job
    // Everything in the seek reports failures as a banner instead of throwing.
    try {
      // Only checked when history is limited to certain refs: outsideBranches (on IO) tells
      // whether the commit lies outside them, in which case paging would never find it.
      val filteredOut = !s.history?.query?.refs.isNullOrEmpty() &&
        withContext(Dispatchers.IO) { outsideBranches(s, id) }
      // The commit is loaded on its own when the caller asks for a direct jump, when history is
      // limited to a path, or when it lies outside the ref filter; in these cases paging may never
      // reach it.
      if (select && (direct || s.history?.path != null || filteredOut)) {
        // loadCommit reads just this commit on IO, without paging the history.
        val commit = withContext(Dispatchers.IO) { loadCommit(s, id) }
        // The selection is applied only if the same repository is still open.
        if (readState(stateDelegate)?.repo == s.repo) { writeSelected(selectedDelegate, commit); writeScrollTarget(scrollTargetDelegate, id) }
      } else {
        // Otherwise history is paged until the commit is indexed; found = false means it is not
        // reachable by paging.
        val found = loadMore(historyLock, stateDelegate, loadingMoreDelegate, id)
        // Paging may have replaced the state, so it is read again.
        val now = readState(stateDelegate)
        // Stops if the repository changed during paging or the caller asked not to select.
        if (select && now?.repo == s.repo) {
          // A found commit is taken from the loaded list; otherwise it is loaded on its own from
          // the current state.
          val c = if (found) now.result.commits[now.indexById.getValue(id)]
                  else withContext(Dispatchers.IO) { loadCommit(now, id) }
          // Repository checked again after the second IO step before the selection is written.
          if (readState(stateDelegate)?.repo == now.repo) { writeSelected(selectedDelegate, c); writeScrollTarget(scrollTargetDelegate, id) }
        }
      }
    } catch (cancelled: CancellationException) {
      // Cancellation, as from a newer jump, is rethrown so the finally still runs.
      throw cancelled
    } catch (e: Exception) {
      // A failed lookup shows a warning only while the same repository is open, so errors from an
      // old repository are not shown.
      if (readState(stateDelegate)?.repo == s.repo) {
        // The warning suggests the object may have been pruned and includes the exception message.
        writeNet(netDelegate, NetStatus(t("Commit unavailable", "提交不可用"),
          t("The object may have been pruned. ${e.message}", "对象可能已被清理。${e.message}"), NetState.WARNING))
      }
    } finally {
      // The seek is cleared only if it still refers to this job, so a newer jump's seek is not
      // erased.
      if (readSeeking(seekingDelegate)?.job === me) writeSeeking(seekingDelegate, null)
    }
  }
  // Recorded before start; the job is lazy, so its finally cannot run before this write.
  writeSeeking(seekingDelegate, Seek(id, job))
  // Starting the job now lets the seek run in scope.
  job.start()
}

/**
 * Used by the search command: shows the history view and then focuses its search field.
 */
private fun openHistorySearch(scope: CoroutineScope, viewDelegate: MutableState<MainView>,
                              searchFocus: FocusRequester) {
  // The view is switched first, so the search field exists by the time focus is requested.
  writeView(viewDelegate, MainView.HISTORY)
  // Focus is moved in a coroutine because focusSearchField waits for the field to be laid out.
  scope.launch { focusSearchField(searchFocus) }
}

/**
 * Final commit banner, worded from the running and done labels and the result.
 */
private fun commitStatus(result: GitResult): NetStatus =
  describeAction(t("Committing", "正在提交"), t("Committed", "已提交"), result)

/**
 * Clears the draft only when the commit succeeded, so a failed commit keeps the message and the
 * amend choice.
 */
private fun clearDraftOnSuccess(commitDraft: CommitDraft, done: Boolean) {
  // Resetting amend as well keeps the next commit from amending by accident.
  if (done) { commitDraft.message = ""; commitDraft.amend = false }
}

/**
 * The message is trimmed of surrounding whitespace before it is committed; amend is passed through
 * as is.
 */
private fun commitDraftWith(commitDraft: CommitDraft, cli: GitCli): GitResult =
  cli.commit(commitDraft.message.trim(), commitDraft.amend)

/**
 * The commit runs through runOp like every other mutating operation; the op lambda reads the draft
 * when it runs on IO, not when the command is bound.
 */
private fun commitAction(commitDraft: CommitDraft, cli: GitCli, workTree: File?, scope: CoroutineScope,
                         operationBusyDelegate: MutableState<Boolean>,
                         loadingDelegate: MutableState<Boolean>,
                         netDelegate: MutableState<NetStatus?>, runningOperation: RunningOperation,
                         conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
                         stateDelegate: MutableState<RepoState?>,
                         workingDelegate: MutableState<List<WorkingFile>>,
                         stashesDelegate: MutableState<List<StashEntry>>,
                         operationDelegate: MutableState<GitOperation?>,
                         draftSessionDelegate: MutableState<String?>,
                         workingReloadsDelegate: MutableState<Int>,
                         refsSeenDelegate: MutableState<String?>,
                         dialogDelegate: MutableState<DialogSpec?>,
                         openGenerationDelegate: MutableState<Long>,
                         commitListState: LazyListState, historyLock: Mutex,
                         selectedDelegate: MutableState<CommitInfo?>,
                         historyErrorDelegate: MutableState<String?>,
                         previewContentDelegate: MutableState<PreviewContent?>,
                         viewDelegate: MutableState<MainView>,
                         stashSelectedDelegate: MutableState<String?>,
                         changesFocusDelegate: MutableState<String?>,
                         hoveredRefDelegate: MutableState<RefTarget?>,
                         queryDelegate: MutableState<String>,
                         previewDelegate: MutableState<OperationIntent?>,
                         branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>,
                         pullDialogDelegate: MutableState<Boolean>,
                         menuDelegate: MutableState<List<MenuEntry>?>, scrollTargetDelegate: MutableState<String?>) =
  runOp(cli, workTree, scope, operationBusyDelegate, loadingDelegate, netDelegate, runningOperation,
    conflictDrafts, stateDelegate, workingDelegate, stashesDelegate, operationDelegate,
    draftSessionDelegate, workingReloadsDelegate, refsSeenDelegate, dialogDelegate, openGenerationDelegate,
    commitListState, historyLock, selectedDelegate, historyErrorDelegate, previewContentDelegate,
    viewDelegate, stashSelectedDelegate, changesFocusDelegate, hoveredRefDelegate, queryDelegate,
    previewDelegate, branchDropDelegate, pullDialogDelegate, menuDelegate, scrollTargetDelegate,
    running = NetStatus(t("Committing", "正在提交"), "", NetState.RUNNING),
    finish = { commitStatus(it) },
    onCompleted = { clearDraftOnSuccess(commitDraft, it) },
    op = { commitDraftWith(commitDraft, this) })

/**
 * Passes the number of working files to askStash.
 */
private fun askStashFromWorking(actions: GitActions, workingDelegate: MutableState<List<WorkingFile>>) =
  askStash(readWorking(workingDelegate).size, actions)

/**
 * Continues the paused Git operation; used by the continue button in ChangesView.
 */
private fun resumeOperation(cli: GitCli): GitResult = cli.continueOperation()

// Helpers that build confirmation dialogs and run fetch, rebase and plan actions through the git runner.

private fun abortOperation(
    workTree: File,
    cli: GitCli,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
) {
    // The abort goes through `appRunNet` with `NetOp.ABORT`, sharing the busy, loading and reload
    // handling used by the network operations.
    appRunNet(
        workTree,
        cli,
        scope,
        operationBusy,
        loading,
        pullDialog,
        net,
        runningOperation,
        conflictDrafts,
        state,
        working,
        stashes,
        operation,
        draftSession,
        workingReloads,
        refsSeen,
        dialog,
        openGeneration,
        commitListState,
        historyLock,
        selected,
        historyError,
        previewContent,
        view,
        stashSelected,
        changesFocus,
        hoveredRef,
        query,
        preview,
        branchDrop,
        menu,
        scrollTarget,
        NetOp.ABORT,
    )
}

/**
 * Asks before aborting, because aborting throws away the conflict resolutions made so far.
 */
private fun showAbortDialog(
    workTree: File,
    cli: GitCli,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
) {
    // A destructive dialog whose confirm runs abortOperation, which goes through appRunNet with
    // NetOp.ABORT.
    dialog.value =
        DialogSpec(
            title = t("Abort operation", "中止操作"),
            message =
                t(
                    "Discard the current conflict resolutions and abort?",
                    "放弃当前冲突处理结果并中止？",
                ),
            confirmLabel = t("Abort", "中止"),
            destructive = true,
        ) { _, _ ->
            abortOperation(
                workTree,
                cli,
                scope,
                operationBusy,
                loading,
                pullDialog,
                net,
                runningOperation,
                conflictDrafts,
                state,
                working,
                stashes,
                operation,
                draftSession,
                workingReloads,
                refsSeen,
                dialog,
                openGeneration,
                commitListState,
                historyLock,
                selected,
                historyError,
                previewContent,
                view,
                stashSelected,
                changesFocus,
                hoveredRef,
                query,
                preview,
                branchDrop,
                menu,
                scrollTarget,
            )
        }
}

/**
 * Stores the dragged and target branch; the branch-drop effect in MainContent turns the pair into
 * a menu.
 */
private fun onBranchDropped(
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    a: RefLabel,
    b: RefLabel,
) {
    // The pair is dragged first and target second, matching how the menu reads it.
    branchDrop.value = a to b
}

/**
 * Fetches one remote through GitActions.run, which the actions object routes to
 * startActionWithErrors.
 */
private fun GitActions.fetchAction(
    remote: String,
) = run(t("Fetching", "正在获取"), t("Fetched", "已获取")) {
    // The receiver here is the GitCli of the run block.
    fetch(remote)
}

/**
 * Runs a rebase intent from the operation preview.
 */
private fun GitActions.rebaseAction(
    interactiveBase: MutableState<String?>,
    intent: OperationIntent,
) {
    // The interactive base is cleared first, so the next preview starts without it.
    interactiveBase.value = null
    // run gives the rebase the same busy gate, banners and reload as any other action.
    run(t("Rebasing", "正在变基"), t("Rebased", "已变基")) {
        // The plan is built inside the `run` block, so it reflects the repository as it stands
        // when the block executes, not when the action was requested. A plan refused (an unknown
        // base, say) becomes a failed result of the rebase.
        coordinator.execute(OperationRequest(OperationKind.HISTORY)) {
            // Planning runs inside the coordinator request for OperationKind.HISTORY, together
            // with its execution.
            val plan = planOperation(this, intent)
            // The plan is executed right after it is made, without going back to the UI in
            // between.
            executePlan(this, plan)
        }
    }
}

/**
 * Executes an already planned operation confirmed in the preview panel.
 */
private fun GitActions.planAction(
    preview: MutableState<OperationIntent?>,
    plan: OperationPlan,
) {
    // The preview closes before the operation starts.
    preview.value = null
    // operationTitles supplies the running and done labels for this plan's intent.
    val (started, done) = operationTitles(plan.intent)
    // If run rejects the request (no repository, or busy), the preview is still closed and nothing
    // runs.
    run(started, done) { executePlan(this, plan) }
}

/** The currently visible commit indices — the full list, or cached search results. Results
 * computed for an older state are mapped onto the current one by commit id and re-sorted. */
fun visibleCommits(state: RepoState, query: String, filtered: Filtered?): List<Int> =
    if (query.isBlank() || filtered == null) state.result.commits.indices.toList()
    else if (filtered.state === state) filtered.indices
    else filtered.indices
        .mapNotNull { state.indexById[filtered.state.result.commits[it].id] }
        .sorted()

/** The indices of the commits matching the search query, checked against the short message,
 * author, id and ref names; a blank query matches every commit. */
fun filterCommits(commits: List<CommitInfo>, query: String): List<Int> {
    // Trimming makes "  fix " search for "fix" and a whitespace-only query act as blank.
    val q = query.trim()
    // A blank query matches every commit, so the index list is simply 0 until size − 1.
    if (q.isEmpty()) return commits.indices.toList()
    // Each commit is checked with matchesQuery against its short message, author, id and ref
    // names; the result keeps the commits' order.
    return commits.indices.filter { commits[it].let { c -> matchesQuery(q, c.shortMessage, c.author, c.id, c.refs.map { it.name }) } }
}

/**
 * A handler that is given a callback and never invokes it.
 */
private val noopDetail: (() -> Unit) -> Unit = {}

/**
 * The read helpers just return a state's value; read during composition, they still subscribe the
 * caller to that state.
 */
private fun readState(stateDelegate: MutableState<RepoState?>): RepoState? = stateDelegate.value

/**
 * Writes replace the whole value, so readers never see a partly updated object.
 */
private fun writeState(stateDelegate: MutableState<RepoState?>, state: RepoState) {
    stateDelegate.value = state
}

/**
 * loading is true while appOpen or showHistoryOf is loading; runOp and the other actions refuse to
 * start then.
 */
private fun readLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun writeLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

/**
 * The commit shown in the detail pane, or null when none is selected.
 */
private fun readSelected(selectedDelegate: MutableState<CommitInfo?>): CommitInfo? = selectedDelegate.value

private fun writeSelected(selectedDelegate: MutableState<CommitInfo?>, value: CommitInfo?) {
    selectedDelegate.value = value
}

/**
 * The content of the PREVIEW view; the view switcher hides PREVIEW while this is null.
 */
private fun readPreviewContent(previewContentDelegate: MutableState<PreviewContent?>): PreviewContent? = previewContentDelegate.value

private fun writePreviewContent(previewContentDelegate: MutableState<PreviewContent?>, value: PreviewContent?) {
    previewContentDelegate.value = value
}

/**
 * The search query text; a blank value turns filtering off.
 */
private fun readQuery(queryDelegate: MutableState<String>): String = queryDelegate.value

private fun writeQuery(queryDelegate: MutableState<String>, value: String) {
    queryDelegate.value = value
}

/**
 * The current status banner, or null when none is shown.
 */
private fun readNet(netDelegate: MutableState<NetStatus?>): NetStatus? = netDelegate.value

/**
 * Takes a non-null status, so dismissing the banner writes null to the state directly.
 */
private fun writeNet(netDelegate: MutableState<NetStatus?>, value: NetStatus) {
    netDelegate.value = value
}

/**
 * Reads the collected update flow; a non-null value shows the update banner.
 */
private fun readUpdate(updateDelegate: State<AvailableUpdate?>): AvailableUpdate? = updateDelegate.value

/**
 * true from the moment runOp accepts an operation until its finally block runs.
 */
private fun readOperationBusy(operationBusyDelegate: MutableState<Boolean>): Boolean = operationBusyDelegate.value

private fun writeOperationBusy(operationBusyDelegate: MutableState<Boolean>, value: Boolean) {
    operationBusyDelegate.value = value
}

/**
 * The current main view.
 */
private fun readView(viewDelegate: MutableState<MainView>): MainView = viewDelegate.value

private fun writeView(viewDelegate: MutableState<MainView>, value: MainView) {
    viewDelegate.value = value
}

private fun readStashes(stashesDelegate: MutableState<List<StashEntry>>): List<StashEntry> = stashesDelegate.value

private fun writeStashes(stashesDelegate: MutableState<List<StashEntry>>, value: List<StashEntry>) {
    stashesDelegate.value = value
}

/**
 * The Git operation in progress (such as a rebase or merge), as last read by appReloadWorking.
 */
private fun readOperation(operationDelegate: MutableState<GitOperation?>): GitOperation? = operationDelegate.value

private fun writeOperation(operationDelegate: MutableState<GitOperation?>, value: GitOperation?) {
    operationDelegate.value = value
}

/**
 * true while the pull dialog is shown.
 */
private fun readPullDialog(pullDialogDelegate: MutableState<Boolean>): Boolean = pullDialogDelegate.value

private fun writePullDialog(pullDialogDelegate: MutableState<Boolean>, value: Boolean) {
    pullDialogDelegate.value = value
}

/**
 * A pending drag of one branch onto another, consumed and cleared by the branch-drop effect.
 */
private fun readBranchDrop(branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>): Pair<RefLabel, RefLabel>? = branchDropDelegate.value

private fun writeBranchDrop(branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, value: Pair<RefLabel, RefLabel>?) {
    branchDropDelegate.value = value
}

/**
 * The operation intent shown in the preview panel, or null.
 */
private fun readPreview(previewDelegate: MutableState<OperationIntent?>): OperationIntent? = previewDelegate.value

private fun writePreview(previewDelegate: MutableState<OperationIntent?>, value: OperationIntent?) {
    previewDelegate.value = value
}

/**
 * Interactive base for the preview panel; reset when the panel is dismissed or a rebase starts.
 */
private fun readInteractiveBase(interactiveBaseDelegate: MutableState<String?>): String? = interactiveBaseDelegate.value

private fun writeInteractiveBase(interactiveBaseDelegate: MutableState<String?>, value: String?) {
    interactiveBaseDelegate.value = value
}

/**
 * Entries of the open context menu, or null when no menu is open.
 */
private fun readMenu(menuDelegate: MutableState<List<MenuEntry>?>): List<MenuEntry>? = menuDelegate.value

private fun writeMenu(menuDelegate: MutableState<List<MenuEntry>?>, value: List<MenuEntry>?) {
    menuDelegate.value = value
}

/**
 * Where the menu opens; null lets MenuHost place it, as the branch-drop menu does.
 */
private fun readMenuAnchor(menuAnchorDelegate: MutableState<IntOffset?>): IntOffset? = menuAnchorDelegate.value

private fun writeMenuAnchor(menuAnchorDelegate: MutableState<IntOffset?>, value: IntOffset?) {
    menuAnchorDelegate.value = value
}

/**
 * The in-app dialog; non-null also keeps keyboard shortcuts off.
 */
private fun readDialog(dialogDelegate: MutableState<DialogSpec?>): DialogSpec? = dialogDelegate.value

private fun writeDialog(dialogDelegate: MutableState<DialogSpec?>, value: DialogSpec?) {
    dialogDelegate.value = value
}

/**
 * Working-tree files from the last status read.
 */
private fun readWorking(workingDelegate: MutableState<List<WorkingFile>>): List<WorkingFile> = workingDelegate.value

private fun writeWorking(workingDelegate: MutableState<List<WorkingFile>>, value: List<WorkingFile>) {
    workingDelegate.value = value
}

/**
 * true while loadMore appends a page.
 */
private fun readLoadingMore(loadingMoreDelegate: MutableState<Boolean>): Boolean = loadingMoreDelegate.value

private fun writeLoadingMore(loadingMoreDelegate: MutableState<Boolean>, value: Boolean) {
    loadingMoreDelegate.value = value
}

/**
 * The pending jump, if any; jumpTo cancels it when a new jump starts.
 */
private fun readSeeking(seekingDelegate: MutableState<Seek?>): Seek? = seekingDelegate.value

private fun writeSeeking(seekingDelegate: MutableState<Seek?>, value: Seek?) {
    seekingDelegate.value = value
}

/**
 * A commit id to scroll to once it appears in the shown list.
 */
private fun readScrollTarget(scrollTargetDelegate: MutableState<String?>): String? = scrollTargetDelegate.value

private fun writeScrollTarget(scrollTargetDelegate: MutableState<String?>, value: String?) {
    scrollTargetDelegate.value = value
}

/**
 * The selected stash in the stash view.
 */
private fun readStashSelected(stashSelectedDelegate: MutableState<String?>): String? = stashSelectedDelegate.value

private fun writeStashSelected(stashSelectedDelegate: MutableState<String?>, value: String?) {
    stashSelectedDelegate.value = value
}

/**
 * The ref under the pointer in the history view.
 */
private fun readHoveredRef(hoveredRefDelegate: MutableState<RefTarget?>): RefTarget? = hoveredRefDelegate.value

private fun writeHoveredRef(hoveredRefDelegate: MutableState<RefTarget?>, value: RefTarget?) {
    hoveredRefDelegate.value = value
}

/**
 * The file focused in the changes view.
 */
private fun readChangesFocus(changesFocusDelegate: MutableState<String?>): String? = changesFocusDelegate.value

private fun writeChangesFocus(changesFocusDelegate: MutableState<String?>, value: String?) {
    changesFocusDelegate.value = value
}

/**
 * Counts completed working-tree reloads, bumped once per installed snapshot.
 */
private fun readWorkingReloads(workingReloadsDelegate: MutableState<Int>): Int = workingReloadsDelegate.value

private fun writeWorkingReloads(workingReloadsDelegate: MutableState<Int>, value: Int) {
    workingReloadsDelegate.value = value
}

/**
 * The refs snapshot history was last opened with; compared against fresh snapshots.
 */
private fun readRefsSeen(refsSeenDelegate: MutableState<String?>): String? = refsSeenDelegate.value

private fun writeRefsSeen(refsSeenDelegate: MutableState<String?>, value: String?) {
    refsSeenDelegate.value = value
}

/**
 * The conflict session the current drafts belong to.
 */
private fun readDraftSession(draftSessionDelegate: MutableState<String?>): String? = draftSessionDelegate.value

private fun writeDraftSession(draftSessionDelegate: MutableState<String?>, value: String?) {
    draftSessionDelegate.value = value
}

/**
 * Counts how often a hidden window was shown again.
 */
private fun readWindowReshown(windowReshownDelegate: MutableState<Int>): Int = windowReshownDelegate.value

private fun writeWindowReshown(windowReshownDelegate: MutableState<Int>, value: Int) {
    windowReshownDelegate.value = value
}

/** Re-shows the window if it is hidden (bumping the reshow counter), brings it
 *  to front, then shows [spec] as the in-app dialog. */
private fun FrameWindowScope.showWindowAndAsk(
    windowReshown: MutableState<Int>,
    dialog: MutableState<DialogSpec?>,
    spec: DialogSpec
) {
    // A hidden window is made visible first; otherwise the dialog would be set on an invisible
    // window.
    if (!window.isVisible) {
        // Showing the window again happens only when it was hidden.
        window.isVisible = true
        // Bumped only when the window actually went from hidden to visible.
        windowReshown.value = windowReshown.value + 1
    }
    // Brought to the front in every case, so a dialog behind other windows is still seen.
    window.toFront()
    // The dialog is set last, once the window is visible and in front.
    dialog.value = spec
}

/**
 * Bundles what closeWindowGuarded needs, so the close lambda captures one object.
 */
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
     * A running operation is checked first: even with dirty drafts, the user is told to wait, and
     * the app stays open.
     */
    if (request.operationBusyState.value) {
        // The "Keep open" dialog's confirm action is empty; closing is simply not carried out.
        request.windowHost.showWindowAndAsk(
            request.windowReshown,
            request.dialog,
            DialogSpec(
                title = t("Operation in progress", "操作正在执行"),
                message = t(
                    "Wait for the Git operation to finish before closing.",
                    "请等 Git 操作结束后再关闭。"
                ),
                confirmLabel = t("Keep open", "保持打开"),
                onConfirm = { _, _ -> },
            )
        )
    } else if (request.conflictDrafts.values.any { it.dirty }) {
        // Dirty conflict drafts ask for a confirm, which calls onExit; dismissing keeps the app
        // open.
        request.windowHost.showWindowAndAsk(
            request.windowReshown,
            request.dialog,
            DialogSpec(
                title = t("Discard unsaved conflict drafts?", "放弃未保存的冲突草稿？"),
                message = t(
                    "Save the drafts before closing, or discard them and close.",
                    "关闭前请先保存草稿，或放弃草稿后关闭。"
                ),
                confirmLabel = t("Discard and close", "放弃并关闭"),
                destructive = true,
                onConfirm = { _, _ -> request.onExit() },
            )
        )
    } else {
        // With no operation running and no dirty draft the app exits at once.
        request.onExit()
    }
}

/**
 * Bundles the hooks closeReopenBridge installs and later removes.
 */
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
     * The registered lambda calls closeWindow.value when it runs; since closeWindow comes from
     * rememberUpdatedState, this is always the latest close action.
     */
    request.onWindowCloseRequest { request.closeWindow.value() }
    /**
     * Desktop may not be available on every platform; every Desktop feature below is skipped then.
     */
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    /**
     * A quit handler is installed only when the platform supports APP_QUIT_HANDLER.
     */
    if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
        // The system Quit (such as from the macOS app menu) goes through the same guard as closing
        // the window.
        desktop.setQuitHandler { _, response ->
            response.cancelQuit() // the close action decides whether to exit
            // Posted to the Swing event thread, where the window and dialog state are changed.
            SwingUtilities.invokeLater { request.closeWindow.value() }
        }
    }
    // Reopening the app (e.g. a Dock icon click) re-shows a hidden window and
    // brings it to front.
    val reopen = AppReopenedListener {
        // Listener callbacks may arrive on another thread, so the window work is posted to the
        // event thread.
        SwingUtilities.invokeLater {
            // Shows a hidden window again and counts the re-show, like showWindowAndAsk.
            if (!request.windowHost.window.isVisible) {
                request.windowHost.window.isVisible = true
                request.windowReshown.value = request.windowReshown.value + 1
            }
            // Brings the window to the front even when it was already visible.
            request.windowHost.window.toFront()
        }
    }
    /**
     * The reopen listener is added only where APP_EVENT_REOPENED is supported.
     */
    if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) {
        desktop.addAppEventListener(reopen)
    }
    /**
     * Everything installed above is undone when the effect leaves the composition.
     */
    onDispose {
        // Sets requestClose to an empty lambda rather than null, so a close request after disposal
        // does nothing.
        request.onWindowCloseRequest {}
        if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
            // Resets the quit handler on dispose, where supported.
            desktop.setQuitHandler(null)
        }
        // Removes the reopen listener whenever Desktop is available.
        desktop?.removeAppEventListener(reopen)
    }
}

/** Current value of the open-generation counter. */
private fun readOpenGeneration(state: MutableState<Long>): Long = state.value

/**
 * Direct write to the generation counter.
 */
private fun writeOpenGeneration(state: MutableState<Long>, v: Long) { state.value = v }

/** Current history error message; null when there is none. */
private fun readHistoryError(state: MutableState<String?>): String? = state.value

/**
 * Writes the history error shown above the commit list.
 */
private fun writeHistoryError(state: MutableState<String?>, v: String?) { state.value = v }

/**
 * Carries every argument appOpen needs, so chooseAndOpen's dialog can retry the open in one
 * object.
 */
private data class OpenAppRequest(
    val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    val dir: File,
    val quiet: Boolean,
    val minShowMs: Long,
    val reportSuccess: Boolean,
    val internalRefresh: Boolean,
    val scope: CoroutineScope,
    val state: MutableState<RepoState?>,
    val dialog: MutableState<DialogSpec?>,
    val operationBusy: MutableState<Boolean>,
    val openGeneration: MutableState<Long>,
    val loading: MutableState<Boolean>,
    val commitListState: LazyListState,
    val historyLock: Mutex,
    val selected: MutableState<CommitInfo?>,
    val historyError: MutableState<String?>,
    val refsSeen: MutableState<String?>,
    val previewContent: MutableState<PreviewContent?>,
    val view: MutableState<MainView>,
    val working: MutableState<List<WorkingFile>>,
    val stashes: MutableState<List<StashEntry>>,
    val operation: MutableState<GitOperation?>,
    val draftSession: MutableState<String?>,
    val stashSelected: MutableState<String?>,
    val changesFocus: MutableState<String?>,
    val hoveredRef: MutableState<RefTarget?>,
    val query: MutableState<String>,
    val preview: MutableState<OperationIntent?>,
    val branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    val pullDialog: MutableState<Boolean>,
    val menu: MutableState<List<MenuEntry>?>,
    val scrollTarget: MutableState<String?>,
    val net: MutableState<NetStatus?>,
)

/** Clears all conflict drafts, then opens [OpenAppRequest.dir] again with the
 *  same options and the final flag set. */
private fun openAfterClear(request: OpenAppRequest) {
    /**
     * The drafts are cleared before opening, so none remain dirty when appOpen runs.
     */
    request.conflictDrafts.clear()
    /**
     * The final true is discardDrafts, so appOpen skips its own draft prompt.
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

// Releases the open repository when the effect leaves the composition.
private fun releaseRepoOnDispose(stateDelegate: MutableState<RepoState?>, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose {
    // Closes whichever repository is current at disposal, not the one open when the effect
    // started.
    readState(stateDelegate)?.repo?.close()
}

/** Ask-clone step two: let the user pick the parent dir, then clone. */
private fun appAskCloneParent(scope: CoroutineScope, stateDelegate: MutableState<RepoState?>, operationBusyDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, dialogDelegate: MutableState<DialogSpec?>, openGenerationDelegate: MutableState<Long>, loadingDelegate: MutableState<Boolean>, commitListState: LazyListState, historyLock: Mutex, selectedDelegate: MutableState<CommitInfo?>, historyErrorDelegate: MutableState<String?>, refsSeenDelegate: MutableState<String?>, previewContentDelegate: MutableState<PreviewContent?>, viewDelegate: MutableState<MainView>, workingDelegate: MutableState<List<WorkingFile>>, stashesDelegate: MutableState<List<StashEntry>>, operationDelegate: MutableState<GitOperation?>, draftSessionDelegate: MutableState<String?>, stashSelectedDelegate: MutableState<String?>, changesFocusDelegate: MutableState<String?>, hoveredRefDelegate: MutableState<RefTarget?>, queryDelegate: MutableState<String>, previewDelegate: MutableState<OperationIntent?>, branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, pullDialogDelegate: MutableState<Boolean>, menuDelegate: MutableState<List<MenuEntry>?>, scrollTargetDelegate: MutableState<String?>, url: String, mode: ResetMode): Unit {
    // Asks for the parent folder, starting at the parent of the current work tree when a
    // repository is open.
    val picked = chooseDirectory(t("Choose where to save it", "选择保存到哪个文件夹"), readState(stateDelegate)?.repo?.workTree?.parentFile)
    // Cancelling the folder picker ends the clone without a message.
    if (picked == null) return
    // The clone's folder name is derived from the URL by repoNameFromUrl.
    val name = repoNameFromUrl(url)
    // Checked after the folder picker, because an operation may have started while it was open.
    if (readOperationBusy(operationBusyDelegate)) return
    // The flag is set before the coroutine launches, so a second request arriving before
    // runClone starts already sees it as busy. The same flag is handed to runClone.
    writeOperationBusy(operationBusyDelegate, true)
    // runClone runs in a coroutine; it receives the same busy flag and every piece of
    // per-repository state.
    scope.launch {
        // runClone gets the URL, the chosen parent and the derived name, followed by the state it
        // needs to open the clone.
        runClone(url, picked, name, stateDelegate, dialogDelegate, selectedDelegate, viewDelegate, operationDelegate, stashSelectedDelegate, previewDelegate, queryDelegate, commitListState, scrollTargetDelegate, netDelegate, historyErrorDelegate, historyLock, workingDelegate, previewContentDelegate, stashesDelegate, hoveredRefDelegate, operationBusyDelegate, conflictDrafts, draftSessionDelegate, changesFocusDelegate, pullDialogDelegate, menuDelegate, branchDropDelegate, refsSeenDelegate, loadingDelegate, openGenerationDelegate, scope)
    }
}

/**
 * Step one of cloning: a dialog with a URL field; confirming passes the field text on as the URL.
 */
internal fun appAskClone(scope: CoroutineScope, stateDelegate: MutableState<RepoState?>, operationBusyDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, dialogDelegate: MutableState<DialogSpec?>, openGenerationDelegate: MutableState<Long>, loadingDelegate: MutableState<Boolean>, commitListState: LazyListState, historyLock: Mutex, selectedDelegate: MutableState<CommitInfo?>, historyErrorDelegate: MutableState<String?>, refsSeenDelegate: MutableState<String?>, previewContentDelegate: MutableState<PreviewContent?>, viewDelegate: MutableState<MainView>, workingDelegate: MutableState<List<WorkingFile>>, stashesDelegate: MutableState<List<StashEntry>>, operationDelegate: MutableState<GitOperation?>, draftSessionDelegate: MutableState<String?>, stashSelectedDelegate: MutableState<String?>, changesFocusDelegate: MutableState<String?>, hoveredRefDelegate: MutableState<RefTarget?>, queryDelegate: MutableState<String>, previewDelegate: MutableState<OperationIntent?>, branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, pullDialogDelegate: MutableState<Boolean>, menuDelegate: MutableState<List<MenuEntry>?>, scrollTargetDelegate: MutableState<String?>) {
    // The dialog's trailing lambda gets the field text and a mode, and hands both to
    // appAskCloneParent.
    writeDialog(dialogDelegate,
        DialogSpec(title = t("Clone repository", "克隆仓库"), message = t("Enter the repository URL. Next, choose where to save it.", "输入仓库地址，下一步选择保存到哪个文件夹。"), confirmLabel = t("Next", "下一步"), fieldLabel = t("Repository URL", "仓库地址")) { url, mode ->
            appAskCloneParent(
                scope,
                stateDelegate,
                operationBusyDelegate,
                netDelegate,
                conflictDrafts,
                dialogDelegate,
                openGenerationDelegate,
                loadingDelegate,
                commitListState,
                historyLock,
                selectedDelegate,
                historyErrorDelegate,
                refsSeenDelegate,
                previewContentDelegate,
                viewDelegate,
                workingDelegate,
                stashesDelegate,
                operationDelegate,
                draftSessionDelegate,
                stashSelectedDelegate,
                changesFocusDelegate,
                hoveredRefDelegate,
                queryDelegate,
                previewDelegate,
                branchDropDelegate,
                pullDialogDelegate,
                menuDelegate,
                scrollTargetDelegate,
                url,
                mode
            )
        }
    )
}

/**
 * true while the command palette is open.
 */
private fun readPaletteOpen(paletteOpenDelegate: MutableState<Boolean>): Boolean = paletteOpenDelegate.value

/**
 * Toggled by the palette command and closed by the palette's dismiss.
 */
private fun writePaletteOpen(paletteOpenDelegate: MutableState<Boolean>, value: Boolean) {
    paletteOpenDelegate.value = value
}

/**
 * Worktrees read after each open and each finished operation; null until first read.
 */
private fun readWorktrees(worktreesDelegate: MutableState<List<WorktreeInfo>?>): List<WorktreeInfo>? = worktreesDelegate.value

/**
 * Written by the effect keyed on the repository and the busy flag.
 */
private fun writeWorktrees(worktreesDelegate: MutableState<List<WorktreeInfo>?>, list: List<WorktreeInfo>?) {
    worktreesDelegate.value = list
}

/**
 * Submodules, read together with the worktrees.
 */
private fun readSubmodules(submodulesDelegate: MutableState<List<SubmoduleInfo>?>): List<SubmoduleInfo>? = submodulesDelegate.value

/**
 * Written together with the worktrees after each background read.
 */
private fun writeSubmodules(submodulesDelegate: MutableState<List<SubmoduleInfo>?>, list: List<SubmoduleInfo>?) {
    submodulesDelegate.value = list
}

/**
 * Ahead and behind information per branch, keyed by name, as last read from the work tree.
 */
internal fun readBranchSyncMap(branchSyncDelegate: MutableState<Map<String, GitRepo.BranchSync>>): Map<String, GitRepo.BranchSync>? = branchSyncDelegate.value

/**
 * Replaced as a whole after each read.
 */
private fun writeBranchSyncMap(branchSyncDelegate: MutableState<Map<String, GitRepo.BranchSync>>, map: Map<String, GitRepo.BranchSync>) {
    branchSyncDelegate.value = map
}

/**
 * The open compare request; non-null shows CompareView over the window.
 */
private fun readCompare(compareDelegate: MutableState<CompareRequest?>): CompareRequest? = compareDelegate.value

/**
 * Set by the actions object's compare and cleared when CompareView closes.
 */
private fun writeCompare(compareDelegate: MutableState<CompareRequest?>, request: CompareRequest?) {
    compareDelegate.value = request
}

// Repository reload path: reads the working tree, stashes, operation and refs
// in the background and then updates the UI state.
private suspend fun appReloadWorking(
    cli: GitCli?,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    operationBusy: MutableState<Boolean>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    loading: MutableState<Boolean>,
    refsSeen: MutableState<String?>,
    scope: CoroutineScope,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    net: MutableState<NetStatus?>,
    force: Boolean = false
) {
    // Skipped while an operation runs, unless forced; runOp forces its reload because its own
    // operationBusy is still true at that point.
    if (readOperationBusy(operationBusy) && !force) return
    // No CLI means no repository, so nothing to read.
    val activeGit = cli ?: return
    // The state captured here is compared by identity after each suspension to detect a replaced
    // repository.
    val activeState = readState(state) ?: return
    try {
        // Status, stashes and the operation with its conflict session are read in one IO block, so
        // they describe the same moment.
        val (fresh, stash, op) = withContext(Dispatchers.IO) {
            // Read status, stashes and operation state off the main thread.
            Triple(
                activeGit.status(),
                activeGit.stashList(),
                activeGit.currentOperation() to conflictSession(activeGit)
            )
        }
        // Results are dropped if the state was replaced while reading, or if an operation started
        // meanwhile (unless forced).
        if (readState(state) !== activeState || readOperationBusy(operationBusy) && !force) return
        // Working files, stashes and the operation are written in turn, so the views see them
        // together in the next frame.
        writeWorking(working, fresh)
        writeStashes(stashes, stash)
        writeOperation(operation, op.first)
        // The draft session before this read, compared with the new conflict session.
        val previousSession = readDraftSession(draftSession)
        // A different conflict session makes the old drafts meaningless, so they are cleared.
        if (op.second != previousSession) {
            conflictDrafts.clear()
        } else if (readOperation(operation) == null && readWorking(working).none { it.conflicted }) {
            // Otherwise, in the same session with conflicts remaining, the drafts are kept.
            conflictDrafts.clear()
        }
        // The new session is recorded after the comparison above.
        writeDraftSession(draftSession, op.second)
        // Count completed snapshot installs, not starts.
        writeWorkingReloads(workingReloads, readWorkingReloads(workingReloads) + 1)
        // While an open is loading it brings its own refs, and forced reloads stop here too; the
        // next unforced reload, such as a poller tick, does the refs comparison.
        if (readLoading(loading) || force) return
        // The refs snapshot is read on IO.
        val refs = withContext(Dispatchers.IO) { activeState.repo.refsSnapshot() }
        // Refs can move without touching worktree files; reopen the history
        // in the background when they differ from the last seen snapshot.
        if (refs == readRefsSeen(refsSeen) || readState(state) !== activeState || readOperationBusy(operationBusy)) return

        // Uses the work tree, or the git directory when there is none; with neither there is
        // nothing to reopen.
        val workTree = activeState.repo.workTree ?: activeState.repo.repository.directory ?: return
        // The reopen is quiet (the positional true), reports no success and keeps the selection,
        // because it is the same git directory.
        appOpen(
            conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading,
            commitListState, historyLock, selected, historyError, refsSeen, previewContent,
            view, working, stashes, operation, draftSession, stashSelected, changesFocus,
            hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
            workTree, true
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown, so a stopped reload loop does not show a warning.
        throw exception
    } catch (exception: Exception) {
        // A read failure warns only while the same state is installed; failures from a replaced
        // repository are dropped.
        if (readState(state) === activeState) {
            writeNet(net, NetStatus(
                t("Couldn't read repository state", "读取仓库状态失败"),
                exception.message.orEmpty(),
                NetState.WARNING,
            ))
        }
    }
}

/**
 * true when a work-tree watcher was created, false when only polling runs, null while no reload
 * loop is active.
 */
private fun readWatching(watching: MutableState<Boolean?>): Boolean? {
    return watching.value
}

/**
 * Set when the reload loop starts and reset to null in its finally.
 */
private fun writeWatching(watching: MutableState<Boolean?>, value: Boolean?) {
    watching.value = value
}

/**
 * Completion handler that ignores whether the operation succeeded.
 */
private fun ignoreCompletion(succeeded: Boolean) {
}

/** Run a fast mutating op off the main thread, then reload. */
private fun runOp(
    cli: GitCli?, workTree: File?, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus?>,
    runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, state: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState,
    historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>, preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, running: NetStatus, finish: (GitResult) -> NetStatus?,
    refreshHistory: Boolean = false,
    onCompleted: (Boolean) -> Unit = {}, quiet: Boolean = false, op: GitCli.() -> GitResult
) {
    // Without a CLI or a work tree the call is dropped silently.
    val git = cli ?: return; val dir = workTree ?: return
    // The single gate: a second operation, or one requested during a load, is dropped without a
    // message.
    if (operationBusy.value || loading.value) return
    // Set synchronously before launching, so a double click cannot start two operations.
    operationBusy.value = true
    // Quiet ops only show the running status once they take longer than 400 ms.
    val progress = if (quiet) scope.launch { delay(400); net.value = running } else null
    // Non-quiet operations show the running banner right away.
    if (!quiet) net.value = running
    // The rest runs in a coroutine; the caller returns at once.
    scope.launch {
        // Stays false if anything throws before the result is known.
        var succeeded = false
        try {
            // The command runs on IO under NonCancellable, so cancelling the coroutine does not
            // abandon a git command halfway; stopping it goes through runningOperation instead.
            val result = withContext(Dispatchers.IO + NonCancellable) { op(git) }
            // Cancelled as soon as the result is in, so a late running banner cannot cover the
            // final status.
            progress?.cancel()
            // Final status, chosen in order: a cancelled run that failed gives a "Cancelled"
            // warning; a quiet success without lessons clears the running banner; anything else
            // goes through finish.
            net.value = if (runningOperation.cancelled && !result.ok) NetStatus(
                t("Cancelled", "已取消"),
                t(
                    "The operation was interrupted. Anything already transferred stays; check the repository state.",
                    "操作已中断，已经传输的内容会保留；请核对仓库状态。",
                ),
                NetState.WARNING, output = result.output,
            ) else if (quiet && result.ok && result.lessons.isEmpty()) {
                // Keeps any banner that is not this run's running banner or another RUNNING one.
                // Example: a quiet action done in 200 ms leaves the banner as it was; one taking 1
                // s had its running banner shown, which is now cleared to null.
                net.value.takeUnless { it === running || it?.state == NetState.RUNNING }
            } else {
                // finish may return null, which removes the banner.
                finish(result)
            }
            // The run ends before the refresh, whose reads a Cancel must not end.
            runningOperation.finish()
            // Success is taken from the command's result, whatever the reload below does.
            succeeded = result.ok
            // result.ok means the op succeeded regardless of what the refresh does.
            appReloadWorking(
                cli, conflictDrafts, operationBusy, state, working, stashes, operation,
                draftSession, workingReloads, loading, refsSeen, scope, dialog, openGeneration,
                commitListState, historyLock, selected, historyError, previewContent, view, stashSelected,
                changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
                force = true,
            )
            // Reopen history after the op.
            if (refreshHistory) appOpen(
                conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState,
                historyLock, selected, historyError, refsSeen, previewContent, view, working, stashes,
                operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop,
                pullDialog, menu, scrollTarget, net, dir, internalRefresh = true,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown; onCompleted is not called then.
            throw cancelled
        } catch (failure: Exception) {
            // Any exception from the command or from the reload ends here with the same message,
            // and its text goes into the banner's output.
            net.value = NetStatus(
                t("Couldn't refresh repository", "仓库刷新失败"),
                t("The operation has finished. Refresh the repository to see its current state.", "操作已结束，请刷新仓库以查看当前状态。"),
                NetState.WARNING, output = failure.message ?: failure.toString(),
            )
        } finally {
            // Cleanup runs in every outcome: the delayed banner is cancelled, the cancelled flag
            // is reset and the busy gate is released.
            progress?.cancel()
            // finish resets the cancelled flag, so the next operation starts uncancelled.
            runningOperation.finish()
            // Released last, after the reload, so no other operation can slip in between the
            // command and its refresh.
            operationBusy.value = false
        }
        // Runs after the gate is released, so the completion handler may start another operation.
        onCompleted(succeeded)
    }
}

/**
 * Dispatches the network toolbar commands: pull goes through its settings, force push through a
 * confirm dialog, the rest straight into runOp.
 */
private fun appRunNet(workTree: File?, cli: GitCli, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, pullDialog: MutableState<Boolean>, net: MutableState<NetStatus?>, runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, repoState: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, op: NetOp, confirmed: Boolean = false) {
        // Pull needs saved settings or the pull dialog, so it leaves this path.
        if (op == NetOp.PULL) {
            startPull(cli, scope, operationBusy, loading, pullDialog, workTree, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, menu, scrollTarget)
            // Nothing else happens for a pull.
            return
        }
        // A force push only runs after the user confirms it in a dialog.
        if (op == NetOp.FORCE_PUSH && !confirmed) {
            // The positional arguments are the title, message and confirm label; confirming calls
            // appRunNet again with confirmed = true.
            dialog.value = DialogSpec(t("Force push", "强制推送"), t("Replace the remote branch with your local one. Commits that exist only on the remote branch will be removed from it. Git refuses if the remote changed since your last fetch.", "用本地分支覆盖远程分支，只存在于远程分支上的提交会从它上面消失。如果远程在你上次获取之后又变了，Git 会拒绝。"), t("Force push", "强制推送"), destructive = true, onConfirm = { _, _ ->
                appRunNet(workTree, cli, scope, operationBusy, loading, pullDialog, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, menu, scrollTarget, op, true)
            })
            // Until the user confirms, nothing runs.
            return
        }
        // The banner detail is the work tree's folder name; every op except ABORT offers Cancel.
        runOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(op.running, workTree?.name ?: "", NetState.RUNNING, cancellable = op != NetOp.ABORT), { result ->
            describe(op, result)
        }) {
            // Inside this lambda the receiver is the GitCli, so each branch calls a CLI method.
            when (op) {
                // Fetches through the CLI, with no remote given.
                NetOp.FETCH -> fetch()
                // Plain push of the current setup.
                NetOp.PUSH -> push()
                // push(true) is the forced push that the dialog above confirmed.
                NetOp.FORCE_PUSH -> push(true)
                // Never reached, because a pull returns earlier through startPull. Reaching it
                // would mean the early return was removed.
                NetOp.PULL -> throw IllegalStateException("Pull runs through startPull")
                // A no-argument call, so it is the CLI's abortOperation and not the many-argument
                // function of the same name in this file.
                NetOp.ABORT -> abortOperation()
            }
        }
    }

/**
 * Runs a branch push, or a forced push with its plan, through runOp.
 */
private fun appRunBranchPushExecute(git: GitCli, branch: String, repoState: MutableState<RepoState?>, cli: GitCli, workTree: File?, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus?>, runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, plan: BranchForcePush?) {
        // Skip the push if another repository was opened in the meantime.
        if (repoState.value?.repo?.workTree != git.workTree) {
            // Returning here drops the push with no banner.
            return
        }
        // The presence of a plan alone selects the forced push.
        val op = if (plan != null) NetOp.FORCE_PUSH else NetOp.PUSH
        // The banner detail is the branch name, or "branch → destination" for a forced push.
        val target = plan?.let { branch + " → " + it.destination } ?: branch
        // Both kinds of push offer Cancel in the running banner.
        runOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(op.running, target, NetState.RUNNING, cancellable = true), { result ->
            var status: NetStatus = describe(op, result)
            // A forced push that Git rejects gets a detail naming the destination and asking to
            // fetch first; other results keep describe's detail.
            val detail = if (plan != null && result.failure == GitFailure.REJECTED) t("Git refused to update " + plan.destination + ". Fetch and review that branch before trying again.", "Git 拒绝更新 " + plan.destination + "。请先获取并查看该分支，再决定是否重试。") else status.detail
            // Rebuilds the status with the chosen detail, keeping message, state, shimmer,
            // cancellable, lessons and dismissible from describe, without failure, output or action.
            status = NetStatus(status.message, detail, status.state, null, "", status.shimmer, status.cancellable, status.lessons, null, "", status.dismissible)
            // The rebuilt status becomes the final banner.
            status
        }) {
            // pushBranch takes the plan for a forced push and the branch name for a plain one.
            if (plan != null) pushBranch(plan) else pushBranch(branch)
        }
    }

// Opens the history for the given path and refs unless an operation is busy or the same query
// is already shown. A running seek is cancelled, and a newer call supersedes an older one
// through the open generation counter.
fun showHistoryOf(
    scope: CoroutineScope,
    stateDelegate: MutableState<RepoState?>,
    operationBusyDelegate: MutableState<Boolean>,
    seekingDelegate: MutableState<Seek?>,
    openGenerationDelegate: MutableState<Long>,
    loadingDelegate: MutableState<Boolean>,
    historyLock: Mutex,
    historyErrorDelegate: MutableState<String?>,
    selectedDelegate: MutableState<CommitInfo?>,
    scrollTargetDelegate: MutableState<String?>,
    netDelegate: MutableState<NetStatus?>,
    path: String?,
    refs: Set<String> = stateDelegate.value?.history?.query?.refs ?: emptySet(),
) {
    // History is not switched while an operation runs.
    if (operationBusyDelegate.value) return
    // refs defaults to the current query's refs, so changing only the path keeps any branch
    // filter.
    val query = HistoryQuery(refs, path)
    // The state is captured to compare queries before any work starts.
    val initial = stateDelegate.value
    // The same query already shown means nothing to do, so loading and the generation are
    // untouched.
    if (initial?.history?.query == query) return
    // A running seek is cancelled, since its search runs against the history being replaced.
    seekingDelegate.value?.job?.cancel()
    // Bumps the counter shared with appOpen, so a history switch and a repository open supersede
    // each other.
    openGenerationDelegate.value += 1
    // The generation this load owns.
    val generation = openGenerationDelegate.value
    // loading blocks actions while the history is rebuilt.
    loadingDelegate.value = true
    scope.launch {
        // Failures become a banner; loading is cleared in finally.
        try {
            // The whole load runs under historyLock, so loadMore and appOpen cannot change the
            // state in between.
            historyLock.withLock {
                // A newer call may have bumped the generation while this one waited for the lock.
                if (generation != openGenerationDelegate.value) return@withLock
                // Without a repository there is nothing to query.
                val current = stateDelegate.value ?: return@withLock
                // loadHistory runs on IO and returns a whole new state for the query.
                val history = withContext(Dispatchers.IO) { loadHistory(current, query) }
                // Discard the result if a newer load started or the state was replaced meanwhile.
                if (generation != openGenerationDelegate.value || stateDelegate.value !== current) {
                    // A discarded result has its history handle closed so it is not left open.
                    history.history?.close()
                    return@withLock
                }
                // The old history handle is closed once it is replaced.
                current.history?.close()
                // The new state is published under the lock.
                stateDelegate.value = history
                // A successful load clears the history error.
                historyErrorDelegate.value = null
                // The commit list of the new history, used to pick the selection.
                val commits = history.result.commits
                // The selection is kept if it is in the new history, otherwise defaultSelection
                // picks one.
                selectedDelegate.value =
                    commits.firstOrNull { it.id == selectedDelegate.value?.id }
                        ?: defaultSelection(commits, history.headId)
                // Scrolls to whichever commit ends up selected.
                scrollTargetDelegate.value = selectedDelegate.value?.id
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown.
            throw cancelled
        } catch (failure: Exception) {
            // A failure shows a banner only when no newer load has started.
            if (generation == openGenerationDelegate.value) {
                netDelegate.value = NetStatus(
                    t("Couldn't read history", "读取历史失败"),
                    failure.message ?: failure.toString(),
                    NetState.FAILED,
                )
            }
        } finally {
            // Only the newest load clears loading.
            if (generation == openGenerationDelegate.value) loadingDelegate.value = false
        }
    }
}

/** The views the main area switches between. */
enum class MainView { HISTORY, PREVIEW, CHANGES, STASH, INSIGHTS, WORKTREES }

/** A jump to [id] that is still loading history in [job]. */
class Seek(val id: String, val job: Job)

/** Indices of [state]'s commits that match the search query. */
class Filtered(val state: RepoState, val indices: List<Int>)

/**
 * The git process of the operation that runs now, so Cancel can end it. [GitCli] reports each
 * process it starts through [track]; a run that ends after [cancel] reads as cancelled until [finish].
 */
class RunningOperation {
    /**
     * The process most recently reported by track; volatile because it is written on the
     * operation's IO thread and read by cancel from the UI.
     */
    @Volatile private var process: Process? = null
    /**
     * Set by cancel and reset only by finish.
     */
    @Volatile var cancelled: Boolean = false
        private set

    /**
     * Called by GitCli for each process it starts; started may be null.
     */
    fun track(started: Process?) {
        // Kept so a later cancel can destroy it.
        process = started
        // Once cancelled, the operation's later commands end as they start, so a Cancel that lands
        // between two commands, or on one whose failure the operation gets past, still ends it.
        if (cancelled) started?.destroy()
    }

    /**
     * Called from the banner's Cancel.
     */
    fun cancel() {
        // The flag is set before destroying the process, so a command starting right now is
        // destroyed by track.
        cancelled = true
        // GitCli's process also ends the children git started.
        process?.destroy()
    }

    /** Ends the operation's run, so the reads after it and the next operation run uncancelled. */
    fun finish() {
        // Only the flag is reset; the last process stays referenced until the next track.
        cancelled = false
    }
}

/** The pull settings saved for this repository, or null when none are saved. */
fun savedPullSettings(git: GitCli): PullSettings? {
    // A missing remote key means no saved settings.
    val remote = git.config("obsavia.pull.remote") ?: return null
    // Both keys must be set; a remote without a branch also gives null.
    val branch = git.config("obsavia.pull.branch") ?: return null
    // The settings are used as read, without checking that the remote exists.
    return PullSettings(remote, branch)
}

/** Plans a force push of [branch] to its upstream, leased on the upstream commit last fetched; null without one. */
fun planBranchForcePush(git: GitCli, branch: String): BranchForcePush? {
    // An upstream of "." is a local branch, not a remote, so there is nothing to force-push to.
    val remote = git.config("branch.$branch.remote")?.takeIf { it != "." } ?: return null
    // The merge ref loses its refs/heads/ prefix, so "refs/heads/main" becomes "main".
    val remoteBranch = git.config("branch.$branch.merge")?.removePrefix("refs/heads/") ?: return null
    // rev-parse --verify --quiet of the remote-tracking ref, peeled to a commit, reads the last
    // fetched upstream commit without printing errors.
    val expected = git.raw(listOf("rev-parse", "--verify", "--quiet", "refs/remotes/$remote/$remoteBranch^{commit}"))
    // A non-zero exit means that ref was never fetched, so no lease can be given.
    if (expected.exitCode != 0) return null
    // The trimmed commit id becomes the lease: Git will refuse the push if the remote is anywhere
    // else.
    return BranchForcePush(branch, remote, remoteBranch, expected.text.trim())
}

/** Clones [url] into [parent]/[name]. */
fun cloneResult(parent: File, url: String, name: String): GitResult =
    GitCli(parent).raw(listOf("clone", "--", url, name), Askpass.environment(), timeoutSeconds = NETWORK_TIMEOUT_SECONDS, allowNetwork = true).result()

/** Opens the current repository again, keeping the selection, and reports it as refreshed. */
fun reloadRepo(scope: CoroutineScope, state: MutableState<RepoState?>, operationBusy: MutableState<Boolean>, net: MutableState<NetStatus?>, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, loading: MutableState<Boolean>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, refsSeen: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>) {
    // Only a repository with a work tree can be refreshed.
    val dir = state.value?.repo?.workTree ?: return
    // reportSuccess makes a successful reload show "Repository refreshed"; the same directory
    // keeps the selection.
    appOpen(
        conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState, historyLock,
        selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession,
        stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
        dir, reportSuccess = true,
    )
}

/** Moves keyboard focus to the search field once it is laid out. */
suspend fun focusSearchField(focus: FocusRequester) = focusHistoryAfterFrame(focus)

/**
 * The app's root: creates every state once, hands them to the functions of this file and lays out
 * the toolbar, the current view and the overlays (status, dialog, menu, panels).
 */
@Composable
fun FrameWindowScope.MainContent(
    window: ComposeWindow,
    initialRepo: File,
    args: Array<String>,
    closeApp: () -> Unit,
    setRequestClose: (() -> Unit) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when MainContent leaves the composition.
    val scope = rememberCoroutineScope()
    // The clipboard used by the actions object's copy.
    val clipboard = LocalClipboardManager.current
    // The open repository's state; null until the first open succeeds.
    val state = remember { mutableStateOf<RepoState?>(null) }
    val loading = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<CommitInfo?>(null) }
    val net = remember { mutableStateOf<NetStatus?>(null) }
    val dialog = remember { mutableStateOf<DialogSpec?>(null) }
    val menu = remember { mutableStateOf<List<MenuEntry>?>(null) }
    val menuAnchor = remember { mutableStateOf<IntOffset?>(null) }
    val view = remember { mutableStateOf(MainView.HISTORY) }
    val working = remember { mutableStateOf<List<WorkingFile>>(emptyList()) }
    val stashes = remember { mutableStateOf<List<StashEntry>>(emptyList()) }
    val operation = remember { mutableStateOf<GitOperation?>(null) }
    // Conflict drafts live in a snapshot map, so changes to it recompose what reads it.
    val conflictDrafts = remember { mutableStateMapOf<String, ConflictDraft>() }
    val draftSession = remember { mutableStateOf<String?>(null) }
    val refsSeen = remember { mutableStateOf<String?>(null) }
    val workingReloads = remember { mutableStateOf(0) }
    // Shared by appOpen and showHistoryOf; each bumps it, and only the newest generation may
    // install its result.
    val openGeneration = remember { mutableStateOf(0L) }
    // One lock for every history writer: appOpen, loadMore and showHistoryOf.
    val historyLock = remember { Mutex() }
    // The commit list's scroll state; appOpen reads it to know how far to reload.
    val commitListState = rememberLazyListState()
    val query = remember { mutableStateOf("") }
    val filtered = remember { mutableStateOf<Filtered?>(null) }
    val search = remember { mutableStateOf<SearchResult?>(null) }
    val seeking = remember { mutableStateOf<Seek?>(null) }
    val scrollTarget = remember { mutableStateOf<String?>(null) }
    val stashSelected = remember { mutableStateOf<String?>(null) }
    val hoveredRef = remember { mutableStateOf<RefTarget?>(null) }
    val changesFocus = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<OperationIntent?>(null) }
    val interactiveBase = remember { mutableStateOf<String?>(null) }
    val branchDrop = remember { mutableStateOf<Pair<RefLabel, RefLabel>?>(null) }
    val pullDialog = remember { mutableStateOf(false) }
    val paletteOpen = remember { mutableStateOf(false) }
    val worktrees = remember { mutableStateOf<List<WorktreeInfo>?>(null) }
    val submodules = remember { mutableStateOf<List<SubmoduleInfo>?>(null) }
    val branchSync = remember { mutableStateOf<Map<String, GitRepo.BranchSync>>(emptyMap()) }
    val compare = remember { mutableStateOf<CompareRequest?>(null) }
    val watching = remember { mutableStateOf<Boolean?>(null) }
    val windowReshown = remember { mutableStateOf(0) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val previewContent = remember { mutableStateOf<PreviewContent?>(null) }
    val operationBusy = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // One instance for the whole window; the operation CLI reports processes to it and the
    // banner's Cancel stops them.
    val runningOperation = remember { RunningOperation() }
    // The commit message and amend flag, kept across view switches.
    val commitDraft = remember { CommitDraft() }
    val registry = remember { CommandRegistry() }
    val textFocus = remember { TextFocus() }
    val searchFocus = remember { FocusRequester() }
    val historyFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    // true while the root or something inside it holds focus.
    val keysReach = remember { mutableStateOf(false) }
    // true only while the search command switches views, so the view effect does not take the
    // focus away from the search field.
    val searchOpening = remember { mutableStateOf(false) }
    // Starts at 320.dp; dragging keeps it between 200.dp and 440.dp.
    val sidebarWidth = remember { mutableStateOf(320.dp) }
    val density = LocalDensity.current

    // Read during composition, so a new state recomposes everything below.
    val repoState = readState(state)
    // The work tree keys both CLIs, so each repository gets new ones.
    val workTree = repoState?.repo?.workTree
    // One CLI per open work tree for the operations, whose processes are reported to the running
    // operation for Cancel, and one for the reads in the background and in the views, which Cancel
    // must not end.
    val cli = remember(workTree) { workTree?.let { GitCli(it, runningOperation::track) } }
    // The reader has no tracking callback, so Cancel never ends background or view reads.
    val reader = remember(workTree) { workTree?.let { GitCli(it) } }
    // The checked-out branch, used for the branch push commands.
    val currentBranch = repoState?.currentBranch

    // Start: the repository of the argument, the most recent one or the current directory.
    LaunchedEffect(Unit) {
        // Runs once: opens the initial repository with a 600 ms minimum, so the startup message
        // does not flash.
        appOpen(
            conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState, historyLock,
            selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession,
            stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
            initialRepo, minShowMs = STARTUP_MIN_SHOW_MS,
        )
    }
    // Closes the open repository when the window content goes away.
    DisposableEffect(Unit) { releaseRepoOnDispose(state, this) }

    // The actions the views and menus start; each runs through runOp.
    val actions = remember(cli) {
        // Rebuilt whenever the operation CLI changes, so actions always use the open repository.
        object : GitActions {
            /**
             * Every action goes through startActionWithErrors and ignores completion.
             */
            override fun run(running: String, done: String, op: GitCli.() -> GitResult) {
                // Without a CLI or a work tree the action is dropped.
                val dir = cli?.workTree ?: return
                startActionWithErrors(
                    cli, dir, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working,
                    stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState,
                    historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef,
                    query, preview, branchDrop, pullDialog, menu, scrollTarget, running, done, op, ::ignoreCompletion,
                )
            }
            /**
             * Dialogs are simply put into the dialog slot.
             */
            override fun ask(spec: DialogSpec) = writeDialog(dialog, spec)
            /**
             * Preview requests go through the busy gate.
             */
            override fun preview(intent: OperationIntent) = previewOperation(operationBusy, loading, preview, intent)
            /**
             * Copies and shows the banner unless busy.
             */
            override fun copy(text: String) = copyToClipboard(clipboard, operationBusy, net, text)
            /**
             * Opens CompareView for the request.
             */
            override fun compare(request: CompareRequest) = writeCompare(compare, request)
        }
    }
    // Does nothing while no repository is open.
    val runNetOp: (NetOp) -> Unit = { op ->
        if (cli != null) appRunNet(
            workTree, cli, scope, operationBusy, loading, pullDialog, net, runningOperation, conflictDrafts, state,
            working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration,
            commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus,
            hoveredRef, query, preview, branchDrop, menu, scrollTarget, op,
        )
    }
    // appOpen handles the draft prompt itself here.
    val openDir: (File) -> Unit = { dir ->
        appOpen(
            conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState, historyLock,
            selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession,
            stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net, dir,
        )
    }
    // Asks first only when a draft is dirty. Unlike appOpen's own check, this one also asks when
    // the chosen folder is the repository already open; confirming clears the drafts and opens
    // with discardDrafts = true.
    val chooseAndOpen: () -> Unit = {
        chooseDirectory(t("Open repository", "打开仓库"), workTree)?.let { dir ->
            if (conflictDrafts.values.none { it.dirty }) openDir(dir)
            else writeDialog(dialog, DialogSpec(
                title = t("Discard conflict drafts?", "放弃冲突草稿？"),
                message = t("Save the drafts before switching repositories, or discard them.", "切换仓库前请先保存草稿，或放弃这些草稿。"),
                confirmLabel = t("Discard and switch", "放弃并切换"),
                destructive = true,
            ) { _, _ ->
                openAfterClear(OpenAppRequest(
                    conflictDrafts, dir, false, 0L, false, false, scope, state, dialog, operationBusy, openGeneration,
                    loading, commitListState, historyLock, selected, historyError, refsSeen, previewContent, view,
                    working, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview,
                    branchDrop, pullDialog, menu, scrollTarget, net,
                ))
            })
        }
    }
    // rememberUpdatedState keeps the bridge's lambda pointing at the newest close action without
    // re-registering it.
    val closeWindow = rememberUpdatedState {
        // The guard gets closeApp as its exit, so it either exits or shows a dialog.
        closeWindowGuarded(CloseGuardRequest(conflictDrafts, closeApp, operationBusy, this, windowReshown, dialog))
    }
    // Registered once; the bridge removes its hooks when MainContent leaves the composition.
    DisposableEffect(Unit) {
        // this@MainContent provides the window for showing it again; the inner this is the effect
        // scope.
        closeReopenBridge(CloseReopenBridgeRequest(setRequestClose, closeWindow, this@MainContent, windowReshown, this))
    }

    // Every command the toolbar, menus, shortcuts and palette run, bound anew as the repository changes.
    SideEffect {
        // Runs after every successful composition, so each command captures the current CLI,
        // branch and remotes.
        with(registry) {
            // Refresh reopens the same repository and reports it.
            register("refresh", t("Refresh", "刷新")) {
                reloadRepo(scope, state, operationBusy, net, conflictDrafts, dialog, openGeneration, loading, commitListState, historyLock, selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget)
            }
            // The network commands all go through runNetOp.
            register("fetch", t("Fetch", "获取")) { runNetOp(NetOp.FETCH) }
            register("pull", t("Pull", "拉取")) { runNetOp(NetOp.PULL) }
            // The pull settings dialog opens only while a repository is open.
            register("pull-settings", t("Pull settings…", "拉取设置…")) { if (cli != null) writePullDialog(pullDialog, true) }
            // Plain push of the repository.
            register("push", t("Push", "推送")) { runNetOp(NetOp.PUSH) }
            // Asks for confirmation through appRunNet.
            register("force-push", t("Force push…", "强制推送…")) { runNetOp(NetOp.FORCE_PUSH) }
            // listOfNotNull yields at most one branch, so the branch push commands exist only
            // while a branch is checked out.
            for (branch in listOfNotNull(currentBranch)) {
                // Pushes the current branch right away.
                register("push-branch", t("Push $branch", "推送 $branch")) {
                    runBranchPush(cli, scope, operationBusy, loading, state, workTree, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, branch, false)
                }
                // Plans the forced push and asks before running it.
                register("force-push-branch", t("Force push $branch to its upstream…", "强制推送 $branch 到上游…")) {
                    runBranchPush(cli, scope, operationBusy, loading, state, workTree, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, branch, true)
                }
            }
            // Remote names come from the REMOTE refs on the loaded commits, cut at the first
            // slash: "origin/main" and "origin/dev" give one "origin". Remotes with no ref in the
            // loaded page get no command.
            for (remote in repoState?.result?.commits.orEmpty().flatMap { c -> c.refs.filter { it.kind == RefKind.REMOTE }.map { it.name.substringBefore('/') } }.distinct()) {
                // Each remote gets its own fetch command.
                register("fetch-$remote", t("Fetch $remote", "获取 $remote")) { actions.fetchAction(remote) }
            }
            // Stashing is offered only when there are working files.
            register("stash", t("Stash changes…", "储藏改动…")) { if (readWorking(working).isNotEmpty()) askStashFromWorking(actions, working) }
            register("search", t("Search history", "搜索历史")) {
                // true when switching from another view, so the view effect leaves the focus to
                // the search field.
                searchOpening.value = readView(view) != MainView.HISTORY
                // Switches to history and focuses the search field.
                openHistorySearch(scope, view, searchFocus)
            }
            // Same guarded close as the window's close button.
            register("close-window", t("Close window", "关闭窗口")) { closeWindow.value() }
            register("clone", t("Clone repository…", "克隆仓库…")) {
                // AskCloneAction is built with the state and then invoked.
                AskCloneAction(scope, state, operationBusy, net, conflictDrafts, dialog, openGeneration, loading, commitListState, historyLock, selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget)()
            }
            // Opens another repository through the folder picker.
            register("open-other", t("Open repository…", "打开仓库…"), chooseAndOpen)
            // Reveals the work tree in a coroutine.
            register("reveal", t("Show in file manager", "在文件管理器中显示")) { workTree?.let { scope.launch { revealDir(it, net) } } }
            // Toggles the palette.
            register("palette", t("Command palette", "命令面板")) { writePaletteOpen(paletteOpen, !readPaletteOpen(paletteOpen)) }
            register("commit", t("Commit", "提交")) {
                // Commit runs only from the changes view, where the draft is visible.
                if (cli != null && readView(view) == MainView.CHANGES) commitAction(commitDraft, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget)
            }
            // Limits the history to the branches the user types.
            register("filter-branches", t("Show history of branches…", "只看指定分支的历史…")) {
                // Names are split on single spaces with blanks dropped, so "main  dev" gives main
                // and dev; the current path limit is kept.
                writeDialog(dialog, DialogSpec(t("History of branches", "分支历史"), t("Branch or tag names, separated by spaces.", "分支或标签名，以空格分隔。"), t("Show", "显示"), fieldLabel = t("Branches", "分支")) { text, _ ->
                    showHistoryOf(scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected, scrollTarget, net, state.value?.history?.path, text.split(' ').filter { it.isNotBlank() }.toSet())
                })
            }
            // Shows the whole history again.
            register("all-history", t("Show all history", "显示全部历史")) {
                // Clears the search query as well as both filters.
                writeQuery(query, "")
                showHistoryOf(scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected, scrollTarget, net, null, emptySet())
            }
            // One command per view, titled like the view switcher.
            for ((id, target) in listOf("history" to MainView.HISTORY, "changes" to MainView.CHANGES, "stash-view" to MainView.STASH, "insights" to MainView.INSIGHTS, "worktrees" to MainView.WORKTREES)) {
                // Switching views only writes the view state.
                register(id, viewTitle(target)) { writeView(view, target) }
            }
        }
    }
    // The handler reads the registry when a key arrives, so it sees the commands as registered at
    // that moment.
    val shortcuts = remember { KeyShortcutHandler(registry, textFocus) }

    // Live reload: the watcher's changes, the poller and the fallback all go through appReloadWorking.
    LaunchedEffect(reader) {
        // Uses the reader, so Cancel never ends a reload.
        val git = reader ?: return@LaunchedEffect
        // CONFLATED keeps at most one pending signal, so a burst of watcher events causes one
        // reload.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // A null watcher leaves reloading to the poller and the fallback.
        val watcher = with(WatchWorkTreeAction(git, changes)) { invoke() }
        // Records whether a watcher is active.
        writeWatching(watching, watcher != null)
        // Time of the last reload, shared by all three loops under reloadMutex.
        var lastReload = 0L
        // The mutex makes the three loops reload one at a time.
        val reloadMutex = Mutex()
        // Every reload goes through this function.
        suspend fun reload(fallback: Boolean) = reloadMutex.withLock {
            // Reloads closer together than MIN_RELOAD_GAP_MS collapse into one, except the fallback.
            val now = System.currentTimeMillis()
            // Example: a watcher reload at 0 s makes a poller tick at 1.2 s return without
            // reading; the fallback skips this check.
            if (!fallback && now - lastReload < MIN_RELOAD_GAP_MS) return@withLock
            // Recorded before the reload runs, so a slow reload still counts as recent.
            lastReload = now
            // A normal unforced reload, which may reopen history when refs move.
            appReloadWorking(
                git, conflictDrafts, operationBusy, state, working, stashes, operation, draftSession, workingReloads,
                loading, refsSeen, scope, dialog, openGeneration, commitListState, historyLock, selected, historyError,
                previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog,
                menu, scrollTarget, net,
            )
        }
        // The finally below runs however the loops end.
        try {
            // coroutineScope holds all three loops until the effect is cancelled by a new reader
            // or by leaving the composition.
            coroutineScope {
                // Only runs with a watcher.
                if (watcher != null) launch {
                    // Waits for the next signal on the changes channel.
                    val await = AwaitChangeAction(changes)
                    // Each change signal is followed by a reload.
                    while (true) {
                        with(await) { invoke() }
                        // A reload right after a change, subject to the gap.
                        reload(false)
                    }
                }
                // The poller reloads at once on start and then every 3 s.
                launch { while (true) { reload(false); delay(POLL_INTERVAL_MS) } }
                // The fallback waits 30 s before its first reload and ignores the gap.
                launch { while (true) { delay(FALLBACK_RELOAD_MS); reload(true) } }
            }
        } finally {
            // The watcher is closed and the flag reset when the loops end.
            watcher?.close()
            // null tells readers no reload loop is running.
            writeWatching(watching, null)
        }
    }
    // Branch sync, worktrees and submodules are read after each open and each finished operation.
    val busy = readOperationBusy(operationBusy)
    // Keyed on the repository and the busy flag, so it runs after each open and each finished
    // operation.
    LaunchedEffect(repoState?.repo, busy) {
        // Without a repository nothing is read.
        val git = reader ?: return@LaunchedEffect
        // Nothing is read while busy; the end of the operation restarts the effect.
        if (busy) return@LaunchedEffect
        // Worktrees and submodules are read together on IO.
        val (trees, subs) = withContext(Dispatchers.IO) { readWorktreesAndSubmodules(git) }
        // The branch sync map is read on IO from the work tree.
        writeBranchSyncMap(branchSync, withContext(Dispatchers.IO) { readBranchSync(git.workTree) })
        // Writes the worktree and submodule lists for WorktreesView.
        writeWorktrees(worktrees, trees)
        writeSubmodules(submodules, subs)
    }

    // Search: the loaded page is filtered at once; the rest of history is searched in the
    // background, cancelled when the query or the history changes.
    val currentQuery = readQuery(query)
    // Restarted whenever the state or the query changes, which cancels the previous search.
    LaunchedEffect(repoState, currentQuery) {
        // The state as read in this composition.
        val s = repoState
        // With no repository or a blank query, both results are cleared.
        if (s == null || currentQuery.isBlank()) {
            setFiltered(filtered, null)
            setSearch(search, null)
            return@LaunchedEffect
        }
        // The loaded page is filtered at once; commitIndices works on the query as it stands.
        setFiltered(filtered, Filtered(s, commitIndices(s, query)))
        // Typing within 250 ms restarts the effect and cancels this search before it reaches the
        // full-history step.
        delay(250)
        // The job is passed to runSearch so the search can stop when the effect is cancelled.
        val job = currentCoroutineContext().job
        // runSearch searches the whole history on IO, with HEAD as the starting point.
        val found = withContext(Dispatchers.IO) {
            runSearch(s.repo, currentQuery, s.history?.path.orEmpty(), job, listOfNotNull(s.headId), s)
        }
        // Written only if the effect was not cancelled in the meantime.
        if (job.isActive) setSearch(search, found)
    }
    // A dropped branch offers to merge it into, or rebase it onto, the branch it was dropped on.
    LaunchedEffect(readBranchDrop(branchDrop)) {
        // Runs when a pair is set; null returns at once.
        val (dragged, target) = readBranchDrop(branchDrop) ?: return@LaunchedEffect
        // A null anchor lets MenuHost place the menu.
        writeMenuAnchor(menuAnchor, null)
        // The menu offers a merge or a rebase preview; neither runs before the preview is
        // confirmed.
        writeMenu(menu, listOf(
            MenuItem(t("Merge ${dragged.name} into ${target.name}", "将 ${dragged.name} 合并到 ${target.name}")) { actions.preview(OperationIntent.Merge(dragged.name, target.name)) },
            MenuItem(t("Rebase ${dragged.name} onto ${target.name}", "将 ${dragged.name} 变基到 ${target.name}")) { actions.preview(OperationIntent.Rebase(target.name, branch = dragged.name)) },
        ))
        // Cleared so the same drop can set the pair again later.
        writeBranchDrop(branchDrop, null)
    }
    // Indices of the rows to show: the whole list, or the search results mapped onto the current
    // state.
    val shown = repoState?.let { visibleCommits(it, currentQuery, filteredValue(filtered)) }.orEmpty()
    // Working-tree rows come before the commits only without a query or a path filter; the scroll
    // offset counts them.
    val workingCount = if (currentQuery.isBlank() && repoState?.history?.path == null) readWorking(working).size else 0
    // Scrolls the history to the commit a jump or an open selected.
    val target = readScrollTarget(scrollTarget)
    // Keyed on the target and the state, so a target not yet loaded is tried again when more
    // history arrives.
    LaunchedEffect(target, repoState) {
        // Nothing to scroll in without a repository.
        val s = repoState ?: return@LaunchedEffect
        // An id not loaded yet leaves the target set for a later state.
        val row = s.indexById[target ?: return@LaunchedEffect]?.let { shown.indexOf(it) } ?: return@LaunchedEffect
        // Example: the commit at shown row 10 with 2 working rows scrolls to item 12; a commit
        // hidden by the search filter gives −1 and is not scrolled to.
        if (row >= 0) commitListState.scrollToItem(row + workingCount)
        // Cleared after the attempt, so the same target does not scroll again.
        writeScrollTarget(scrollTarget, null)
    }
    // Read during composition, so the focus effect follows view changes.
    val shownView = readView(view)
    // Keyed on the repository and the view, so the history list takes focus when it appears.
    LaunchedEffect(repoState?.repo, shownView) {
        // A switch made by the search command leaves the focus to the search field.
        if (repoState != null && shownView == MainView.HISTORY && !searchOpening.value) focusHistoryAfterFrame(historyFocus)
        // Reset after each run, so only the search command's switch is skipped.
        searchOpening.value = false
    }
    // Keys reach the shortcuts only while the root or something in it holds focus: the root takes
    // it whenever nothing holds it, unless a dialog, menu or panel is open to take the keys.
    val overlayOpen = readDialog(dialog) != null || readMenu(menu) != null || readPaletteOpen(paletteOpen) ||
        readPullDialog(pullDialog) || readPreview(preview) != null || readCompare(compare) != null
    // Restarted when focus leaves the root tree or an overlay closes.
    LaunchedEffect(keysReach.value, overlayOpen) {
        // Does nothing while the root tree has focus or an overlay takes the keys.
        if (keysReach.value || overlayOpen) return@LaunchedEffect
        // Waits one frame, so focus moving inside the tree has settled.
        withFrameNanos {}
        // Reclaims focus only if nothing took it during that frame.
        if (!keysReach.value) rootFocus.requestFocus()
    }

    // Shortcuts stay off while a dialog or a menu is open, so their keys reach it.
    Box(Modifier.fillMaxSize().background(Palette.ground).onFocusChanged { keysReach.value = it.hasFocus }
        .onPreviewKeyEvent { readDialog(dialog) == null && readMenu(menu) == null && shortcuts(it) }.focusRequester(rootFocus).focusable()) {
        // The toolbar, the view switcher and the main view, stacked top to bottom.
        Column(Modifier.fillMaxSize()) {
            // AppToolbarContent returns a composable that is invoked right away; its actions are
            // enabled only with a repository and no operation running.
            AppToolbarContent(
                repoState, currentBranch, workTree, scope, commitListState, historyLock, chooseAndOpen, registry,
                searchFocus, cli != null && !busy, readOperation(operation) != null, loading, query, operationBusy,
                branchSync, working, menuAnchor, conflictDrafts, state, dialog, openGeneration, selected, historyError,
                refsSeen, previewContent, view, stashes, operation, draftSession, stashSelected, changesFocus,
                hoveredRef, preview, branchDrop, pullDialog, menu, scrollTarget, net, historyFocus, textFocus,
            )()
            // The view for this frame.
            val current = readView(view)
            // The view switcher appears only with a repository open.
            if (repoState != null) {
                // PREVIEW is listed only when there is preview content.
                Segmented(
                    MainView.values().filter { it != MainView.PREVIEW || readPreviewContent(previewContent) != null }.map { it to viewTitle(it) },
                    current,
                    false,
                ) { writeView(view, it) }
            }
            // The main area takes the space left under the toolbar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The state for the view branches below.
                val s = repoState
                // The first matching case picks what the main area shows.
                when {
                    // Shown while opening or when no repository is open.
                    s == null || cli == null -> Message(
                        if (readLoading(loading)) t("Opening repository…", "正在打开仓库…") else t("Open a repository from the repository menu.", "请从仓库菜单打开一个仓库。"),
                        Modifier.fillMaxSize(),
                    )
                    // History has a resizable commits pane next to the detail pane.
                    current == MainView.HISTORY -> Row(Modifier.fillMaxSize()) {
                        // The commits pane has the width the divider sets.
                        Column(Modifier.width(sidebarWidth.value).fillMaxHeight()) {
                            // The history-scope error, if any, sits above the list.
                            readHistoryError(historyError)?.let { Message(it, Modifier.fillMaxWidth().padding(8.dp)) }
                            // The full-history search result, if any.
                            val searchResult = searchValue(search)
                            // Search hits not in the loaded page; the history list gets them
                            // separately.
                            val unloaded = searchResult?.ids?.filter { it !in s.indexById }
                            // Footer priority: searching, then the match count, then loading more.
                            val footer = when {
                                currentQuery.isNotBlank() && searchResult == null -> t("Searching all history…", "正在搜索全部历史…")
                                currentQuery.isNotBlank() -> t("${searchResult?.ids?.size} matches in all history", "全部历史中有 ${searchResult?.ids?.size} 个匹配")
                                readLoadingMore(loadingMore) -> t("Loading more…", "正在加载更多…")
                                else -> null
                            }
                            // CommitHistoryContent returns a composable, invoked just below.
                            val history = CommitHistoryContent(
                                s.history?.path, unloaded, s, shown, commitListState, cli, currentBranch, actions,
                                currentQuery.isNotBlank(), scope, historyLock, footer, historyFocus, selected, query, working,
                                hoveredRef, seeking, scrollTarget, state, loadingMore, net, stashSelected, view, menuAnchor, menu,
                            ) { a, b -> onBranchDropped(branchDrop, a, b) }
                            // Default insets.
                            history(CommitHistoryInsets())
                        }
                        // The divider turns each drag delta from pixels into dp and clamps the
                        // width: 420.dp plus a 40.dp drag gives 440.dp.
                        Box(Modifier.width(6.dp).fillMaxHeight().background(Palette.line).pointerHoverIcon(PointerIcon.Hand).draggable(
                            rememberDraggableState { delta ->
                                sidebarWidth.value = (sidebarWidth.value + with(density) { delta.toDp() }).coerceIn(MinSidebarWidth, MaxSidebarWidth)
                            },
                            Orientation.Horizontal,
                        ))
                        // Built, then invoked with the remaining width.
                        DetailPane(s, scope, historyLock, selected, scrollTarget, seeking, state, loadingMore, net, operationBusy, openGeneration, loading, historyError)(Modifier.weight(1f).fillMaxHeight())
                    }
                    // reader!! holds here: cli is non-null on this branch, and both CLIs come from
                    // the same work tree.
                    current == MainView.CHANGES -> ChangesView(
                        reader!!, readWorking(working), readOperation(operation), commitDraft, conflictDrafts, changesFocus, actions, textFocus,
                        onCommit = { commitAction(commitDraft, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget) },
                        onContinue = { runDescribedOperation(cli, cli.workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, t("Continuing", "正在继续"), t("Continued", "已继续"), ::resumeOperation) },
                        onAbort = { showAbortDialog(cli.workTree, cli, scope, operationBusy, loading, pullDialog, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, menu, scrollTarget) },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Stash view with the last-read stashes.
                    current == MainView.STASH -> StashView(reader!!, readStashes(stashes), stashSelected, actions, Modifier.fillMaxSize())
                    // Shows the README found at open.
                    current == MainView.PREVIEW -> PreviewView(readPreviewContent(previewContent), Modifier.fillMaxSize())
                    // cli is non-null here, so its work tree exists.
                    current == MainView.INSIGHTS -> InsightsView(cli.workTree, Modifier.fillMaxSize())
                    else -> WorktreesView(readWorktrees(worktrees), readSubmodules(submodules), onOpen = openDir, onUpdate = { sub ->
                        startAction(cli, cli.workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget,
                            t("Updating submodule", "正在更新子模块"), t("Submodule updated", "子模块已更新"), { it.updateSubmodule(sub) }, ::ignoreCompletion)
                    }, modifier = Modifier.fillMaxSize())
                }
            }
        }
        // The banner's Cancel stops the running operation, and dismissing clears it.
        readNet(net)?.let { status ->
            StatusBanner(status, onCancel = CancelRunningOperation(runningOperation), onDismiss = { net.value = null }, modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp))
        }
        // Update state for the app.
        val updates = AppRelease.updates
        // Checks for updates once for this object.
        LaunchedEffect(updates) { updates.check() }
        // Collected as state, so a newly found update recomposes.
        val available = updates.available.collectAsState()
        // Shown only while an update is available.
        readUpdate(available)?.let { update ->
            UpdateBanner(update, onDownload = { runCatching { Desktop.getDesktop().browse(URI(DOWNLOAD_PAGE)) } }, onDismiss = DismissUpdateCheckAction(updates), modifier = Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 12.dp))
        }
        // The reader is used by the pull dialog and the preview panel.
        val git = reader
        // Confirming closes the dialog, then pulls with the chosen settings.
        if (git != null && readPullDialog(pullDialog)) PullDialog(git, onDismiss = { writePullDialog(pullDialog, false) }) { settings ->
            writePullDialog(pullDialog, false)
            // runPull has its own busy gate.
            runPull(cli, git.workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, state, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, settings)
        }
        // The intent, if a preview was asked for.
        val intent = readPreview(preview)
        // Confirming runs the plan; onRebase runs the rebase path and closes the panel.
        if (git != null && intent != null) OperationPreview(
            git, intent, readInteractiveBase(interactiveBase), textFocus,
            onBaseChange = { interactiveBaseChanged(operationBusy, loading, interactiveBase, it) },
            onConfirm = { actions.planAction(preview, it) },
            onRebase = { writePreview(preview, null); actions.rebaseAction(interactiveBase, it) },
            onDismiss = { writePreview(preview, null); writeInteractiveBase(interactiveBase, null) },
        )
        // The compare request, if any.
        val comparing = readCompare(compare)
        // Covers the window until it is closed.
        if (repoState != null && comparing != null) CompareView(repoState.repo, comparing, onClose = { writeCompare(compare, null) }, modifier = Modifier.fillMaxSize())
        // Closing the palette only clears the flag.
        if (readPaletteOpen(paletteOpen)) CommandPalette(registry, textFocus) { writePaletteOpen(paletteOpen, false) }
        // The menu host and dialog host come last in the Box, so they are drawn above everything
        // else.
        MenuHost(menu, menuAnchor)
        // Shows the dialog, if one is set.
        DialogHost(dialog)
    }
}

/** The name of [view] in the view switcher and the palette. */
private fun viewTitle(view: MainView): String = when (view) {
    // Each view's title, used by the view switcher and the palette commands.
    MainView.HISTORY -> t("History", "历史")
    MainView.PREVIEW -> t("Preview", "预览")
    MainView.CHANGES -> t("Changes", "改动")
    MainView.STASH -> t("Stashes", "储藏")
    MainView.INSIGHTS -> t("Insights", "统计和洞察")
    MainView.WORKTREES -> t("Worktrees and submodules", "工作树和子模块")
}
