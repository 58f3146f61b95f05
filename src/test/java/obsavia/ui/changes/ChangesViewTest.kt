/*
 * Tests the changes and stash views against a real repository through Compose. RunningActions
 * implements GitActions by running each operation at once on the GitCli, asserting that it
 * succeeded and counting it. It records the dialogs asked, while previews, copies and comparisons
 * do nothing. Each test sets up the repository, renders through show or StashView, clicks and
 * types through the semantics tree, and then checks files and git output.
 */
package obsavia.ui.changes

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import obsavia.TestRepos
import obsavia.git.CompareRequest
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.OperationIntent
import obsavia.git.ResetMode
import obsavia.ui.CommitDraft
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.TextFocus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Runs each operation at once on the real repository and keeps the questions asked. */
class RunningActions(private val cli: GitCli) : GitActions {
    /**
     * Dialogs are kept in order so a test can confirm one by hand.
     */
    val asked = mutableListOf<DialogSpec>()
    /**
     * Successful operations are counted so a test can wait until one has happened.
     */
    var runs = 0
    /**
     * A failed operation fails the test, with git's output as the message.
     */
    override fun run(running: String, done: String, op: GitCli.() -> GitResult) = cli.op().let { assertTrue(it.output, it.ok); runs++; Unit }
    override fun ask(spec: DialogSpec) { asked += spec }
    override fun preview(intent: OperationIntent) {}
    override fun copy(text: String) {}
    override fun compare(request: CompareRequest) {}
}

class ChangesViewTest {
    @get:Rule
    val rule = createComposeRule()
    private val dir = TestRepos.newRepo()
    private val cli = GitCli(dir)
    private val actions = RunningActions(cli)
    /**
     * Conflict drafts keyed by path, shared with the view so a test can read a draft's dirty flag
     * after saving.
     */
    private val drafts = mutableStateMapOf<String, ConflictDraft>()

    // Assertions read English text.

    private fun show(draft: CommitDraft = CommitDraft(), onCommit: () -> Unit = {}) = rule.setContent {
        ChangesView(cli, cli.status(), cli.currentOperation(), draft, drafts, mutableStateOf(null), actions, TextFocus(), onCommit, {}, {}, Modifier)
    }

    @Test
    fun commitsEveryChangeWithTheDraftMessage() {
        File(dir, "a.txt").writeText("a\n")
        File(dir, "README.md").appendText("more\n")
        val draft = CommitDraft()
        // onCommit commits through actions using the draft's message, which the view fills from
        // the text field.
        show(draft) { actions.run("Committing", "Committed") { commit(draft.message, draft.amend) } }
        // Commit stays disabled until a message is typed.
        rule.onNodeWithText("Commit").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Add a")
        rule.onNodeWithText("Commit").assertIsEnabled().performClick()
        // Expects the subject followed by both committed paths, with blank lines collapsed.
        assertEquals("Add a\nREADME.md\na.txt", TestRepos.git(dir, "show", "--format=%s", "--name-only", "HEAD").replace("\n\n", "\n"))
    }

    @Test
    fun savedConflictDraftIsWrittenAndMarkedResolved() {
        TestRepos.git(dir, "checkout", "-q", "-b", "side")
        TestRepos.commitFile(dir, "README.md", "side\n", "side")
        TestRepos.git(dir, "checkout", "-q", "main")
        TestRepos.commitFile(dir, "README.md", "main\n", "main")
        // Both branches rewrite README.md, so merging side stops with a conflict.
        assertFalse(cli.raw(listOf("merge", "side")).result().ok)
        show()
        rule.onNodeWithText("Merge in progress").assertExists()
        rule.onNodeWithText("README.md").performClick()
        val editor = hasSetTextAction() and hasText("<<<<<<<", substring = true)
        // The editor with conflict markers appears after the click, so the test waits for it.
        rule.waitUntil(timeoutMillis = 5_000) { rule.onAllNodes(editor).fetchSemanticsNodes().isNotEmpty() }
        // Save stays disabled until the text is edited.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNode(editor).performTextReplacement("both\n")
        rule.onNodeWithText("Save").performClick()
        // Saving may finish after the click returns, so the test waits until an operation has run.
        rule.waitUntil(timeoutMillis = 5_000) { actions.runs > 0 }
        assertEquals("both\n", File(dir, "README.md").readText())
        assertFalse(drafts.getValue("README.md").dirty)
        // The file is now staged as modified rather than unmerged.
        assertEquals(listOf("M  README.md"), TestRepos.git(dir, "status", "--porcelain").lines())
    }

    @Test
    fun stashesThenAppliesAndAsksBeforeDropping() {
        File(dir, "README.md").writeText("changed\n")
        // askStash queues a dialog. Confirming it with "wip" stashes the edit and restores
        // README's committed text.
        askStash(1, actions)
        actions.asked.removeAt(0).onConfirm("wip", ResetMode.MIXED)
        assertEquals("# Sample\n", File(dir, "README.md").readText())
        val selected = mutableStateOf<String?>(null)
        val stashes = cli.stashList()
        rule.setContent { StashView(cli, stashes, selected, actions, Modifier) }
        rule.onNodeWithText("wip", substring = true).performClick()
        // Clicking the entry selects it by its id.
        assertEquals(stashes.single().id, selected.value)
        // The stash's file list appears later, so the test waits for it.
        rule.waitUntil(timeoutMillis = 5_000) { rule.onAllNodesWithText("README.md").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Apply").performClick()
        assertEquals("changed\n", File(dir, "README.md").readText())
        rule.onNodeWithText("Drop").performClick()
        assertTrue(actions.asked.single().destructive)
        // Drop asks first with a destructive dialog, and the stash stays until that dialog is
        // confirmed.
        assertEquals(1, cli.stashList().size)
    }
}
