package obsavia

import obsavia.git.GitRepo
import java.io.File

/** Read the upstream branch-sync marks for [dir]. Empty when [dir] can't be opened or the query fails. */
fun readBranchSync(dir: File): Map<String, GitRepo.BranchSync> = runCatching {
    // use closes the repo even when branchSync throws.
    GitRepo.open(dir).use { it.branchSync() }
}.getOrElse { emptyMap() }
