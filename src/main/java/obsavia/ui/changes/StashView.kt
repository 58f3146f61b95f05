/*
 * Shows the stashes in a fixed-width list on the left and, on the right, the files and the Apply
 * and Drop buttons of the stash whose commit id is in the shared selection. The selection holds
 * only an id, so each composition matches it against the current list, and a stash that has gone
 * shows the prompt again. The detail pane reads its file list off the main thread and runs both
 * actions through GitActions; Drop goes through a confirm dialog first.
 */
package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.StashEntry
import obsavia.ui.DialogButton
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Message
import obsavia.ui.hoverRow
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stashes, newest first, and the files of the one selected. [selected] holds the stash's
 * commit id rather than its ref, because refs shift (stash@{1} becomes stash@{0}) when one is
 * dropped, and the history list selects stashes by commit id too.
 */
@Composable
fun StashView(cli: GitCli, stashes: List<StashEntry>, selected: MutableState<String?>, actions: GitActions, modifier: Modifier) {
    // With no stashes the whole view is one message and returns early, so the list and detail
    // layout is never built.
    if (stashes.isEmpty()) {
        Message(t("No stashes", "没有储藏"), modifier)
        return
    }
    // Null when nothing is selected or the selected id is no longer in the list, for example after
    // its stash was dropped; the row highlight compares against this too, so a stale id highlights
    // no row.
    val entry = stashes.firstOrNull { it.id == selected.value }
    Row(modifier) {
        LazyColumn(Modifier.width(320.dp).fillMaxHeight()) {
            item {
                Text(
                    t("Stashes (${stashes.size})", "储藏（${stashes.size}）"),
                    Modifier.padding(12.dp), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold,
                )
            }
            // Rows are keyed by commit id, which stays the same when refs are renumbered; the ids
            // must be unique within the list.
            items(stashes, key = { it.id }) { stash ->
                Column(
                    hoverRow(Modifier.fillMaxWidth())
                        .background(if (stash.id == entry?.id) Palette.selection else Color.Transparent)
                        .clickable { selected.value = stash.id }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(stash.message, color = Palette.ink, fontSize = TypeScale.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stash.ref, color = Palette.muted, fontSize = TypeScale.caption, fontFamily = FontFamily.Monospace)
                }
            }
        }
        VerticalDivider()
        if (entry == null) {
            Message(t("Select a stash", "请选择一个储藏"), Modifier.weight(1f).fillMaxHeight())
        } else {
            StashDetail(cli, entry, actions, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/**
 * Header with the stash message and its two actions, then the paths read from the stash through
 * the command line, shown as loading, as an error or as a list.
 */
@Composable
private fun StashDetail(cli: GitCli, entry: StashEntry, actions: GitActions, modifier: Modifier) {
    // Keyed by id and ref together: after a drop the same stash can sit under a new ref.
    val files by produceState<Result<List<String>>?>(null, cli, entry.id, entry.ref) {
        // produceState keeps its state across key changes, so clearing it first is what makes a
        // newly selected stash show the loading message instead of the previous stash's files.
        value = null
        // The command runs on the IO pool, and runCatching turns a failure into a Result that the
        // branch below shows as red text instead of letting it escape the coroutine.
        value = withContext(Dispatchers.IO) { runCatching { cli.stashFiles(entry.ref) } }
    }
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(entry.message, Modifier.weight(1f), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold)
            DialogButton(t("Apply", "应用"), Palette.accentInk) {
                // Apply goes straight through actions.run with a progress and a done message;
                // unlike Drop it asks for no confirmation.
                actions.run(t("Applying ${entry.ref}", "正在应用 ${entry.ref}"), t("Applied ${entry.ref}", "已应用 ${entry.ref}")) { stashApply(entry.ref) }
            }
            DialogButton(t("Drop", "删除"), Palette.red) {
                // Dropping can't be undone from here, so it asks first.
                actions.ask(
                    DialogSpec(
                        title = t("Drop ${entry.ref}?", "删除 ${entry.ref}？"),
                        message = entry.message,
                        confirmLabel = t("Drop", "删除"),
                        destructive = true,
                    ) { _, _ ->
                        actions.run(t("Dropping ${entry.ref}", "正在删除 ${entry.ref}"), t("Dropped ${entry.ref}", "已删除 ${entry.ref}")) { stashDrop(entry.ref) }
                    },
                )
            }
        }
        HorizontalDivider()
        val loaded = files
        when {
            loaded == null -> Message(t("Reading files…", "正在读取文件…"), Modifier.fillMaxWidth())
            loaded.isFailure -> Text(loaded.exceptionOrNull()?.message.orEmpty(), color = Palette.red, fontSize = TypeScale.small)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Reached only when the Result is a success, so getOrThrow returns the list here.
                items(loaded.getOrThrow()) { path ->
                    Text(path, Modifier.padding(vertical = 2.dp), color = Palette.ink, fontSize = TypeScale.body)
                }
            }
        }
    }
}
