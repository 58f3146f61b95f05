/*
 * Previews a reset, rebase or merge as worded steps and warnings, using ancestry checks and
 * rev-list counts against the repository as it is now. It records HEAD at planning time.
 * executePlan then runs that same plan under the repository's coordinator and refuses when HEAD
 * has moved. Refusals during planning are thrown with error(), so they surface as
 * IllegalStateException. Inside executePlan the coordinator catches them and returns a failed
 * GitResult.
 */
package obsavia.git

import obsavia.ui.t

/**
 * Reads what [intent] would do to the repository as it is now, worded for the preview panel.
 * Throws IllegalStateException with a worded message when it can't be done.
 */
fun planOperation(git: GitCli, intent: OperationIntent): OperationPlan {
    // The enum name is turned into words, so CHERRY_PICK reads "cherry pick".
    git.currentOperation()?.let { error(t("Finish or abort the current ${it.name.lowercase().replace('_', ' ')} first", "请先完成或中止当前操作")) }
    // A plan therefore always carries a non-null head.
    val head = git.headId() ?: error(t("The current branch has no commits yet", "当前分支还没有提交"))
    val current = git.currentBranch()
    val here = current ?: t("detached HEAD", "分离的 HEAD")
    fun commit(revision: String) = git.commitId(revision) ?: error(t("Unknown commit: $revision", "找不到提交：$revision"))
    fun short(id: String) = id.take(8)
    // Throws NumberFormatException if git prints anything other than a number.
    fun count(vararg range: String) = git.read("rev-list", "--count", *range).trim().toInt()
    // Any non-zero exit counts as "not an ancestor", including a git error. A commit is its own
    // ancestor here.
    fun isAncestor(a: String, b: String) = git.raw(listOf("merge-base", "--is-ancestor", a, b)).exitCode == 0
    // Untracked files (index letter '?') are excluded, so only tracked changes cause refusals or
    // warnings.
    val changes = git.status().filter { it.index != '?' }
    val steps = mutableListOf<String>()
    val warnings = mutableListOf<String>()
    when (intent) {
        is OperationIntent.Reset -> {
            val target = commit(intent.target)
            steps += t("Move $here from ${short(head)} to ${short(target)}", "把 $here 从 ${short(head)} 移到 ${short(target)}")
            steps += when (intent.mode) {
                ResetMode.SOFT -> t("Keep the index and working files; the difference stays staged", "保留暂存区和工作文件，差异保持已暂存")
                ResetMode.MIXED -> t("Keep working files; the difference becomes unstaged changes", "保留工作文件，差异变为未暂存改动")
                ResetMode.HARD -> t("Replace the index and working files with ${short(target)}", "用 ${short(target)} 替换暂存区和工作文件")
            }
            // Counts commits reachable from HEAD but not from the target. Resetting a straight
            // history back 3 commits gives 3, and resetting forward gives 0 with no warning.
            val leaving = count("$target..$head")
            if (leaving > 0) warnings += t("$leaving commits will no longer be on $here", "$leaving 个提交将不再位于 $here 上")
            if (intent.mode == ResetMode.HARD && changes.isNotEmpty()) {
                warnings += t("Uncommitted changes in ${changes.size} files will be lost", "${changes.size} 个文件的未提交改动将丢失")
            }
        }
        is OperationIntent.Rebase -> {
            // A rebase refuses any tracked change, whereas a merge into the current branch only
            // warns.
            if (changes.isNotEmpty()) error(t("Commit or stash your changes before rebasing", "变基前请先提交或储藏改动"))
            val onto = commit(intent.onto)
            val branch = intent.branch?.also { if (it !in git.branches()) error(t("Unknown branch: $it", "找不到分支：$it")) }
            val name = branch ?: here
            // Uses the full refs/heads name, so a tag or remote branch with the same short name is
            // never picked.
            val tip = commit(branch?.let { "refs/heads/$it" } ?: "HEAD")
            // Without a base, the replayed range is onto..tip, meaning the branch's commits that
            // onto lacks.
            val from = intent.base?.let(::commit) ?: onto
            if (intent.base != null && !isAncestor(from, tip)) error(t("${short(from)} is not in the history of $name", "${short(from)} 不在 $name 的历史中"))
            if (branch != null && branch != current) steps += t("Check out $branch", "检出 $branch")
            val replayed = count("$from..$tip")
            // Example: a tip 3 commits past the fork, with onto moved on, gives "Replay 3
            // commits". A tip already in onto's history gives a fast-forward.
            steps += if (isAncestor(tip, onto)) {
                t("Fast-forward $name to ${short(onto)}", "把 $name 快进到 ${short(onto)}")
            } else if (replayed == 0) {
                t("Move $name to ${short(onto)}", "把 $name 移到 ${short(onto)}")
            } else {
                t("Replay $replayed commits of $name onto ${short(onto)}", "把 $name 的 $replayed 个提交重放到 ${short(onto)} 上")
            }
            // Counted because the rebase command that executePlan builds replays merged commits in
            // a line instead of keeping the merges.
            val merges = count("--merges", "$from..$tip")
            if (merges > 0) warnings += t("$merges merge commits will be left out and their commits replayed in a line", "$merges 个合并提交将被省略，其提交按直线重放")
            // When the upstream lookup fails, this is null and no force-push warning is given.
            val upstream = (branch ?: current)?.let { git.raw(listOf("rev-parse", "--verify", "-q", "$it@{upstream}")) }?.takeIf { it.ok }?.text?.trim()
            if (upstream != null && replayed > 0) {
                // Replayed commits minus those not reachable from the upstream. For example, 5
                // replayed with 2 unpushed gives 3 published.
                val published = replayed - count("$from..$tip", "^$upstream")
                if (published > 0) warnings += t("$published commits are already pushed; publishing the result needs a force push", "$published 个提交已推送，发布结果需要强制推送")
            }
        }
        is OperationIntent.Merge -> {
            val source = commit(intent.source)
            val into = intent.into?.also { if (it !in git.branches()) error(t("Unknown branch: $it", "找不到分支：$it")) }
            val name = into ?: here
            val tip = commit(into?.let { "refs/heads/$it" } ?: "HEAD")
            // A checkout step is planned only when the target branch is not already checked out.
            if (into != null && into != current) {
                if (changes.isNotEmpty()) error(t("Commit or stash your changes before switching to $into", "切换到 $into 前请先提交或储藏改动"))
                steps += t("Check out $into", "检出 $into")
            }
            steps += when {
                // When source equals tip, both ancestor checks hold, and "Nothing to merge" wins
                // because it is tested first.
                isAncestor(source, tip) -> t("Nothing to merge: $name already contains ${short(source)}", "无需合并：$name 已包含 ${short(source)}")
                isAncestor(tip, source) -> t("Fast-forward $name to ${short(source)}", "把 $name 快进到 ${short(source)}")
                else -> t("Merge ${short(source)} into $name with a merge commit", "以合并提交把 ${short(source)} 合并进 $name")
            }
            // This warning can only appear when merging into the current branch, since switching
            // with tracked changes was refused above.
            if (changes.isNotEmpty()) warnings += t("Uncommitted changes: the merge stops if it touches the same files", "存在未提交改动：若合并涉及相同文件会停止")
        }
    }
    return OperationPlan(intent, head, steps, warnings)
}

/**
 * Runs a plan from [planOperation]. Refused when HEAD moved since planning, since the preview the
 * user confirmed no longer describes what would happen. A conflict leaves the operation in
 * progress for the Changes view, with failure CONFLICT.
 */
fun executePlan(git: GitCli, plan: OperationPlan): GitResult = git.coordinator.execute(OperationRequest(OperationKind.HISTORY)) {
    // Checked again because an operation may have started after the plan was made.
    if (git.currentOperation() != null) error(t("Finish the current Git operation first", "请先完成当前 Git 操作"))
    // The id comparison also catches a branch that was switched or reset elsewhere since the
    // preview.
    if (git.headId() != plan.head) {
        return@execute GitResult(false, t("HEAD moved since the preview; review the operation again", "预览后 HEAD 已变化，请重新查看该操作"), failure = GitFailure.OTHER)
    }
    // Each step gets a 600-second timeout.
    fun run(vararg args: String) = git.stopped(git.raw(args.toList(), EDITORLESS, timeoutSeconds = 600))
    when (val intent = plan.intent) {
        is OperationIntent.Reset -> run("reset", "--${intent.mode.name.lowercase()}", requireName(intent.target))
        is OperationIntent.Rebase -> {
            val branch = listOfNotNull(intent.branch?.let(::requireName))
            // With a branch argument, git rebase checks that branch out first, which matches the
            // plan's "Check out" step.
            val args = if (intent.base != null) listOf("rebase", "--onto", requireName(intent.onto), requireName(intent.base)) else listOf("rebase", requireName(intent.onto))
            run(*(args + branch).toTypedArray())
        }
        is OperationIntent.Merge -> {
            val into = intent.into
            if (into != null && into != git.currentBranch()) {
                // The trailing "--" makes git read the name as a revision and not as a path. If
                // the checkout fails, its own result is returned and no merge runs.
                val switched = git.raw(listOf("checkout", "--quiet", requireName(into), "--"))
                if (!switched.ok) return@execute switched.result()
            }
            // --no-edit takes git's default merge message, so no editor is opened.
            run("merge", "--no-edit", requireName(intent.source))
        }
    }
}
