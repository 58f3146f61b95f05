package obsavia.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.CompareRequest
import obsavia.git.FileChange
import obsavia.git.GitRepo
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Message
import obsavia.ui.history.changeColour
import obsavia.ui.t
import obsavia.ui.tools.AppIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The files that differ between two commits. */
@Composable
fun CompareView(repo: GitRepo, request: CompareRequest, onClose: () -> Unit, modifier: Modifier) {
    val files by produceState<Result<List<FileChange>>?>(null, repo, request) {
        value = null
        value = withContext(Dispatchers.IO) { runCatching { repo.compare(request.from, request.to) } }
    }
    // Opaque and taking the pointer, since it is laid over the views rather than beside them.
    Column(modifier.background(Palette.ground).pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("Compare ${short(request.from)} … ${short(request.to)}", "比较 ${short(request.from)} … ${short(request.to)}"),
                Modifier.weight(1f), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, color = Palette.ink,
            )
            TextButton(onClose) { Icon(AppIcon.Close, null); Text(t("Close", "关闭")) }
        }
        HorizontalDivider()
        val loaded = files
        when {
            loaded == null -> Message(t("Comparing…", "正在比较…"), Modifier.fillMaxSize())
            loaded.isFailure -> Message(loaded.exceptionOrNull()?.message.orEmpty(), Modifier.fillMaxSize())
            loaded.getOrThrow().isEmpty() -> Message(t("No differences", "没有差异"), Modifier.fillMaxSize())
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                items(loaded.getOrThrow()) { change ->
                    Row(Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(change.change.toString(), color = changeColour(change.change), fontSize = TypeScale.small, fontFamily = FontFamily.Monospace)
                        Text(change.oldPath?.let { "$it → ${change.path}" } ?: change.path, color = Palette.ink, fontSize = TypeScale.body)
                    }
                }
            }
        }
    }
}

// Ids are cut to seven characters; "HEAD" and names stay whole.
private fun short(ref: String): String = if (ref.length >= 40) ref.take(7) else ref
