/*
 * Shows one commit's message, author, date, full id and parents at the top of a scrolling column,
 * followed by the files it changed. The header comes straight from the CommitInfo, while the file
 * list is loaded from the repository in the background and shown as loading, error or list.
 * Clicking a parent passes its full id to onJump and clicking a file passes its current path to
 * onShowHistory.
 */
package obsavia.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.CommitInfo
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.t
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The selected commit: message, author, date, id, parents (each a jump) and the files it changed
 * against its first parent (each opens that file's history).
 */
@Composable
fun CommitDetail(repo: GitRepo, commit: CommitInfo?, onJump: (String) -> Unit, modifier: Modifier, onShowHistory: (String) -> Unit) {
    // With no selection the pane is just a prompt and no file load starts.
    if (commit == null) {
        Message(t("Select a commit", "请选择一个提交"), modifier)
        return
    }
    // The diff walks trees in JGit, which can take a while on big commits, so it runs on the IO
    // pool; null while it runs. Keyed by the id, so a new selection never shows the old files.
    val files by produceState<Result<List<FileChange>>?>(null, repo, commit.id) {
        value = null
        // runCatching turns a failed diff into a Result shown as red text below, so an error
        // replaces the list rather than escaping the coroutine.
        value = withContext(Dispatchers.IO) { runCatching { repo.changedFiles(commit.id) } }
    }
    val loaded = files
    // Header and file rows share one LazyColumn, so a long list of files scrolls together with the
    // message and only the rows on screen are composed.
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SelectionContainer {
                    // Trailing whitespace and newlines are trimmed so the message leaves no blank
                    // gap above the divider.
                    Text(commit.message.trimEnd(), color = Palette.ink, fontSize = TypeScale.body)
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Field(t("Author", "作者"), "${commit.author} <${commit.email}>")
                // The time is converted to the system's time zone and printed in the medium
                // localized style, so the same commit can read differently on machines set to
                // other zones.
                Field(t("Date", "日期"), dateFormat.format(commit.time.atZone(ZoneId.systemDefault())))
                Field(t("Commit", "提交"), commit.id, monospace = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label(t("Parents", "父提交"))
                    // A commit without parents, such as the first one in a repository, shows
                    // "none"; a merge shows one link per parent.
                    if (commit.parents.isEmpty()) Text(t("none", "无"), color = Palette.muted, fontSize = TypeScale.small)
                    // Each parent shows its first seven characters, but the click passes the full
                    // id.
                    for (parent in commit.parents) Text(
                        parent.take(7), Modifier.clickable { onJump(parent) },
                        color = Palette.link, fontSize = TypeScale.small, fontFamily = FontFamily.Monospace,
                    )
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
            }
        }
        when {
            loaded == null -> item { Text(t("Reading changed files…", "正在读取改动的文件…"), color = Palette.muted, fontSize = TypeScale.small) }
            loaded.isFailure -> item { Text(loaded.exceptionOrNull()?.message.orEmpty(), color = Palette.red, fontSize = TypeScale.small) }
            else -> {
                val changes = loaded.getOrThrow()
                item {
                    Text(
                        t("${changes.size} changed files", "${changes.size} 个文件有改动"),
                        fontSize = TypeScale.small, fontWeight = FontWeight.SemiBold, color = Palette.ink,
                    )
                }
                // The key joins the change letter, old path and path, so a rename keys as
                // R:a.txt:b.txt while a change with no old path keys as A:null:b.txt; entries with
                // all three equal would collide.
                items(changes, key = { "${it.change}:${it.oldPath}:${it.path}" }) { change ->
                    Row(
                        hoverRow(Modifier.fillMaxWidth()).clickable { onShowHistory(change.path) }.padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(change.change.toString(), color = changeColour(change.change), fontSize = TypeScale.small, fontFamily = FontFamily.Monospace)
                        // Renames and copies show "old → new", other changes just the path;
                        // clicking always opens the history of the new path.
                        Text(
                            change.oldPath?.let { "$it → ${change.path}" } ?: change.path,
                            color = Palette.ink, fontSize = TypeScale.small,
                        )
                    }
                }
            }
        }
    }
}

private val dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)

@Composable
private fun Label(text: String) {
    // The fixed 64dp width lines up the values of every field and the parents row in one column.
    Text(text, Modifier.width(64.dp), color = Palette.muted, fontSize = TypeScale.small)
}

@Composable
private fun Field(label: String, value: String, monospace: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Label(label)
        // Only the value is selectable, so copying an id or author doesn't pick up the label.
        SelectionContainer {
            Text(
                value, color = Palette.ink, fontSize = TypeScale.small,
                fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            )
        }
    }
}

/** Colour of a change letter (A M D R C), shared by the views that list changed files. */
internal fun changeColour(change: Char): Color = when (change) {
    'A' -> Palette.green
    'D' -> Palette.red
    'R', 'C' -> Palette.link
    else -> Palette.orange
}
