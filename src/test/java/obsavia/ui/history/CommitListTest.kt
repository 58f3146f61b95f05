/*
 * Compose UI tests that render CommitList beside CommitDetail over a real temporary git repository
 * and drive them with clicks, keys, a right-click and a mouse drag. The show helper loads the repo
 * state once, before rendering, so each test makes its commits and branches first and calls show
 * afterwards. The list's selection callback writes into a shared Compose state that the detail
 * pane reads. Every other callback appends a string to one log, and each test ends by comparing
 * the whole log, so the order of events matters as much as their content.
 */
package obsavia.ui.history

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import obsavia.TestRepos
import obsavia.git.CommitInfo
import obsavia.newRepoState
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class CommitListTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * A fresh repository per test instance, so commits made by one test never reach another.
     */
    private val dir = TestRepos.newRepo()
    /**
     * Compose state rather than a plain field, so the detail pane recomposes when the list's
     * selection callback sets it.
     */
    private val selected = mutableStateOf<CommitInfo?>(null)
    private val events = mutableListOf<String>()

    // Assertions read English text.

    private fun show(working: Int = 0) {
        // The repository is read here, at the moment show is called, so commits made after this
        // point would not appear in the list.
        val state = newRepoState(dir, Ref.ObjectRef(), null, 0, emptyList(), Ref.ObjectRef())
        rule.setContent {
            Row {
                // Every commit index is passed in, so no row is filtered out; working sets the
                // count shown on the uncommitted-changes row.
                CommitList(
                    state, state.result.commits.indices.toList(), selected.value, rememberLazyListState(),
                    { selected.value = it }, null, remember { FocusRequester() }, Modifier.weight(1f).testTag("list"),
                    CommitHistoryInsets(), working, null, null, { events += "menu ${it.shortMessage}" },
                    { events += "more" }, { events += "working" },
                ) { dragged, target -> events += "drop ${dragged.name} ${target.name}" }
                // Passed the same selected value the list writes, so clicking a row is enough to
                // fill in the detail.
                CommitDetail(state.repo, selected.value, { events += "jump $it" }, Modifier.weight(1f)) { events += "history $it" }
            }
        }
    }

    @Test
    fun selectedCommitShowsItsDetailWithJumps() {
        // Read before the next commit, so this is the parent of the commit added below.
        val first = TestRepos.git(dir, "rev-parse", "HEAD")
        val second = TestRepos.commitFile(dir, "notes/b.txt", "b\n", "add notes")
        show()
        rule.onNodeWithText("add notes").performClick()
        // The changed paths appear some time after the click rather than at once, so the test
        // polls for them for up to five seconds.
        rule.waitUntil(timeoutMillis = 5_000) { rule.onAllNodesWithText("notes/b.txt").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(second).assertExists()
        // Clicking a changed path asks for that file's history, recorded as "history notes/b.txt".
        rule.onNodeWithText("notes/b.txt").performClick()
        // The parent's short id is on its list row too; the detail's copy comes last.
        rule.onAllNodesWithText(first.take(7)).onLast().performClick()
        // Both rows fit on screen, so the end of the list was reached at once.
        assertEquals(listOf("more", "history notes/b.txt", "jump $first"), events)
    }

    @Test
    fun keysRightClickAndWorkingRow() {
        TestRepos.commitFile(dir, "b.txt", "b\n", "second")
        show(working = 2)
        rule.onNodeWithText("second").performClick()
        // Rows run newest first, so Down moves the selection from "second" to the older "first".
        rule.onNodeWithTag("list").performKeyInput { pressKey(Key.DirectionDown) }
        rule.waitForIdle()
        assertEquals("first", selected.value?.shortMessage)
        // A right-click passes the clicked row's commit to the menu callback without changing the
        // selection, which the next assertion confirms.
        rule.onNodeWithText("second").performMouseInput { rightClick() }
        rule.onNodeWithText("Uncommitted changes (2)").performClick()
        assertEquals("first", selected.value?.shortMessage)
        assertEquals(listOf("more", "menu second", "working"), events)
    }

    @Test
    fun localBranchDroppedOnAnotherBranch() {
        // feature stays on the first commit while main moves on to "second", so each chip sits on
        // a different row.
        TestRepos.git(dir, "branch", "feature")
        TestRepos.commitFile(dir, "b.txt", "b\n", "second")
        show()
        // The chips themselves, not the rows that merge them.
        fun chip(name: String) = rule.onNodeWithText(name, useUnmergedTree = true)
        // One tenth of the distance between the two chip centres, so the ten moves below end
        // exactly on the main chip.
        val step = (chip("main").fetchSemanticsNode().boundsInRoot.center - chip("feature").fetchSemanticsNode().boundsInRoot.center) / 10f
        chip("feature").performMouseInput {
            moveTo(center)
            press()
            repeat(10) { moveBy(step) }
            release()
        }
        rule.waitForIdle()
        assertEquals(listOf("more", "drop feature main"), events)
    }
}
