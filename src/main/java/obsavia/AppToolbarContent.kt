/*
 * Builds the application's top toolbar from a fixed snapshot of repository values plus many shared
 * Compose states. A caller constructs an instance and calls it like a composable. It reads
 * loading, query, busy, sync and working-file state, and its callbacks write back into those same
 * states. Most actions go to the command registry by string id, while the repo, pull and push
 * menus are built here by setting menuAnchorState and menuState. Opening or reloading a repository
 * hands the whole state set to appOpen or reloadRepo.
 */
package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.GitRepo
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.CommandRegistry
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.MenuItem
import obsavia.ui.NetStatus
import obsavia.ui.Settings
import obsavia.ui.TextFocus
import obsavia.ui.Toolbar
import obsavia.ui.isMac
import obsavia.ui.repoMenu
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Plain constructor values such as repo, currentBranch, available and inConflict are fixed for the
 * life of an instance. The MutableState and SnapshotStateMap fields are shared with the rest of
 * the app, so writes here are seen wherever those states are read.
 */
class AppToolbarContent(
    private val repo: RepoState?,
    private val currentBranch: String?,
    private val workTree: File?,
    private val scope: CoroutineScope,
    private val commitListState: LazyListState,
    private val historyLock: Mutex,
    private val chooseAndOpen: () -> Unit,
    private val registry: CommandRegistry,
    private val searchFocus: FocusRequester,
    private val available: Boolean,
    private val inConflict: Boolean,
    private val loadingState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val operationBusyState: MutableState<Boolean>,
    private val branchSyncState: MutableState<Map<String, GitRepo.BranchSync>>,
    private val workingState: MutableState<List<WorkingFile>>,
    private val menuAnchorState: MutableState<IntOffset?>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val repoState: MutableState<RepoState?>,
    private val dialogState: MutableState<DialogSpec?>,
    private val openGenerationState: MutableState<Long>,
    private val selectedState: MutableState<CommitInfo?>,
    private val historyErrorState: MutableState<String?>,
    private val refsSeenState: MutableState<String?>,
    private val previewContentState: MutableState<PreviewContent?>,
    private val viewState: MutableState<MainView>,
    private val stashesState: MutableState<List<StashEntry>>,
    private val operationState: MutableState<GitOperation?>,
    private val draftSessionState: MutableState<String?>,
    private val stashSelectedState: MutableState<String?>,
    private val changesFocusState: MutableState<String?>,
    private val hoveredRefState: MutableState<RefTarget?>,
    private val previewState: MutableState<OperationIntent?>,
    private val branchDropState: MutableState<Pair<RefLabel, RefLabel>?>,
    private val pullDialogState: MutableState<Boolean>,
    private val menuState: MutableState<List<MenuEntry>?>,
    private val scrollTargetState: MutableState<String?>,
    private val netState: MutableState<NetStatus?>,
    private val historyFocus: FocusRequester,
    private val textFocus: TextFocus
) {
    // As an operator, invoke lets a caller render the toolbar by calling the instance directly,
    // for example content().
    @Composable operator fun invoke() {
        // Extra leading space on macOS leaves room for the window controls when no repository is open
        val start = if (isMac && repo == null) 84.dp else 18.dp
        // Delegated reads subscribe this composition to each state, so the toolbar recomposes when
        // loading, query or the busy flag changes.
        val loading by loadingState
        val query by queryState
        val operationBusy by operationBusyState
        // Both counts are null when there is no current branch or the sync map has no entry for
        // it. For example, with currentBranch "main" and an entry of ahead 2, behind 0, the
        // toolbar gets 2 and 0.
        val ahead = currentBranch?.let { branchSyncState.value[it]?.ahead }
        val behind = currentBranch?.let { branchSyncState.value[it]?.behind }
        // True as soon as workingState lists at least one file.
        val hasChanges = workingState.value.isNotEmpty()
        // Callbacks are wrapped in remember so their lambdas stay the same across recompositions.
        // A keyed lambda is rebuilt only when one of its listed keys changes.
        Toolbar(
            repo = repo, loading = loading, startPadding = start, query = query,
            onQueryChange = remember { { value: String -> queryState.value = value } },
            onRepoMenu = remember(workTree, scope, commitListState, historyLock, chooseAndOpen) { { at: IntOffset ->
                menuAnchorState.value = at
                // The menu is anchored at the click offset it receives. Choosing an entry converts
                // the path string to a File and passes it to appOpen together with every shared
                // state.
                menuState.value = repoMenu(
                    current = workTree?.path, recents = Settings.recentRepos,
                    onOpen = { appOpen(conflictDrafts, scope, repoState, dialogState, operationBusyState, openGenerationState, loadingState, commitListState, historyLock, selectedState, historyErrorState, refsSeenState, previewContentState, viewState, workingState, stashesState, operationState, draftSessionState, stashSelectedState, changesFocusState, hoveredRefState, queryState, previewState, branchDropState, pullDialogState, menuState, scrollTargetState, netState, File(it)) },
                    onOpenOther = chooseAndOpen,
                    onClone = { registry.execute("clone") }, onReveal = { registry.execute("reveal") },
                    onRefresh = { reloadRepo(scope, repoState, operationBusyState, netState, conflictDrafts, dialogState, openGenerationState, loadingState, commitListState, historyLock, selectedState, historyErrorState, refsSeenState, previewContentState, viewState, workingState, stashesState, operationState, draftSessionState, stashSelectedState, changesFocusState, hoveredRefState, queryState, previewState, branchDropState, pullDialogState, menuState, scrollTargetState) }
                )
            } },
            onRefresh = remember(registry) { { registry.execute("refresh") } },
            operationBusy = operationBusy,
            onPull = remember(registry) { { registry.execute("pull") } },
            onFetch = remember(registry) { { registry.execute("fetch") } },
            onPush = remember(registry) { { registry.execute("push") } },
            hasChanges = hasChanges,
            onStash = remember(registry) { {
                // The stash command runs first, and then the main view switches to the stash list.
                registry.execute("stash")
                viewState.value = MainView.STASH
            } },
            searchFocus = searchFocus,
            textFocus = textFocus,
            onPullMenu = remember(available, inConflict, registry) { {
                // Unlike the repo menu, no click offset is stored for this menu.
                menuAnchorState.value = null
                // Both entries are enabled only while the repository is available and not in a
                // conflict.
                menuState.value = listOf(
                    MenuItem(t("Pull", "拉取"), available && !inConflict) { registry.execute("pull") },
                    MenuItem(t("Pull settings…", "拉取设置…"), available && !inConflict) { registry.execute("pull-settings") }
                )
            } },
            onPushMenu = remember(available, inConflict, registry, currentBranch) { {
                menuAnchorState.value = null
                // Force push has the same enable rule as push and also needs a current branch.
                menuState.value = listOf(
                    MenuItem(t("Push", "推送"), available && !inConflict) { registry.execute("push") },
                    MenuItem(t("Force push…", "强制推送…"), available && !inConflict && currentBranch != null, true) { registry.execute("force-push") }
                )
            } },
            onHistory = remember(scope) { {
                // Leaving the history view clears the search text before the view changes.
                queryState.value = ""
                viewState.value = MainView.HISTORY
                // Focus is requested from a coroutine on scope rather than directly inside the
                // click handler.
                scope.launch { historyFocus.requestFocus() }
            } },
            branch = currentBranch,
            ahead = ahead,
            behind = behind
        )
    }
}
