package obsavia.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.GitCli
import obsavia.git.OperationIntent
import obsavia.git.OperationPlan
import obsavia.git.ResetMode
import obsavia.git.planOperation
import obsavia.ui.DialogButton
import obsavia.ui.Palette
import obsavia.ui.TextFocus
import obsavia.ui.TypeScale
import obsavia.ui.editingIn
import obsavia.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows what a reset, rebase or merge will do before it runs. Confirm hands back the plan, which
 * carries the HEAD it was made against, so the operation refuses to run if HEAD moved meanwhile.
 * A rebase can instead be started interactively from a base commit typed here.
 */
@Composable
fun OperationPreview(
    cli: GitCli,
    intent: OperationIntent,
    interactiveBase: String?,
    textFocus: TextFocus,
    onBaseChange: (String) -> Unit,
    onConfirm: (OperationPlan) -> Unit,
    onRebase: (OperationIntent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Planning reads refs and the work tree through git, so it runs on the IO pool.
    val plan by produceState<Result<OperationPlan>?>(null, cli, intent) {
        value = null
        value = withContext(Dispatchers.IO) { runCatching { planOperation(cli, intent) } }
    }
    val interactive = intent is OperationIntent.Rebase && !interactiveBase.isNullOrBlank()
    PanelDialog(onDismiss) {
        Text(title(intent), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, color = Palette.ink)
        val loaded = plan
        when {
            loaded == null -> Text(t("Planning…", "正在规划…"), color = Palette.muted, fontSize = TypeScale.body)
            loaded.isFailure -> Text(loaded.exceptionOrNull()?.message.orEmpty(), color = Palette.red, fontSize = TypeScale.body)
            else -> {
                val ready = loaded.getOrThrow()
                for (step in ready.steps) Text("• $step", color = Palette.ink, fontSize = TypeScale.body)
                for (warning in ready.warnings) Text("⚠ $warning", color = Palette.orange, fontSize = TypeScale.body)
            }
        }
        if (intent is OperationIntent.Rebase) OutlinedTextField(
            interactiveBase.orEmpty(), onBaseChange, Modifier.fillMaxWidth().editingIn(textFocus),
            label = { Text(t("Interactive from (base commit)", "交互式变基起点（基础提交）"), fontSize = TypeScale.small) },
            singleLine = true,
            textStyle = TextStyle(fontSize = TypeScale.body, color = Palette.ink),
        )
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DialogButton(t("Cancel", "取消"), onClick = onDismiss)
            val hard = intent is OperationIntent.Reset && intent.mode == ResetMode.HARD
            // An interactive rebase plans itself from the base, so it doesn't wait for this plan.
            DialogButton(
                t("Confirm", "确认"), if (hard) Palette.red else Palette.accentInk,
                enabled = interactive || plan?.isSuccess == true,
            ) {
                val ready = plan?.getOrNull()
                if (intent is OperationIntent.Rebase && interactive) onRebase(intent.copy(base = interactiveBase))
                else if (ready != null) onConfirm(ready)
            }
        }
    }
}

/** Full ids are cut to the usual seven characters; branch and tag names stay as they are. */
private fun short(ref: String): String = if (ref.length >= 40 && ref.all { it in '0'..'9' || it in 'a'..'f' }) ref.take(7) else ref

private fun title(intent: OperationIntent): String = when (intent) {
    is OperationIntent.Reset -> {
        val mode = intent.mode.name.lowercase()
        t("Reset to ${short(intent.target)} ($mode)", "重置到 ${short(intent.target)}（$mode）")
    }
    is OperationIntent.Rebase -> intent.branch?.let { branch ->
        t("Rebase $branch onto ${short(intent.onto)}", "将 $branch 变基到 ${short(intent.onto)}")
    } ?: t("Rebase onto ${short(intent.onto)}", "变基到 ${short(intent.onto)}")
    is OperationIntent.Merge -> intent.into?.let { into ->
        t("Merge ${short(intent.source)} into $into", "将 ${short(intent.source)} 合并到 $into")
    } ?: t("Merge ${short(intent.source)}", "合并 ${short(intent.source)}")
}
