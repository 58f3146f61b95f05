package obsavia.ui.changes

import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.t

/** Asks for a stash message, then stashes every change, untracked files included. */
fun askStash(count: Int, actions: GitActions) {
    val title = if (count == 1) t("Stash 1 change", "储藏 1 处更改") else t("Stash $count changes", "储藏 $count 处更改")
    actions.ask(
        DialogSpec(title = title, fieldLabel = t("Message", "说明"), confirmLabel = t("Stash", "储藏")) { text, _ ->
            actions.run(t("Stashing", "正在储藏"), t("Stashed", "已储藏")) { stash(text) }
        },
    )
}
