package com.jetbrains.php.internal

import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/** Keeps the control flow viewer on the caret: a caret move selects its instruction, another selected editor is shown. */
internal class MyEditorListener(private val viewer: PhpControlFlowViewer) : CaretListener, FileEditorManagerListener {
  override fun caretPositionChanged(event: CaretEvent) {
    viewer.selectInstruction()
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    val editor = event.manager.selectedTextEditor as? EditorEx ?: return
    viewer.changeSelectedEditor(editor)
  }
}

/** Opens the viewer (caret tracking, highlights) while its tool window shows, and closes it when the window hides. */
internal class MyToolWindowListener(private val toolWindow: ToolWindow, private val project: Project,
                                    private val viewer: PhpControlFlowViewer) : ToolWindowManagerListener {
  override fun stateChanged(toolWindowManager: ToolWindowManager) {
    if (project.isDisposed) return
    if (toolWindow.isVisible && !viewer.isOpen) viewer.openToolWindow()
    else if (!toolWindow.isVisible && viewer.isOpen) viewer.closeToolWindow()
  }
}
