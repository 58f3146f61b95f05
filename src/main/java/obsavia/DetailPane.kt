/*
 * Renders the selected commit's detail as a composable that takes a Modifier, and wires two
 * callbacks into it. A clicked commit id goes, with the shared selection, scroll, seek, loading
 * and network state, to jumpTo. A clicked file path goes, with the busy, generation, loading and
 * error state, to showHistoryOf. Both calls get the same scope and history Mutex.
 */
package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import obsavia.git.CommitInfo
import obsavia.ui.NetStatus
import obsavia.ui.history.CommitDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Shows the detail of the selected commit, with callbacks to jump to a commit or open a file's history. */
internal class DetailPane(
  private val repoState: RepoState,
  private val scope: CoroutineScope,
  private val historyLock: Mutex,
  private val selectedState: MutableState<CommitInfo?>,
  private val scrollTargetState: MutableState<String?>,
  private val seekingState: MutableState<Seek?>,
  private val repoStateHolder: MutableState<RepoState?>,
  private val loadingMoreState: MutableState<Boolean>,
  private val netState: MutableState<NetStatus?>,
  private val operationBusyState: MutableState<Boolean>,
  private val openGenerationState: MutableState<Long>,
  private val loadingState: MutableState<Boolean>,
  private val historyErrorState: MutableState<String?>,
) : @Composable (Modifier) -> Unit {
  /**
   * Reading selectedState.value during composition makes the pane recompose whenever the selection
   * changes.
   */
  @Composable
  override fun invoke(detailModifier: Modifier) {
    // Arguments are positional, so the modifier must stay between the two lambdas to match
    // CommitDetail's parameter order; the repo shown is the one fixed at construction.
    CommitDetail(
      repoState.repo,
      selectedState.value,
      { id ->
        jumpTo(
          repoState,
          scope,
          selectedState,
          scrollTargetState,
          seekingState,
          repoStateHolder,
          historyLock,
          loadingMoreState,
          netState,
          id,
        )
      },
      detailModifier,
      { path ->
        showHistoryOf(
          scope,
          repoStateHolder,
          operationBusyState,
          seekingState,
          openGenerationState,
          loadingState,
          historyLock,
          historyErrorState,
          selectedState,
          scrollTargetState,
          netState,
          path,
        )
      },
    )
  }
}
