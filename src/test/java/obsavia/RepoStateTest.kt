/*
 * Builds RepoState directly with newRepoState on repositories made by git and checks the loaded
 * history: paging by HISTORY_PAGE, lanes and edges, ordering of commits whose times tie, search
 * past the loaded page, and history scoped to a path or a branch. manyCommits writes hundreds of
 * commits in one git fast-import stream rather than running git commit for each. The readme
 * argument is a Ref.ObjectRef that newRepoState fills, so a test can read back the document it
 * found.
 */
package obsavia

import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import obsavia.git.HistoryQuery
import obsavia.git.HistoryScopeException
import obsavia.logic.TextDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import kotlin.jvm.internal.Ref

class RepoStateTest {
    /**
     * requested lists commit ids the load must read on to include; the other arguments stay fixed
     * for every test here.
     */
    private fun open(dir: File, requested: List<String> = emptyList(), readme: Ref.ObjectRef<TextDocument?> = Ref.ObjectRef()) =
        newRepoState(dir, Ref.ObjectRef(), null, 0, requested, readme)

    /** Adds [count] commits "commit N" to main in one fast-import, a second apart, long ago. */
    private fun manyCommits(dir: File, count: Int) {
        val stream = buildString {
            for (n in 1..count) {
                val message = "commit $n"
                // Committer times start at 1_000_000_001 and rise by one second per commit, so
                // commit n+1 is always newer than commit n.
                append("commit refs/heads/main\ncommitter Bulk <bulk@example.com> ${1_000_000_000 + n} +0000\n")
                append("data ${message.length}\n$message\n")
                // The first commit continues from the current tip of main; fast-import chains each
                // later commit onto the branch by itself.
                if (n == 1) append("from refs/heads/main^0\n")
                // The data length counts the bytes of "n\n", so for n = 7 it is 2.
                append("M 644 inline bulk.txt\ndata ${"$n\n".length}\n$n\n\n")
            }
        }
        val process = ProcessBuilder("git", "fast-import", "--quiet").directory(dir).redirectErrorStream(true).start()
        process.outputStream.use { it.write(stream.toByteArray()) }
        // The assertion message is git's combined output, shown when fast-import exits non-zero.
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        // fast-import moves only the branch, so a hard reset brings index and work tree to the new
        // tip before later checkouts.
        git(dir, "reset", "-q", "--hard")
    }

    @Test
    fun historyPagesAndGivesBranchesTheirOwnLanes() {
        val dir = TestRepos.newRepo()
        val root = git(dir, "rev-parse", "HEAD")
        // The root plus 600 commits makes 601 on main; the side commit below makes 602 in all, the
        // total checked after loadMore.
        manyCommits(dir, 600)
        git(dir, "checkout", "-q", "-b", "side", "HEAD~1")
        val side = commitFile(dir, "side.txt", "s\n", "side work")
        git(dir, "checkout", "-q", "main")
        val main = git(dir, "rev-parse", "HEAD")
        val readme = Ref.ObjectRef<TextDocument?>()
        val state = open(dir, readme = readme)
        assertEquals("README.md", readme.element?.name)
        assertTrue(state.result.truncated)
        // The first page holds exactly HISTORY_PAGE commits and is marked truncated, so the root
        // is not yet loaded.
        assertEquals(HISTORY_PAGE, state.result.commits.size)
        assertEquals(main, state.headId)
        assertEquals("main", state.currentBranch)
        // side is newest: lane 0; main forks off the same parent in its own lane, bending back into it.
        assertEquals(0, state.indexById.getValue(side))
        val mainRow = state.rows[state.indexById.getValue(main)]
        assertNotEquals(state.rows[0].nodeTrack.line, mainRow.nodeTrack.line)
        assertEquals(setOf(0 to 0, 1 to 0), mainRow.edges.toSet())
        assertFalse(root in state.indexById)
        // 2000 is more than the 602 commits, so everything loads and the root lands last.
        val all = state.loadMore(2000)
        assertFalse(all.result.truncated)
        assertEquals(602, all.result.commits.size)
        assertEquals(all.result.commits.size - 1, all.indexById.getValue(root))
        // A refresh that must show a selected commit past the first page reads on until it is loaded.
        val oldest = git(dir, "rev-parse", "main~599")
        // main~599 is the first fast-imported commit, far past the first page, so open must read
        // on until it is loaded.
        assertTrue(oldest in open(dir, requested = listOf(oldest)).indexById)
    }

    @Test
    fun childrenComeBeforeTheirParentsWhenCommitTimesTie() {
        val dir = TestRepos.newRepo()
        // GIT_COMMITTER_DATE pins each commit's time, so ties and out-of-order dates can be built.
        fun dated(time: String, vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git") + args).directory(dir)
            .apply { environment()["GIT_COMMITTER_DATE"] = "$time +0000" }.start().waitFor())
        // All dated before their root commit; the merge in the same second as its parents.
        git(dir, "checkout", "-q", "-b", "feature")
        dated("2020-01-01T00:00:00", "commit", "-q", "--allow-empty", "-m", "feature work")
        git(dir, "checkout", "-q", "main")
        dated("2020-01-01T00:00:00", "commit", "-q", "--allow-empty", "-m", "main work")
        dated("2020-01-01T00:00:00", "merge", "-q", "--no-edit", "--no-ff", "feature")
        dated("2019-01-01T00:00:00", "commit", "-q", "--allow-empty", "-m", "dated before its parent")
        val commits = open(dir).result.commits
        val ids = commits.map { it.id }
        for ((index, commit) in commits.withIndex()) {
            for (parent in commit.parents) assertTrue("${commit.shortMessage} below a parent", ids.indexOf(parent) > index)
        }
        // Root, feature work, main work, the merge and the back-dated commit make 5.
        assertEquals(5, ids.size)
    }

    @Test
    fun searchFindsMatchesPastTheLoadedPage() {
        val dir = TestRepos.newRepo()
        manyCommits(dir, 520)
        val state = open(dir)
        val found = state.repo.searchCommits("commit 7", null, { false }, emptyList(), null)
        assertTrue(found.complete)
        // "commit 7" matches commit 7 and commits 70 to 79 by substring, newest first; with 520
        // commits, commit 7 lies past the loaded page.
        assertEquals((79 downTo 70).map { "commit $it" } + "commit 7", found.ids.map { state.repo.commit(it).shortMessage })
        assertFalse(found.ids.last() in state.indexById)
        // A third argument that returns true ends the search before it has read everything, so
        // complete is false.
        assertFalse(state.repo.searchCommits("commit 7", null, { true }, emptyList(), null).complete)
    }

    @Test
    fun historyOfAPathOrABranch() {
        val dir = TestRepos.newRepo()
        val first = commitFile(dir, "a.txt", "1\n", "a one")
        val between = commitFile(dir, "b.txt", "1\n", "b one")
        val second = commitFile(dir, "a.txt", "2\n", "a two")
        git(dir, "checkout", "-q", "-b", "side", first)
        val side = commitFile(dir, "c.txt", "1\n", "c one")
        val state = open(dir)
        val ofFile = loadHistory(state, HistoryQuery(path = "a.txt"))
        // Path history lists only the two commits that changed a.txt, newest first.
        assertEquals(listOf(second, first), ofFile.result.commits.map { it.id })
        // The detail pane shows real parents, not the ones the path history skips to.
        assertEquals(listOf(between), ofFile.result.commits[0].parents)
        val ofMain = loadHistory(state, HistoryQuery(refs = setOf("main")))
        // History scoped to main leaves out side, which outsideBranches reports, while first, on
        // main, is not outside.
        assertFalse(side in ofMain.indexById)
        assertTrue(outsideBranches(ofMain, side))
        assertFalse(outsideBranches(ofMain, first))
        // loadCommit still reads a commit outside the scoped history.
        assertEquals("c one", loadCommit(ofMain, side).shortMessage)
        // An unknown branch and a path that climbs out of the repository both throw
        // HistoryScopeException.
        assertThrows(HistoryScopeException::class.java) { loadHistory(state, HistoryQuery(refs = setOf("nope"))) }
        assertThrows(HistoryScopeException::class.java) { loadHistory(state, HistoryQuery(path = "../a.txt")) }
        assertThrows(Exception::class.java) { loadCommit(state, "0123456789012345678901234567890123456789") }
    }
}
