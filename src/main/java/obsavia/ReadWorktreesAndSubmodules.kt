package obsavia

import obsavia.git.GitCli
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.git.submodules
import obsavia.git.worktrees

/** Read this repo's linked worktrees and submodules, as a pair (worktrees, submodules). Each degrades to
 * an empty list on failure. */
fun readWorktreesAndSubmodules(git: GitCli): Pair<List<WorktreeInfo>, List<SubmoduleInfo>> {
    // Each query is caught on its own, so a failing worktree query still lets submodules load.
    val wts = runCatching { worktrees(git) }.getOrDefault(emptyList())
    val subs = runCatching { git.submodules() }.getOrDefault(emptyList())
    return wts to subs
}
