package obsavia.git

import obsavia.ui.t
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.BranchConfig
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.RevWalkUtils
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.PathFilterGroup
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.io.File
import java.io.IOException

/** Read access to a repository through JGit: history, refs, diffs. Writing goes through [GitCli]. */
class GitRepo private constructor(val repository: Repository) : AutoCloseable {
    companion object {
        /** Opens the repository holding [dir] (it may be a subfolder); throws when there is none. */
        fun open(dir: File): GitRepo {
            if (!dir.isDirectory) throw IOException(t("Folder not found: $dir", "找不到文件夹：$dir"))
            val builder = FileRepositoryBuilder().findGitDir(dir.absoluteFile)
            if (builder.gitDir == null) throw IOException(t("Not a Git repository: $dir", "不是 Git 仓库：$dir"))
            return GitRepo(builder.setMustExist(true).build())
        }
    }

    val workTree: File? get() = if (repository.isBare) null else repository.workTree
    val displayName: String get() = workTree?.name ?: repository.directory.name.removeSuffix(".git")

    data class BranchSync(val ahead: Int, val behind: Int)

    /** Every ref with its commit, HEAD with its target, and every stash entry: any move changes it. */
    fun refsSnapshot(): String = buildString {
        val head = repository.exactRef(Constants.HEAD)
        append("HEAD ${head?.target?.name} ${head?.objectId?.name}\n")
        repository.refDatabase.refs.sortedBy { it.name }.forEach { append("${it.name} ${it.objectId?.name}\n") }
        // Dropping an older stash entry leaves refs/stash alone and only rewrites its log.
        stashIds().forEach { append("stash ${it.name}\n") }
    }

    /** Ahead/behind counts of each local branch that has an upstream. */
    fun branchSync(): Map<String, BranchSync> =
        repository.refDatabase.getRefsByPrefix(Constants.R_HEADS).mapNotNull { ref ->
            val name = Repository.shortenRefName(ref.name)
            val upstream = BranchConfig(repository.config, name).trackingBranch?.let { repository.exactRef(it)?.objectId } ?: return@mapNotNull null
            // Counted as `git rev-list --left-right --count branch...upstream` does: commits on one
            // side and not reachable from the other, whatever the number of merge bases.
            fun only(tip: ObjectId, other: ObjectId) = RevWalk(repository).use { RevWalkUtils.count(it, it.parseCommit(tip), it.parseCommit(other)) }
            name to BranchSync(only(ref.objectId, upstream), only(upstream, ref.objectId))
        }.toMap()

    /**
     * All commits matching [query] (see [matchesQuery]), newest first, walked from the refs of a
     * scoped history ([refNames], full names as in HistoryView) or, for the full history (null),
     * from every branch, remote branch, tag and HEAD plus [historyStarts] (commit ids or ref names;
     * unknown ones are skipped). A blank [pathFilter] means all paths.
     * [isCancelled] is polled; a cancelled search returns what it found, marked incomplete.
     */
    fun searchCommits(query: String, pathFilter: String?, isCancelled: () -> Boolean, historyStarts: List<String>, refNames: List<String>?): SearchResult {
        if (query.isBlank()) return SearchResult(query, emptyList(), true)
        val labels = refLabels()
        val ids = mutableListOf<String>()
        RevWalk(repository).use { walk ->
            // Extra starts would widen a scoped search past the branches the list shows.
            val extra = if (refNames == null) historyStarts.mapNotNull { runCatching { repository.resolve(it) }.getOrNull() } else emptyList()
            val starts = historyStarts(refNames) + extra
            markStarts(walk, starts)
            // The order of the history list: children before their parents, else newest first.
            walk.sort(RevSort.TOPO)
            pathFilter?.takeIf { it.isNotBlank() }?.let { walk.treeFilter = pathTreeFilter(it) }
            for ((scanned, commit) in walk.withIndex()) {
                if (scanned % 256 == 0 && isCancelled()) return SearchResult(query, ids, false)
                val names = labels[commit.name].orEmpty().map { it.name }
                if (matchesQuery(query, commit.shortMessage, commit.authorIdent.name, commit.name, names)) ids += commit.name
            }
        }
        return SearchResult(query, ids, !isCancelled())
    }

    /** Changes of [commitId] against its first parent; a root commit shows every file added. */
    fun changedFiles(commitId: String): List<FileChange> = RevWalk(repository).use { walk ->
        val commit = walk.parseCommit(resolveCommit(commitId))
        diff(commit.parents.firstOrNull()?.let { walk.parseCommit(it).tree }, commit.tree)
    }

    fun compare(from: String, to: String): List<FileChange> = RevWalk(repository).use { walk ->
        diff(walk.parseCommit(resolveCommit(from)).tree, walk.parseCommit(resolveCommit(to)).tree)
    }

    /** The commit [id] names (an id, a prefix or a ref name); throws when there is none. */
    fun commit(id: String): CommitInfo = RevWalk(repository).use { walk ->
        val commit = walk.parseCommit(resolveCommit(id))
        commitInfo(commit, refLabels(), stash = stashIds().any { it == commit })
    }

    override fun close() = repository.close()

    private fun resolveCommit(revision: String): ObjectId =
        runCatching { repository.resolve("$revision^{commit}") }.getOrNull()
            ?: throw IllegalArgumentException(t("Commit not found: $revision", "找不到提交：$revision"))

    private fun diff(from: ObjectId?, to: ObjectId): List<FileChange> = DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
        formatter.setRepository(repository)
        formatter.isDetectRenames = true
        formatter.scan(from, to).map { entry ->
            when (entry.changeType) {
                DiffEntry.ChangeType.ADD -> FileChange(entry.newPath, 'A')
                DiffEntry.ChangeType.DELETE -> FileChange(entry.oldPath, 'D')
                DiffEntry.ChangeType.RENAME -> FileChange(entry.newPath, 'R', entry.oldPath)
                DiffEntry.ChangeType.COPY -> FileChange(entry.newPath, 'C', entry.oldPath)
                else -> FileChange(entry.newPath, 'M')
            }
        }
    }

    /** Stash entries, stash@{0} first. */
    internal fun stashIds(): List<ObjectId> =
        repository.refDatabase.getReflogReader(Constants.R_STASH)?.reverseEntries?.map { it.newId } ?: emptyList()

    /** Where a history walks from: the named refs, or HEAD and every branch, remote branch and tag. */
    internal fun historyStarts(refNames: List<String>?): List<ObjectId> {
        val refs = refNames?.map { findScopeRef(it) }
            ?: (listOfNotNull(repository.exactRef(Constants.HEAD)) + repository.refDatabase.getRefsByPrefix(Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS))
        return refs.mapNotNull { it.objectId }
    }

    /** The ref a history scope names, as "main", "origin/main", "v1.0" or a full name. */
    internal fun findScopeRef(name: String): Ref =
        runCatching { repository.findRef(name) }.getOrNull()?.takeIf { it.objectId != null }
            ?: throw HistoryScopeException(t("Unknown branch or tag: $name", "找不到分支或标签：$name"))

    /** Marks [starts] in [walk], peeling tags; a tag of a tree or blob has no history and is skipped. */
    internal fun markStarts(walk: RevWalk, starts: List<ObjectId>) {
        for (start in starts.distinct()) {
            val commit = runCatching { walk.peel(walk.parseAny(start)) }.getOrNull() as? RevCommit ?: continue
            walk.markStart(commit)
        }
    }

    /** Ref labels by commit id, in the order HEAD, local, remote, tag, stash. */
    internal fun refLabels(): Map<String, List<RefLabel>> {
        val labels = mutableListOf<RefLabel>()
        repository.exactRef(Constants.HEAD)?.objectId?.let { labels += RefLabel(Constants.HEAD, RefKind.HEAD, it.name) }
        val kinds = listOf(Constants.R_HEADS to RefKind.LOCAL, Constants.R_REMOTES to RefKind.REMOTE, Constants.R_TAGS to RefKind.TAG)
        for ((prefix, kind) in kinds) {
            for (ref in repository.refDatabase.getRefsByPrefix(prefix)) {
                // origin/HEAD only repeats the remote's default branch.
                if (ref.isSymbolic) continue
                val id = runCatching { repository.refDatabase.peel(ref).peeledObjectId }.getOrNull() ?: ref.objectId ?: continue
                labels += RefLabel(ref.name.removePrefix(prefix), kind, id.name)
            }
        }
        stashIds().forEachIndexed { index, id -> labels += RefLabel("stash@{$index}", RefKind.STASH, id.name) }
        return labels.groupBy { it.commitId }
    }

    internal fun commitInfo(commit: RevCommit, labels: Map<String, List<RefLabel>>, stash: Boolean = false, parents: List<String> = commit.parents.map { it.name }): CommitInfo {
        val author = commit.authorIdent
        return CommitInfo(commit.name, commit.shortMessage, commit.fullMessage, author.name, author.emailAddress, author.whenAsInstant, parents, labels[commit.name].orEmpty(), stash)
    }
}

/** Commits touching [path] (a file or a folder), with parents rewritten to the nearest such commit. */
internal fun pathTreeFilter(path: String): TreeFilter {
    val normalized = path.replace('\\', '/').trim().removePrefix("./").trim('/')
    val filter = runCatching { PathFilterGroup.createFromStrings(normalized) }.getOrNull()
    if (normalized.isEmpty() || filter == null || normalized.split('/').any { it == ".." || it == "." }) {
        throw HistoryScopeException(t("Invalid path: $path", "无效的路径：$path"))
    }
    return AndTreeFilter.create(filter, TreeFilter.ANY_DIFF)
}
