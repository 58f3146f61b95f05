package obsavia.git

import obsavia.ui.t
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

enum class OperationKind { COMMIT, NETWORK, HISTORY, OTHER }

data class OperationRequest(val kind: OperationKind)

/**
 * Lets one mutating operation at a time run against a repository. Every [GitCli] of the same
 * repository (any worktree, any window) shares the coordinator of its common directory, see
 * [forDirectory]. A second request while one runs is refused rather than queued: the user
 * started it from a stale screen, and running it later would act on state they never saw.
 */
class OperationCoordinator {
    private val lock = ReentrantLock()

    fun execute(request: OperationRequest, block: () -> GitResult): GitResult {
        // Reentrant, so an operation may call another one of the same repository inside it.
        if (!lock.tryLock()) {
            return GitResult(false, t("Another Git operation is running in this repository", "此仓库中另一个 Git 操作正在进行"), failure = GitFailure.OTHER)
        }
        return try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            GitResult(false, error.message ?: error.toString(), failure = GitFailure.OTHER)
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val byDirectory = ConcurrentHashMap<String, OperationCoordinator>()

        /** The one coordinator of the repository whose canonical common directory is [commonDirectory]. */
        fun forDirectory(commonDirectory: String): OperationCoordinator =
            byDirectory.computeIfAbsent(commonDirectory) { OperationCoordinator() }
    }
}
