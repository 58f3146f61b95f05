package obsavia

import androidx.compose.runtime.MutableState

/** The indices of the commits matching the current filter query. */
fun commitIndices(state: RepoState, queryState: MutableState<String>): List<Int> = filterCommits(state.result.commits, queryState.value)
