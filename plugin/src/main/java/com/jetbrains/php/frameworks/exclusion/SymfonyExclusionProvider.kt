/*
 * Reports the Symfony framework name together with a fixed list of directory paths, mostly under
 * var, for exclusion.
 */
package com.jetbrains.php.frameworks.exclusion

import com.intellij.openapi.project.Project
import com.intellij.webcore.resourceRoots.PhpFrameworkExclusionProvider

class SymfonyExclusionProvider : PhpFrameworkExclusionProvider {
    override fun getFrameworkName(): String = "Symfony"

    /**
     * Returns the same six relative paths for any project.
     */
    override fun getExclusionDirectories(project: Project): List<String> = listOf(
        "var/cache",
        "var/sessions",
        "var/spool",
        "var/profiler",
        "var/messenger",
        ".symfony.local"
    )
}
