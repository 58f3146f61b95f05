/*
 * Exercises GitCli against throwaway repositories from TestRepos, driving the real git command
 * line. Each test calls a GitCli method, then checks the outcome in one of three ways: with
 * GitCli's own queries, with the git helper that runs git directly, or by opening the repository
 * through GitRepo. Results arrive as GitResult values whose ok flag, output, failure kind and
 * lessons are asserted. Several tests depend on call order: a remote must exist before a push, a
 * rejected push is followed by a pull, and a coordinator operation must still be running while a
 * second caller tries.
 */
package obsavia.git

import obsavia.TestRepos
import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import obsavia.newRepoState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class GitCliTest {
    @Test
    fun commitStagesEveryChangeAndRefusesAnEmptyMessage() {
        val dir = TestRepos.newRepo()
        File(dir, "new.txt").writeText("new\n")
        File(dir, "README.md").appendText("more\n")
        val cli = GitCli(dir)
        // Both expected entries fit git's porcelain status: the untracked file has '?' in both
        // columns, and the edited tracked file has ' ' then 'M'. Comparing as sets keeps the test
        // independent of the order status returns.
        assertEquals(setOf(WorkingFile("new.txt", '?', '?', false), WorkingFile("README.md", ' ', 'M', false)), cli.status().toSet())
        // A message of only spaces counts as empty, so the call fails with a fixed text. As the
        // next status check shows, it also stages nothing.
        val refused = cli.commit("  ", amend = false)
        assertFalse(refused.ok)
        assertEquals("Enter a commit message", refused.output)
        assertEquals(2, cli.status().size)
        // A real commit takes both files, the new one and the modified one, so status is empty
        // afterward.
        assertTrue(cli.commit("add new", amend = false).ok)
        assertEquals(emptyList<WorkingFile>(), cli.status())
        // Amending rewrites the last commit instead of adding one. History keeps two commits, the
        // one from newRepo and the amended one, which the joined log and rev-list output shows.
        assertTrue(cli.commit("add new, reworded", amend = true).ok)
        assertEquals("add new, reworded\n2", git(dir, "log", "-1", "--format=%s") + "\n" + git(dir, "rev-list", "--count", "HEAD"))
    }

    @Test
    fun stashKeepsUntrackedFilesAndShowsInHistory() {
        val dir = TestRepos.newRepo()
        File(dir, "README.md").appendText("draft\n")
        File(dir, "notes.txt").writeText("n\n")
        val cli = GitCli(dir)
        // Stashing takes the untracked notes.txt along with the tracked edit and leaves the tree
        // clean.
        assertTrue(cli.stash("wip").ok)
        assertEquals(emptyList<WorkingFile>(), cli.status())
        val entry = cli.stashList().single()
        assertEquals("stash@{0}", entry.ref)
        assertTrue(entry.message.endsWith("wip"))
        // The stash holds both files, tracked and untracked, and they are listed in this order.
        assertEquals(listOf("README.md", "notes.txt"), cli.stashFiles(entry.ref))
        val state = newRepoState(dir, Ref.ObjectRef(), null, 0, emptyList(), Ref.ObjectRef())
        assertEquals(listOf(true, false), state.result.commits.map { it.isStash })
        assertEquals(listOf(0, 0), state.rows.map { it.nodeTrack.line })
        state.repo.close()
        assertTrue(cli.stashApply(entry.ref).ok)
        assertTrue(File(dir, "notes.txt").exists())
        assertTrue(cli.stashDrop(entry.ref).ok)
        assertEquals(emptyList<StashEntry>(), cli.stashList())
        // After the drop, stash@{0} names nothing, so applying it fails.
        assertFalse(cli.stashApply("stash@{0}").ok)
    }

    @Test
    fun fetchPullPushAndARejectedPush() {
        val repo = TestRepos.newRepo()
        val bare = TestRepos.bareRemote(repo)
        val other = TestRepos.cloneOf(bare)
        // A second clone pushes a commit to the shared bare remote, so repo has something new to
        // fetch.
        commitFile(other, "theirs.txt", "t\n", "theirs")
        git(other, "push", "-q")
        val cli = GitCli(repo)
        assertTrue(cli.fetch().ok)
        // Right after the fetch, main has no local commits and one remote commit it lacks, hence
        // BranchSync(0, 1).
        assertEquals(GitRepo.BranchSync(0, 1), GitRepo.open(repo).use { it.branchSync()["main"] })
        commitFile(repo, "mine.txt", "m\n", "mine")
        // The local commit does not contain the remote one, so the push fails, is classified
        // REJECTED and carries at least one lesson.
        val rejected = cli.push()
        assertFalse(rejected.ok)
        assertEquals(GitFailure.REJECTED, rejected.failure)
        assertTrue(rejected.lessons.isNotEmpty())
        // Pulling origin/main merges the remote commit. After that the push goes through, and the
        // bare remote's main equals local HEAD.
        assertTrue(cli.pull(PullSettings("origin", "main")).ok)
        assertTrue(cli.push().ok)
        assertEquals(git(repo, "rev-parse", "HEAD"), git(bare, "rev-parse", "main"))
        // The amended merge and the pushed one have two merge bases; each side has one commit.
        assertTrue(cli.commit("merged, reworded", amend = true).ok)
        assertEquals(GitRepo.BranchSync(1, 1), GitRepo.open(repo).use { it.branchSync()["main"] })
        assertTrue(cli.fetch("origin").ok)
        // A remote name shaped like a git option must make fetch fail.
        assertFalse(cli.fetch("--upload-pack=x").ok)
    }

    @Test
    fun forcePushWithLeaseReplacesOnlyTheExpectedCommit() {
        val repo = TestRepos.newRepo()
        val bare = TestRepos.bareRemote(repo)
        val remote = git(bare, "rev-parse", "main")
        File(repo, "README.md").appendText("amended\n")
        val cli = GitCli(repo)
        assertTrue(cli.commit("rewritten", amend = true).ok)
        // The last argument of BranchForcePush is the commit the remote is expected to hold.
        // Passing local HEAD, which the remote never had, makes the push fail as REJECTED and
        // leaves the remote's main unchanged.
        assertEquals(GitFailure.REJECTED, cli.pushBranch(BranchForcePush("main", "origin", "main", git(repo, "rev-parse", "HEAD"))).failure)
        assertEquals(remote, git(bare, "rev-parse", "main"))
        // With the remote's actual commit as the expectation, the force push replaces it with the
        // amended commit.
        assertTrue(cli.pushBranch(BranchForcePush("main", "origin", "main", remote)).ok)
        assertEquals(git(repo, "rev-parse", "HEAD"), git(bare, "rev-parse", "main"))
    }

    @Test
    fun newBranchPushSetsUpstreamAndNoRemoteIsAFailure() {
        val repo = TestRepos.newRepo()
        val cli = GitCli(repo)
        // Before any remote is configured, a push fails.
        assertFalse(cli.push().ok)
        val bare = TestRepos.bareRemote(repo)
        git(repo, "checkout", "-q", "-b", "topic")
        // Pushing a branch that has no upstream records origin as its remote. config reads that
        // back, and returns null for an unset key.
        assertTrue(cli.pushBranch("topic").ok)
        assertEquals("origin", cli.config("branch.topic.remote"))
        assertEquals(git(repo, "rev-parse", "HEAD"), git(bare, "rev-parse", "topic"))
        assertNull(cli.config("branch.nothing.remote"))
        assertEquals(listOf("main", "topic"), cli.branches())
        assertEquals("topic", cli.currentBranch())
    }

    @Test
    fun outputShownToPeopleHasNoTerminalCodesOrProgress() {
        // A shell alias writes a progress line to stderr, ending in a carriage return and an
        // erase-line escape, then writes a final line. The output shown keeps only the final text.
        val raw = GitCli(TestRepos.newRepo()).raw(listOf("-c", "alias.progress=!printf 'Rebasing (1/1)\\r\\033[KSuccessfully rebased\\n' >&2", "progress"))
        assertEquals("Successfully rebased", raw.output)
    }

    @Test
    fun killedProcessFailsAsUncertain() {
        val events = mutableListOf<Process?>()
        // The callback receives the started process; here it kills the process from another thread
        // after 300 ms.
        val cli = GitCli(TestRepos.newRepo()) { process ->
            events += process
            if (process != null) thread { Thread.sleep(300); process.destroy() }
        }
        val started = System.nanoTime()
        val raw = cli.raw(listOf("-c", "alias.slow=!sleep 30", "slow"))
        // The alias would sleep 30 s, so finishing in under 8 s shows the kill cut it short.
        assertTrue((System.nanoTime() - started) / 1_000_000_000 < 8)
        // A killed process makes the result uncertain. result() reports that as CANCELLED, and
        // requireSuccess throws IllegalStateException.
        assertTrue(raw.uncertain)
        assertEquals(GitFailure.CANCELLED, raw.result().failure)
        assertFalse(raw.result().ok)
        // The callback ran twice: once with the process, then once with null.
        assertEquals(2, events.size)
        assertNull(events.last())
        assertThrows(IllegalStateException::class.java) { raw.requireSuccess() }
    }

    @Test
    fun oneOperationAtATimePerRepository() {
        val dir = TestRepos.newRepo()
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The holder thread stays inside the repository's coordinator until release is counted
        // down, so the call below runs while the coordinator is busy.
        val holder = thread { GitCli(dir).coordinator.execute(OperationRequest(OperationKind.OTHER)) { inside.countDown(); release.await(); GitResult(true, "") } }
        inside.await()
        File(dir, "a.txt").writeText("a\n")
        // A second GitCli on the same folder, reached through a canonicalized "." path, is still
        // refused. The coordinator is therefore shared per repository, not per File spelling.
        assertFalse(GitCli(File(dir, ".").canonicalFile).markResolved("a.txt").ok)
        release.countDown()
        holder.join()
        assertTrue(GitCli(dir).markResolved("a.txt").ok)
        // An exception thrown inside execute comes back as a failed GitResult carrying the
        // exception message and failure OTHER.
        assertEquals(GitResult(false, "boom", failure = GitFailure.OTHER), GitCli(dir).coordinator.execute(OperationRequest(OperationKind.OTHER)) { error("boom") })
    }

    @Test
    fun pathsStayInsideTheWorkTree() {
        val cli = GitCli(TestRepos.newRepo())
        // safeWorkingPath resolves ".." segments that stay inside the tree. Paths leaving the
        // tree, absolute paths, paths under .git and the empty path all throw
        // IllegalArgumentException.
        assertTrue(cli.safeWorkingPath("sub/../README.md").endsWith("README.md"))
        for (bad in listOf("../outside", "/etc/passwd", ".git/config", "")) {
            assertThrows(bad, IllegalArgumentException::class.java) { cli.safeWorkingPath(bad) }
        }
        // A plain directory with no repository cannot be opened with GitRepo.
        assertThrows(Exception::class.java) { GitRepo.open(java.nio.file.Files.createTempDirectory("plain").toFile()) }
    }

    @Test
    fun namesAndQueries() {
        // The name is the last path segment, with a trailing slash, a .git suffix or a trailing
        // .git folder removed. For the scp-like form it is what follows the last "/" or the colon.
        assertEquals(listOf("b", "y", "r", "r", "z"), listOf("https://h/a/b.git", "git@h:x/y", "/tmp/r.git/", "/tmp/r/.git", "git@h:z").map(::repoNameFromUrl))
        assertTrue(matchesQuery("FIX", "fix login", "Ann", "abc123", emptyList()))
        assertTrue(matchesQuery("ABC", "x", "Ann", "abc123", emptyList()))
        assertTrue(matchesQuery("origin/ma", "x", "Ann", "abc123", listOf("origin/main")))
        // Matching ignores case, but a hash only matches from its start, so a fragment from its
        // middle fails.
        assertFalse(matchesQuery("c123", "x", "Ann", "abc123", emptyList()))
    }
}
