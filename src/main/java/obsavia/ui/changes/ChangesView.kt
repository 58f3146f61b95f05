/*
 * Shows the working tree: a banner while an operation is stopped, the changed files, an editor for
 * one conflicted file, and the commit form. Three pieces of caller state tie it together: focus
 * holds the path picked by clicking a conflicted row, conflictDrafts holds edited text per path
 * and outlives the editor, and draft holds the commit message and amend flag. ConflictEditor reads
 * a file into a draft once, and its Save writes it back and then runs markResolved through
 * actions. Commit, continue and abort go to the caller's callbacks.
 */
package obsavia.ui.changes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.WorkingFile
import obsavia.ui.CommitDraft
import obsavia.ui.DialogButton
import obsavia.ui.GitActions
import obsavia.ui.Palette
import obsavia.ui.TextFocus
import obsavia.ui.TypeScale
import obsavia.ui.editingIn
import obsavia.ui.history.Message
import obsavia.ui.hoverRow
import obsavia.ui.t
import java.nio.file.Files
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The working tree: changed files, the commit form, and while a merge, rebase, cherry-pick or
 * revert is stopped, its banner and an editor for the conflicted file in [focus].
 */
@Composable
fun ChangesView(
    cli: GitCli,
    working: List<WorkingFile>,
    operation: GitOperation?,
    draft: CommitDraft,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    focus: MutableState<String?>,
    actions: GitActions,
    textFocus: TextFocus,
    onCommit: () -> Unit,
    onContinue: () -> Unit,
    onAbort: () -> Unit,
    modifier: Modifier,
) {
    // Top to bottom: the optional banner, the list and editor row taking all spare height, then a
    // divider and the commit form, which stays present during an operation too.
    Column(modifier) {
        if (operation != null) OperationBanner(operation, onContinue, onAbort)
        // The editor stays open for a file that was just resolved (its draft still exists), so
        // saving doesn't yank it away; the caller drops the drafts when the operation ends.
        val editing = focus.value?.takeIf { path -> working.any { it.path == path && it.conflicted } || path in conflictDrafts }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // With the editor open the list narrows to 320dp and the editor takes the rest;
            // otherwise the list fills the width.
            val listModifier = if (editing == null) Modifier.fillMaxWidth() else Modifier.width(320.dp)
            LazyColumn(listModifier.fillMaxHeight()) {
                // The header counts every changed file, conflicted or not.
                item {
                    Text(
                        t("Changes (${working.size})", "更改（${working.size}）"),
                        Modifier.padding(12.dp), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold,
                    )
                }
                // An empty list still shows its header, followed by this message.
                if (working.isEmpty()) item { Message(t("No changes", "没有更改"), Modifier.fillMaxWidth()) }
                // Rows are keyed by path so they keep their identity across refreshes; LazyColumn
                // requires keys to be unique, so two entries with one path would throw.
                items(working, key = { it.path }) { file -> FileRow(file, file.path == editing, focus) }
            }
            if (editing != null) {
                VerticalDivider()
                // Weight 1f gives the editor the width left beside the 320dp list.
                ConflictEditor(cli, editing, conflictDrafts, actions, textFocus, Modifier.weight(1f).fillMaxHeight())
            }
        }
        HorizontalDivider()
        CommitForm(draft, textFocus, onCommit)
    }
}

@Composable
private fun OperationBanner(operation: GitOperation, onContinue: () -> Unit, onAbort: () -> Unit) {
    // The when covers every GitOperation value as an expression, so adding a value won't compile
    // until it gets a label here.
    val name = when (operation) {
        GitOperation.MERGE -> t("Merge in progress", "正在合并")
        GitOperation.REBASE -> t("Rebase in progress", "正在变基")
        GitOperation.CHERRY_PICK -> t("Cherry-pick in progress", "正在拣选")
        GitOperation.REVERT -> t("Revert in progress", "正在还原")
    }
    Row(
        Modifier.fillMaxWidth().background(Palette.orange.copy(alpha = 0.15f)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(name, color = Palette.ink, fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold)
            Text(
                t("Resolve the conflicts, then continue; or abort to go back.", "解决冲突后继续，或中止以回到之前的状态。"),
                color = Palette.muted, fontSize = TypeScale.small,
            )
        }
        // Continue is drawn as the primary button; neither button is disabled while conflicts
        // remain, and both only hand off to the caller.
        DialogButton(t("Continue", "继续"), Palette.accentInk, onClick = onContinue)
        DialogButton(t("Abort", "中止"), onClick = onAbort)
    }
}

@Composable
private fun FileRow(file: WorkingFile, editing: Boolean, focus: MutableState<String?>) {
    // Selection shading marks the file open in the editor; hoverRow supplies the shared row
    // behaviour beneath it.
    Row(
        hoverRow(Modifier.fillMaxWidth())
            .background(if (editing) Palette.selection else Color.Transparent)
            // Only conflicted files open the editor; for the others the row is just a label.
            .then(if (file.conflicted) Modifier.clickable { focus.value = file.path } else Modifier)
            .padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index column followed by the working-tree column, in monospace so they line up row
        // to row; red marks a conflict, orange any other change.
        Text(
            "${file.index}${file.work}",
            color = if (file.conflicted) Palette.red else Palette.orange,
            fontSize = TypeScale.small, fontFamily = FontFamily.Monospace,
        )
        Text(
            file.path, Modifier.weight(1f),
            color = if (file.conflicted) Palette.red else Palette.ink,
            fontSize = TypeScale.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Edits one conflicted file. The draft is created from the file on disk the first time the file
 * is opened and kept in [conflictDrafts] afterwards; Save writes it back and marks the file
 * resolved.
 */
@Composable
private fun ConflictEditor(
    cli: GitCli,
    path: String,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    actions: GitActions,
    textFocus: TextFocus,
    modifier: Modifier,
) {
    // The scope belongs to this composition, so a save still in progress is cancelled if the
    // editor leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed by path, so opening another file starts with no error.
    var error by remember(path) { mutableStateOf<String?>(null) }
    // Keyed by path: switching files cancels a read still in progress and starts a new one. The
    // early return keeps existing edits, and getOrPut keeps a draft that appeared during the read
    // instead of overwriting it.
    LaunchedEffect(path) {
        if (path in conflictDrafts) return@LaunchedEffect
        try {
            // Read leniently: a conflicted file need not be valid UTF-8, and the draft should
            // still open.
            val text = withContext(Dispatchers.IO) { String(Files.readAllBytes(cli.safeWorkingPath(path)), Charsets.UTF_8) }
            conflictDrafts.getOrPut(path) { ConflictDraft(path, text) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = t("Couldn't read $path: ${cause.message}", "无法读取 $path：${cause.message}")
        }
    }
    // Null until the first read finishes, and stays null if the read failed.
    val draft = conflictDrafts[path]
    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(path, Modifier.weight(1f), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Save is enabled only while the draft differs from what was saved; the text is
            // captured before launching, so typing during the write does not change what is
            // written.
            if (draft != null) DialogButton(t("Save", "保存"), Palette.accentInk, enabled = draft.dirty) {
                val text = draft.text
                scope.launch {
                    // A failed write sets the error and returns before saved and markResolved;
                    // only a successful write clears the error, marks the draft saved and then
                    // asks git to mark the file resolved.
                    try {
                        withContext(Dispatchers.IO) { Files.writeString(cli.safeWorkingPath(path), text) }
                    } catch (cause: Exception) {
                        error = t("Couldn't save $path: ${cause.message}", "无法保存 $path：${cause.message}")
                        return@launch
                    }
                    error = null
                    draft.saved()
                    actions.run(t("Marking resolved", "正在标记为已解决"), t("Marked resolved", "已标记为已解决")) { markResolved(path) }
                }
            }
        }
        error?.let { Text(it, color = Palette.red, fontSize = TypeScale.small) }
        when {
            draft != null -> OutlinedTextField(
                draft.text, { draft.text = it }, Modifier.fillMaxSize().editingIn(textFocus),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = TypeScale.body, color = Palette.ink),
            )
            error == null -> Message(t("Reading $path…", "正在读取 $path…"), Modifier.fillMaxSize())
        }
    }
}

/**
 * Writes straight into the caller's CommitDraft; the commit itself is left to onCommit.
 */
@Composable
private fun CommitForm(draft: CommitDraft, textFocus: TextFocus, onCommit: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            draft.message, { draft.message = it }, Modifier.fillMaxWidth().editingIn(textFocus),
            label = { Text(t("Commit message", "提交说明")) },
            minLines = 3,
            textStyle = TextStyle(fontSize = TypeScale.body, color = Palette.ink),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox and its label both toggle amend, so clicking the words works too.
            Checkbox(draft.amend, { draft.amend = it })
            Text(
                t("Amend the last commit", "修改上一个提交"),
                Modifier.clickable { draft.amend = !draft.amend },
                fontSize = TypeScale.body, color = Palette.ink,
            )
            // The spacer pushes Commit to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // A blank message is refused here as well as in git, so the button says so up front.
            DialogButton(t("Commit", "提交"), Palette.accentInk, enabled = draft.message.isNotBlank(), onClick = onCommit)
        }
    }
}
