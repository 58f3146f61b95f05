/*
 * Checks that watchWorkTree calls back for three changes: a folder created after watching began, a
 * file inside that new folder, and a ref written under the .git directory given in the second
 * list. Each callback releases a semaphore permit, which expectChange waits for.
 */
package obsavia.platform

import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class WatchWorkTreeTest {
    @Test
    fun reportsChangesInNewFoldersAndRefs() {
        val root = Files.createTempDirectory("watch")
        val git = root.resolve(".git")
        Files.createDirectories(git.resolve("refs/heads"))
        val changes = Semaphore(0)
        // Each step waits for its report, then lets stragglers of that step arrive and drops them.
        fun expectChange(step: () -> Unit) {
            step()
            assertTrue(changes.tryAcquire(20, TimeUnit.SECONDS))
            Thread.sleep(300)
            changes.drainPermits()
        }
        // use closes the watcher before the temporary folder is deleted.
        watchWorkTree(listOf(root), listOf(git)) { changes.release() }.use {
            expectChange { Files.createDirectories(root.resolve("sub")) }
            // This passes only if the newly created folder was itself put under watch.
            expectChange { Files.writeString(root.resolve("sub/a.txt"), "x") }
            expectChange { Files.writeString(git.resolve("refs/heads/main"), "0".repeat(40)) }
        }
        root.toFile().deleteRecursively()
    }
}
