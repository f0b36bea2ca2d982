/*
 * Builds one Zend debugger stack frame: it evaluates watch expressions for the frame and fills the
 * frame's variables view. The evaluator sends the expression text as a GetVarRequest and wraps the
 * deserialized reply as a ZendDebuggerValue, or reports an error. computeVariables picks between
 * two ways to fill the view. The top frame (depth 0) asks the debugger once for $this, the defined
 * variables and $GLOBALS. Deeper frames show only the parameter pairs given to the constructor, as
 * ZendDebuggerStackValue nodes tied to this frame's depth. When no connection exists, the view is
 * completed with an empty list.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionImpl;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.GetVarRequest;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerStackFrame extends PhpStackFrame<ZendDebuggerConnection> {

  /**
   * Name and serialized value of each parameter; computeStackVariables deserializes the second
   * element into the displayed value.
   */
  private final List<Pair<String, String>> myParameters;

  // PHP expression collecting $this, the local variables and the globals in one request
  protected final String[] GET_VARIABLES_PATH =
    new String[]{"array(\"this\"=>(isset($this) ? array(\"this\"=>$this) : null)," + "\"vars\"=>get_defined_vars()," + "\"globals\"=>$GLOBALS)"};

  public ZendDebuggerStackFrame(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                int stackDepth,
                                int stackSize,
                                @NotNull String fileName,
                                int lineNumber,
                                @NotNull String functionName,
                                @NotNull List<Pair<String, String>> parameters,
                                @NotNull Runnable reloader) {
    super(debugProcess, reloader, fileName, lineNumber - 1, functionName, stackSize, stackDepth);
    myParameters = parameters;
  }

  @Override
  @NotNull
  protected XDebuggerEvaluator createEvaluator() {
    return new PhpEvaluator(getDebugProcess().getSession().getProject()) {
      @Override
      public void evaluateExpression(@NotNull String expressionToEvaluate,
                                     @NotNull String presentation,
                                     @NotNull final String expression,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable XSourcePosition expressionPosition) {
        // Looked up on each evaluation rather than kept, so a missing connection turns into an
        // error callback instead of a send.
        ZendDebuggerConnection connection = getDebugProcess().getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        connection.send(new GetVarRequest(expressionToEvaluate), new ZendDebuggerResponseHandler<GetVarResponse>() {
          @Override
          public void onSuccessResponse(@NotNull final GetVarResponse message) {
            // The reply is deserialized under the caller's expression and presentation, so the
            // result node shows what the user typed rather than the text that was sent.
            ZendDebuggerExpressionImpl zendExpression = new ZendDebuggerExpressionImpl(expression, presentation);
            String variableContent = message.getVariableContent();
            Project project = getDebugProcess().getSession().getProject();
            ZendDebuggerExpressionValue value =
              (ZendDebuggerExpressionValue)ZendDebuggerExpressionValue.deserialize(project, zendExpression, variableContent.getBytes());
            // A string reply equal to "IDE_EVAL_ERR" is treated as a failed evaluation, even
            // though the request itself succeeded.
            if (value.isString() && "IDE_EVAL_ERR".equals(value.getValue())) {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
              return;
            }
            zendExpression.setValue(value);
            callback.evaluated(new ZendDebuggerValue(getDebugProcess(), zendExpression));
          }

          @Override
          public void onErrorResponse(@NotNull final GetVarResponse message) {
            callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
          }
        });
      }
    };
  }

  @Override
  protected void computeVariables(@NotNull XCompositeNode node) {
    // Only depth 0 can use the plain GetVarRequest over the live scope; other frames rely on the
    // parameters captured with the stack.
    if (getDepth() == 0) {
      computeLocalVariables(node);
    }
    else {
      computeStackVariables(node);
    }
  }

  private void computeLocalVariables(@NotNull final XCompositeNode node) {
    final ZendDebuggerConnection connection = getDebugProcess().getConnection();
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    // The reply's children are walked by name; any child not named "this", "vars" or "globals" is
    // ignored.
    connection.send(new GetVarRequest(2, GET_VARIABLES_PATH),
                    new ZendDebuggerResponseHandler<GetVarResponse>() {
                      @Override
                      public void onSuccessResponse(@NotNull final GetVarResponse message) {
                        String variableContent = message.getVariableContent();
                        Project project = getDebugProcess().getSession().getProject();
                        ZendDebuggerExpressionValue globalsValue =
                          (ZendDebuggerExpressionValue)ZendDebuggerExpressionValue.deserialize(project, null, variableContent.getBytes());

                        ZendDebuggerExpression[] children = globalsValue.getChildren();
                        XValueChildrenList values = new XValueChildrenList();
                        for (ZendDebuggerExpression child : children) {
                          // The child's value is the wrapping array, so its own children, the
                          // single "this" entry, are what get added; $this is not passed through
                          // isVisible.
                          if (PhpLangUtil.equalsVariableNames("this", child.getLastName())) {
                            ZendDebuggerExpressionValue value = (ZendDebuggerExpressionValue)child.getValue();
                            for (ZendDebuggerExpression valueChild : value.getChildren()) {
                              values.add(valueChild.getLastName(), new ZendDebuggerValue(getDebugProcess(), valueChild));
                            }
                          }
                          else if ("vars".equals(child.getLastName())) {
                            for (ZendDebuggerExpression valueChild : child.getValue().getChildren()) {
                              String variableName = valueChild.getLastName();
                              // Locals pass only if isVar accepts the name and isVisible does not
                              // hide it.
                              if (isVar(variableName) && isVisible(valueChild)) {
                                values.add(variableName, new ZendDebuggerValue(getDebugProcess(), valueChild));
                              }
                            }
                          }
                          else if ("globals".equals(child.getLastName())) {
                            for (ZendDebuggerExpression valueChild : child.getValue().getChildren()) {
                              String variableName = valueChild.getLastName();
                              // From $GLOBALS only superglobals are kept; plain globals are left
                              // out of this list.
                              if (isSuperGlobal(variableName) && isVisible(valueChild)) {
                                values.add(variableName, new ZendDebuggerValue(getDebugProcess(), valueChild));
                              }
                            }
                          }
                        }

                        // The list is passed as the last batch, which ends loading of the node.
                        node.addChildren(values, true);
                      }
                    });
  }

  private void computeStackVariables(@NotNull XCompositeNode node) {
    ZendDebuggerConnection connection = getDebugProcess().getConnection();
    // Without a connection the node is completed with an empty list; otherwise with the
    // parameters below.
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    XValueChildrenList values = new XValueChildrenList();
    for (Pair<String, String> parameter : myParameters) {
      String variableName = parameter.getFirst();

      // The parameter name serves as both expression and presentation, so child paths are built
      // from that name.
      ZendDebuggerExpression zendExpression = new ZendDebuggerExpressionImpl(variableName, variableName);
      Project project = getDebugProcess().getSession().getProject();
      zendExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, zendExpression, parameter.getSecond()));
      // Carrying getDepth() lets nested values of this parameter be fetched later with
      // GetStackVarRequest for this same frame.
      values.add(zendExpression.getLastName(), new ZendDebuggerStackValue(getDebugProcess(), zendExpression, getDepth()));
    }

    // Without parameters the node is still completed, with an empty list.
    node.addChildren(values, true);
  }

  /**
   * A superglobal with no children is shown only when hiding empty superglobals is off; any other
   * variable, including a non-empty superglobal, is hidden only if isEvalCache matches its name.
   */
  private boolean isVisible(@NotNull ZendDebuggerExpression variable) {
    String variableName = variable.getLastName();
    if (PhpLangUtil.isSuperGlobal(variableName) && variable.getValue().getChildrenCount() == 0) {
      return !isHideEmptySuperGlobals();
    }

    return !isEvalCache(variableName);
  }
}
