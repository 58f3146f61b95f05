/*
 * Shows a text document: its name as a header, a divider, then a selectable, vertically scrolling
 * column of blocks. The blocks come from splitting the text into Heading and Plain entries. A file
 * without a Markdown extension becomes one plain block. Any content that is not a Document shows a
 * message instead.
 */
package obsavia.ui.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.history.Message
import obsavia.ui.t

/** The document as plain text; in Markdown files, headings are set larger. */
@Composable
fun PreviewView(content: PreviewContent?, modifier: Modifier) {
    if (content !is PreviewContent.Document) {
        Message(t("Nothing to preview", "没有可预览的内容"), modifier)
        return
    }
    val document = content.document
    // The parse is redone only when the document changes. Markdown is judged by extension alone,
    // ignoring case, so "README.MD" counts.
    val blocks = remember(document) { blocks(document.text, document.name.endsWith(".md", ignoreCase = true) || document.name.endsWith(".markdown", ignoreCase = true)) }
    Column(modifier) {
        Text(document.name, Modifier.padding(16.dp), fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, color = Palette.ink)
        HorizontalDivider()
        SelectionContainer(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Heading levels 1 and 2 use the heading size; levels 3 to 6 use the title size.
                for (block in blocks) when (block) {
                    is Block.Heading -> Text(
                        block.text, color = Palette.ink, fontWeight = FontWeight.SemiBold,
                        fontSize = if (block.level <= 2) TypeScale.heading else TypeScale.title,
                    )
                    is Block.Plain -> Text(
                        block.text, color = Palette.ink, fontSize = TypeScale.body,
                        fontFamily = if (block.code) FontFamily.Monospace else FontFamily.Default,
                    )
                }
            }
        }
    }
}

private sealed interface Block {
    data class Heading(val level: Int, val text: String) : Block
    data class Plain(val text: String, val code: Boolean) : Block
}

/**
 * The pattern needs one to six hashes followed by whitespace, and it strips optional closing
 * hashes. For example, "## Setup ##" gives level 2 and "Setup". "#Setup" and seven hashes stay
 * plain text.
 */
private val headingLine = Regex("^(#{1,6})\\s+(.*?)\\s*#*\\s*$")

/**
 * Splits the text into headings and runs of other lines; runs stay one Text each, so a long README
 * doesn't become thousands of composables. Lines inside ``` fences are code, never headings.
 */
private fun blocks(text: String, markdown: Boolean): List<Block> {
    // Only trailing whitespace is trimmed, so the file's leading indentation survives.
    if (!markdown) return listOf(Block.Plain(text.trimEnd(), code = false))
    val blocks = mutableListOf<Block>()
    val run = mutableListOf<String>()
    var fenced = false
    fun flush(code: Boolean) {
        // Blank lines at the edges of a run only add space the column spacing already gives.
        val body = run.joinToString("\n").trim('\n')
        // A run of only whitespace adds no block.
        if (body.isNotBlank()) blocks += Block.Plain(body, code)
        run.clear()
    }
    for (line in text.lines()) {
        // The fence line itself is dropped. Lines gathered before it are flushed with the old
        // mode, so text ahead of an opening fence stays plain and text inside it becomes code.
        if (line.trimStart().startsWith("```")) {
            flush(fenced)
            fenced = !fenced
            continue
        }
        val heading = if (fenced) null else headingLine.find(line)
        if (heading == null) {
            run += line
        } else {
            // Flushing first keeps the pending lines ahead of the heading in order.
            flush(code = false)
            blocks += Block.Heading(heading.groupValues[1].length, heading.groupValues[2])
        }
    }
    // If a fence is never closed, the remaining lines end up as code.
    flush(fenced)
    return blocks
}
