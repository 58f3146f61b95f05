package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.HistoryQuery
import obsavia.ui.CommitDraft
import obsavia.ui.GitActions
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.describeAction
import obsavia.ui.t
import obsavia.ui.changes.askStash
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private fun jumpTo(s: RepoState?, scope: CoroutineScope, selectedDelegate: MutableState<CommitInfo?>,
                   scrollTargetDelegate: MutableState<String?>, seekingDelegate: MutableState<Seek?>,
                   stateDelegate: MutableState<RepoState?>, historyLock: Mutex,
                   loadingMoreDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>,
                   id: String, select: Boolean = true, direct: Boolean = false) {
  if (s == null) return
  // An id already in the loaded page is selected at once and never starts a seek. With select
  // false this branch does nothing and also returns.
  s.indexById[id]?.let { idx -> if (select) { setSelected(selectedDelegate, s.result.commits[idx]); setScrollTarget(scrollTargetDelegate, id) }; return }
  // A newer jump replaces any seek still in flight, so only the latest target gets selected.
  seekState(seekingDelegate)?.job?.cancel()
  // Started lazily so the seek is recorded before the job can clear it in its finally block.
  val job = scope.launch(start = CoroutineStart.LAZY) {
    // This job is captured for the identity check in the finally block.
    val me = coroutineContext.job
    try {
      // With a branch filter active, a commit outside those branches would never turn up by
      // paging. Such a commit is fetched on its own instead.
      val filteredOut = !s.history?.query?.refs.isNullOrEmpty() &&
        withContext(Dispatchers.IO) { outsideBranches(s, id) }
      // Direct jumps, path-filtered history and commits outside the filter load the single commit
      // rather than paging history.
      if (select && (direct || s.history?.path != null || filteredOut)) {
        val commit = withContext(Dispatchers.IO) { loadCommit(s, id) }
        // The result is dropped if another repository was opened while loading.
        if (currentRepoState(stateDelegate)?.repo == s.repo) { setSelected(selectedDelegate, commit); setScrollTarget(scrollTargetDelegate, id) }
      } else {
        // This pages history until the id appears. The return value says whether it did.
        val found = loadMore(historyLock, stateDelegate, loadingMoreDelegate, id)
        val now = currentRepoState(stateDelegate)
        if (select && now?.repo == s.repo) {
          // When loadMore did not reach the id, the commit is still loaded alone so it can be
          // selected.
          val c = if (found) now.result.commits[now.indexById.getValue(id)]
                  else withContext(Dispatchers.IO) { loadCommit(now, id) }
          if (currentRepoState(stateDelegate)?.repo == now.repo) { setSelected(selectedDelegate, c); setScrollTarget(scrollTargetDelegate, id) }
        }
      }
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown so a superseded seek is not reported as an unavailable commit.
      throw cancelled
    } catch (e: Exception) {
      // The warning is shown only while the same repository is still open.
      if (currentRepoState(stateDelegate)?.repo == s.repo) {
        setNet(netDelegate, NetStatus(t("Commit unavailable", "提交不可用"),
          t("The object may have been pruned. ${e.message}", "对象可能已被清理。${e.message}"), NetState.WARNING))
      }
    } finally {
      // A newer seek may have replaced this one. The seek is cleared only if it still belongs to
      // this job, so a cancelled job never wipes its successor's record.
      if (seekState(seekingDelegate)?.job === me) setSeek(seekingDelegate, null)
    }
  }
  // The seek is recorded before the job starts so its finally block can find and clear it.
  setSeek(seekingDelegate, Seek(id, job))
  job.start()
}

private fun openHistorySearch(scope: CoroutineScope, viewDelegate: MutableState<MainView>,
                              searchFocus: FocusRequester) {
  setView(viewDelegate, MainView.HISTORY)
  scope.launch { focusSearchField(searchFocus) }
}

private fun commitStatus(result: GitResult): NetStatus =
  describeAction(t("Committing", "正在提交"), t("Committed", "已提交"), result)

private fun clearDraftOnSuccess(commitDraft: CommitDraft, done: Boolean) {
  // Only a successful commit resets the draft; a failure keeps the message and amend flag for
  // another try.
  if (done) { commitDraft.message = ""; commitDraft.amend = false }
}

private fun commitDraftWith(commitDraft: CommitDraft, cli: GitCli): GitResult =
  cli.commit(commitDraft.message.trim(), commitDraft.amend)

private fun commitAction(commitDraft: CommitDraft, cli: GitCli, workTree: File?, scope: CoroutineScope,
                         operationBusyDelegate: MutableState<Boolean>,
                         loadingDelegate: MutableState<Boolean>,
                         netDelegate: MutableState<NetStatus?>, runningOperation: RunningOperation,
                         conflictDrafts: SnapshotStateMap<String, CommitDraft>,
                         stateDelegate: MutableState<RepoState?>,
                         workingDelegate: MutableState<List<WorkingFile>>,
                         stashesDelegate: MutableState<List<StashEntry>>,
                         operationDelegate: MutableState<GitOperation?>,
                         draftSessionDelegate: MutableState<Int>,
                         workingReloadsDelegate: MutableState<Long>,
                         refsSeenDelegate: MutableState<Set<String>>,
                         dialogDelegate: MutableState<DialogState>,
                         openGenerationDelegate: MutableState<Long>,
                         commitListState: LazyListState, historyLock: Mutex,
                         selectedDelegate: MutableState<CommitInfo?>,
                         historyErrorDelegate: MutableState<String?>,
                         previewContentDelegate: MutableState<PreviewContent?>,
                         viewDelegate: MutableState<MainView>,
                         stashSelectedDelegate: MutableState<Boolean>,
                         changesFocusDelegate: MutableState<ChangesFocus>,
                         hoveredRefDelegate: MutableState<String?>,
                         queryDelegate: MutableState<HistoryQuery>,
                         previewDelegate: MutableState<Boolean>,
                         branchDropDelegate: MutableState<Boolean>,
                         pullDialogDelegate: MutableState<Boolean>,
                         menuDelegate: MutableState<Boolean>, scrollTargetDelegate: MutableState<String?>) =
  runOp(cli, workTree, scope, operationBusyDelegate, loadingDelegate, netDelegate, runningOperation,
    conflictDrafts, stateDelegate, workingDelegate, stashesDelegate, operationDelegate,
    draftSessionDelegate, workingReloadsDelegate, refsSeenDelegate, dialogDelegate, openGenerationDelegate,
    commitListState, historyLock, selectedDelegate, historyErrorDelegate, previewContentDelegate,
    viewDelegate, stashSelectedDelegate, changesFocusDelegate, hoveredRefDelegate, queryDelegate,
    previewDelegate, branchDropDelegate, pullDialogDelegate, menuDelegate, scrollTargetDelegate,
    running = NetStatus(t("Committing", "正在提交"), "", NetState.RUNNING),
    afterStatus = { commitStatus(it) },
    onResult = { clearDraftOnSuccess(commitDraft, it) },
    call = { commitDraftWith(commitDraft, it) })

private fun askStashFromWorking(actions: GitActions, workingDelegate: MutableState<List<WorkingFile>>) =
  askStash(workingFiles(workingDelegate).size, actions)

private fun resumeOperation(cli: GitCli): GitResult = cli.continueOperation()
