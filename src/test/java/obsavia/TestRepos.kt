package obsavia

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals

/** Small repositories made with the real git command line in temporary folders, for the tests. */
object TestRepos {
    /** Runs git in [dir] and returns its standard output; fails the test when git fails. */
    fun git(dir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals("git ${args.joinToString(" ")}: $output", 0, process.waitFor())
        return output.trim()
    }

    /** A new repository on branch main with one commit that adds README.md. */
    fun newRepo(): File {
        val dir = Files.createTempDirectory("obsavia-repo").toFile()
        git(dir, "init", "-q", "-b", "main")
        git(dir, "config", "user.name", "Test")
        git(dir, "config", "user.email", "test@example.com")
        git(dir, "config", "commit.gpgsign", "false")
        commitFile(dir, "README.md", "# Sample\n", "first")
        return dir
    }

    /** Writes [name] and commits it with [message]; returns the new commit id. */
    fun commitFile(dir: File, name: String, text: String, message: String): String {
        File(dir, name).apply { parentFile.mkdirs() }.writeText(text)
        git(dir, "add", "--", name)
        git(dir, "commit", "-q", "-m", message)
        return git(dir, "rev-parse", "HEAD")
    }

    /** A bare repository added to [repo] as origin, with main pushed and tracked. */
    fun bareRemote(repo: File): File {
        val bare = Files.createTempDirectory("obsavia-remote").toFile()
        git(bare, "init", "-q", "--bare", "-b", "main")
        git(repo, "remote", "add", "origin", bare.path)
        git(repo, "push", "-q", "-u", "origin", "main")
        return bare
    }

    /** A second clone of [bare], set up to commit. */
    fun cloneOf(bare: File): File {
        val dir = Files.createTempDirectory("obsavia-clone").toFile()
        git(dir, "clone", "-q", bare.path, ".")
        git(dir, "config", "user.name", "Other")
        git(dir, "config", "user.email", "other@example.com")
        return dir
    }
}
