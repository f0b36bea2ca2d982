package com.jetbrains.php.run

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.showRunContent
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.AppExecutorUtil

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class PhpAsyncProgramRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor> {
    // Saves on the calling thread before execution starts, so the process reads the latest edits
    // from disk.
    FileDocumentManager.getInstance().saveAllDocuments()

    // Completed later from the pool thread or the EDT.
    val result = AsyncPromise<RunContentDescriptor>()
    AppExecutorUtil.getAppExecutorService().execute {
      try {
        // Runs off the EDT, so a slow process start does not block the UI.
        val executionResult = state.execute(environment.executor, this)
        if (executionResult != null) {
          // The run content is shown on the EDT, and the promise resolves with the resulting
          // descriptor.
          runInEdt {
            result.setResult(showRunContent(executionResult, environment))
          }
        } else {
          // A null execution result resolves the promise with null, and no run content is shown.
          result.setResult(null)
        }
      } catch (e: Throwable) {
        // Any Throwable, including errors, rejects the promise instead of being lost on the pool
        // thread.
        result.setError(e)
      }
    }

    return result
  }

  override fun getRunnerId() = "PhpAsyncProgramRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Only the default Run executor with a PhpAsyncRunConfiguration is handled.
    return (DefaultRunExecutor.EXECUTOR_ID == executorId) && (profile is PhpAsyncRunConfiguration)
  }
}
