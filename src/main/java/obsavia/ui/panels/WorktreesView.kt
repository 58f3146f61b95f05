/*
 * Renders the worktree and submodule lists as a single scrolling column, with a divider between
 * them. Both sections go through the private section helper. It emits a title item, then one of
 * three things: a reading placeholder while the list is null, the empty message, or one
 * caller-supplied row per entry. Linked worktree rows hand the worktree's path, as a File, to
 * onOpen. Submodule rows show their state and commits, and offer Update through onUpdate. Nothing
 * is held here; every change shows up only through new arguments.
 */
package obsavia.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.SubmoduleInfo
import obsavia.git.WorktreeInfo
import obsavia.ui.DialogButton
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.t
import java.io.File

/**
 * The repository's worktrees (the linked ones can be opened) and its submodules with their state.
 * Null lists are still being read.
 */
@Composable
fun WorktreesView(
    worktrees: List<WorktreeInfo>?,
    submodules: List<SubmoduleInfo>?,
    onOpen: (File) -> Unit,
    onUpdate: (SubmoduleInfo) -> Unit,
    modifier: Modifier,
) {
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        section(t("Worktrees", "工作树"), worktrees, t("No worktrees", "没有工作树")) { tree ->
            Row(hoverRow(Modifier.fillMaxWidth()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(tree.path, color = Palette.ink, fontSize = TypeScale.body)
                    // The branch name wins; a detached worktree shows the first seven characters
                    // of head instead. For example, a null branch with head "a1b2c3d4e5" gives
                    // "detached at a1b2c3d". With neither, the text is empty.
                    val at = tree.branch ?: tree.head?.take(7)?.let { t("detached at $it", "分离于 $it") } ?: ""
                    Text(if (tree.main) t("main worktree · $at", "主工作树 · $at") else at, color = Palette.muted, fontSize = TypeScale.small)
                }
                // The main worktree gets no Open button.
                if (!tree.main) DialogButton(t("Open", "打开")) { onOpen(File(tree.path)) }
            }
        }
        // The divider is its own lazy item, so it also takes the column's 6 dp spacing on top of
        // its own padding.
        item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
        section(t("Submodules", "子模块"), submodules, t("No submodules", "没有子模块")) { sub ->
            Row(hoverRow(Modifier.fillMaxWidth()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${sub.name} · ${sub.path}", color = Palette.ink, fontSize = TypeScale.body)
                    // A problem message outranks local changes, which outrank ready.
                    val state = when {
                        sub.problem != null -> sub.problem
                        sub.local -> t("local changes", "有本地改动")
                        else -> t("ready", "就绪")
                    }
                    // The colour is chosen separately from the text: ready gives green, otherwise
                    // a problem gives red, and anything else gives orange.
                    Text(
                        state, color = if (sub.ready) Palette.green else if (sub.problem != null) Palette.red else Palette.orange,
                        fontSize = TypeScale.small,
                    )
                    // This compares the commit recorded in the superproject with what is checked
                    // out, both shortened to seven characters. A missing head reads as not
                    // initialized.
                    Text(
                        t(
                            "recorded ${sub.recorded?.take(7) ?: "—"} · checked out ${sub.head?.take(7) ?: "not initialized"}",
                            "记录 ${sub.recorded?.take(7) ?: "—"} · 检出 ${sub.head?.take(7) ?: "未初始化"}",
                        ),
                        color = Palette.muted, fontSize = TypeScale.small,
                    )
                }
                // Updating checks out the recorded commit, so it is offered only when nothing local
                // could be lost and the gitlink is readable.
                DialogButton(t("Update", "更新"), enabled = sub.ready) { onUpdate(sub) }
            }
        }
    }
}

/**
 * Each title, placeholder and row becomes a separate lazy item, so long lists compose only the
 * visible rows.
 */
private fun <T> LazyListScope.section(title: String, entries: List<T>?, empty: String, row: @Composable (T) -> Unit) {
    item { Text(title, fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, color = Palette.ink) }
    when {
        // Null is kept apart from an empty list, so a section still loading never claims there is
        // nothing.
        entries == null -> item { Text(t("Reading…", "正在读取…"), color = Palette.muted, fontSize = TypeScale.small) }
        entries.isEmpty() -> item { Text(empty, color = Palette.muted, fontSize = TypeScale.small) }
        else -> items(entries) { row(it) }
    }
}
