/*
 * Packages the inputs of appAskClone into a single zero-argument callable, so code that accepts a
 * plain () -> Unit can trigger it without knowing its many inputs. The constructor captures a
 * coroutine scope, a history Mutex, a LazyListState, a SnapshotStateMap and a long set of
 * MutableState holders. invoke later hands all of them, in the same order, to appAskClone.
 */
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

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Keeps references to the state holders, not copies of their current values. Each invoke therefore
 * passes the same holders, and appAskClone sees whatever they contain at that moment. Implementing
 * () -> Unit lets an instance stand wherever a parameter of that function type is expected.
 */
class AskCloneAction(
    private val scope: CoroutineScope,
    private val state: MutableState<RepoState?>,
    private val operationBusy: MutableState<Boolean>,
    private val net: MutableState<NetStatus?>,
    private val conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    private val dialog: MutableState<DialogSpec?>,
    private val openGeneration: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val commitListState: LazyListState,
    private val historyLock: Mutex,
    private val selected: MutableState<CommitInfo?>,
    private val historyError: MutableState<String?>,
    private val refsSeen: MutableState<String?>,
    private val previewContent: MutableState<PreviewContent?>,
    private val view: MutableState<MainView>,
    private val working: MutableState<List<WorkingFile>>,
    private val stashes: MutableState<List<StashEntry>>,
    private val operation: MutableState<GitOperation?>,
    private val draftSession: MutableState<String?>,
    private val stashSelected: MutableState<String?>,
    private val changesFocus: MutableState<String?>,
    private val hoveredRef: MutableState<RefTarget?>,
    private val query: MutableState<String>,
    private val preview: MutableState<OperationIntent?>,
    private val branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    private val pullDialog: MutableState<Boolean>,
    private val menu: MutableState<List<MenuEntry>?>,
    private val scrollTarget: MutableState<String?>,
) : () -> Unit {
    // Each call forwards again with no guard of its own, so repeated invocations reach appAskClone
    // repeatedly. The class keeps no state beyond its constructor fields and returns Unit.
    override fun invoke() {
        // Arguments are positional and must match appAskClone's parameter order. Several share a
        // type, such as the MutableState<String?> and MutableState<Boolean> holders, so a swap
        // still compiles but silently crosses state.
        appAskClone(
            scope,
            state,
            operationBusy,
            net,
            conflictDrafts,
            dialog,
            openGeneration,
            loading,
            commitListState,
            historyLock,
            selected,
            historyError,
            refsSeen,
            previewContent,
            view,
            working,
            stashes,
            operation,
            draftSession,
            stashSelected,
            changesFocus,
            hoveredRef,
            query,
            preview,
            branchDrop,
            pullDialog,
            menu,
            scrollTarget,
        )
    }
}
