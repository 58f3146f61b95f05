/*
 * Deletes a directory tree bottom-up, removing each file as it is visited and each directory after
 * its contents; walkFileTree does not follow links by default.
 */
package obsavia.git

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal fun deleteTemporaryTree(root: Path) {
    // NOFOLLOW_LINKS lets a dangling link at the root still be deleted.
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
    Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
        }
        override fun postVisitDirectory(directory: Path, error: IOException?): FileVisitResult {
            // Rethrowing stops the walk and leaves the rest of the tree in place.
            if (error != null) throw error
            Files.delete(directory)
            return FileVisitResult.CONTINUE
        }
    })
}
