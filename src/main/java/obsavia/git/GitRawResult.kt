/*
 * Turns what a finished git process left behind into a GitResult for the status banner,
 * classifying a failure by phrases git prints and attaching short hints. result() picks the
 * failure kind in a fixed order, and requireSuccess() serves callers that would rather get an
 * exception. Every phrase test lowercases the output except isConflict, which matches git's own
 * capitalisation.
 */
package obsavia.git

import obsavia.ui.t

/**
 * What one git process left behind. [text] is its standard output untouched (parsers need it
 * exact), [output] both streams trimmed for people. [uncertain] means the process was killed or
 * timed out, so whatever it was doing may be half done.
 */
class GitRawResult(val exitCode: Int, val text: String, val output: String, val uncertain: Boolean) {
    /**
     * A killed or timed-out process is never ok, even if it happened to exit with 0.
     */
    val ok: Boolean get() = exitCode == 0 && !uncertain

    /**
     * On success the output still goes through lessonsFrom, so hints show up even when git printed
     * advice and exited 0.
     */
    fun result(): GitResult {
        if (ok) return GitResult(true, output, lessonsFrom(output))
        // The first matching branch wins. A killed process is CANCELLED whatever its output says,
        // and output holding both "[rejected]" and "CONFLICT (" counts as REJECTED.
        val failure = when {
            uncertain -> GitFailure.CANCELLED
            isRejection(output) -> GitFailure.REJECTED
            isConflict(output) -> GitFailure.CONFLICT
            else -> GitFailure.OTHER
        }
        // The hint about a stopped process comes after the hints found in the output.
        val lessons = lessonsFrom(output) + if (uncertain) {
            listOf(t("Git was stopped before it finished; check the repository state", "Git 在完成前被停止，请核对仓库状态"))
        } else emptyList()
        // Blank output is replaced by the exit code, so a failed result never carries an empty
        // message.
        return GitResult(false, output.ifBlank { t("Git exited with code $exitCode", "Git 退出码 $exitCode") }, lessons, failure)
    }

    fun requireSuccess(): GitRawResult {
        // Uses the same blank-output fallback as result(), so both ways of reporting a failure
        // give the same message.
        if (!ok) throw IllegalStateException(output.ifBlank { t("Git exited with code $exitCode", "Git 退出码 $exitCode") })
        return this
    }
}

internal fun isRejection(output: String): Boolean {
    val text = output.lowercase()
    return "[rejected]" in text || "non-fast-forward" in text || "stale info" in text || "(fetch first)" in text
}

/**
 * Matches case-sensitively, so "conflict (" in lowercase text would not count.
 */
internal fun isConflict(output: String): Boolean =
    "CONFLICT (" in output || "Automatic merge failed" in output || "could not apply" in output ||
        "Resolve all conflicts" in output || "fix conflicts" in output

/** Short hints for the status banner, each worded from a phrase git is known to print. */
internal fun lessonsFrom(output: String): List<String> {
    val text = output.lowercase()
    return buildList {
        // Each check is independent, so one output can give several hints, always in this order.
        // "(fetch first)" also makes isRejection true, so a rejected push gets both REJECTED and
        // this hint.
        if ("(fetch first)" in text || "non-fast-forward" in text) {
            add(t("Fetch first: the remote has commits you don't have", "请先获取：远程有你本地没有的提交"))
        }
        if ("stale info" in text) {
            add(t("The remote branch moved since your last fetch; fetch and review it", "远程分支在上次获取后已变化，请先获取并查看"))
        }
        // Takes the original output and not the lowercased text, because isConflict matches exact
        // case.
        if (isConflict(output)) {
            add(t("Resolve the conflicted files, then Continue or Abort", "请解决冲突文件，然后继续或中止"))
        }
        if ("would be overwritten" in text || "please commit your changes or stash them" in text || "you have unstaged changes" in text) {
            add(t("Commit or stash your local changes first", "请先提交或储藏本地改动"))
        }
        if ("unmerged files" in text || "unresolved conflict" in text || "needs merge" in text) {
            add(t("Mark every conflicted file resolved first", "请先把所有冲突文件标记为已解决"))
        }
        if ("authentication failed" in text || "could not read username" in text || "could not read password" in text ||
            "permission denied (publickey" in text || "terminal prompts disabled" in text
        ) {
            add(t("Sign-in needed: set up a credential helper or an SSH key for this remote", "需要登录：请为该远程配置凭据助手或 SSH 密钥"))
        }
        if ("could not resolve host" in text || "unable to access" in text || "connection timed out" in text || "connection refused" in text) {
            add(t("Couldn't reach the remote; check the network and the URL", "无法连接远程，请检查网络和地址"))
        }
        if ("has no upstream branch" in text || "no tracking information" in text) {
            add(t("Set an upstream branch for this branch first", "请先为该分支设置上游分支"))
        }
    }
}
