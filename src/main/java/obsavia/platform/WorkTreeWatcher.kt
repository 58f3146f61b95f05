package obsavia.platform

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches the work trees under [roots] (every directory, except `.git` folders) and
 * [gitDirectories] (the folder itself for HEAD, index and the operation files, plus `refs/` for
 * branch moves), calling [onChange] on a daemon thread after each batch of changes. Directories
 * created later are watched as they appear. Closing the result stops the watch.
 */
fun watchWorkTree(roots: List<Path>, gitDirectories: List<Path>, onChange: () -> Unit): AutoCloseable {
    val watcher = TreeWatcher(FileSystems.getDefault().newWatchService(), onChange)
    try {
        roots.forEach { watcher.registerTree(it) }
        for (git in gitDirectories) {
            watcher.register(git, recursive = false)
            watcher.registerTree(git.resolve("refs"))
        }
    } catch (e: Exception) {
        watcher.close()
        throw e
    }
    watcher.start()
    return watcher
}

private class TreeWatcher(private val service: WatchService, private val onChange: () -> Unit) : AutoCloseable {
    /** Each key's directory and whether folders created in it are watched too. */
    private val watched = ConcurrentHashMap<WatchKey, Pair<Path, Boolean>>()
    private val thread = Thread(::loop, "work-tree-watcher").apply { isDaemon = true }

    fun start() = thread.start()

    fun register(dir: Path, recursive: Boolean) {
        if (!Files.isDirectory(dir)) return
        watched[dir.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = dir to recursive
    }

    fun registerTree(start: Path) {
        if (!Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // A nested .git (a submodule's or a new repository's) churns on every git command.
                if (dir.fileName?.toString() == ".git") return FileVisitResult.SKIP_SUBTREE
                try {
                    register(dir, recursive = true)
                } catch (e: IOException) {
                    // An unreadable or vanished folder is just not watched.
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
    }

    private fun loop() {
        try {
            while (true) {
                // Everything already queued is handled together, so one checkout reports once.
                var key: WatchKey? = service.take()
                var changed = false
                while (key != null) {
                    changed = handle(key) || changed
                    key = service.poll()
                }
                if (changed) runCatching(onChange)
            }
        } catch (e: ClosedWatchServiceException) {
            // closed: the watch is over
        } catch (e: InterruptedException) {
            // interrupted: likewise
        }
    }

    private fun handle(key: WatchKey): Boolean {
        val (dir, recursive) = watched[key] ?: (null to false)
        var changed = false
        for (event in key.pollEvents()) {
            val name = event.context() as? Path
            // Git writes a .lock file before every change it makes; the change itself follows.
            if (event.kind() != OVERFLOW && name?.toString()?.endsWith(".lock") == true) continue
            changed = true
            if (recursive && dir != null && name != null && event.kind() == ENTRY_CREATE) {
                // Walked rather than registered alone, since files may land in it before the
                // registration does.
                runCatching { registerTree(dir.resolve(name)) }
            }
        }
        if (!key.reset()) watched.remove(key)
        return changed
    }

    override fun close() {
        service.close()
    }
}
