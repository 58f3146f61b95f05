package obsavia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.git.matchesQuery
import obsavia.service.AvailableUpdate
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetStatus
import obsavia.ui.preview.PreviewContent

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
    // Surrounding whitespace is ignored, so a query of only spaces counts as blank, which matches
    // the isBlank check in visibleCommits.
    val q = query.trim()
    // A blank query returns every index in order without calling matchesQuery.
    if (q.isEmpty()) return commits.indices.toList()
    // The indices are walked in ascending order, so the result keeps the list order that
    // visibleCommits relies on when the cached state is still current. Refs are matched by name
    // only.
    return commits.indices.filter { commits[it].let { c -> matchesQuery(q, c.shortMessage, c.author, c.id, c.refs.map { it.name }) } }
}

/**
 * Takes a callback and returns without ever invoking it.
 */
private val noopDetail: (() -> Unit) -> Unit = {}

/**
 * Each helper below only reads or replaces the value of the Compose state it is given. A read
 * during composition subscribes the caller, and a write schedules recomposition of those readers.
 */
private fun readState(stateDelegate: MutableState<RepoState>): RepoState = stateDelegate.value

/**
 * A new RepoState object fails the identity check in visibleCommits. Until the search is
 * recomputed, cached results are then remapped by commit id, and commits missing from the new
 * state are dropped.
 */
private fun writeState(stateDelegate: MutableState<RepoState>, state: RepoState) {
    stateDelegate.value = state
}

private fun readLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun writeLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

private fun readSelected(selectedDelegate: MutableState<CommitInfo?>): CommitInfo? = selectedDelegate.value

private fun writeSelected(selectedDelegate: MutableState<CommitInfo?>, value: CommitInfo?) {
    selectedDelegate.value = value
}

private fun readPreviewContent(previewContentDelegate: MutableState<PreviewContent?>): PreviewContent? = previewContentDelegate.value

private fun writePreviewContent(previewContentDelegate: MutableState<PreviewContent?>, value: PreviewContent?) {
    previewContentDelegate.value = value
}

private fun readQuery(queryDelegate: MutableState<String>): String = queryDelegate.value

private fun writeQuery(queryDelegate: MutableState<String>, value: String) {
    queryDelegate.value = value
}

private fun readNet(netDelegate: MutableState<NetStatus>): NetStatus = netDelegate.value

private fun writeNet(netDelegate: MutableState<NetStatus>, value: NetStatus) {
    netDelegate.value = value
}

/**
 * This takes a read-only State, so there is no matching writer.
 */
private fun readUpdate(updateDelegate: State<AvailableUpdate?>): AvailableUpdate? = updateDelegate.value

private fun readOperationBusy(operationBusyDelegate: MutableState<Boolean>): Boolean = operationBusyDelegate.value

private fun writeOperationBusy(operationBusyDelegate: MutableState<Boolean>, value: Boolean) {
    operationBusyDelegate.value = value
}

private fun readView(viewDelegate: MutableState<MainView>): MainView = viewDelegate.value

private fun writeView(viewDelegate: MutableState<MainView>, value: MainView) {
    viewDelegate.value = value
}

private fun readStashes(stashesDelegate: MutableState<List<StashEntry>>): List<StashEntry> = stashesDelegate.value

private fun writeStashes(stashesDelegate: MutableState<List<StashEntry>>, value: List<StashEntry>) {
    stashesDelegate.value = value
}

private fun readOperation(operationDelegate: MutableState<GitOperation?>): GitOperation? = operationDelegate.value

private fun writeOperation(operationDelegate: MutableState<GitOperation?>, value: GitOperation?) {
    operationDelegate.value = value
}

private fun readPullDialog(pullDialogDelegate: MutableState<Boolean>): Boolean = pullDialogDelegate.value

private fun writePullDialog(pullDialogDelegate: MutableState<Boolean>, value: Boolean) {
    pullDialogDelegate.value = value
}

private fun readBranchDrop(branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>): Pair<RefLabel, RefLabel>? = branchDropDelegate.value

private fun writeBranchDrop(branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, value: Pair<RefLabel, RefLabel>?) {
    branchDropDelegate.value = value
}

private fun readPreview(previewDelegate: MutableState<OperationIntent?>): OperationIntent? = previewDelegate.value

private fun writePreview(previewDelegate: MutableState<OperationIntent?>, value: OperationIntent?) {
    previewDelegate.value = value
}

private fun readInteractiveBase(interactiveBaseDelegate: MutableState<String?>): String? = interactiveBaseDelegate.value

private fun writeInteractiveBase(interactiveBaseDelegate: MutableState<String?>, value: String?) {
    interactiveBaseDelegate.value = value
}

private fun readMenu(menuDelegate: MutableState<List<MenuEntry>?>): List<MenuEntry>? = menuDelegate.value

private fun writeMenu(menuDelegate: MutableState<List<MenuEntry>?>, value: List<MenuEntry>?) {
    menuDelegate.value = value
}

private fun readMenuAnchor(menuAnchorDelegate: MutableState<IntOffset>): IntOffset = menuAnchorDelegate.value

private fun writeMenuAnchor(menuAnchorDelegate: MutableState<IntOffset>, value: IntOffset) {
    menuAnchorDelegate.value = value
}

private fun readDialog(dialogDelegate: MutableState<DialogSpec?>): DialogSpec? = dialogDelegate.value

private fun writeDialog(dialogDelegate: MutableState<DialogSpec?>, value: DialogSpec?) {
    dialogDelegate.value = value
}

private fun readWorking(workingDelegate: MutableState<List<WorkingFile>>): List<WorkingFile> = workingDelegate.value

private fun writeWorking(workingDelegate: MutableState<List<WorkingFile>>, value: List<WorkingFile>) {
    workingDelegate.value = value
}

private fun readLoadingMore(loadingMoreDelegate: MutableState<Boolean>): Boolean = loadingMoreDelegate.value

private fun writeLoadingMore(loadingMoreDelegate: MutableState<Boolean>, value: Boolean) {
    loadingMoreDelegate.value = value
}

private fun readSeeking(seekingDelegate: MutableState<Seek?>): Seek? = seekingDelegate.value

private fun writeSeeking(seekingDelegate: MutableState<Seek?>, value: Seek?) {
    seekingDelegate.value = value
}

private fun readScrollTarget(scrollTargetDelegate: MutableState<String?>): String? = scrollTargetDelegate.value

private fun writeScrollTarget(scrollTargetDelegate: MutableState<String?>, value: String?) {
    scrollTargetDelegate.value = value
}

private fun readStashSelected(stashSelectedDelegate: MutableState<String?>): String? = stashSelectedDelegate.value

private fun writeStashSelected(stashSelectedDelegate: MutableState<String?>, value: String?) {
    stashSelectedDelegate.value = value
}

private fun readHoveredRef(hoveredRefDelegate: MutableState<RefTarget?>): RefTarget? = hoveredRefDelegate.value

private fun writeHoveredRef(hoveredRefDelegate: MutableState<RefTarget?>, value: RefTarget?) {
    hoveredRefDelegate.value = value
}

private fun readChangesFocus(changesFocusDelegate: MutableState<String?>): String? = changesFocusDelegate.value

private fun writeChangesFocus(changesFocusDelegate: MutableState<String?>, value: String?) {
    changesFocusDelegate.value = value
}

private fun readWorkingReloads(workingReloadsDelegate: MutableState<Int>): Int = workingReloadsDelegate.value

private fun writeWorkingReloads(workingReloadsDelegate: MutableState<Int>, value: Int) {
    workingReloadsDelegate.value = value
}

private fun readRefsSeen(refsSeenDelegate: MutableState<String?>): String? = refsSeenDelegate.value

private fun writeRefsSeen(refsSeenDelegate: MutableState<String?>, value: String?) {
    refsSeenDelegate.value = value
}

private fun readDraftSession(draftSessionDelegate: MutableState<String?>): String? = draftSessionDelegate.value

private fun writeDraftSession(draftSessionDelegate: MutableState<String?>, value: String?) {
    draftSessionDelegate.value = value
}

private fun readWindowReshown(windowReshownDelegate: MutableState<Int>): Int = windowReshownDelegate.value

private fun writeWindowReshown(windowReshownDelegate: MutableState<Int>, value: Int) {
    windowReshownDelegate.value = value
}
