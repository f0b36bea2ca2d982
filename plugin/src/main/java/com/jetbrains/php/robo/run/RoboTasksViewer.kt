/*
 * Shows the Robo tasks of a PHP class as a flat tree in a tool window: a fixed root with one child
 * per name from getTaskNames, plus double-click handling and speed search on node text. The tree
 * is created once in init, and rebuildTasks replaces its whole model whenever the selected editor
 * changes or a PSI modification is reported. A rebuild resolves the class again from the opened
 * files instead of reusing the constructor's roboClass. Both subscriptions are tied to the tool
 * window's disposable, so they end when it is disposed.
 */
package com.jetbrains.php.robo.run

import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.treeStructure.Tree
import com.jetbrains.php.lang.psi.elements.PhpClass
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class RoboTasksViewer(val project: Project, roboClass: PhpClass, toolWindow: ToolWindow) {
    private val myTree: Tree

    /**
     * Each read builds a new panel and scroll pane around the same tree, and a Swing component has
     * only one parent, so a second read moves the tree into the newer panel.
     */
    val content: JComponent
        get() = createToolWindowPanel(myTree)

    init {
        myTree = Tree(createTreeModel(roboClass))
        installDoubleClickListener(myTree)
        installSpeedSearch(myTree)
        roboClass.project.messageBus.connect(toolWindow.disposable).subscribe<FileEditorManagerListener>(FileEditorManagerListener.FILE_EDITOR_MANAGER, MyEditorListener(this))
        roboClass.project.messageBus.connect(toolWindow.disposable).subscribe(PsiModificationTracker.TOPIC, PsiModificationTracker.Listener {
            rebuildTasks()
        })
    }

    private fun createTreeModel(roboClass: PhpClass?): DefaultTreeModel {
        return DefaultTreeModel(createTreeRoot(roboClass))
    }

    private fun createToolWindowPanel(tree: Tree): SimpleToolWindowPanel {
        // Both scroll bars show only when needed.
        val pane = ScrollPaneFactory.createScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)

        val toolWindowPanel = SimpleToolWindowPanel(true)
        toolWindowPanel.add(pane)

        return toolWindowPanel
    }

    private fun createTreeRoot(roboClass: PhpClass?): DefaultMutableTreeNode {
        val tasks = getTaskNames(roboClass)

        val treeRoot = DefaultMutableTreeNode("Robo tasks", true)

        for (task in tasks) {
            treeRoot.add(DefaultMutableTreeNode(task))
        }

        return treeRoot
    }

    private fun installDoubleClickListener(tree: Tree) {
        DoubleClickListener(tree, this).installOn(tree)
    }

    private fun installSpeedSearch(tree: Tree) {
        TreeSpeedSearch(tree, true) { it.lastPathComponent.toString() }
    }

    private fun rebuildTasks() {
        // A null class still produces a tree, holding only the predefined tasks from getTaskNames.
        myTree.model = createTreeModel(RoboTasksToolWindowFactory.findRoboClassFromOpenedFiles(this.project))
    }

    private class MyEditorListener(private val roboTasksViewer: RoboTasksViewer) :
        FileEditorManagerListener, CaretListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
            roboTasksViewer.rebuildTasks()
        }
    }
}
