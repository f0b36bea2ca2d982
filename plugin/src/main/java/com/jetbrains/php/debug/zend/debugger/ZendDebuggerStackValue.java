/*
 * A read-only variant of ZendDebuggerValue for parameters of frames below the top of the stack. It
 * offers no modifier, so these values cannot be edited. Children keep the frame depth passed in. A
 * value that is not fully loaded is fetched with GetStackVarRequest for that depth and the
 * expression's path, stored back, and then expanded.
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
   * Frame depth sent with every fetch, so lookups resolve in that frame and not in the current
   * one.
   */
  private int myStackDepth;

  public ZendDebuggerStackValue(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                @NotNull ZendDebuggerExpression expression, int stackDepth) {
    super(debugProcess, expression);
    myStackDepth = stackDepth;
  }

  @Override
  public XValueModifier getModifier() {
    // Returning null turns off editing for values of deeper frames.
    return null;
  }

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {
    ZendDebuggerExpressionValue expressionValue = myExpression.getValue();
    if (expressionValue.isFullyLoaded()) {
      XValueChildrenList children = new XValueChildrenList();
      for (ZendDebuggerExpression childExpression : myExpression.getValue().getChildren()) {
        // Each child gets the same depth, so deeper expansions still query the right frame.
        children.add(childExpression.getLastName(), new ZendDebuggerStackValue(myDebugProcess, childExpression, myStackDepth));
      }
      node.addChildren(children, true);
    }
    else {
      // No interim empty batch is sent here before the request, unlike the parent class.
      ZendDebuggerConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      connection.send(new GetStackVarRequest(myStackDepth, myExpression.getPath()),
                      new ZendDebuggerResponseHandler<GetStackVarResponse>() {
                        @Override
                        public void onSuccessResponse(@NotNull GetStackVarResponse message) {
                          String variableContent = message.getVariableContent();
                          Project project = myDebugProcess.getSession().getProject();
                          myExpression.setValue(ZendDebuggerExpressionValue
                            .deserialize(project, myExpression, variableContent.getBytes()));
                          // Re-enters with the refetched value, which is expanded the same way
                          // when it is fully loaded.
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
