package obsavia.ui.tools

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import obsavia.git.ContributorStat
import obsavia.git.FileStat
import obsavia.git.GitRepo
import obsavia.git.RepositoryInsights
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong

/** Files counted per commit; a larger commit (a vendored import, a mass rename) counts as truncated. */
private const val FILES_PER_COMMIT = 300

/** Files above this size count as binary, so one huge file can't stall the line count. */
private const val LINE_COUNT_LIMIT = 1_048_576

/**
 * The walk is newest commit time first and stops once commits are this far (seconds) older than
 * [from]; author dates can lie a little before commit dates, and clocks disagree.
 */
private const val WALK_SLACK_SECONDS = 7 * 86_400L

/**
 * Counts the history reachable from local branches, tags and HEAD, each commit once, whose author
 * date in the system zone falls in [from] (null: the beginning) through [through]. Merge commits
 * count toward commits, contributors and days, but their files and lines would repeat what the
 * merged commits already brought, so only the other commits' diffs against their first parent
 * are counted. [progress] grows with each scanned commit; cancelling [job] stops the scan with a
 * CancellationException.
 */
fun loadInsights(directory: File, from: LocalDate?, through: LocalDate, progress: AtomicLong, job: Job): RepositoryInsights {
    val zone = ZoneId.systemDefault()
    var commits = 0L
    var merges = 0L
    var added = 0L
    var deleted = 0L
    var truncated = 0L
    val contributors = HashMap<Pair<String, String>, Long>()
    val files = HashMap<String, Long>()
    val days = HashMap<LocalDate, Long>()
    GitRepo.open(directory).use { repo ->
        val repository = repo.repository
        val refs = listOfNotNull(repository.exactRef(Constants.HEAD)) + repository.refDatabase.getRefsByPrefix(Constants.R_HEADS, Constants.R_TAGS)
        val stopBefore = from?.atStartOfDay(zone)?.toEpochSecond()?.minus(WALK_SLACK_SECONDS)
        RevWalk(repository).use { walk ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                // A rename counts for both paths, as the view says.
                formatter.isDetectRenames = false
                formatter.setBinaryFileThreshold(LINE_COUNT_LIMIT)
                repo.markStarts(walk, refs.mapNotNull { it.objectId })
                for (commit in walk) {
                    if (!job.isActive) throw CancellationException("Insights cancelled")
                    progress.incrementAndGet()
                    if (stopBefore != null && commit.commitTime < stopBefore) break
                    val author = commit.authorIdent
                    val date = author.whenAsInstant.atZone(zone).toLocalDate()
                    if (date <= through && (from == null || date >= from)) {
                        commits++
                        days.merge(date, 1L, Long::plus)
                        contributors.merge(author.name to author.emailAddress, 1L, Long::plus)
                        if (commit.parentCount > 1) {
                            merges++
                        } else {
                            val parent = if (commit.parentCount == 1) walk.parseCommit(commit.getParent(0)).tree else null
                            val entries = formatter.scan(parent, commit.tree)
                            if (entries.size > FILES_PER_COMMIT) truncated++
                            for (entry in entries.take(FILES_PER_COMMIT)) {
                                files.merge(if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath, 1L, Long::plus)
                                for (edit in formatter.toFileHeader(entry).toEditList()) {
                                    added += edit.lengthB
                                    deleted += edit.lengthA
                                }
                            }
                        }
                    }
                    // Whole histories can be large; the message is not needed again.
                    commit.disposeBody()
                }
            }
        }
    }
    return RepositoryInsights(
        from, through, zone, commits, merges, added, deleted, truncated,
        contributors.map { (who, count) -> ContributorStat(who.first, who.second, count) }.sortedWith(compareByDescending<ContributorStat> { it.commits }.thenBy { it.name }),
        files.map { (path, count) -> FileStat(path, count) }.sortedWith(compareByDescending<FileStat> { it.commits }.thenBy { it.path }),
        days,
    )
}
