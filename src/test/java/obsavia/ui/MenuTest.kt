/*
 * Tests menus built as lists of MenuEntry: repoMenu for recent repositories, shown through
 * MenuHost, and commitMenu, whose items report through a GitActions. A recording GitActions keeps
 * the dialogs asked and the intents previewed, so menu actions can be fired without touching a
 * repository.
 */
package obsavia.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntOffset
import obsavia.git.CommitInfo
import obsavia.git.CompareRequest
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.OperationIntent
import obsavia.git.ResetMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.time.Instant

class MenuTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun recentRepoOpensAfterTheMenuClosedAndTheOpenOneIsDisabled() {
        val menu = mutableStateOf<List<MenuEntry>?>(null)
        var opened: Pair<String, List<MenuEntry>?>? = null
        // The open callback records the path together with the menu state at call time, so the
        // test can check the menu had closed first.
        menu.value = repoMenu("/tmp/repo-a", listOf("/tmp/repo-a", "/tmp/repo-b"), { opened = it to menu.value }, {}, {})
        rule.setContent { ObsaViaTheme { MenuHost(menu, mutableStateOf(IntOffset(10, 10))) } }
        // The repository already open carries a check mark and is disabled.
        rule.onNodeWithText("✓ repo-a", substring = true).assertIsNotEnabled()
        rule.onNodeWithText("repo-b", substring = true).performClick()
        rule.waitForIdle()
        assertEquals("/tmp/repo-b" to null, opened)
    }

    @Test
    fun resetAsksForTheModeThenPreviewsAndHeadHasNoRebaseOrMerge() {
        val asked = mutableListOf<DialogSpec>()
        val previews = mutableListOf<OperationIntent>()
        val actions = object : GitActions {
            override fun run(running: String, done: String, op: GitCli.() -> GitResult) = Unit
            override fun ask(spec: DialogSpec) { asked += spec }
            override fun preview(intent: OperationIntent) { previews += intent }
            override fun copy(text: String) = Unit
            override fun compare(request: CompareRequest) = Unit
        }
        val commit = CommitInfo("c0ffee", "s", "s", "a", "e", Instant.EPOCH, emptyList(), emptyList())
        // Only MenuItem entries are kept; other entry kinds are dropped.
        fun items(isHead: Boolean) = commitMenu(commit, isHead, "main", actions).filterIsInstance<MenuItem>()
        items(false).first { it.label == t("Reset main here…", "将 main 重置到这里…") }.action()
        // Reset first asks for a mode through a dialog with chooseMode. Confirming with HARD sends
        // a Reset preview rather than running anything.
        asked.single().apply { assertEquals(true, chooseMode) }.onConfirm("", ResetMode.HARD)
        items(false).first { it.label == t("Merge into main", "合并到 main") }.action()
        // Merge previews directly, with no dialog.
        assertEquals(listOf(OperationIntent.Reset("c0ffee", ResetMode.HARD), OperationIntent.Merge("c0ffee")), previews)
        // On the HEAD commit the menu offers two fewer items, the rebase and merge ones the test
        // is named for.
        assertEquals(items(false).size - 2, items(true).size)
    }
}
