/*
 * Copies the selected debugger variable's name to the clipboard. A nested value, one whose parent
 * full name is set, gives its full evaluation expression as the access path from the root
 * variable. A top-level variable gives the node name as shown in the tree.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

/**
 * Action is responsible for copying array variable path and simple variable name to clipboard
 * Example for array variable: $_SESSION["name"]["name"]
 */

public class XdebugPhpCopyNameAction extends XDebuggerTreeActionBase
{

    @Override
    protected void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e) {
        // The cast requires every node this action runs on to hold an XdebugValue; any other value
        // container raises a ClassCastException.
        XdebugValue v = (XdebugValue)node.getValueContainer();
        String evaluationExpression = v.getEvaluationExpression();
        if (v.myParentFullName != null ) {
            CopyPasteManager.getInstance().setContents(new StringSelection(evaluationExpression));
        } else {
            CopyPasteManager.getInstance().setContents(new StringSelection(nodeName));
        }
    }

}
