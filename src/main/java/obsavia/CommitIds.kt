package obsavia

import androidx.compose.runtime.MutableState

/** The commit ids matching the current filter query. */
fun commitIds(st: RepoState, queryState: MutableState<String>): List<Int> = filterCommits(st.result.commits, queryState.value)
