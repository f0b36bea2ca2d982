/*
 * Supplies the control flow viewer tool window, which is offered only in internal mode in
 * PhpStorm. On creation it builds a PhpControlFlowViewer for the currently selected text editor
 * and adds the viewer's panel as content. The viewer is the content's disposer, so it is released
 * together with the tab. With no editor selected, the window stays empty.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.util.PlatformUtils

class PhpControlFlowViewerToolWindowFactory : ToolWindowFactory {
    override fun isApplicable(project: Project): Boolean {
        return ApplicationManager.getApplication().isInternal && PlatformUtils.isPhpStorm()
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val contentManager = toolWindow.getContentManager()
        val editor = FileEditorManager.getInstance(project).getSelectedTextEditor() ?: return
        val phpControlFlowViewer = PhpControlFlowViewer(project, editor, toolWindow)
        val content = contentManager.getFactory().createContent(phpControlFlowViewer.content, null, false)
        content.setDisposer(phpControlFlowViewer)
        contentManager.addContent(content)
    }
}
