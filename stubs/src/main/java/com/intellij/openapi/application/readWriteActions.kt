// Stand-in for the IDE platform's coroutine read/write actions: run the action at once (the stand-in keeps no locks).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

suspend fun <T> readAction(action: () -> T): T = action()

/** The stand-in never indexes, so the project is always smart. */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable { action() })
