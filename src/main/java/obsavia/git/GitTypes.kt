package obsavia.git

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Why a git command failed, as far as its output tells; drives the wording of the status banner. */
enum class GitFailure { REJECTED, CONFLICT, CANCELLED, OTHER }

/**
 * The outcome of one user-level operation. [lessons] are short hints worded from git's output
 * (e.g. "Fetch first: the remote has commits you don't have").
 */
data class GitResult(val ok: Boolean, val output: String, val lessons: List<String> = emptyList(), val failure: GitFailure? = null)

/** One entry of `git status --porcelain`; [index] and [work] are its two status letters. */
data class WorkingFile(val path: String, val index: Char, val work: Char, val conflicted: Boolean)

data class StashEntry(val ref: String, val id: String, val message: String)

/** A multi-step git operation that can stop half way and wait for Continue or Abort. */
enum class GitOperation { MERGE, REBASE, CHERRY_PICK, REVERT }

data class PullSettings(val remote: String, val branch: String)

/** A reviewed force push: git refuses unless [remote]'s [remoteBranch] is still at [expectedRemote]. */
data class BranchForcePush(val branch: String, val remote: String, val remoteBranch: String, val expectedRemote: String) {
    val destination: String get() = "$remote/$remoteBranch"
}

enum class ResetMode { SOFT, MIXED, HARD }

/** What the user asked for from the commit menu or a branch drop, before it is planned. */
sealed interface OperationIntent {
    data class Reset(val target: String, val mode: ResetMode) : OperationIntent
    /** With [base], only the commits after it are replayed (`rebase --onto onto base`). */
    data class Rebase(val onto: String, val base: String? = null, val branch: String? = null) : OperationIntent
    /** With [into], that branch is checked out first. */
    data class Merge(val source: String, val into: String? = null) : OperationIntent
}

/** A previewed operation; [head] is HEAD when it was planned, so a moved HEAD refuses to run it. */
data class OperationPlan(val intent: OperationIntent, val head: String?, val steps: List<String>, val warnings: List<String>)

/** Scope of the history list: only these refs (all when empty) and only commits touching [path]. */
data class HistoryQuery(val refs: Set<String> = emptySet(), val path: String? = null)

class HistoryScopeException(message: String) : Exception(message)

data class CommitInfo(
    val id: String,
    val shortMessage: String,
    val message: String,
    val author: String,
    val email: String,
    val time: Instant,
    val parents: List<String>,
    val refs: List<RefLabel>,
    val isStash: Boolean = false,
)

enum class RefKind { HEAD, LOCAL, REMOTE, TAG, STASH }

/** A ref shown on a commit row; [name] is short: "main", "origin/main", "v1.0", "stash@{0}". */
data class RefLabel(val name: String, val kind: RefKind, val commitId: String)

data class RefTarget(val name: String, val commitId: String)

/** A changed path; [change] is one of A M D R C, and [oldPath] is set for renames and copies. */
data class FileChange(val path: String, val change: Char, val oldPath: String? = null)

/** Ids of all matches, newest first; [complete] is false when the search was cancelled. */
data class SearchResult(val query: String, val ids: List<String>, val complete: Boolean)

data class CompareRequest(val from: String, val to: String)

data class WorktreeInfo(val path: String, val head: String?, val branch: String?, val main: Boolean)

data class SubmoduleInfo(val name: String, val path: String, val url: String, val recorded: String?, val head: String?, val local: Boolean, val problem: String?) {
    /** Only a readable submodule without local content may be updated, since updating checks out over it. */
    val ready: Boolean get() = problem == null && !local
}

data class ContributorStat(val name: String, val email: String, val commits: Long)

data class FileStat(val path: String, val commits: Long)

/** Counts over [from] (null: the beginning) through [through], by author date in [zone]. */
data class RepositoryInsights(
    val from: LocalDate?,
    val through: LocalDate,
    val zone: ZoneId,
    val commits: Long,
    val merges: Long,
    val addedLines: Long,
    val deletedLines: Long,
    val filesTruncated: Long,
    val contributors: List<ContributorStat>,
    val files: List<FileStat>,
    val days: Map<LocalDate, Long>,
)
