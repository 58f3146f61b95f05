package obsavia.platform

import obsavia.ui.t
import java.awt.Desktop
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Opens [dir] in the system file manager. Throws when the folder is gone or no file manager can
 * be started, so the caller can say so.
 */
fun revealInFileManager(dir: File) {
    if (!dir.exists()) throw FileNotFoundException(dir.path)
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
        desktop.open(dir)
        return
    }
    if (System.getProperty("os.name").orEmpty().startsWith("Linux")) {
        val process = ProcessBuilder("xdg-open", dir.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // xdg-open exits as soon as it has handed the folder over; a non-zero exit means no
        // handler took it. One still running after a few seconds is left to finish on its own.
        if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() != 0) {
            throw IOException(t("xdg-open failed with exit code ${process.exitValue()}", "xdg-open 失败，退出码 ${process.exitValue()}"))
        }
        return
    }
    throw UnsupportedOperationException(t("No file manager is available", "没有可用的文件管理器"))
}
