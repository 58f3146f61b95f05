/*
 * Covers two areas with real repositories. The first is GitCli's submodule listing and update. The
 * second is loadInsights, which counts commits, merges, changed lines, files and contributors
 * within a date range, while advancing a progress counter and stopping when its Job is cancelled.
 */
package obsavia.git

import kotlinx.coroutines.Job
import obsavia.TestRepos
import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import obsavia.ui.tools.loadInsights
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class SubmodulesAndInsightsTest {
    @Test
    fun submoduleIsListedAndUpdatedToItsRecordedCommit() {
        val library = TestRepos.newRepo()
        val dir = TestRepos.newRepo()
        // A local path submodule needs protocol.file.allow. It is set in config for later commands
        // and passed with -c for the add itself.
        git(dir, "config", "protocol.file.allow", "always")
        git(dir, "-c", "protocol.file.allow=always", "submodule", "add", "-q", library.path, "lib")
        git(dir, "commit", "-q", "-m", "add lib")
        val recorded = git(library, "rev-parse", "HEAD")
        // A commit made inside lib moves the submodule's head away from the commit the parent
        // recorded.
        commitFile(File(dir, "lib"), "moved.txt", "m\n", "moved")
        val cli = GitCli(dir)
        val info = cli.submodules().single()
        assertEquals(recorded, info.recorded)
        assertTrue(info.ready && info.head != recorded)
        val result = cli.updateSubmodule(info)
        assertTrue(result.output, result.ok)
        assertEquals(recorded, cli.submodules().single().head)
        git(dir, "submodule", "deinit", "-q", "-f", "lib")
        // Even after deinit, updateSubmodule restores lib to the recorded commit.
        assertTrue(cli.updateSubmodule(cli.submodules().single()).ok)
        assertEquals(recorded, git(File(dir, "lib"), "rev-parse", "HEAD"))
        assertEquals(1, worktrees(cli).size)
    }

    @Test
    fun insightsCountCommitsOnceAndLeaveMergeDiffsOut() {
        val dir = TestRepos.newRepo()
        commitFile(dir, "a.txt", "1\n2\n", "a")
        git(dir, "checkout", "-q", "-b", "topic")
        commitFile(dir, "b.txt", "x\n", "b")
        git(dir, "checkout", "-q", "main")
        commitFile(dir, "a.txt", "1\n", "a shorter")
        git(dir, "merge", "-q", "--no-edit", "--no-ff", "topic")
        git(dir, "tag", "v1", "topic")
        val today = LocalDate.now()
        val progress = AtomicLong()
        val insights = loadInsights(dir, today.minusDays(1), today.plusDays(1), progress, Job())
        // There are five commits: the initial one, "a", "b", "a shorter" and the merge, one of
        // which is a merge. Added lines come to 4: README's one, a.txt's two and b.txt's one.
        // Deleted lines come to 1 from "a shorter". The merge's own diff is not counted.
        assertEquals(listOf(5L, 1L, 4L, 1L, 0L), listOf(insights.commits, insights.merges, insights.addedLines, insights.deletedLines, insights.filesTruncated))
        assertEquals(listOf(FileStat("a.txt", 2), FileStat("README.md", 1), FileStat("b.txt", 1)), insights.files)
        assertEquals(listOf(ContributorStat("Test", "test@example.com", 5)), insights.contributors)
        assertEquals(5L, insights.days.values.sum())
        // Progress advances once per counted commit.
        assertEquals(5L, progress.get())
        // An end date two days back excludes every commit.
        assertEquals(0L, loadInsights(dir, null, today.minusDays(2), AtomicLong(), Job()).commits)
        // An already cancelled Job makes loading throw CancellationException.
        assertThrows(CancellationException::class.java) { loadInsights(dir, null, today, AtomicLong(), Job().apply { cancel() }) }
    }
}
