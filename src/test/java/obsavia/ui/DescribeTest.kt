/*
 * Tests how describe and describeAction turn a GitResult into a NetStatus for the user, with a
 * message, detail, state and output. t picks the English or Chinese text, so expected strings are
 * built through it as well.
 */
package obsavia.ui

import obsavia.git.GitFailure
import obsavia.git.GitResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DescribeTest {
    @Test
    fun successIsDoneAndLessonsMakeItAWarning() {
        assertEquals(
            NetStatus(t("Fetched", "已获取"), "", NetState.DONE, output = "From origin"),
            describe(NetOp.FETCH, GitResult(true, "From origin")),
        )
        // A successful result that carries lessons becomes WARNING instead of DONE.
        assertEquals(NetState.WARNING, describeAction("Committing", "Committed", GitResult(true, "", listOf("hint"))).state)
    }

    @Test
    fun failureNamesTheOperationAndGitsErrorLine() {
        // On failure, the detail is git's "fatal:" line, chosen over the lines around it.
        val fetch = describe(NetOp.FETCH, GitResult(false, "Fetching origin\nfatal: no remote\nmore", failure = GitFailure.OTHER))
        assertEquals(t("Fetch failed", "获取失败"), fetch.message)
        assertEquals("fatal: no remote", fetch.detail)
        assertEquals(NetState.FAILED, fetch.state)
        // With no fatal line, the last non-empty line becomes the detail.
        val commit = describeAction(t("Committing", "正在提交"), t("Committed", "已提交"), GitResult(false, "x\nlast word\n"))
        assertEquals(t("Committing failed", "提交失败") to "last word", commit.message to commit.detail)
    }

    @Test
    fun rejectedPushSaysToFetchFirstAndConflictsAreWork() {
        val push = describe(NetOp.PUSH, GitResult(false, "! [rejected]", failure = GitFailure.REJECTED))
        assertEquals(t("Push rejected", "推送被拒绝"), push.message)
        assertEquals(NetState.FAILED, push.state)
        // A rejected push is still FAILED, and its detail tells the user to fetch first.
        assertTrue(push.detail.contains(t("Fetch first", "请先获取")))
        val pull = describe(NetOp.PULL, GitResult(false, "CONFLICT (content)", failure = GitFailure.CONFLICT))
        // A pull conflict is a WARNING rather than a failure, because it leaves work to resolve.
        assertEquals(NetState.WARNING to t("Conflicts to resolve", "有冲突需要解决"), pull.state to pull.message)
    }
}
