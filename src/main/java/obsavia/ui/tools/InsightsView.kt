/*
 * Shows commit statistics for a repository directory: a background load that reports progress and
 * can be cancelled or refreshed, then a summary, a per-year activity heatmap and ranked
 * contributor and file lists. InsightsView owns the load state, keyed on the directory, the
 * selected day range and a refresh counter; its LaunchedEffect restarts whenever one of these
 * changes and stores a Result. InsightsContents renders a loaded RepositoryInsights and uses
 * ActivityRow for proportional bars and ActivityHeatmap for the week grid with its hover tooltip.
 */
package obsavia.ui.tools

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obsavia.git.RepositoryInsights
import obsavia.ui.Palette
import obsavia.ui.Segmented
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.history.Message
import obsavia.ui.t
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InsightsView(directory: File, modifier: Modifier) {
    // A value of 0 stands for the whole history: the effect below turns it into a null start date.
    // Keying on the directory resets the range to one year when the directory changes.
    var days by remember(directory) { mutableStateOf(365) }
    // This counter is only ever used as a key, so incrementing it resets result, scanned and
    // cancelled and relaunches the effect.
    var generation by remember(directory) { mutableStateOf(0) }
    // Because it is keyed on the range and the counter, any new range or refresh drops the old
    // result back to null, which shows the progress message until the new load finishes.
    var result by remember(directory, days, generation) { mutableStateOf<Result<RepositoryInsights>?>(null) }
    var scanned by remember(directory, days, generation) { mutableStateOf(0L) }
    // Keyed like result, so a refresh or a range change clears the cancelled state.
    var cancelled by remember(directory, days, generation) { mutableStateOf(false) }
    // Deliberately not keyed: this holds whichever effect coroutine is running so the Cancel
    // button can reach it, and null hides that button.
    val job = remember { mutableStateOf<Job?>(null) }

    LaunchedEffect(directory, days, generation) {
        // The effect's own Job is captured before switching to the IO dispatcher, so the same Job
        // is published for the Cancel button and handed to loadInsights.
        val currentJob = currentCoroutineContext().job
        job.value = currentJob
        // Handed to loadInsights on the IO thread and read here on the UI side, so it needs an
        // atomic counter.
        val progress = AtomicLong()
        // Copying the count into state every 250 ms, rather than on every commit, limits how often
        // the progress text recomposes; the ticker is a child of the effect and is also cancelled
        // in finally.
        val ticker = launch { while (true) { delay(250); scanned = progress.get() } }
        try {
            val through = LocalDate.now()
            result = Result.success(withContext(Dispatchers.IO) {
                // The window includes today: with days = 30, from is 29 days before today, which
                // gives 30 calendar days.
                val from = if (days == 0) null else through.minusDays(days.toLong() - 1)
                loadInsights(directory, from, through, progress, currentJob)
            })
        } catch (cause: CancellationException) {
            // Cancellation must propagate and not be recorded as a failure; after Cancel, result
            // stays null and the cancelled flag decides the message.
            throw cause
        } catch (cause: Exception) {
            result = Result.failure(cause)
        } finally {
            ticker.cancel()
            // The identity check matters when the keys change: the new effect may already have
            // stored its Job before this old one finishes. Clearing the field unconditionally
            // would hide Cancel during a running load.
            if (job.value === currentJob) job.value = null
        }
    }

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t("Insights", "统计和洞察"), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold)
            Segmented(
                listOf(30 to t("30 days", "30 天"), 90 to t("90 days", "90 天"), 365 to t("1 year", "一年"), 0 to t("All", "全部")),
                days,
            ) { days = it }
            // Bumping the counter restarts the load with a fresh snapshot.
            TextButton({ generation++ }) { Icon(AppIcon.Refresh, null); Text(t("Refresh", "刷新")) }
            if (job.value != null) {
                // The flag is set before cancelling, so the cancelled message replaces the
                // progress text at once.
                TextButton({ cancelled = true; job.value?.cancel() }) {
                    Icon(AppIcon.Close, null); Text(t("Cancel", "取消"))
                }
            }
        }
        Text(
            t(
                "All locally available branches, tags and HEAD; each commit counted once. Snapshot refresh is manual.",
                "本地已有分支、标签及 HEAD 可达历史；同一提交只计一次。手动刷新快照。",
            ),
            Modifier.padding(horizontal = 16.dp),
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
        HorizontalDivider(Modifier.padding(top = 10.dp))
        // A local copy lets the when branches smart-cast the delegated state.
        val loaded = result
        // Order matters: after a cancel the result is still null, so cancelled must be tested
        // before the loading case.
        when {
            cancelled -> Message(t("Calculation cancelled. Refresh to start again.", "已取消计算，点击刷新重新开始。"), Modifier.fillMaxSize())
            loaded == null -> Message(t("Reading history… $scanned commits scanned", "正在读取历史… 已扫描 $scanned 个提交"), Modifier.fillMaxSize())
            // A failure whose exception has no message shows an empty message.
            loaded.isFailure -> Message(loaded.exceptionOrNull()?.message.orEmpty(), Modifier.fillMaxSize())
            else -> InsightsContents(loaded.getOrThrow(), Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
fun InsightsContents(data: RepositoryInsights, modifier: Modifier) {
    // Defaults to the last year of the range; this and both list limits reset when new data
    // arrives.
    var year by remember(data) { mutableStateOf(data.through.year) }
    var contributorLimit by remember(data) { mutableStateOf(30) }
    var fileLimit by remember(data) { mutableStateOf(30) }
    // With no explicit start (the All range), the earliest day that has commits is used, and
    // failing that the end date. This sets the oldest year button.
    val from = data.from ?: data.days.keys.minOrNull() ?: data.through
    val firstYear = from.year
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(AppIcon.Chart, null, tint = Palette.accent, modifier = Modifier.size(24.dp))
                    Text(t("Statistics", "统计"), fontSize = TypeScale.heading, fontWeight = FontWeight.SemiBold)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Column { InsightsSummaryItem(data)(this@item) }
                    Text(
                        t("Lines added ${data.addedLines}", "行增加 ${data.addedLines}"),
                        color = Color(0xFF12833D),
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        t("Lines deleted ${data.deletedLines}", "行删除 ${data.deletedLines}"),
                        color = Palette.red,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(t("Activity", "提交活动"), fontWeight = FontWeight.SemiBold)
                    // Years are listed newest first.
                    val years = (firstYear..data.through.year).reversed()
                    Segmented(years.map { it to it.toString() }, year, false) { year = it }
                }
                ActivityHeatmap(data, year)
            }
        }
        if (data.commits == 0L) item { Message(t("No commits in this range", "所选范围内无提交"), Modifier.fillMaxWidth()) }
        item { HorizontalDivider() }
        val contributors = data.contributors.take(contributorLimit)
        // Lazy list keys must be unique, so a row is identified by both email and name; the same
        // name with two emails gives two rows.
        items(contributors, key = { "author:${it.email}:${it.name}" }) { stat ->
            val person = if (stat.email.isBlank()) stat.name else "${stat.name} <${stat.email}>"
            // Bars are scaled against the top contributor in the full list, not just the shown
            // slice. maxOf runs only while at least one row exists.
            ActivityRow(person, stat.commits, data.contributors.maxOf { it.commits })
        }
        // Shown only while hidden entries remain; each press reveals 30 more, and rows already
        // shown keep their keys.
        if (data.contributors.size > contributorLimit) item {
            Button({ contributorLimit += 30 }, Modifier.fillMaxWidth()) {
                Text(t("Load 30 more", "加载 30 条"))
            }
        }

        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("Files", "文件"), fontSize = TypeScale.heading, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                Text(t("${data.filesTruncated} truncated commits", "${data.filesTruncated} 个提交文件列表被截断"), color = Palette.orange)
            }
        }
        val files = data.files.take(fileLimit)
        // File rows are keyed by path, and their bars are scaled against the busiest file in the
        // whole list.
        items(files, key = { "file:${it.path}" }) { file ->
            ActivityRow(file.path, file.commits, data.files.maxOf { it.commits })
        }
        if (data.files.size > fileLimit) item {
            Button({ fileLimit += 30 }, Modifier.fillMaxWidth()) {
                Text(t("Load 30 more", "加载 30 个"))
            }
        }
    }
}

@Composable
private fun ActivityRow(label: String, count: Long, maximum: Long) {
    Row(
        hoverRow(Modifier.fillMaxWidth()).padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, Modifier.weight(1f), fontSize = TypeScale.body)
        Box(Modifier.width(150.dp).height(5.dp).background(Palette.line)) {
            Box(Modifier.fillMaxWidth((count.toFloat() / maximum).coerceIn(0f, 1f)).fillMaxHeight().background(Palette.accent))
        }
        Text(count.toString(), Modifier.width(65.dp), fontSize = TypeScale.body)
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun ActivityHeatmap(data: RepositoryInsights, year: Int) {
    // Reset when the data or the shown year changes, so a tooltip never refers to a grid that is
    // no longer there.
    var hoveredDate by remember(data, year) { mutableStateOf<LocalDate?>(null) }
    val firstDay = LocalDate.of(year, 1, 1)
    // The grid starts on the Monday on or before January 1st.
    val gridStart = firstDay.minusDays((firstDay.dayOfWeek.value - 1).toLong())
    val lastDay = LocalDate.of(year, 12, 31)
    // Counts the columns needed to reach December 31. Example: if January 1 is a Wednesday, the
    // grid starts two days earlier; a 365-day year then spans 366 days, and (366 + 7) / 7 gives 53
    // columns, the last of which holds December 31.
    val weeks = ((ChronoUnit.DAYS.between(gridStart, lastDay) + 7) / 7).toInt()
    // Only days of the shown year set the scale. The fallback of 1 covers a year with no entries.
    val maximum = data.days.filterKeys { it.year == year }.values.maxOrNull() ?: 1L
    val scrollState = rememberScrollState()
    // Scrolling moves cells under a still pointer without any Enter or Exit, so the hover is
    // cleared instead of showing a stale date.
    LaunchedEffect(scrollState.value) { hoveredDate = null }
    // The tooltip appears with no delay and repeats the cells' test for whether a day is in range,
    // so padding days and days outside the loaded window say so instead of showing zero.
    TooltipArea({
        val date = hoveredDate
        if (date != null) {
            val inRange = date.year == year && date <= data.through && (data.from == null || date >= data.from)
            val text = if (inRange) {
                "$date · ${data.days[date] ?: 0} ${t("commits", "个提交")}"
            } else {
                "$date · ${t("outside range", "范围外")}"
            }
            val shape = RoundedCornerShape(4.dp)
            Text(
                text,
                Modifier.background(Palette.field, shape).border(1.dp, Palette.line, shape)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Palette.ink,
                fontSize = TypeScale.caption,
            )
        }
    }, Modifier.onPointerEvent(PointerEventType.Exit) { hoveredDate = null }, delayMillis = 0) {
        Row(
            Modifier.horizontalScroll(scrollState).padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Matches the 18 dp month-label row above each week column, so the weekday labels
                // line up with the cell rows.
                Spacer(Modifier.height(18.dp))
                val names = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun") to
                    arrayOf("一", "二", "三", "四", "五", "六", "日")
                // Only rows 0, 2, 4 and 6 (Mon, Wed, Fri, Sun) get text; the blank rows keep the
                // 11 dp height so spacing stays even.
                for (row in 0..6) Text(
                    if (row % 2 == 0) t(names.first[row], names.second[row]) else "",
                    Modifier.width(32.dp).height(11.dp),
                    color = Palette.muted,
                    fontSize = TypeScale.caption,
                )
            }
            for (week in 0 until weeks) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    val weekStart = gridStart.plusDays(week * 7L)
                    // A column gets a month number only if one of its seven days is the 1st of a
                    // month in the shown year, so padding days of adjacent years never add labels.
                    val monthStart = (0L..6L).map { weekStart.plusDays(it) }.firstOrNull {
                        it.dayOfMonth == 1 && it.year == year
                    }
                    Text(
                        monthStart?.monthValue?.toString().orEmpty(),
                        Modifier.width(11.dp).height(18.dp),
                        color = Palette.muted,
                        fontSize = 9.sp,
                        softWrap = false,
                    )
                    for (day in 0..6) {
                        val date = gridStart.plusDays(week * 7L + day)
                        // Leading and trailing days of adjacent years, days after the end date and
                        // days before the start date are drawn in the ground colour and are never
                        // shaded as activity.
                        val belongs = date.year == year &&
                            date <= data.through &&
                            (data.from == null || date >= data.from)
                        val count = data.days[date] ?: 0L
                        // Opacity runs from 0.25 to 1 in proportion to the day's count: 3 commits
                        // against a maximum of 12 gives 0.25 + 0.75 × 0.25 = 0.4375. The
                        // arithmetic is in Float, so nothing is truncated.
                        val colour = when {
                            !belongs -> Palette.ground
                            count == 0L -> Palette.line
                            else -> Palette.accent.copy(alpha = 0.25f + 0.75f * count / maximum)
                        }
                        // Move as well as Enter sets the date, so the tooltip follows the pointer.
                        // Exit clears it only if it still shows this cell, because a neighbour's
                        // Enter may already have set a new date.
                        Box(
                            Modifier.size(11.dp).background(colour)
                                .onPointerEvent(PointerEventType.Enter) { hoveredDate = date }
                                .onPointerEvent(PointerEventType.Move) { hoveredDate = date }
                                .onPointerEvent(PointerEventType.Exit) { if (hoveredDate == date) hoveredDate = null },
                        )
                    }
                }
            }
        }
    }
}
