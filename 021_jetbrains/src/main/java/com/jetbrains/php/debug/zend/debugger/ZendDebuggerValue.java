/*
 * Shows one deserialized Zend debugger value as a node in the debugger tree and lets the user edit
 * it. The node's label comes from the value already held by the expression: the text is cut to 100
 * characters, and a type is shown for non-primitive values. Children come straight from that value
 * when it is fully loaded. Otherwise the value is fetched again with GetVarRequest by the
 * expression's path, stored back into the expression, and computeChildren runs once more. Edits
 * send AssignVarRequest with the expression's path and the text the user typed.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.AssignVarRequest;
import com.jetbrains.php.debug.zend.messages.AssignVarResponse;
import com.jetbrains.php.debug.zend.messages.GetVarRequest;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerValue extends XValue {

  /**
   * Shared with ZendDebuggerStackValue, which builds its own child nodes from these fields.
   */
  protected final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;
  protected final ZendDebuggerExpression myExpression;

  public ZendDebuggerValue(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess, @NotNull ZendDebuggerExpression expression) {
    super();
    myDebugProcess = debugProcess;
    myExpression = expression;
  }

  @Override
  public String getEvaluationExpression() {
    return myExpression.getExpression();
  }

  @Override
  public XValueModifier getModifier() {
    return new XValueModifier() {
      @Override
      public void setValue(@NotNull String value, @NotNull final XModificationCallback callback) {
        ZendDebuggerConnection connection = myDebugProcess.getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // The typed text is sent as it stands, together with the expression's path; the shown
        // value is not updated here, only the callback is told the outcome.
        connection.send(new AssignVarRequest(myExpression.getPath(), value), new ZendDebuggerResponseHandler<AssignVarResponse>() {
          public void onSuccessResponse(@NotNull AssignVarResponse message) {
            callback.valueModified();
          }

          @Override
          public void onErrorResponse(@NotNull AssignVarResponse message) {
            callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
          }
        });
      }

      public String getInitialValueEditorText() {
        ZendDebuggerExpressionValue value = (ZendDebuggerExpressionValue)myExpression.getValue();
        String valueAsString = value.getValueAsString();
        if (value.isString()) {
          // Strings are put in quotes in the editor, so that text typed back in stays a string.
          return StringUtil.QUOTER.fun(valueAsString);
        }
        else {
          return valueAsString;
        }
      }
    };
  }

  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    ZendDebuggerExpressionValue expressionValue = (ZendDebuggerExpressionValue)myExpression.getValue();
    Icon icon = ZendDebuggerExpressionValue.getIcon(expressionValue);
    String typePresentation;
    String valuePresentation;
    String valueAsString = expressionValue.getValueAsString();
    // Values over 100 characters are cut for display; a 250-character string shows its first 100
    // characters, and the full text stays reachable through the full-value evaluator.
    if (valueAsString.length() > 100) {
      valuePresentation = valueAsString.substring(0, 100);
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valueAsString));
    }
    else {
      valuePresentation = valueAsString;
    }

    boolean hasChildren = expressionValue.getChildrenCount() > 0;
    // Primitive values get no type label; for others the type string from the value is shown.
    if (!expressionValue.isPrimitive()) {
      typePresentation = expressionValue.getTypeAsString();
    }
    else {
      typePresentation = null;
    }
    if (expressionValue.isString()) {
      // QUOTER makes string values render in quotes, which sets them apart from numbers or
      // booleans with the same text.
      node.setPresentation(icon, typePresentation, valuePresentation, StringUtil.QUOTER, hasChildren);
    }
    else {
      node.setPresentation(icon, typePresentation, valuePresentation, hasChildren);
    }
  }

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {
    ZendDebuggerExpressionValue expressionValue = (ZendDebuggerExpressionValue)myExpression.getValue();
    // A loaded value is expanded locally with no request, and each child becomes a plain
    // ZendDebuggerValue.
    if (expressionValue.isFullyLoaded()) {
      XValueChildrenList children = new XValueChildrenList();
      for (ZendDebuggerExpression childExpression : myExpression.getValue().getChildren()) {
        children.add(childExpression.getLastName(), new ZendDebuggerValue(myDebugProcess, childExpression));
      }

      node.addChildren(children, true);
    }
    else {
      // An empty batch with last=false keeps the node open while the request is in flight.
      node.addChildren(XValueChildrenList.EMPTY, false);
      ZendDebuggerConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        // Sends the final empty batch, so the node does not stay in the loading state when no
        // connection exists.
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      connection.send(new GetVarRequest(myExpression.getPath()), new ZendDebuggerResponseHandler<GetVarResponse>() {
        public void onSuccessResponse(@NotNull GetVarResponse message) {
          String variableContent = message.getVariableContent();
          Project project = myDebugProcess.getSession().getProject();
          // Replacing the expression's value means later presentation and expansion use the
          // refetched data.
          myExpression.setValue((ZendDebuggerExpressionValue)ZendDebuggerExpressionValue
            .deserialize(project, myExpression, variableContent.getBytes()));
          // Runs again on the replaced value; when it reports fully loaded, children are built
          // from it.
          computeChildren(node);
        }

        @Override
        public void onErrorResponse(@NotNull GetVarResponse message) {
          // The node only shows an error message; the expression keeps its old value.
          node.setErrorMessage(PhpBundle.message("debug.error.cannot.evaluate.variables"));
        }
      });
    }
  }
}
