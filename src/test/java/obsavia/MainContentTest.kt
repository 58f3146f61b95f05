/*
 * Drives the whole window as a user would. Each test builds a small git repository with TestRepos,
 * shows MainContent on it through show(), then waits for texts and clicks or types, because loads,
 * fetches and pushes finish in the background. show() returns the close request that MainContent
 * hands back, and exits counts calls of the exit callback, so a test can tell a close that was
 * held back from one that ended the app. The click helpers wait for a control to be enabled before
 * clicking it.
 */
package obsavia

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.window.FrameWindowScope
import obsavia.TestRepos.bareRemote
import obsavia.TestRepos.cloneOf
import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import obsavia.TestRepos.newRepo
import obsavia.ui.ObsaViaTheme
import obsavia.ui.isMac
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The jobs as a user starts them in the window, through MainContent's own wiring. */
class MainContentTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Counts calls of the exit lambda given to MainContent; closeWaitsForRunningOperation expects
     * 0 while its push runs and 1 after the second close.
     */
    private var exits = 0

    /** Shows MainContent on [repo] as main() does, and returns the window's close request. */
    private fun show(repo: File): () -> Unit {
        var requestClose: (() -> Unit)? = null
        lateinit var frame: ComposeWindow
        // The ComposeWindow is made on the Swing event thread, and invokeAndWait blocks until
        // frame is assigned, so host can return it once MainContent is composed.
        SwingUtilities.invokeAndWait { frame = ComposeWindow() }
        val host = object : FrameWindowScope { override val window: ComposeWindow get() = frame }
        rule.setContent {
            ObsaViaTheme {
                // MainContent passes its close request to the trailing lambda; it is only stored
                // here and is run later through the function that show returns.
                with(host) { MainContent(frame, repo, arrayOf(repo.path), { exits++ }) { requestClose = it } }
            }
        }
        // Runs the close on the Swing thread and waits for it; requestClose!! throws if
        // composition never delivered a close request.
        return { SwingUtilities.invokeAndWait { requestClose!!() } }
    }

    /**
     * Matches by substring, so "Fetched" also finds a longer status line; waitUntil fails the test
     * when nothing matches within timeout milliseconds.
     */
    private fun waitForText(text: String, timeout: Long = 20_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the first control named [text] once it takes clicks (a load in progress disables the toolbar). */
    private fun click(text: String) {
        // The same matcher is queried again for the click because the tree can change between the
        // wait and the click; onFirst picks the first enabled control when several carry the text.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and isEnabled()).onFirst().performClick()
    }

    /** Clicks [text] until [shows] appears: a click that lands while a background reload runs starts nothing. */
    private fun clickUntil(text: String, shows: String) = rule.waitUntil(20_000) {
        val shown = rule.onAllNodesWithText(shows, substring = true).fetchSemanticsNodes().isNotEmpty()
        val enabled = rule.onAllNodes(hasText(text) and isEnabled())
        // Clicks at most once per poll and only while the expected text is absent; the lambda
        // returns shown, so the wait ends as soon as that text appears.
        if (!shown && enabled.fetchSemanticsNodes().isNotEmpty()) enabled.onFirst().performClick()
        shown
    }

    /** A repository whose remote takes [seconds] to accept a push, and a commit to push. */
    private fun slowPush(seconds: Int): File {
        val repo = newRepo()
        val bare = bareRemote(repo)
        // The hook runs in the bare remote on every push and sleeps before accepting, so
        // slowPush(12) keeps a push running about 12 seconds, long enough for a close or Cancel to
        // land.
        File(bare, "hooks/pre-receive").apply { writeText("#!/bin/sh\nsleep $seconds\n"); setExecutable(true) }
        commitFile(repo, "b.txt", "b", "to push")
        return repo
    }

    @Test
    fun opensRepositoryOnItsReadmeThenShowsHistory() {
        val repo = newRepo()
        commitFile(repo, "a.txt", "a", "second commit")
        show(repo)
        // "Sample" is the README.md heading that newRepo commits, so its appearance marks that the
        // repository has opened.
        waitForText("Sample")
        click("History")
        waitForText("second commit")
    }

    @Test
    fun shortcutsReachEveryViewAndSearchTakesTheCursorAndKeepsItsKeys() {
        val repo = newRepo()
        commitFile(repo, "a.txt", "a", "second commit")
        show(repo)
        waitForText("Sample")
        // Shortcuts use Command on a Mac and Control elsewhere.
        val command = if (isMac) Key.MetaLeft else Key.CtrlLeft
        fun shortcut(key: Key) = rule.onRoot().performKeyInput { withKeyDown(command) { pressKey(key) } }
        shortcut(Key.One)
        waitForText("second commit")
        shortcut(Key.Two)
        waitForText("No changes")
        shortcut(Key.F)
        // The search field must hold focus right after the F shortcut; typing "second" then
        // filters the list until the "first" commit row is gone.
        rule.onNodeWithTag("toolbar.search").assertIsFocused().performTextInput("second")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("first").fetchSemanticsNodes().isEmpty() }
        waitForText("1 matches in all history")
        // A shortcut that is no editing command leaves the view alone while the field takes typing.
        shortcut(Key.Three)
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("No stashes").fetchSemanticsNodes().size)
        // Clicking a commit row takes focus from the search field, after which the same shortcut
        // does switch to the stashes view.
        rule.onAllNodesWithText("second commit").onFirst().performClick()
        shortcut(Key.Three)
        waitForText("No stashes")
    }

    @Test
    fun refreshKeepsSelectionAndChangesMadeOutsideFollow() {
        val repo = newRepo()
        show(repo)
        waitForText("Sample")
        click("Refresh")
        waitForText("Repository refreshed")
        click("History")
        // The file is written outside the app and no refresh is clicked, so the window has to
        // notice the change by itself within the wait.
        File(repo, "outside.txt").writeText("edited elsewhere")
        waitForText("Uncommitted changes (1)")
        commitFile(repo, "outside.txt", "edited elsewhere", "committed in a terminal")
        waitForText("committed in a terminal")
    }

    @Test
    fun folderThatIsNoRepositoryIsReported() {
        // A fresh temporary folder holds no repository, so the open must end in the error text
        // instead of a readme.
        show(Files.createTempDirectory("plain").toFile())
        waitForText("Couldn't open repository")
    }

    @Test
    fun fetchFromToolbarReachesRemoteAndShowsBehindCount() {
        val repo = newRepo()
        val bare = bareRemote(repo)
        // A second clone pushes one commit to the shared remote, so after Fetch the opened
        // repository's main is one commit behind its upstream, shown as ↓1.
        val other = cloneOf(bare)
        commitFile(other, "c.txt", "c", "from elsewhere")
        git(other, "push", "-q")
        show(repo)
        waitForText("Sample")
        click("Fetch")
        waitForText("Fetched")
        waitForText("↓1")
    }

    @Test
    fun closeWaitsForRunningOperation() {
        val close = show(slowPush(12))
        waitForText("Sample")
        clickUntil("Push", "Pushing")
        // The close arrives while the remote hook still sleeps, so the window has to stay open and
        // report the running operation.
        close()
        waitForText("Operation in progress")
        assertEquals(0, exits)
        // The 60 second timeout covers the 12 second hook plus the push's own work.
        waitForText("Pushed", 60_000)
        // The push has ended once its button takes clicks again.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Push") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        close()
        rule.waitUntil(5_000) { exits == 1 }
    }

    @Test
    fun cancelEndsRunningPush() {
        // A 30 second hook keeps the push running well past the Cancel click, so "Cancelled" can
        // only come from the cancel and not from the push ending.
        show(slowPush(30))
        waitForText("Sample")
        clickUntil("Push", "Pushing")
        click("Cancel")
        waitForText("Cancelled")
    }
}
