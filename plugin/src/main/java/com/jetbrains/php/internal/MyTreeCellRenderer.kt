/*
 * Renders the nodes of the control flow viewer's tree, choosing text and icon by the kind of user
 * object each node carries. Files show their name, and class and function declaration instructions
 * get an icon only. Other user objects that are not instructions are treated as PSI elements and
 * show their name with a method or function icon. Borders come from PhpControlFlowViewer state
 * read on every paint: black for the hovered node, pink for predecessors and blue for successors,
 * with later checks overriding earlier ones.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.HighlightableCellRenderer
import com.intellij.ui.IconManager
import com.intellij.ui.JBColor
import com.intellij.ui.PlatformIcons
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl
import java.awt.Component
import javax.swing.JTree
import javax.swing.border.LineBorder
import javax.swing.tree.DefaultMutableTreeNode

internal class MyTreeCellRenderer(var phpControlFlowViewer: PhpControlFlowViewer) : HighlightableCellRenderer() {
    override fun getTreeCellRendererComponent(tree: JTree?,
                                              value: Any?,
                                              selected: Boolean,
                                              expanded: Boolean,
                                              leaf: Boolean,
                                              row: Int,
                                              hasFocus: Boolean): Component {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
        // The cast requires every tree value to be a DefaultMutableTreeNode. A node without a user
        // object keeps whatever the superclass call rendered.
        val node: Any = (value as DefaultMutableTreeNode).getUserObject() ?: return this
        // The renderer component is reused for every cell, so the border is reset here; otherwise
        // a colour from a previously painted cell would carry over.
        setBorder(LineBorder(JBColor.PanelBackground))
        if (value == phpControlFlowViewer.myHoveredNode) {
            setBorder(LineBorder(JBColor.BLACK))
        }
        if (node is PhpFile) {
            setText(node.getName())
            setIcon(PhpIcons.PHP_FILE)
        } else if (node is PhpClassDeclarationInstruction) {
            setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Class))
        } else if (node is PhpFunctionDeclarationInstruction) {
            setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Function))
        } else if (node !is PhpInstruction) {
            val name = (value.getUserObject() as PhpPsiElement).getName()
            setText(name)
            if (node is MethodImpl) {
                setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Method))
            } else if (node is FunctionImpl) {
                setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.Function))
                // A null or empty name is shown with the localized anonymous-function label
                // instead.
                if (StringUtil.isEmpty(name)) {
                    setText(PhpBundle.message("anonymous.function"))
                }
            }
        }
        // When the viewer reports adjacency for this node, the predecessor and successor colouring
        // is skipped and the border set above stays.
        if (phpControlFlowViewer.successorAndPredecessorAreAdjacentNodesForInstruction(value)) {
            return this
        }
        // Predecessors are checked first, so a node that is in both sets is drawn pink.
        if (phpControlFlowViewer.myPredecessors.contains(node)) {
            setBorder(LineBorder(JBColor.PINK))
        } else if (phpControlFlowViewer.mySuccessors.contains(node)) {
            setBorder(LineBorder(JBColor.BLUE))
        }
        return this
    }
}
