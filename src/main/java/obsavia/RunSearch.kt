package obsavia

import obsavia.git.GitRepo
import obsavia.git.SearchResult
import kotlinx.coroutines.Job

/** Run a commit search over [repo], cancelled once [job] is no longer active. Returns `null` on failure. */
fun runSearch(repo: GitRepo, query: String, pathFilter: String, job: Job, historyStarts: List<String>, state: RepoState?): SearchResult? =
    runCatching {
        // The search polls isCancelled, so cancelling the job stops it. Any exception, including
        // one from cancellation, becomes null.
        repo.searchCommits(
            query,
            pathFilter = pathFilter,
            isCancelled = { !job.isActive },
            historyStarts = historyStarts,
            refNames = state?.history?.refNames,
        )
    }.getOrNull()
