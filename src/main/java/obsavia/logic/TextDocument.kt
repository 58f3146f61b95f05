package obsavia.logic

/** A text file shown in the Preview view, such as the README of the opened repository. */
data class TextDocument(val name: String, val text: String)
