package obsavia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Waits for a queued worktree watcher change. */
class AwaitChangeAction(private val changes: Channel<Unit>) {
  /**
   * Suspends until a change is queued; throws if the channel is closed.
   */
  suspend operator fun CoroutineScope.invoke() = changes.receive()
}
