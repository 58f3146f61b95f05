/*
 * Compose UI tests for the pull dialog, the operation preview, the command palette and the
 * worktrees view, each rendered alone with its callbacks writing into one shared log. The pull and
 * rebase tests run against real git repositories built with TestRepos and wait for the panels to
 * load their data before acting. The palette and worktrees tests build their inputs in memory.
 * Each test asserts the full ordered log, and the pull test also reads back the git config values
 * the dialog wrote.
 */
package obsavia.ui.panels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import obsavia.TestRepos
import obsavia.git.GitCli
import obsavia.git.OperationIntent
import obsavia.git.PullSettings
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.ui.CommandRegistry
import obsavia.ui.TextFocus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class PanelsTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Typed Any because the callbacks record several kinds of value: PullSettings, operation
     * intents, strings and Files.
     */
    private val events = mutableListOf<Any>()

    // Assertions read English text.

    @Test
    fun pullDialogSavesTheChoiceBeforePulling() {
        val dir = TestRepos.newRepo()
        // A bare remote gives the dialog an "origin" to offer.
        TestRepos.bareRemote(dir)
        val cli = GitCli(dir)
        rule.setContent { PullDialog(cli, {}) { events += it } }
        // The remote list fills in after the first frame, so the test waits for the origin choice
        // before checking the branch.
        rule.waitUntil(timeoutMillis = 5_000) { rule.onAllNodesWithText("origin ▾").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("main ▾").assertExists()
        rule.onNodeWithText("Pull").performClick()
        rule.waitUntil(timeoutMillis = 5_000) { events.isNotEmpty() }
        assertEquals(listOf(PullSettings("origin", "main")), events)
        // The choice must already be stored in the repository config as obsavia.pull.remote and
        // obsavia.pull.branch, not just passed to the callback.
        assertEquals("origin" to "main", cli.config("obsavia.pull.remote") to cli.config("obsavia.pull.branch"))
    }

    @Test
    fun rebaseConfirmsThePlanOrStartsFromTheTypedBase() {
        val dir = TestRepos.newRepo()
        val base = TestRepos.git(dir, "rev-parse", "HEAD")
        TestRepos.commitFile(dir, "m.txt", "m\n", "main work")
        // feature is branched from the base commit, so rebasing it onto main has a plan to show.
        TestRepos.git(dir, "checkout", "-q", "-b", "feature", base)
        val intent = OperationIntent.Rebase("main")
        rule.setContent {
            var typed by remember { mutableStateOf("") }
            // The typed text lives in state inside the composition, so text input reaches the
            // preview on the next frame.
            OperationPreview(GitCli(dir), intent, typed, TextFocus(), { typed = it }, { events += it.intent }, { events += it }) {}
        }
        // Plan lines carry a "•" bullet; waiting for one means the plan has loaded and Confirm can
        // act on it.
        rule.waitUntil(timeoutMillis = 5_000) { rule.onAllNodesWithText("•", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Confirm").assertIsEnabled().performClick()
        rule.onNode(hasSetTextAction()).performTextInput(base)
        rule.onNodeWithText("Confirm").performClick()
        // The first Confirm, with nothing typed, records the intent as given; after the base is
        // typed, Confirm records a Rebase that carries that base.
        assertEquals(listOf(intent, intent.copy(base = base)), events)
    }

    @Test
    fun paletteRunsTheFirstMatchingCommandOnEnter() {
        val registry = CommandRegistry()
        registry.register("fetch", "Fetch") { events += "fetch" }
        registry.register("refresh", "Refresh") { events += "refresh" }
        rule.setContent { CommandPalette(registry, TextFocus()) { events += "close" } }
        // "resh" occurs in "Refresh" but not in "Fetch", so only Refresh should stay listed.
        rule.onNode(hasSetTextAction()).performTextInput("resh")
        rule.onNodeWithText("Fetch").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        // Enter runs the single remaining match and then closes the palette, in that order.
        assertEquals(listOf("refresh", "close"), events)
    }

    @Test
    fun onlyReadySubmodulesCanBeUpdatedAndLinkedWorktreesOpened() {
        // A submodule with two equal 40-character hashes and local set to false; the copy below
        // differs only in name and in having local set to true.
        val ready = SubmoduleInfo("lib", "lib", "u", "a".repeat(40), "a".repeat(40), false, null)
        rule.setContent {
            WorktreesView(
                listOf(WorktreeInfo("/r", null, "main", true), WorktreeInfo("/w", null, "topic", false)),
                listOf(ready, ready.copy(name = "dirty", local = true)),
                { events += it }, { events += it.name }, Modifier,
            )
        }
        // The second Update belongs to the submodule with local changes and must be disabled.
        rule.onAllNodesWithText("Update")[1].assertIsNotEnabled()
        rule.onAllNodesWithText("Update").onFirst().performClick()
        // Only one Open exists: it belongs to the /w worktree, the entry whose fourth argument is
        // false, while /r has none.
        rule.onNodeWithText("Open").performClick()
        rule.onNodeWithText("local changes").assertExists()
        assertEquals(listOf("lib", File("/w")), events)
    }
}
