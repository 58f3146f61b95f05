/*
 * Calls the functions that Main.kt's jobs are built from directly, without a window, handing them
 * Compose states held as fields of the test in place of the ones MainContent keeps. Each function
 * starts its work on scope or inside runBlocking and writes its outcome into those states, so a
 * test starts a job and then polls a state with waitFor until it settles. The net state carries
 * the status message and NetState that a job reports, and most tests check their failure cases
 * through it.
 */
package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import obsavia.TestRepos.bareRemote
import obsavia.TestRepos.commitFile
import obsavia.TestRepos.git
import obsavia.TestRepos.newRepo
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The functions of Main.kt that the jobs rest on, called with the states MainContent hands them. */
class MainFunctionsTest {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the others launched on this
     * scope; Dispatchers.Default runs them off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val conflictDrafts = mutableStateMapOf<String, ConflictDraft>()
    /**
     * Stays null until an open or clone succeeds; tests wait for it to turn non-null before
     * reading the repository.
     */
    private val state = mutableStateOf<RepoState?>(null)
    private val dialog = mutableStateOf<DialogSpec?>(null)
    private val operationBusy = mutableStateOf(false)
    /**
     * Counts opens: newerOpenSupersedesOlderOne expects 2 after two calls of open.
     */
    private val openGeneration = mutableStateOf(0L)
    /**
     * Tests wait for this to turn false before reading what an open loaded.
     */
    private val loading = mutableStateOf(false)
    private val commitListState = LazyListState()
    /**
     * One Mutex handed to every function here that reads history, so the test shares a single lock
     * across them.
     */
    private val historyLock = Mutex()
    private val selected = mutableStateOf<CommitInfo?>(null)
    private val historyError = mutableStateOf<String?>(null)
    private val refsSeen = mutableStateOf<String?>(null)
    private val previewContent = mutableStateOf<PreviewContent?>(null)
    private val view = mutableStateOf(MainView.HISTORY)
    private val working = mutableStateOf<List<WorkingFile>>(emptyList())
    private val stashes = mutableStateOf<List<StashEntry>>(emptyList())
    private val operation = mutableStateOf<GitOperation?>(null)
    private val draftSession = mutableStateOf<String?>(null)
    private val stashSelected = mutableStateOf<String?>(null)
    private val changesFocus = mutableStateOf<String?>(null)
    private val hoveredRef = mutableStateOf<RefTarget?>(null)
    private val query = mutableStateOf("")
    private val preview = mutableStateOf<OperationIntent?>(null)
    private val branchDrop = mutableStateOf<Pair<RefLabel, RefLabel>?>(null)
    private val pullDialog = mutableStateOf(false)
    private val menu = mutableStateOf<List<MenuEntry>?>(null)
    private val scrollTarget = mutableStateOf<String?>(null)
    /**
     * Null until a job reports a status, so waitFor on it returns the first report.
     */
    private val net = mutableStateOf<NetStatus?>(null)

    /**
     * Passes every state in the order appOpen takes them, with dir last; the open finishes on
     * scope, so callers wait on loading or state afterwards.
     */
    private fun open(dir: File) = appOpen(
        conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState, historyLock,
        selected, historyError, refsSeen, previewContent, view, working, stashes, operation, draftSession,
        stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net, dir,
    )

    /**
     * Polls every 20 ms inside runBlocking; withTimeout throws after 20 seconds, so a stuck job
     * fails the test instead of hanging it, and the value that satisfied done is returned.
     */
    private fun <T> waitFor(holder: MutableState<T>, done: (T) -> Boolean): T = runBlocking {
        withTimeout(20_000) { while (!done(holder.value)) delay(20) }
        holder.value
    }

    @Test
    fun newerOpenSupersedesOlderOne() {
        val first = newRepo()
        val second = newRepo()
        commitFile(second, "b.txt", "b", "only in second")
        open(first)
        // Both opens start before either finishes; the later one must win, leaving its work tree
        // in state, its newest commit selected, and openGeneration at 2.
        open(second)
        waitFor(loading) { !it }
        // Both sides are canonical files, so a temporary folder reached through a symbolic link
        // still compares equal.
        assertEquals(second.canonicalFile, state.value!!.repo.workTree!!.canonicalFile)
        assertEquals("only in second", selected.value!!.shortMessage)
        assertEquals(2L, openGeneration.value)
    }

    @Test
    fun cloneOpensTheNewRepositoryAndABadUrlFails() {
        val bare = bareRemote(newRepo())
        val parent = Files.createTempDirectory("clones").toFile()
        runBlocking {
            // A remote path that does not exist makes the clone fail: net ends FAILED and state
            // stays null.
            runClone("/no/such/remote.git", parent, "missing", state, dialog, selected, view, operation, stashSelected, preview, query, commitListState, scrollTarget, net, historyError, historyLock, working, previewContent, stashes, hoveredRef, operationBusy, conflictDrafts, draftSession, changesFocus, pullDialog, menu, branchDrop, refsSeen, loading, openGeneration, scope)
        }
        assertEquals(NetState.FAILED, net.value!!.state)
        assertNull(state.value)
        runBlocking {
            runClone(bare.path, parent, "copy", state, dialog, selected, view, operation, stashSelected, preview, query, commitListState, scrollTarget, net, historyError, historyLock, working, previewContent, stashes, hoveredRef, operationBusy, conflictDrafts, draftSession, changesFocus, pullDialog, menu, branchDrop, refsSeen, loading, openGeneration, scope)
        }
        // The status is set when runClone returns, but the opened repository arrives later, so
        // state is waited for below.
        assertEquals("Cloned copy", net.value!!.message)
        val opened = waitFor(state) { it != null }!!
        assertEquals(File(parent, "copy").canonicalFile, opened.repo.workTree!!.canonicalFile)
        // The busy flag must be cleared again once the clone has ended.
        assertFalse(operationBusy.value)
    }

    @Test
    fun jumpSelectsALoadedCommitAndReportsAMissingOne() {
        val repo = newRepo()
        // The root commit's id, read before "second" is added, so both commits fall in the first
        // loaded page.
        val first = git(repo, "rev-parse", "HEAD")
        commitFile(repo, "a.txt", "a", "second")
        open(repo)
        val opened = waitFor(state) { it != null }!!
        val seeking = mutableStateOf<Seek?>(null)
        val loadingMore = mutableStateOf(false)
        jumpTo(opened, scope, selected, scrollTarget, seeking, state, historyLock, loadingMore, net, first)
        // Selecting a loaded commit happens inside jumpTo, so it is checked at once without
        // waiting.
        assertEquals(first, selected.value!!.id)
        // A well-formed id that no commit has, jumped to with direct = true, must end in "Commit
        // unavailable" and leave seeking null again.
        jumpTo(opened, scope, selected, scrollTarget, seeking, state, historyLock, loadingMore, net, "0123456789abcdef0123456789abcdef01234567", direct = true)
        assertEquals("Commit unavailable", waitFor(net) { it != null }!!.message)
        assertNull(waitFor(seeking) { it == null })
    }

    @Test
    fun historyOfAPathAndABadBranchScope() {
        val repo = newRepo()
        commitFile(repo, "a.txt", "a", "touches a")
        commitFile(repo, "b.txt", "b", "touches b")
        open(repo)
        waitFor(state) { it != null }
        val seeking = mutableStateOf<Seek?>(null)
        showHistoryOf(scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected, scrollTarget, net, "a.txt")
        val scoped = waitFor(state) { it?.history?.path == "a.txt" }!!
        // Only the commit that touched a.txt remains; the root and the commit touching b.txt are
        // left out.
        assertEquals(listOf("touches a"), scoped.result.commits.map { it.shortMessage })
        // A null path with a branch set that names no branch must fail with "Couldn't read
        // history".
        showHistoryOf(scope, state, operationBusy, seeking, openGeneration, loading, historyLock, historyError, selected, scrollTarget, net, null, setOf("no-such-branch"))
        assertEquals("Couldn't read history", waitFor(net) { it != null }!!.message)
    }

    @Test
    fun forcePushIsPlannedOnlyAgainstAFetchedUpstream() {
        val repo = newRepo()
        // With no remote there is no upstream, so no force push is planned; after bareRemote
        // pushes and tracks main, the plan targets origin/main and expects the id origin/main has.
        assertNull(planBranchForcePush(GitCli(repo), "main"))
        bareRemote(repo)
        val plan = planBranchForcePush(GitCli(repo), "main")!!
        assertEquals("origin/main", plan.destination)
        assertEquals(git(repo, "rev-parse", "origin/main"), plan.expectedRemote)
    }

    @Test
    fun cancelEndsEveryLaterCommandOfTheRunUntilItFinishes() {
        val repo = newRepo()
        bareRemote(repo)
        commitFile(repo, "b.txt", "b", "to push")
        val running = RunningOperation()
        // Every command this GitCli runs is tracked by running, so cancel and finish on running
        // reach all of them.
        val cli = GitCli(repo, running::track)
        // The push gets past the failure of its first command, which this early Cancel ends.
        running.cancel()
        assertFalse(cli.push().ok)
        assertTrue(running.cancelled)
        running.finish()
        // After finish the same GitCli pushes successfully, so finish ends the cancelled run.
        assertTrue(cli.push().ok)
    }

    @Test
    fun revealFailureNamesTheFolder() {
        // A folder that does not exist must be reported in net as a failure.
        runBlocking { revealDir(File("/no/such/folder"), net) }
        assertEquals("Couldn't show folder", net.value!!.message)
        assertTrue(net.value!!.state == NetState.FAILED)
    }
}
