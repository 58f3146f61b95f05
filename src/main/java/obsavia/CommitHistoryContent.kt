/*
 * Draws the commit history list as a composable function object that takes the layout insets. Each
 * composition reads the shared MutableState holders for selection, search text, hover, seeking and
 * working files, and passes the derived values to CommitList. CommitList's callbacks write back
 * into those same holders to change the selection, the view or the context menu. Jumping to a
 * match and paging both start coroutines in the given scope that are handed the shared history
 * lock.
 */
package obsavia

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.WorkingFile
import obsavia.ui.GitActions
import obsavia.ui.MenuEntry
import obsavia.ui.NetStatus
import obsavia.ui.commitMenu
import obsavia.ui.history.CommitHistoryInsets
import obsavia.ui.history.CommitList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Commit history list content, laid out with the given insets. */
class CommitHistoryContent(
    private val pathFilter: String?,
    private val unloadedMatches: List<String>?,
    private val repoState: RepoState,
    private val shown: List<Int>,
    private val commitListState: LazyListState,
    private val cli: GitCli?,
    private val currentBranch: String?,
    private val actions: GitActions,
    private val searching: Boolean,
    private val scope: CoroutineScope,
    private val historyLock: Mutex,
    private val footer: String?,
    private val historyFocus: FocusRequester,
    private val selected: MutableState<CommitInfo?>,
    private val query: MutableState<String>,
    private val working: MutableState<List<WorkingFile>>,
    private val hoveredRef: MutableState<RefTarget?>,
    private val seeking: MutableState<Seek?>,
    private val scrollTarget: MutableState<String?>,
    private val repoStateHolder: MutableState<RepoState?>,
    private val loadingMore: MutableState<Boolean>,
    private val net: MutableState<NetStatus?>,
    private val stashSelected: MutableState<String?>,
    private val view: MutableState<MainView>,
    private val menuAnchor: MutableState<IntOffset?>,
    private val menu: MutableState<List<MenuEntry>?>,
    private val onBranchDropped: (RefLabel, RefLabel) -> Unit,
) : @Composable (CommitHistoryInsets) -> Unit {
    @Composable
    override fun invoke(historyInsets: CommitHistoryInsets) {
        val info = selected.value
        val modifier = Modifier.fillMaxSize()
        // Working-change rows are counted only in the unfiltered history. A query of "fix" or any
        // path filter gives 0, but a whitespace-only query still counts, because isBlank treats it
        // as empty.
        val workingCount = if (query.value.isBlank() && pathFilter == null) working.value.size else 0
        // The hovered ref's commit id is looked up in indexById to get a row index, and that row's
        // node track line is highlighted. If nothing is hovered or the commit is not loaded, the
        // result is null.
        val highlightLine =
            hoveredRef.value
                ?.let { repoState.indexById[it.commitId] }
                ?.let { repoState.rows[it].nodeTrack.line }
        // While searching and not already seeking, offer a jump to the oldest match not yet loaded.
        val moreMatch =
            if (searching && seeking.value == null) unloadedMatches?.lastOrNull() else null
        CommitList(
            repoState = repoState,
            shown = shown,
            selectedCommit = info,
            listState = commitListState,
            onSelectCommit = { selected.value = it },
            footer = footer,
            focus = historyFocus,
            modifier = modifier,
            insets = historyInsets,
            workingCount = workingCount,
            highlightLine = highlightLine,
            onMore = moreMatch?.let { source -> {
                // onMore is passed only when moreMatch exists, so CommitList gets null otherwise.
                // Passing select = true asks jumpTo to select the commit it jumps to.
                jumpTo(
                    repoState, scope, selected, scrollTarget, seeking,
                    repoStateHolder, historyLock, loadingMore, net, source, select = true,
                )
            } },
            onContextMenu = { commit ->
                selected.value = commit
                if (commit.isStash) {
                    // Stash commits switch to the stash view with that stash chosen, instead of
                    // opening the commit menu.
                    stashSelected.value = commit.id
                    view.value = MainView.STASH
                } else if (cli != null) {
                    // The anchor is cleared before the menu is set. The menu is built only when a
                    // GitCli exists, so right-clicking without one only changes the selection.
                    menuAnchor.value = null
                    menu.value = commitMenu(
                        commit, commit.id == repoState.headId,
                        currentBranch, actions,
                    )
                }
            },
            onLoadMore = {
                // No paging while searching, loading or seeking.
                if (!searching && !loadingMore.value && seeking.value == null && repoState.result.truncated) {
                    // Paging also requires a truncated result, so a fully loaded history never
                    // triggers loadMore.
                    scope.launch { loadMore(historyLock, repoStateHolder, loadingMore) }
                }
            },
            // Selecting a working change row opens the changes view.
            onSelectWorking = { view.value = MainView.CHANGES },
            onBranchDropped = onBranchDropped,
        )
    }
}
