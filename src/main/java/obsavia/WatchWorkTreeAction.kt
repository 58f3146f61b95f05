package obsavia

import obsavia.git.GitCli
import obsavia.platform.watchWorkTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Starts a worktree watcher that signals each change; yields null if the watcher cannot be started. */
class WatchWorkTreeAction(private val git: GitCli, private val changes: Channel<Unit>) {
  /**
   * Any startup failure becomes null, so callers must run without a watcher. trySend never
   * suspends the callback.
   */
  suspend operator fun CoroutineScope.invoke(): AutoCloseable? =
    runCatching { watchWorkTree(git.watchRoots, git.gitDirectories) { changes.trySend(Unit) } }.getOrNull()
}
