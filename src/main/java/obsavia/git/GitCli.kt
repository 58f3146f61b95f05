package obsavia.git

import obsavia.ui.t
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Network commands may wait on slow remotes and large transfers; Cancel is the way out. */
internal const val NETWORK_TIMEOUT_SECONDS = 3600L

/** Commands that might open an editor get one that accepts the prepared text as it is. */
internal val EDITORLESS = mapOf("GIT_EDITOR" to "true", "GIT_SEQUENCE_EDITOR" to "true")

/**
 * The real `git` command line, run in [workTree]. Each process is reported to [onProcess] when it
 * starts and `null` when it ends, so a Cancel button can kill it; a killed or timed-out process
 * yields an uncertain, failed result.
 */
class GitCli(val workTree: File, private val onProcess: (Process?) -> Unit = {}) {
    val commonDirectory: File by lazy { gitPath(read("rev-parse", "--git-common-dir").trim()) }
    private val gitDirectory: File by lazy { gitPath(read("rev-parse", "--absolute-git-dir").trim()) }
    val watchRoots: List<Path> = listOf(workTree.toPath())
    val gitDirectories: List<Path> get() = listOf(gitDirectory, commonDirectory).distinct().map { it.toPath() }

    /** Shared by every GitCli of the repository; a folder that is no repository gets its own. */
    val coordinator: OperationCoordinator by lazy {
        OperationCoordinator.forDirectory(runCatching { commonDirectory.path }.getOrElse { workTree.canonicalPath })
    }

    fun atPath(dir: File): GitCli = GitCli(dir, onProcess)

    fun raw(args: List<String>, environment: Map<String, String> = emptyMap(), timeoutSeconds: Long = 120, allowNetwork: Boolean = false): GitRawResult {
        val command = buildList {
            add(gitExecutable)
            // A command with no business with a remote must never reach one, e.g. a partial clone
            // quietly fetching missing objects.
            if (!allowNetwork) addAll(listOf("-c", "protocol.allow=never"))
            addAll(args)
        }
        val builder = ProcessBuilder(command).directory(workTree)
        builder.environment().apply {
            // Variables left by a hook or a terminal session would point git at another repository.
            listOf("GIT_DIR", "GIT_WORK_TREE", "GIT_INDEX_FILE", "GIT_OBJECT_DIRECTORY", "GIT_COMMON_DIR", "GIT_NAMESPACE", "GIT_ALTERNATE_OBJECT_DIRECTORIES").forEach { remove(it) }
            // Failures and lessons are worded from git's English messages.
            put("LANGUAGE", "en")
            put("GIT_TERMINAL_PROMPT", "0")
            putAll(environment)
        }
        val process = try {
            TrackedProcess(builder.start())
        } catch (error: java.io.IOException) {
            throw IllegalStateException(t("Couldn't run git; is it installed? ${error.message}", "无法运行 git，是否已安装？${error.message}"), error)
        }
        // Nothing is ever typed into git; a closed input makes any prompt fail at once.
        runCatching { process.outputStream.close() }
        val stdout = drain(process.inputStream)
        val stderr = drain(process.errorStream)
        var timedOut = false
        try {
            runCatching { onProcess(process) }
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                timedOut = true
                process.destroyForcibly()
                process.waitFor(10, TimeUnit.SECONDS)
            }
        } catch (interrupted: InterruptedException) {
            timedOut = true
            process.destroyForcibly()
            Thread.currentThread().interrupt()
        } finally {
            onProcess(null)
        }
        val out = stdout.read()
        val err = stderr.read()
        val exit = if (process.isAlive) -1 else process.exitValue()
        val signalled = !windows && exit in SIGNAL_EXITS
        return GitRawResult(exit, out, listOf(readable(out).trim(), readable(err).trim()).filter { it.isNotEmpty() }.joinToString("\n"), timedOut || process.killed || signalled)
    }

    fun read(vararg args: String): String = raw(args.toList()).requireSuccess().text

    fun config(key: String): String? {
        val result = raw(listOf("config", "--get", key))
        // Exit code 1 means the key is unset.
        if (result.exitCode == 1 && !result.uncertain) return null
        return result.requireSuccess().text.trimEnd('\n', '\r')
    }

    /**
     * [path] resolved inside the work tree; throws for anything outside it, for the `.git` folder
     * and for a path reached through a linked folder that leads out. The last element may itself
     * be a link: callers that read or write through it check that themselves.
     */
    fun safeWorkingPath(path: String): Path {
        val root = workTree.toPath().toRealPath()
        val candidate = root.resolve(path).normalize()
        val inside = path.isNotBlank() && candidate != root && candidate.startsWith(root) &&
            !root.relativize(candidate).getName(0).toString().equals(".git", ignoreCase = true)
        require(inside) { t("Path outside the work tree: $path", "路径不在工作区内：$path") }
        var parent = candidate.parent
        while (parent != null && !Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) parent = parent.parent
        require(parent != null && parent.toRealPath().startsWith(root)) { t("Path outside the work tree: $path", "路径不在工作区内：$path") }
        return candidate
    }

    fun status(): List<WorkingFile> {
        // Optional locks off: a background refresh must not block a commit in the user's terminal.
        val fields = raw(listOf("status", "--porcelain=v1", "-z", "--untracked-files=all"), mapOf("GIT_OPTIONAL_LOCKS" to "0"))
            .requireSuccess().text.split('\u0000')
        val files = mutableListOf<WorkingFile>()
        var i = 0
        while (i < fields.size) {
            val entry = fields[i++]
            if (entry.length < 4) continue
            val (x, y) = entry[0] to entry[1]
            // A rename or copy is followed by a field with its source path.
            if (x == 'R' || x == 'C' || y == 'R' || y == 'C') i++
            files += WorkingFile(entry.substring(3), x, y, "$x$y" in UNMERGED)
        }
        return files
    }

    fun treeStatus(): List<String> =
        raw(listOf("status", "--porcelain=v1", "-z", "--ignored"), mapOf("GIT_OPTIONAL_LOCKS" to "0"))
            .requireSuccess().text.split('\u0000').filter { it.isNotEmpty() }

    fun stashList(): List<StashEntry> =
        read("stash", "list", "--format=%gd%x1f%H%x1f%gs").lines().filter { it.isNotBlank() }.map {
            val (ref, id, message) = (it.split('\u001f') + listOf("", "")).take(3)
            StashEntry(ref, id, message)
        }

    fun currentOperation(): GitOperation? = when {
        // rebase-apply with an "applying" file belongs to `git am`, which this app does not drive.
        gitFile("rebase-merge").isDirectory -> GitOperation.REBASE
        gitFile("rebase-apply").isDirectory && !gitFile("rebase-apply/applying").exists() -> GitOperation.REBASE
        gitFile("MERGE_HEAD").isFile -> GitOperation.MERGE
        gitFile("CHERRY_PICK_HEAD").isFile -> GitOperation.CHERRY_PICK
        gitFile("REVERT_HEAD").isFile -> GitOperation.REVERT
        else -> null
    }

    fun commit(message: String, amend: Boolean): GitResult {
        if (message.isBlank()) return GitResult(false, t("Enter a commit message", "请输入提交说明"), failure = GitFailure.OTHER)
        return coordinator.execute(OperationRequest(OperationKind.COMMIT)) {
            val added = raw(listOf("add", "-A"))
            if (!added.ok) return@execute added.result()
            val args = listOf("commit", "-m", message) + if (amend) listOf("--amend") else emptyList()
            // Hooks may take a while, hence the longer timeout.
            raw(args, EDITORLESS, timeoutSeconds = 600).result()
        }
    }

    fun continueOperation(): GitResult = coordinator.execute(OperationRequest(OperationKind.HISTORY)) {
        val args = when (currentOperation()) {
            GitOperation.MERGE -> listOf("commit", "--no-edit")
            GitOperation.REBASE -> listOf("rebase", "--continue")
            GitOperation.CHERRY_PICK -> listOf("cherry-pick", "--continue")
            GitOperation.REVERT -> listOf("revert", "--continue")
            null -> return@execute GitResult(false, t("No operation to continue", "没有可继续的操作"), failure = GitFailure.OTHER)
        }
        stopped(raw(args, EDITORLESS, timeoutSeconds = 600))
    }

    fun abortOperation(): GitResult = coordinator.execute(OperationRequest(OperationKind.HISTORY)) {
        val command = when (currentOperation()) {
            GitOperation.MERGE -> "merge"
            GitOperation.REBASE -> "rebase"
            GitOperation.CHERRY_PICK -> "cherry-pick"
            GitOperation.REVERT -> "revert"
            null -> return@execute GitResult(false, t("No operation to abort", "没有可中止的操作"), failure = GitFailure.OTHER)
        }
        raw(listOf(command, "--abort"), EDITORLESS, timeoutSeconds = 600).result()
    }

    fun fetch(): GitResult = network { listOf("fetch", "--all", "--prune") }

    fun fetch(remote: String): GitResult = network { listOf("fetch", "--prune", requireName(remote)) }

    fun push(force: Boolean = false): GitResult = network {
        pushArguments(currentBranch() ?: error(t("Check out a branch to push it", "请先检出一个分支再推送")), force)
    }

    fun pushBranch(branch: String): GitResult = network { pushArguments(branch, false) }

    fun pushBranch(plan: BranchForcePush): GitResult = network {
        requireName(plan.branch); requireName(plan.remote); requireName(plan.remoteBranch)
        require(plan.expectedRemote.matches(Regex("[0-9a-fA-F]{4,64}"))) { t("Invalid commit id: ${plan.expectedRemote}", "无效的提交 ID：${plan.expectedRemote}") }
        val destination = "refs/heads/${plan.remoteBranch}"
        listOf("push", "--force-with-lease=$destination:${plan.expectedRemote}", plan.remote, "refs/heads/${plan.branch}:$destination")
    }

    /** Pushes [branch] to its upstream, or to the default remote under its own name, setting it as upstream. */
    private fun pushArguments(branch: String, force: Boolean): List<String> {
        requireName(branch)
        // Without a value the lease protects each updated ref against its remote-tracking ref.
        val lease = if (force) listOf("--force-with-lease") else emptyList()
        val remote = config("branch.$branch.remote")?.takeIf { it != "." }
        val merge = config("branch.$branch.merge")?.takeIf { it.startsWith("refs/heads/") }
        if (remote != null && merge != null) return listOf("push") + lease + listOf(requireName(remote), "refs/heads/$branch:$merge")
        val target = remotes().let { all -> if ("origin" in all) "origin" else all.singleOrNull() }
            ?: error(t("This repository has no remote to push to", "此仓库没有可推送的远程"))
        return listOf("push", "-u") + lease + listOf(target, "refs/heads/$branch:refs/heads/$branch")
    }

    /** Runs the command [arguments] builds as a network operation; a build failure becomes a failed result. */
    private fun network(arguments: () -> List<String>): GitResult = coordinator.execute(OperationRequest(OperationKind.NETWORK)) {
        raw(arguments(), Askpass.environment(), NETWORK_TIMEOUT_SECONDS, allowNetwork = true).result()
    }

    fun stash(message: String): GitResult =
        other(listOf("stash", "push", "--include-untracked") + if (message.isBlank()) emptyList() else listOf("-m", message))

    fun stashApply(ref: String): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
        raw(listOf("stash", "apply", requireName(ref))).result()
    }

    fun stashDrop(ref: String): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
        raw(listOf("stash", "drop", requireName(ref))).result()
    }

    fun markResolved(path: String): GitResult = other(listOf("add", "--", path))

    private fun other(args: List<String>): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) { raw(args).result() }

    /** Paths a stash holds: its tracked changes, plus the untracked files kept in its third parent. */
    fun stashFiles(ref: String): List<String> {
        requireName(ref)
        val tracked = read("diff", "--name-only", "-z", "--no-renames", "$ref^1", ref).split('\u0000')
        val untracked = if (raw(listOf("rev-parse", "--verify", "-q", "$ref^3")).ok) {
            read("ls-tree", "-r", "--name-only", "-z", "$ref^3").split('\u0000')
        } else emptyList()
        return (tracked + untracked).filter { it.isNotEmpty() }.distinct()
    }

    fun remotes(): List<String> = read("remote").lines().filter { it.isNotBlank() }

    fun branches(): List<String> =
        read("for-each-ref", "--format=%(refname)", "refs/heads").lines().filter { it.isNotBlank() }.map { it.removePrefix("refs/heads/") }

    fun currentBranch(): String? =
        raw(listOf("symbolic-ref", "-q", "HEAD")).takeIf { it.ok }?.text?.trim()?.takeIf { it.startsWith("refs/heads/") }?.removePrefix("refs/heads/")

    internal fun headId(): String? = commitId("HEAD")

    /** The commit [revision] names, or null when it names none. */
    internal fun commitId(revision: String): String? =
        raw(listOf("rev-parse", "--verify", "-q", "${requireName(revision)}^{commit}")).takeIf { it.ok }?.text?.trim()

    internal fun gitFile(name: String): File = File(gitDirectory, name)

    /** A failed command that left an operation in progress stopped on conflicts. */
    internal fun stopped(raw: GitRawResult): GitResult {
        val result = raw.result()
        if (result.ok || raw.uncertain || currentOperation() == null) return result
        val lesson = t("Resolve the conflicted files, then Continue or Abort", "请解决冲突文件，然后继续或中止")
        return result.copy(failure = GitFailure.CONFLICT, lessons = (result.lessons + lesson).distinct())
    }

    private fun gitPath(printed: String): File = File(printed).let { if (it.isAbsolute) it else File(workTree, printed) }.canonicalFile

    private companion object {
        val windows = System.getProperty("os.name").startsWith("Windows")
        /** Exit codes of a process ended by SIGINT, SIGQUIT, SIGABRT, SIGKILL or SIGTERM. */
        val SIGNAL_EXITS = setOf(130, 131, 134, 137, 143)
        val UNMERGED = setOf("DD", "AU", "UD", "UA", "DU", "AA", "UU")

        /** `git` from the PATH; apps started from a desktop may get a PATH without the usual install folders. */
        val gitExecutable: String by lazy {
            val name = if (windows) "git.exe" else "git"
            val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { it.isNotEmpty() && File(it, name).canExecute() }
            if (onPath) "git" else listOf("/opt/homebrew/bin/git", "/usr/local/bin/git", "/usr/bin/git").firstOrNull { File(it).canExecute() } ?: "git"
        }

        /** Reads a stream to its end on its own thread, so a full pipe never stalls the process. */
        fun drain(stream: InputStream): CompletableFuture<String> {
            val future = CompletableFuture<String>()
            Thread {
                val buffer = ByteArrayOutputStream()
                runCatching { stream.use { it.copyTo(buffer) } }
                future.complete(buffer.toString(Charsets.UTF_8))
            }.apply { isDaemon = true }.start()
            return future
        }

        /** A child that outlives its killed parent can hold the pipe open; then what was read so far is kept. */
        fun CompletableFuture<String>.read(): String = runCatching { get(10, TimeUnit.SECONDS) }.getOrDefault("")
    }
}

/**
 * [text] as a person reads it: terminal control sequences removed, and of each line that carriage
 * returns rewrote (progress), only what it ended as.
 */
private fun readable(text: String): String =
    text.replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "").split('\n').joinToString("\n") { it.trimEnd('\r').substringAfterLast('\r') }

/** Rejects names git would read as options. */
internal fun requireName(name: String): String {
    require(name.isNotBlank() && !name.startsWith("-")) { t("Invalid name: $name", "无效的名称：$name") }
    return name
}

/**
 * The git process as handed to onProcess: destroying it also ends the processes git started (a
 * remote helper, ssh, a hook) and records that it was killed, which makes the result uncertain.
 */
private class TrackedProcess(private val inner: Process) : Process() {
    @Volatile var killed = false
        private set

    override fun getOutputStream() = inner.outputStream
    override fun getInputStream() = inner.inputStream
    override fun getErrorStream() = inner.errorStream
    override fun waitFor() = inner.waitFor()
    override fun waitFor(timeout: Long, unit: TimeUnit) = inner.waitFor(timeout, unit)
    override fun exitValue() = inner.exitValue()
    override fun isAlive() = inner.isAlive
    override fun pid() = inner.pid()
    override fun toHandle(): ProcessHandle = inner.toHandle()
    override fun info(): ProcessHandle.Info = inner.info()
    override fun children() = inner.children()
    override fun descendants() = inner.descendants()
    override fun supportsNormalTermination() = inner.supportsNormalTermination()
    override fun onExit(): CompletableFuture<Process> = inner.onExit().thenApply { this }
    override fun destroy() = stop(false)
    override fun destroyForcibly(): Process = apply { stop(true) }

    private fun stop(force: Boolean) {
        if (inner.isAlive) killed = true
        runCatching { inner.descendants().forEach { if (force) it.destroyForcibly() else it.destroy() } }
        if (force) inner.destroyForcibly() else inner.destroy()
    }
}
