package obsavia

import obsavia.git.CommitInfo
import obsavia.git.GitRepo
import obsavia.git.HistoryQuery
import obsavia.git.pathTreeFilter
import obsavia.logic.TextDocument
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref

/** Commits read per page; the list asks for more as it is scrolled to its end. */
const val HISTORY_PAGE = 500

/**
 * History is walked newest commit time first, which clocks of other machines can upset a little;
 * a walk that looks for one commit gives up only once it is this far (seconds) past its time.
 */
private const val CLOCK_SKEW_SECONDS = 86_400

class HistoryPage(val commits: List<CommitInfo>, val truncated: Boolean)

/** The graph lane of a commit's node. */
class NodeTrack(val line: Int)

/** One row of the commit graph; [edges] lead from a lane in this row to a lane in the next row. */
class GraphRow(val nodeTrack: NodeTrack, val lanes: Int, val edges: List<Pair<Int, Int>>)

/**
 * The scope of a history list: [query] as asked, [refNames] its refs as full names (null: all refs
 * and HEAD) and [starts] their commits when it was opened, so later pages walk the same history.
 */
class HistoryView(val query: HistoryQuery, val refNames: List<String>?, internal val starts: List<ObjectId>) : AutoCloseable {
    val path: String? get() = query.path

    // Each page walks afresh, so no walk stays open between pages; nothing is held to release.
    override fun close() {}
}

/** An open repository with the loaded part of its history and the graph of it. */
class RepoState(val repo: GitRepo, val result: HistoryPage, val rows: List<GraphRow>, val headId: String?, val currentBranch: String?, val history: HistoryView?) {
    val indexById: Map<String, Int> = HashMap<String, Int>().also { map ->
        result.commits.forEachIndexed { index, commit -> map.putIfAbsent(commit.id, index) }
    }

    /** The same history with [increment] more commits; the repository stays open and shared. */
    fun loadMore(increment: Int): RepoState {
        val view = history ?: return this
        return readPage(repo, view, result.commits.count { !it.isStash } + increment, emptyList())
    }
}

/**
 * Opens [dir] and reads the first page of its history. A refresh of the same repository keeps the
 * history scope of [oldState] and reads at least [requestedCount] rows, further while one of
 * [requestedCommits] (rows the user sees or selected) is reachable but not loaded yet.
 */
fun newRepoState(
    dir: File,
    observedRefs: Ref.ObjectRef<String?>,
    oldState: RepoState?,
    requestedCount: Int,
    requestedCommits: List<String>,
    openedReadme: Ref.ObjectRef<TextDocument?>,
): RepoState {
    val repo = GitRepo.open(dir)
    try {
        // Taken before the history is read: a ref moving meanwhile then shows as a change later.
        observedRefs.element = repo.refsSnapshot()
        val sameRepository = oldState?.repo?.repository?.directory?.canonicalFile == repo.repository.directory.canonicalFile
        val query = oldState?.history?.query?.takeIf { sameRepository } ?: HistoryQuery()
        val state = readPage(repo, openHistory(repo, query), maxOf(HISTORY_PAGE, requestedCount), requestedCommits)
        repo.workTree?.let { tree -> readme(tree)?.let { openedReadme.element = it } }
        return state
    } catch (error: Throwable) {
        repo.close()
        throw error
    }
}

/** The same repository with a new history scope; an unknown ref or a bad path throws HistoryScopeException. */
fun loadHistory(state: RepoState, query: HistoryQuery): RepoState =
    readPage(state.repo, openHistory(state.repo, query), HISTORY_PAGE, emptyList())

fun loadCommit(state: RepoState, id: String): CommitInfo = state.repo.commit(id)

/** Whether [id] can't be reached from the refs of the state's history. */
fun outsideBranches(state: RepoState, id: String): Boolean = RevWalk(state.repo.repository).use { walk ->
    val target = walk.parseCommit(state.repo.repository.resolve("$id^{commit}") ?: return true)
    state.repo.markStarts(walk, state.history?.starts ?: state.repo.historyStarts(null))
    for (commit in walk) {
        if (commit == target) return false
        if (commit.commitTime < target.commitTime - CLOCK_SKEW_SECONDS) break
    }
    true
}

private fun openHistory(repo: GitRepo, query: HistoryQuery): HistoryView {
    // Checked now so a bad path fails when the scope is chosen, not on a later page.
    query.path?.let { pathTreeFilter(it) }
    val refNames = query.refs.takeIf { it.isNotEmpty() }?.map { repo.findScopeRef(it).name }?.distinct()?.sorted()
    return HistoryView(query, refNames, repo.historyStarts(refNames))
}

private fun readPage(repo: GitRepo, view: HistoryView, count: Int, wanted: Collection<String>): RepoState {
    val repository = repo.repository
    val labels = repo.refLabels()
    val rows = mutableListOf<Pair<RevCommit, Boolean>>()
    RevWalk(repository).use { walk ->
        RevWalk(repository).use { side ->
            repo.markStarts(walk, view.starts)
            // Children always before their parents, newest first otherwise, even where commit
            // times tie or a child is dated before its parent.
            walk.sort(RevSort.TOPO)
            view.path?.let { walk.treeFilter = pathTreeFilter(it) }
            val missing = wanted.filter { ObjectId.isId(it) }.toMutableSet()
            val cutoff = missing.mapNotNull { runCatching { side.parseCommit(ObjectId.fromString(it)).commitTime }.getOrNull() }
                .minOrNull()?.minus(CLOCK_SKEW_SECONDS)
            val loaded = mutableListOf<RevCommit>()
            var next = walk.next()
            while (next != null) {
                val extend = cutoff != null && missing.isNotEmpty() && next.commitTime >= cutoff
                if (loaded.size >= count && !extend) break
                loaded += next
                missing -= next.name
                next = walk.next()
            }
            val truncated = next != null
            // Stash entries belong to the full history only. They are placed by time, and on a
            // truncated page only when they are newer than its oldest commit, so paging never
            // moves them.
            val stashes = if (view.query.refs.isEmpty() && view.path == null) {
                repo.stashIds().mapNotNull { runCatching { side.parseCommit(it) }.getOrNull() }
                    .filter { !truncated || loaded.isEmpty() || it.commitTime >= loaded.last().commitTime }
                    .sortedByDescending { it.commitTime }
            } else emptyList()
            val pending = ArrayDeque(stashes)
            for (commit in loaded) {
                while (pending.isNotEmpty() && pending.first().commitTime >= commit.commitTime) rows += pending.removeFirst() to true
                rows += commit to false
            }
            pending.forEach { rows += it to true }
            // A path history rewrites parents to the nearest commit touching the path: right for
            // the graph, but the detail pane shows the real parents.
            val commits = rows.map { (commit, stash) ->
                val parents = if (view.path != null) side.parseCommit(commit).parents.map { it.name } else commit.parents.map { it.name }
                repo.commitInfo(commit, labels, stash, parents)
            }
            // A stash row hangs off the commit it was made on; its other parents hold the index
            // and untracked files and are not drawn.
            val graphParents = rows.map { (commit, stash) -> commit.parents.map { it.name }.let { if (stash) it.take(1) else it } }
            val head = repository.resolve(Constants.HEAD)?.name
            val branch = repository.fullBranch?.takeIf { it.startsWith(Constants.R_HEADS) }?.removePrefix(Constants.R_HEADS)
            return RepoState(repo, HistoryPage(commits, truncated), graphRows(commits.map { it.id }, graphParents), head, branch, view)
        }
    }
}

/**
 * Lanes by first-parent allocation: a commit takes the lane that waits for it (the leftmost when
 * several do, which then end there), its first parent continues in that lane, and each further
 * parent joins the lane already waiting for it or opens the leftmost free one.
 */
internal fun graphRows(ids: List<String>, parents: List<List<String>>): List<GraphRow> {
    val lanes = ArrayList<String?>()
    fun freeLane(): Int = lanes.indexOf(null).takeIf { it >= 0 } ?: lanes.size.also { lanes.add(null) }
    return ids.indices.map { i ->
        val id = ids[i]
        val node = lanes.indexOf(id).takeIf { it >= 0 } ?: freeLane()
        for (j in lanes.indices) if (lanes[j] == id) lanes[j] = null
        val passing = lanes.indices.filter { lanes[it] != null }
        val fromNode = mutableListOf<Int>()
        parents[i].forEachIndexed { index, parent ->
            val lane = if (index == 0) node else lanes.indexOf(parent).takeIf { it >= 0 } ?: freeLane()
            lanes[lane] = parent
            fromNode += lane
        }
        // A lane waiting for the next row's commit bends into that commit's lane.
        val nextNode = ids.getOrNull(i + 1)?.let { lanes.indexOf(it) } ?: -1
        fun target(lane: Int) = if (nextNode >= 0 && lanes[lane] == ids[i + 1]) nextNode else lane
        val edges = (passing.map { it to target(it) } + fromNode.map { node to target(it) }).distinct()
        while (lanes.isNotEmpty() && lanes.last() == null) lanes.removeAt(lanes.size - 1)
        GraphRow(NodeTrack(node), (edges.flatMap { listOf(it.first, it.second) } + node).max() + 1, edges)
    }
}

/** The README of the work tree's top folder, if it is a plain file of a readable size. */
private fun readme(tree: File): TextDocument? {
    val names = listOf("readme.md", "readme.markdown", "readme.txt", "readme.rst", "readme")
    val file = tree.listFiles().orEmpty()
        .filter { it.name.lowercase() in names && Files.isRegularFile(it.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) && it.length() <= 1_048_576 }
        .minByOrNull { names.indexOf(it.name.lowercase()) } ?: return null
    return runCatching { TextDocument(file.name, file.readText()) }.getOrNull()
}
