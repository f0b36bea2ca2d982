/*
 * When a project opens, runs the PHP library setup in a fixed order: include paths, phar
 * libraries, runtime library roots, then registration of the non-runtime roots.
 */
package com.jetbrains.php.config.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.php.phar.PharLibraryManager

class PhpLibraryStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    PhpIncludePathManager.getInstance(project).projectOpened()
    PharLibraryManager.getInstance(project).projectOpened()
    PhpRuntimeLibraryRootsProvider.projectOpened(project)
    PhpLibraryRootUtil.registerPhpNonRuntimeRoots(project)
  }
}
