package obsavia.git

import java.io.File
import java.nio.file.Files

/**
 * Environment for git commands that talk to a remote. The app has no terminal, so any prompt for a
 * user name, password or passphrase would hang the command until its timeout; these settings make
 * such a prompt fail at once instead, and git reports the sign-in problem. Stored credentials
 * (credential helpers, ssh-agent) still work, since they are asked before any prompt.
 */
object Askpass {
    /** A program that answers every prompt with nothing and fails; made once per run. */
    private val script: File? by lazy {
        runCatching {
            val windows = System.getProperty("os.name").startsWith("Windows")
            val dir = Files.createTempDirectory("obsavia-askpass")
            Runtime.getRuntime().addShutdownHook(Thread { runCatching { deleteTemporaryTree(dir) } })
            val file = dir.resolve(if (windows) "askpass.cmd" else "askpass.sh").toFile()
            file.writeText(if (windows) "@exit /b 1\r\n" else "#!/bin/sh\nexit 1\n")
            file.setExecutable(true, true)
            file
        }.getOrNull()
    }

    fun environment(): Map<String, String> = buildMap {
        put("GIT_TERMINAL_PROMPT", "0")
        put("GIT_SSH_COMMAND", "ssh -o BatchMode=yes")
        script?.let {
            put("GIT_ASKPASS", it.path)
            put("SSH_ASKPASS", it.path)
            // Without this, ssh ignores SSH_ASKPASS when no display is set.
            put("SSH_ASKPASS_REQUIRE", "force")
        }
    }
}
