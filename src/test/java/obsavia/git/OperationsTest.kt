/*
 * Tests the plan-then-execute flow. planOperation inspects the repository for an OperationIntent
 * and returns a plan with warnings and steps, and executePlan runs that plan through the same
 * GitCli. The repository can change between the two calls, and one test checks that a plan made
 * stale by a moved HEAD is refused. Merge and rebase cases share a diverged history, stop on
 * conflict as git does, then abort or continue through GitCli.
 */
package obsavia.git

import obsavia.TestRepos
import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class OperationsTest {
    @Test
    fun resetRunsThePlanAndRefusesOnceHeadMoved() {
        val dir = TestRepos.newRepo()
        val first = git(dir, "rev-parse", "HEAD")
        commitFile(dir, "a.txt", "a\n", "second")
        File(dir, "README.md").appendText("dirty\n")
        val cli = GitCli(dir)
        val plan = planOperation(cli, OperationIntent.Reset(first, ResetMode.HARD))
        // In this setup there is a commit past the target and an uncommitted edit, and planning
        // yields two warnings.
        assertEquals(2, plan.warnings.size)
        // A commit made after planning moves HEAD, so executing the old plan must fail and leave
        // all three commits in place.
        commitFile(dir, "b.txt", "b\n", "third")
        val moved = executePlan(cli, plan)
        assertFalse(moved.ok)
        assertEquals(3, git(dir, "rev-list", "--count", "HEAD").toInt())
        // A fresh soft reset keeps the reset-away a.txt staged. Apart from the edited README,
        // every remaining entry has index status A.
        assertTrue(executePlan(cli, planOperation(cli, OperationIntent.Reset(first, ResetMode.SOFT))).ok)
        assertEquals(first, git(dir, "rev-parse", "HEAD"))
        assertEquals(setOf('A'), cli.status().filter { it.path != "README.md" }.map { it.index }.toSet())
        // An unknown commit is rejected while planning, before any step runs.
        assertThrows(IllegalStateException::class.java) { planOperation(cli, OperationIntent.Reset("no-such-commit", ResetMode.MIXED)) }
    }

    /** main and feature both change a.txt; feature has a second, clean commit. */
    private fun diverged(): File {
        val dir = TestRepos.newRepo()
        commitFile(dir, "a.txt", "base\n", "base")
        git(dir, "checkout", "-q", "-b", "feature")
        commitFile(dir, "a.txt", "feature\n", "feature a")
        commitFile(dir, "f.txt", "f\n", "feature f")
        git(dir, "checkout", "-q", "main")
        // main's last commit edits a.txt differently from feature's first commit, so merging or
        // rebasing the two stops on a.txt.
        commitFile(dir, "a.txt", "main\n", "main a")
        return dir
    }

    @Test
    fun mergeIntoABranchStopsOnConflictAndAborts() {
        val dir = diverged()
        git(dir, "checkout", "-q", "feature")
        val cli = GitCli(dir)
        // Merging into main while feature is checked out takes two plan steps, and main is the
        // current branch when the merge stops.
        val plan = planOperation(cli, OperationIntent.Merge("feature", into = "main"))
        assertEquals(2, plan.steps.size)
        val result = executePlan(cli, plan)
        assertEquals(GitFailure.CONFLICT, result.failure)
        assertEquals("main", cli.currentBranch())
        assertEquals(GitOperation.MERGE, cli.currentOperation())
        // conflictSession names the stopped merge and the merged-in commit as merge:<hash>, and it
        // becomes null once the merge is aborted.
        assertEquals("merge:" + git(dir, "rev-parse", "feature"), conflictSession(cli))
        assertEquals(listOf("a.txt"), cli.status().filter { it.conflicted }.map { it.path })
        // While a merge is in progress, planning another merge throws.
        assertThrows(IllegalStateException::class.java) { planOperation(cli, OperationIntent.Merge("feature")) }
        assertTrue(cli.abortOperation().ok)
        assertNull(cli.currentOperation())
        assertNull(conflictSession(cli))
    }

    @Test
    fun rebaseStopsOnConflictAndContinuesAfterResolving() {
        val dir = diverged()
        val cli = GitCli(dir)
        val result = executePlan(cli, planOperation(cli, OperationIntent.Rebase("main", branch = "feature")))
        assertEquals(GitFailure.CONFLICT, result.failure)
        assertEquals(GitOperation.REBASE, cli.currentOperation())
        File(dir, "a.txt").writeText("both\n")
        assertTrue(cli.markResolved("a.txt").ok)
        // After resolving, continue replays the rest, so both feature commits end up on top of
        // main.
        assertTrue(cli.continueOperation().ok)
        assertNull(cli.currentOperation())
        assertEquals(2, git(dir, "rev-list", "--count", "main..feature").toInt())
        assertEquals(git(dir, "rev-parse", "main"), git(dir, "rev-parse", "feature~2"))
        // With no rebase in progress, continue fails.
        assertFalse(cli.continueOperation().ok)
    }

    @Test
    fun rebaseFromABaseReplaysOnlyTheLaterCommits() {
        val dir = diverged()
        val cli = GitCli(dir)
        // With base set to feature~1, only the commits after that base are replayed. Just "feature
        // f" moves onto main, and the conflicting commit is left out.
        val intent = OperationIntent.Rebase("main", base = "feature~1", branch = "feature")
        assertTrue(executePlan(cli, planOperation(cli, intent)).ok)
        assertEquals("feature f", git(dir, "log", "-1", "--format=%s", "feature"))
        assertEquals(git(dir, "rev-parse", "main"), git(dir, "rev-parse", "feature~1"))
        File(dir, "a.txt").writeText("dirty\n")
        // An uncommitted change makes planning a rebase throw.
        assertThrows(IllegalStateException::class.java) { planOperation(cli, OperationIntent.Rebase("main~1")) }
    }
}
