/*
 * Project-level service holding one CompletableDeferred that callers can await as a finished
 * signal for this project.
 */
package com.jetbrains.php.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.CompletableDeferred

@Service(Service.Level.PROJECT)
internal class PhpDetectPsrRootsFinishedService {

  val finishedDeferred = CompletableDeferred<Unit>()

  init {
    // In unit test mode the deferred starts completed, so any await returns at once.
    if (application.isUnitTestMode) finishedDeferred.complete(Unit)
  }

  companion object {
    fun getInstance(project: Project): PhpDetectPsrRootsFinishedService = project.service()
  }
}
