package obsavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import obsavia.git.CompareRequest
import obsavia.git.GitCli
import obsavia.git.GitResult
import obsavia.git.OperationIntent

/** What views may ask of the app without holding its state. */
interface GitActions {
    /** Runs [op] as the one mutating operation, labelled [running] while it runs and [done] after. */
    fun run(running: String, done: String, op: GitCli.() -> GitResult)
    fun ask(spec: DialogSpec)
    fun preview(intent: OperationIntent)
    fun copy(text: String)
    fun compare(request: CompareRequest)
}

/** The commit message being written; snapshot state, so the editor and the app share it. */
class CommitDraft {
    var message: String by mutableStateOf("")
    var amend: Boolean by mutableStateOf(false)
}

/** The (running, done) wording of a previewed operation, e.g. ("Resetting", "Reset"). */
fun operationTitles(intent: OperationIntent): Pair<String, String> = when (intent) {
    is OperationIntent.Reset -> t("Resetting", "正在重置") to t("Reset", "已重置")
    is OperationIntent.Rebase -> t("Rebasing", "正在变基") to t("Rebased", "已变基")
    is OperationIntent.Merge -> t("Merging", "正在合并") to t("Merged", "已合并")
}
