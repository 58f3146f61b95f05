package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetStatus
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Action that starts the clone prompt with the app's current state. */
internal class AskCloneAction(
  private val scope: CoroutineScope,
  private val repoStateHolder: MutableState<RepoState?>,
  private val operationBusyState: MutableState<Boolean>,
  private val netState: MutableState<NetStatus?>,
  private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
  private val dialogState: MutableState<DialogSpec?>,
  private val openGenerationState: MutableState<Long>,
  private val loadingState: MutableState<Boolean>,
  private val commitListState: LazyListState,
  private val historyLock: Mutex,
  private val selectedState: MutableState<CommitInfo?>,
  private val historyErrorState: MutableState<String?>,
  private val refsSeenState: MutableState<String?>,
  private val previewContentState: MutableState<PreviewContent?>,
  private val viewState: MutableState<MainView>,
  private val workingState: MutableState<List<WorkingFile>>,
  private val stashesState: MutableState<List<StashEntry>>,
  private val operationState: MutableState<GitOperation?>,
  private val draftSessionState: MutableState<String?>,
  private val stashSelectedState: MutableState<String?>,
  private val changesFocusState: MutableState<String?>,
  private val hoveredRefState: MutableState<RefTarget?>,
  private val queryState: MutableState<String>,
  private val previewState: MutableState<OperationIntent?>,
  private val branchDropState: MutableState<Pair<RefLabel, RefLabel>?>,
  private val pullDialogState: MutableState<Boolean>,
  private val menuState: MutableState<List<MenuEntry>?>,
  private val scrollTargetState: MutableState<String?>,
) : () -> Unit {
  // The action keeps no state of its own, so each call starts a fresh clone prompt with the same
  // holders.
  override fun invoke() {
    // Arguments are positional and must follow appAskClone's parameter order. Six holders are
    // MutableState<String?> (historyErrorState, refsSeenState, draftSessionState,
    // stashSelectedState, changesFocusState, scrollTargetState) and three are
    // MutableState<Boolean>, so swapping two of them would still compile.
    appAskClone(
      scope,
      repoStateHolder,
      operationBusyState,
      netState,
      conflictDrafts,
      dialogState,
      openGenerationState,
      loadingState,
      commitListState,
      historyLock,
      selectedState,
      historyErrorState,
      refsSeenState,
      previewContentState,
      viewState,
      workingState,
      stashesState,
      operationState,
      draftSessionState,
      stashSelectedState,
      changesFocusState,
      hoveredRefState,
      queryState,
      previewState,
      branchDropState,
      pullDialogState,
      menuState,
      scrollTargetState,
    )
  }
}
