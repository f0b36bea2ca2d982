/*
 * Shows a variable from a stack frame below the top one in the debugger tree and loads its
 * children from the Zend debugger when the node is expanded. computeChildren builds child nodes
 * directly when the value is already fully loaded. Otherwise it sends a GetStackVarRequest for the
 * expression's path at the stored depth, stores the deserialized reply on the expression, and
 * calls itself again. Each child is wrapped in this same class with the same depth, so deeper
 * expansions keep querying that frame.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.GetStackVarRequest;
import com.jetbrains.php.debug.zend.messages.GetStackVarResponse;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerStackValue extends ZendDebuggerValue {
  /**
   * Frame depth sent with every stack-variable request; children inherit it unchanged.
   */
  private final int myStackDepth;

  public ZendDebuggerStackValue(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                @NotNull ZendDebuggerExpression expression,
                                int stackDepth) {
    super(debugProcess, expression);
    myStackDepth = stackDepth;
  }

  @Override
  public XValueModifier getModifier() {
    // Returning null means values shown in lower frames cannot be edited from the tree.
    return null;
  }

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {
    ZendDebuggerExpressionValue expressionValue = myExpression.getValue();
    if (expressionValue.isFullyLoaded()) {
      XValueChildrenList children = new XValueChildrenList();
      for (ZendDebuggerExpression childExpression : myExpression.getValue().getChildren()) {
        children.add(childExpression.getLastName(), new ZendDebuggerStackValue(myDebugProcess, childExpression, myStackDepth));
      }
      node.addChildren(children, true);
    }
    else {
      ZendDebuggerConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      connection.send(new GetStackVarRequest(myStackDepth, myExpression.getPath()), new ZendDebuggerResponseHandler<GetStackVarResponse>() {
        @Override
        public void onSuccessResponse(@NotNull GetStackVarResponse message) {
          String variableContent = message.getVariableContent();
          Project project = myDebugProcess.getSession().getProject();
          myExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, myExpression, variableContent.getBytes()));
          // Re-enters with the value now set on the expression, so the first branch builds the
          // children if that value reports itself fully loaded.
          computeChildren(node);
        }

        @Override
        public void onErrorResponse(@NotNull GetStackVarResponse message) {
          node.setErrorMessage("error");
        }
      });
    }
  }
}
