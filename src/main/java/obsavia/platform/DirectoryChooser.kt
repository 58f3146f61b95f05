package obsavia.platform

import obsavia.ui.isMac
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser

/**
 * Asks the user for a directory.
 *
 * On macOS this is an AWT [FileDialog] switched into folder-only mode through the
 * `apple.awt.fileDialogForDirectories` flag. Other platforms fall back to a [JFileChooser]
 * configured to accept directories only.
 */
fun chooseDirectory(title: String, startDir: File? = null): File? =
    if (isMac) {
        // The flag must be set before the dialog is built so it opens in folder mode, and is
        // cleared in finally so later FileDialogs pick files again.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        try {
            startDir?.takeIf { it.isDirectory }?.let { dialog.directory = it.path }
            dialog.isVisible = true // blocks until the user picks a folder or cancels
            // file is null on cancel; otherwise it names the chosen folder inside directory.
            dialog.file?.let { File(dialog.directory, it) }
        } finally {
            dialog.dispose()
            System.clearProperty("apple.awt.fileDialogForDirectories")
        }
    } else {
        // A start path that isn't a directory is dropped, so the chooser opens at its default.
        val chooser = JFileChooser(startDir?.takeIf { it.isDirectory })
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = title
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
