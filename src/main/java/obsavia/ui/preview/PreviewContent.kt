package obsavia.ui.preview

import obsavia.logic.TextDocument

/** What the Preview view shows; today only a text document such as the README. */
sealed interface PreviewContent {
    data class Document(val document: TextDocument) : PreviewContent
}
