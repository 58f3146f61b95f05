package obsavia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import obsavia.git.CommitInfo
import obsavia.platform.GlassWindow
import obsavia.platform.RememberWindowSize
import obsavia.platform.initialWindowSize
import obsavia.ui.ObsaViaTheme
import obsavia.ui.Palette
import obsavia.ui.Settings
import obsavia.ui.isMac
import java.awt.Taskbar
import java.io.File

/** Floor on the commits-pane width the user can drag it to. */
private val MinSidebarWidth = 200.dp
/** Ceiling on the commits-pane width the user can drag it to. */
private val MaxSidebarWidth = 440.dp

/** Keeps the startup splash on screen at least this long, so it doesn't flash. */
private const val STARTUP_MIN_SHOW_MS = 600L

/** How often the repo poller re-checks the working tree for changes. */
private const val POLL_INTERVAL_MS = 3_000L
/** Refreshes landing within this window of each other collapse into one (e.g. a
 *  watcher event immediately followed by its poller tick). */
private const val MIN_RELOAD_GAP_MS = 1_500L
/** Interval of the periodic fallback reload. */
private const val FALLBACK_RELOAD_MS = 30_000L

/**
 * The apple.awt properties below are read when AWT starts, so they must be set before the Taskbar
 * calls or application {} start it.
 */
fun main(args: Array<String>) {
    // Set the app name early (before AWT initializes) so it also shows up in the
    // macOS menu bar and Dock.
    System.setProperty("apple.awt.application.name", AppIcon.name)

    // Open the repo passed as an argument, else the most recently opened one,
    // else the current shell directory.
    val initialRepo = args.firstOrNull()?.let { File(it) }
        ?: Settings.recentRepos.firstOrNull()?.let { File(it) }
        ?: File(System.getProperty("user.dir"))

    // Match the native window appearance to the app's theme.
    System.setProperty(
        "apple.awt.application.appearance",
        if (Palette.isDark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
    )
    // The saved width and height are plain numbers, taken here as dp.
    val savedSize = initialWindowSize()
    val size = DpSize(savedSize.width.dp, savedSize.height.dp)

    // Declared up front so the lambda can capture it before it's assigned.
    var requestClose: (() -> Unit)? = null
    // One content builder serves both window kinds, so macOS and other platforms show the same UI
    // and wiring.
    val root: @Composable FrameWindowScope.(exit: () -> Unit) -> Unit = { exit ->
        // Persisted window-size memory.
        RememberWindowSize(window)
        ObsaViaTheme {
            MainContent(
                window = window,
                initialRepo = initialRepo,
                args = args,
                closeApp = exit,
                setRequestClose = { requestClose = it },
            )
        }
    }

    // Dock/taskbar icon, where the platform supports it.
    val appIcon = AppIcon.load()
    // Taskbar.getTaskbar throws UnsupportedOperationException when the taskbar is unsupported, and
    // setting the icon throws when ICON_IMAGE is unsupported. Each check guards the next call.
    if (appIcon != null && Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
        Taskbar.getTaskbar().iconImage = appIcon
    }
    application {
        if (isMac()) {
            GlassWindow(
                AppIcon.name,
                size,
                {
                    // Read requestClose when the close happens, not when the window is built.
                    // MainContent registers it later through setRequestClose, and until then a
                    // close goes straight to exitApplication.
                    val close = requestClose
                    if (close != null) close() else exitApplication()
                },
            ) {
                root { exitApplication() }
            }
        } else {
            // remember keeps one painter across recompositions instead of converting the image
            // again each time. A null appIcon leaves the window without an icon.
            val icon = appIcon?.let { remember { BitmapPainter(it.toComposeImageBitmap()) } }
            Window(
                onCloseRequest = {
                    val close = requestClose
                    if (close != null) close() else exitApplication()
                },
                state = rememberWindowState(size = size),
                title = AppIcon.name,
                icon = icon,
            ) {
                root { exitApplication() }
            }
        }
    }
}

/** Default selection: the checked-out (HEAD) commit, else the first non-stash commit, else the first commit. */
fun defaultSelection(commits: List<CommitInfo>, headId: String?): CommitInfo? =
    commits.firstOrNull { it.id == headId } ?: commits.firstOrNull { !it.isStash } ?: commits.firstOrNull()
