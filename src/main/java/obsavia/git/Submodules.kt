/*
 * Lists the submodules declared in .gitmodules with their recorded gitlink, checked-out HEAD and
 * local-change state, and updates one of them after checking it against a reviewed snapshot.
 * submodules reads the path and url entries with git config, pairs them with gitlinks from the
 * index, and inspects each working directory. A failure for one submodule becomes the message on
 * its SubmoduleInfo instead of failing the whole list. updateSubmodule runs under the coordinator
 * and requires that no operation is in progress and that the entry is unchanged and ready. It then
 * keeps the old HEAD in a preflight ref before running git submodule update.
 */
package obsavia.git

import obsavia.ui.t
import java.nio.file.Files
import java.util.UUID

fun GitCli.submodules(): List<SubmoduleInfo> {
    val configuration = safeWorkingPath(".gitmodules")
    if (!Files.exists(configuration)) return emptyList()
    if (Files.isSymbolicLink(configuration) || Files.size(configuration) > 1_048_576) error("Invalid .gitmodules file")
    // The --null flag ends each entry with NUL and separates key from value with a newline, so
    // entries are split on NUL and then on the first newline; --no-includes limits the read to
    // this file.
    val parsed = raw(listOf("config", "--no-includes", "--null", "--file", configuration.toString(), "--get-regexp", "^submodule\\..*\\.(path|url)$"))
    // Exit code 1 from --get-regexp means no keys matched, which yields an empty list rather than
    // an error.
    if (parsed.exitCode !in 0..1 || parsed.uncertain) error(parsed.output)
    val values = parsed.text.split('\u0000').filter { '\n' in it }.associate { it.substringBefore('\n') to it.substringAfter('\n') }
    // Each entry reads "mode sha stage\tpath"; mode 160000 marks gitlinks, and grouping by path
    // lets conflicted paths show several entries.
    val staged = read("ls-files", "--stage", "-z").split('\u0000')
        .filter { it.startsWith("160000 ") }
        .groupBy { it.substringAfter('\t') }
    return values.filterKeys { it.endsWith(".path") }.map { (pathKey, path) ->
        val name = pathKey.removePrefix("submodule.").removeSuffix(".path")
        val urlKey = "submodule.$name.url"
        // A value from config takes precedence over the .gitmodules url; an empty string is used
        // when neither exists.
        val url = config(urlKey) ?: values[urlKey].orEmpty()
        // Only a single stage-0 entry gives a recorded commit: "160000 abc 0" splits to [160000,
        // abc, 0] and yields abc, while conflict stages or several entries give null.
        val recorded = staged[path].orEmpty().map { it.substringBefore('\t').split(' ') }.singleOrNull()?.takeIf { it[2] == "0" }?.get(1)
        try {
            val directory = safeWorkingPath(path)
            if (Files.isSymbolicLink(directory)) error("Submodule directory is a symbolic link")
            val initialized = Files.exists(directory.resolve(".git"))
            val child = atPath(directory.toFile())
            val actual = if (initialized) {
                if (child.read("rev-parse", "--show-toplevel").trim() != directory.toFile().canonicalPath) error("Submodule points to another worktree")
                if (child.commonDirectory == commonDirectory) error("Submodule points to the parent repository")
                child.read("rev-parse", "--verify", "HEAD").trim()
            } else null
            val local = when {
                initialized -> child.status().isNotEmpty() || child.currentOperation() != null
                // An uninitialized directory counts as local content when it is non-empty or
                // cannot be listed, since list() then returns null.
                Files.exists(directory) -> directory.toFile().list()?.isNotEmpty() != false
                else -> false
            }
            SubmoduleInfo(name, path, url, recorded, actual, local, if (recorded == null) t("Missing or conflicted gitlink in index", "暂存区中缺少 gitlink 或存在冲突") else null)
        } catch (error: Exception) {
            SubmoduleInfo(name, path, url, recorded, null, false, error.message)
        }
    }
}

fun GitCli.updateSubmodule(reviewed: SubmoduleInfo): GitResult = coordinator.execute(OperationRequest(OperationKind.OTHER)) {
    if (currentOperation() != null) error(t("Finish the current Git operation first", "请先完成当前 Git 操作"))
    val current = submodules().singleOrNull { it.path == reviewed.path }
    // Requiring equality with the reviewed snapshot means the update acts only on the state that
    // was reviewed.
    if (current == null || current != reviewed || !current.ready) error(t("Submodule changed or is not safe to update. Refresh first.", "子模块已变化或无法安全更新，请先刷新。"))
    val child = atPath(safeWorkingPath(current.path).toFile())
    fun update(): GitResult {
        val saved = current.head?.let {
            if (child.treeStatus().isNotEmpty()) {
                error(t("Preserve modified, untracked and ignored files in the submodule first", "请先保留子模块中的改动、未跟踪及被忽略文件"))
            }
            "refs/preflight/submodule-before/${UUID.randomUUID()}".also { reference ->
                child.raw(listOf("update-ref", reference, it, "0".repeat(it.length))).requireSuccess()
            }
        }
        // GIT_LFS_SKIP_SMUDGE=1 skips LFS downloads during checkout.
        val result = raw(listOf("-c", "submodule.recurse=false", "submodule", "update", "--init", "--checkout", "--", current.path), environment = Askpass.environment() + ("GIT_LFS_SKIP_SMUDGE" to "1"), timeoutSeconds = 600, allowNetwork = true).result()
        val note = saved?.let { t("Previous submodule HEAD retained at $it", "子模块原 HEAD 已保留在 $it") } ?: ""
        return result.copy(output = listOf(result.output, note).filter { it.isNotBlank() }.joinToString("\n"))
    }
    // An initialized submodule is also locked through its own coordinator while it is updated.
    if (current.head == null) update() else child.coordinator.execute(OperationRequest(OperationKind.OTHER)) { update() }
}
