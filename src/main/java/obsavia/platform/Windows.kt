package obsavia.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import obsavia.ui.Settings
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Timer

private const val MIN_WIDTH = 720
private const val MIN_HEIGHT = 480

/**
 * The macOS window: content runs under a transparent title bar, so the toolbar sits beside the
 * window buttons (the toolbar leaves room for them through its start padding).
 */
@Composable
fun ApplicationScope.GlassWindow(
    title: String,
    size: DpSize,
    onCloseRequest: () -> Unit,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    Window(onCloseRequest = onCloseRequest, state = rememberWindowState(size = size), title = title) {
        // Set during the first composition, before the window is first drawn, so it never shows
        // a regular title bar for a frame.
        remember(window) {
            window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        }
        content()
    }
}

/**
 * The size to open with, in dp: the saved one, at least a usable minimum and at most the screen's
 * usable area, so a size saved on a larger display never opens off-screen.
 */
fun initialWindowSize(): Dimension {
    var width = Settings.windowWidth.coerceAtLeast(MIN_WIDTH)
    var height = Settings.windowHeight.coerceAtLeast(MIN_HEIGHT)
    if (!GraphicsEnvironment.isHeadless()) {
        runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }.getOrNull()?.let {
            width = width.coerceAtMost(it.width)
            height = height.coerceAtMost(it.height)
        }
    }
    return Dimension(width, height)
}

/**
 * Saves the window's size whenever the user resizes it. AWT sizes are in the same units as the
 * dp the window was created with. Saving waits until resizing has paused for half a second, so
 * dragging an edge writes the settings file once.
 */
@Composable
fun RememberWindowSize(window: ComposeWindow) {
    DisposableEffect(window) {
        val timer = Timer(500) { saveSize(window) }.apply { isRepeats = false }
        val listener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = timer.restart()
        }
        window.addComponentListener(listener)
        onDispose {
            window.removeComponentListener(listener)
            if (timer.isRunning) {
                timer.stop()
                saveSize(window)
            }
        }
    }
}

private fun saveSize(window: ComposeWindow) {
    // A maximised window reports the screen's size, which is not the size to come back to.
    if (window.extendedState and Frame.MAXIMIZED_BOTH != 0) return
    if (window.width <= 0 || window.height <= 0) return
    Settings.windowWidth = window.width
    Settings.windowHeight = window.height
}
