package obsavia.git

import obsavia.ui.t

/** Merges [settings]' branch of its remote into the current branch; a conflict leaves the merge in progress. */
fun GitCli.pull(settings: PullSettings): GitResult = coordinator.execute(OperationRequest(OperationKind.NETWORK)) {
    if (currentOperation() != null) error(t("Finish the current Git operation first", "请先完成当前 Git 操作"))
    val args = listOf("pull", "--no-rebase", "--no-edit", requireName(settings.remote), requireName(settings.branch))
    stopped(raw(args, Askpass.environment() + EDITORLESS, NETWORK_TIMEOUT_SECONDS, allowNetwork = true))
}

/** The repository's worktrees, the main one first, from `git worktree list --porcelain`. */
fun worktrees(git: GitCli): List<WorktreeInfo> {
    val found = mutableListOf<WorktreeInfo>()
    var current: WorktreeInfo? = null
    for (line in git.read("worktree", "list", "--porcelain").lines()) {
        val value = line.substringAfter(' ', "")
        current = when {
            line.startsWith("worktree ") -> WorktreeInfo(value, null, null, main = found.isEmpty() && current == null).also { current?.let(found::add) }
            line.startsWith("HEAD ") -> current?.copy(head = value)
            line.startsWith("branch ") -> current?.copy(branch = value.removePrefix("refs/heads/"))
            else -> current
        }
    }
    current?.let(found::add)
    return found
}

/**
 * Identifies the conflict the repository is stopped on, e.g. "merge:<MERGE_HEAD>"; it changes when
 * a rebase moves on to its next commit, so drafts of one stop never carry over to the next.
 */
fun conflictSession(git: GitCli): String? {
    val operation = git.currentOperation() ?: return null
    fun first(name: String) = git.gitFile(name).takeIf { it.isFile }?.readText()?.trim()?.lineSequence()?.firstOrNull()
    val id = when (operation) {
        GitOperation.MERGE -> first("MERGE_HEAD")
        GitOperation.REBASE -> first("REBASE_HEAD") ?: first("rebase-merge/msgnum") ?: first("rebase-apply/next")
        GitOperation.CHERRY_PICK -> first("CHERRY_PICK_HEAD")
        GitOperation.REVERT -> first("REVERT_HEAD")
    }
    return "${operation.name.lowercase().replace('_', '-')}:${id.orEmpty()}"
}

/** The folder name a clone of [url] gets: "https://h/a/b.git" -> "b", "git@h:x/y" -> "y", "/tmp/r.git/" -> "r". */
fun repoNameFromUrl(url: String): String {
    val trimmed = url.trim().trimEnd('/', '\\').removeSuffix("/.git").removeSuffix(".git").trimEnd('/', '\\')
    return trimmed.substringAfterLast('/').substringAfterLast('\\').substringAfterLast(':').ifBlank { "repository" }
}

/** Case-insensitive: the query found in the message, author or a ref name, or starting the id. */
fun matchesQuery(query: String, shortMessage: String, author: String, id: String, refNames: List<String>): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return true
    return shortMessage.contains(q, ignoreCase = true) || author.contains(q, ignoreCase = true) ||
        id.startsWith(q, ignoreCase = true) || refNames.any { it.contains(q, ignoreCase = true) }
}
