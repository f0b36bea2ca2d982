// Stand-in for the IDE platform's Kotlin project helpers: smart mode (always, here) and the project directory.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

suspend fun waitForSmartMode(project: Project) {
}

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
