package obsavia.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.TypeScale

/** A centred, muted line standing in for content that is empty, loading or failed. */
@Composable
fun Message(text: String, modifier: Modifier) {
    Box(modifier.padding(16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Palette.muted, fontSize = TypeScale.body, textAlign = TextAlign.Center)
    }
}
