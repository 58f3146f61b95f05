/*
 * Turns the result of a git operation into a status and draws it as a banner. NetOp supplies the
 * running, done and failed wording for network operations; describe and describeAction both pass
 * their labels and the GitResult to outcome, which picks state, message and detail from the
 * failure kind. StatusBanner then colours and lays out a NetStatus: a spinner, a progress bar or a
 * dot, the texts, git's output and a Cancel or close control. Every string goes through t, so the
 * wording follows the locale at the moment it is built.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.GitFailure
import obsavia.git.GitResult

/**
 * RUNNING is the only state that shows a progress indicator and Cancel; DONE, WARNING and FAILED
 * map to green, orange and red in StatusBanner. outcome never returns RUNNING, so a running status
 * must be built by the caller.
 */
enum class NetState { RUNNING, DONE, WARNING, FAILED }

/**
 * Each label is a getter that calls t on every read rather than storing a string, so a status
 * built after a locale change is worded in the new language.
 */
enum class NetOp {
    PULL, FETCH, PUSH, FORCE_PUSH, ABORT;

    /** The status while it runs, e.g. "Fetching". */
    val running: String
        get() = when (this) {
            // These present-participle forms are also the form describeAction expects for its own
            // running label.
            PULL -> t("Pulling", "正在拉取")
            FETCH -> t("Fetching", "正在获取")
            PUSH -> t("Pushing", "正在推送")
            FORCE_PUSH -> t("Force pushing", "正在强制推送")
            ABORT -> t("Aborting", "正在中止")
        }

    /** The status after success, e.g. "Fetched". */
    val done: String
        get() = when (this) {
            PULL -> t("Pulled", "已拉取")
            FETCH -> t("Fetched", "已获取")
            PUSH -> t("Pushed", "已推送")
            FORCE_PUSH -> t("Force pushed", "已强制推送")
            ABORT -> t("Aborted", "已中止")
        }

    /** The status after failure, e.g. "Fetch failed". */
    internal val failed: String
        get() = when (this) {
            // The failed label becomes the message only in outcome's last branch; conflicts,
            // rejections and cancels replace it with their own wording.
            PULL -> t("Pull failed", "拉取失败")
            FETCH -> t("Fetch failed", "获取失败")
            PUSH -> t("Push failed", "推送失败")
            FORCE_PUSH -> t("Force push failed", "强制推送失败")
            ABORT -> t("Abort failed", "中止失败")
        }
}

/**
 * What the status banner shows. [output] is git's own text; [lessons] are hints worded from it.
 * [dismissible] false hides the close button of a finished status.
 */
data class NetStatus(
    val message: String,
    val detail: String = "",
    val state: NetState,
    val failure: GitFailure? = null,
    val output: String = "",
    val shimmer: Boolean = false,
    val cancellable: Boolean = false,
    val lessons: List<String> = emptyList(),
    val actionLabel: String? = null,
    val actionCommand: String = "",
    val dismissible: Boolean = true,
)

/** The finished status of a network operation. */
fun describe(op: NetOp, result: GitResult): NetStatus = outcome(op.failed, op.done, result)

/**
 * The finished status of any other operation, worded from its [running] and [done] labels:
 * "Committing" fails as "Committing failed" (Chinese drops the leading 正在).
 */
fun describeAction(running: String, done: String, result: GitResult): NetStatus =
    outcome(t("$running failed", "${running.removePrefix("正在")}失败"), done, result)

/**
 * The branches are tested in order, so a CONFLICT result is reported as a warning even before
 * result.ok is looked at; only after ok come the REJECTED and CANCELLED cases, and every other
 * failure falls through to the generic one.
 */
private fun outcome(failed: String, done: String, result: GitResult): NetStatus {
    val output = result.output
    val lessons = result.lessons
    // The line that carries git's error, else the last line: progress lines come first.
    val lines = output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    /**
     * Lines are trimmed first, so an indented "  error: x" still matches. For "Counting
     * objects\nfatal: bad ref\ndone" the detail is "fatal: bad ref"; with no such line it is the
     * last non-blank line, and empty output gives "". This line is used only by the CANCELLED and
     * generic failure branches.
     */
    val errorLine = lines.firstOrNull { it.startsWith("fatal:") || it.startsWith("error:") } ?: lines.lastOrNull().orEmpty()
    return when {
        // A conflict stops the operation half way; it is work to do, not an error.
        result.failure == GitFailure.CONFLICT -> NetStatus(
            t("Conflicts to resolve", "有冲突需要解决"),
            t("Resolve the conflicted files, then continue or abort.", "解决冲突文件后继续，或中止操作。"),
            NetState.WARNING, GitFailure.CONFLICT, output, lessons = lessons,
        )
        // Lessons on a success mean git succeeded but said something worth reading.
        result.ok -> NetStatus(done, "", if (lessons.isEmpty()) NetState.DONE else NetState.WARNING, output = output, lessons = lessons)
        // The detail is fixed advice rather than errorLine, and the message reads "Push rejected"
        // whatever the operation was; git's own lines remain visible in output.
        result.failure == GitFailure.REJECTED -> NetStatus(
            t("Push rejected", "推送被拒绝"),
            t(
                "The remote has commits you don't have. Fetch first, then pull or merge before pushing again.",
                "远程有你本地没有的提交。请先获取，再拉取或合并后重新推送。",
            ),
            NetState.FAILED, GitFailure.REJECTED, output, lessons = lessons,
        )
        // A cancel is a warning, not a failure, and keeps errorLine as its detail so whatever git
        // printed last is still shown.
        result.failure == GitFailure.CANCELLED ->
            NetStatus(t("Cancelled", "已取消"), errorLine, NetState.WARNING, GitFailure.CANCELLED, output, lessons = lessons)
        else -> NetStatus(failed, errorLine, NetState.FAILED, result.failure, output, lessons = lessons)
    }
}

/**
 * The status of the current or last operation: its message and detail, git's output (selectable,
 * scrolling past a few lines) and the lessons drawn from it. Cancel shows while a cancellable
 * operation runs; the close button once it has finished.
 */
@Composable
fun StatusBanner(status: NetStatus, onCancel: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // running decides both the indicator and which of Cancel and the close button can appear.
    val running = status.state == NetState.RUNNING
    // The tone is used for the border, the dot or spinner, and the progress bar, so all three
    // always agree with the state.
    val tone = when (status.state) {
        NetState.RUNNING -> Palette.accent
        NetState.DONE -> Palette.green
        NetState.WARNING -> Palette.orange
        NetState.FAILED -> Palette.red
    }
    val shape = RoundedCornerShape(10.dp)
    // The width is capped at 560dp. The polite live region lets a screen reader announce a new
    // message without interrupting what it is currently reading.
    Column(
        modifier
            .widthIn(max = 560.dp)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(Palette.field)
            .border(1.dp, tone.copy(alpha = 0.7f), shape)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // shimmer picks the indicator for a running status: true draws this thin bar across the
        // top and a dot in the row; false draws a spinner in the row instead.
        if (running && status.shimmer) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = tone, trackColor = Palette.line)
        }
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            if (running && !status.shimmer) {
                CircularProgressIndicator(Modifier.padding(top = 1.dp).size(16.dp), color = tone, strokeWidth = 2.dp, trackColor = Palette.line)
            } else {
                Box(Modifier.padding(top = 4.dp).size(10.dp).clip(CircleShape).background(tone))
            }
            // Weight 1f gives the text column all remaining width, pushing Cancel or the close
            // button to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(status.message, color = Palette.ink, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
                // A blank detail is skipped, so an empty errorLine leaves no empty gap.
                if (status.detail.isNotBlank()) {
                    Text(status.detail, color = Palette.muted, fontSize = TypeScale.small)
                }
                for (lesson in status.lessons) {
                    Text("• $lesson", color = Palette.ink, fontSize = TypeScale.small)
                }
                // The output box is capped at 160dp and scrolls beyond that; SelectionContainer
                // lets the user select and copy git's text.
                if (status.output.isNotBlank()) {
                    val outputShape = RoundedCornerShape(6.dp)
                    SelectionContainer {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 160.dp)
                                .clip(outputShape)
                                .background(Palette.ground)
                                .border(1.dp, Palette.line, outputShape)
                                .verticalScroll(rememberScrollState())
                                .padding(8.dp),
                        ) {
                            Text(status.output, color = Palette.ink, fontSize = TypeScale.caption, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
            // Cancel and the close button never show together, since one needs a running status
            // and the other a finished one; a running status that is not cancellable shows
            // neither.
            if (running && status.cancellable) {
                DialogButton(t("Cancel", "取消"), onClick = onCancel)
            }
            if (!running && status.dismissible) {
                // The label is read here rather than inside the semantics block, and becomes the
                // spoken name of the "×" glyph.
                val label = t("Close", "关闭")
                Text(
                    "×",
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(role = Role.Button, onClick = onDismiss)
                        .semantics { contentDescription = label }
                        .padding(horizontal = 6.dp),
                    color = Palette.muted,
                    fontSize = TypeScale.title,
                )
            }
        }
    }
}
