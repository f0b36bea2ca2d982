/*
 * Reports the Laravel framework name together with a fixed list of directory paths for exclusion.
 */
package com.jetbrains.php.frameworks.exclusion

import com.intellij.openapi.project.Project
import com.intellij.webcore.resourceRoots.PhpFrameworkExclusionProvider

class LaravelExclusionProvider : PhpFrameworkExclusionProvider {
    override fun getFrameworkName(): String = "Laravel"

    /**
     * Returns the same three relative paths for every project.
     */
    override fun getExclusionDirectories(project: Project): List<String> = listOf(
        "bootstrap/cache",
        "storage/telescope",
        "storage/debugbar"
    )
}
