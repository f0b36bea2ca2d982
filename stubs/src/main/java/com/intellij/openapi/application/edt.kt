// Stand-in for the IDE platform's runInEdt: runs the action on the UI thread (at once when already there).
package com.intellij.openapi.application

fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable)
}
