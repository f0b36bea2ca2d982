/*
 * Represents one PHP call-stack frame of the Zend debugger and supplies its variables and an
 * expression evaluator. For the top frame (depth 0), computeVariables sends one GetVarRequest that
 * evaluates a PHP array of $this, get_defined_vars() and $GLOBALS. It then flattens the three
 * parts into the tree, filtering them by name and visibility. For deeper frames, it builds the
 * list from the parameter name/value pairs given to the constructor and sends no request.
 * Evaluated expressions go through the same connection and come back as ZendDebuggerValue nodes,
 * and a missing connection either completes the node empty or reports an error.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.xdebugger.XDebugSession;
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
   * PHP source evaluated in the current frame. It yields one array whose "this" key holds a nested
   * array with $this (or null when unset), whose "vars" key holds the frame's defined variables,
   * and whose "globals" key holds $GLOBALS. computeLocalVariables dispatches on these three key
   * names.
   */
  protected final String GET_VARIABLES_PATH[] = {
    "array(\"this\"=>(isset($this) ? array(\"this\"=>$this) : null)," +
    "\"vars\"=>get_defined_vars()," +
    "\"globals\"=>$GLOBALS)"
  };



  /**
   * Name and serialized value for each parameter of this frame; read only when the frame is not at
   * depth 0.
   */
  private final List<Pair<String, String>> myParameters;

  public ZendDebuggerStackFrame(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                int depth,
                                int framesCount,
                                @NotNull String fileName,
                                int line,
                                @NotNull String functionName,
                                @NotNull List<Pair<String, String>> parameters,
                                @NotNull Runnable doReload) {
    // The line is lowered by one before reaching the base class, so a line reported as 10 is
    // stored as 9.
    super(debugProcess, doReload, fileName, line - 1, functionName, framesCount, depth);
    myParameters = parameters;
  }


  @Override
  protected @NotNull XDebuggerEvaluator createEvaluator() {
    XDebugSession session = getDebugProcess().getSession();
    return new PhpEvaluator(session.getProject(), session.getCurrentPosition()) {
      @Override
      public void evaluateExpression(@NotNull final String expressionToEvaluate,
                                     @NotNull final String presentation,
                                     @NotNull final String expression,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable XSourcePosition expressionPosition
      ) {
        final ZendDebuggerConnection connection = getDebugProcess().getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // The expression text is sent as is; the reply is deserialized under the caller's
        // expression and presentation names.
        connection.send(new GetVarRequest(expressionToEvaluate), new ZendDebuggerResponseHandler<GetVarResponse>() {
          @Override
          public void onSuccessResponse(@NotNull GetVarResponse message) {
            ZendDebuggerExpressionImpl zendExpression = new ZendDebuggerExpressionImpl(expression, presentation);

            String variableContent = message.getVariableContent();
            Project project = getDebugProcess().getSession().getProject();
            ZendDebuggerExpressionValue value = ZendDebuggerExpressionValue.deserialize(project, zendExpression, variableContent.getBytes());
            // A string value IDE_EVAL_ERR marks an expression the debugger failed to evaluate
            if (value.isString() && "IDE_EVAL_ERR".equals(value.getValue())) {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
              return;
            }
            // Reached only when the reply is not the error marker; the value is stored on the
            // expression that the returned node wraps.
            zendExpression.setValue(value);
            callback.evaluated(new ZendDebuggerValue(getDebugProcess(), zendExpression));
          }

          @Override
          public void onErrorResponse(@NotNull GetVarResponse message) {
            // A failed reply gets the same message as the error marker above.
            callback.errorOccurred(PhpBundle.message("debug.error.cannot.evaluate.expression"));
          }
        });
      }
    };
  }


  @Override
  protected void computeVariables(@NotNull XCompositeNode node) {
    int depth = getDepth();
    // Only the frame at depth 0 evaluates the variables array remotely; every other frame shows
    // its recorded parameters.
    if (depth == 0) {
      computeLocalVariables(node);
    }
    else {
      computeStackVariables(node);
    }
  }

  private void computeLocalVariables(@NotNull final XCompositeNode node) {
    final PhpDebugProcess<ZendDebuggerConnection> debugProcess = getDebugProcess();
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    connection.send(new GetVarRequest(2, GET_VARIABLES_PATH),
                    new ZendDebuggerResponseHandler<GetVarResponse>() {
                      @Override
                      public void onSuccessResponse(@NotNull GetVarResponse message) {
                        String variableContent = message.getVariableContent();
                        Project project = debugProcess.getSession().getProject();
                        ZendDebuggerExpressionValue globalsValue =
                          ZendDebuggerExpressionValue.deserialize(project, null, variableContent.getBytes());
                        ZendDebuggerExpression[] children = globalsValue.getChildren();
                        XValueChildrenList values = new XValueChildrenList();
                        for (final ZendDebuggerExpression child : children) {
                          final String variableName = child.getLastName();
                          // The nested array holds one entry named this, so the object itself
                          // appears as a variable; when $this was unset the key maps to null.
                          if (PhpLangUtil.equalsVariableNames("this", variableName)) {
                            final ZendDebuggerExpressionValue value = child.getValue();
                            for (final ZendDebuggerExpression variable : value.getChildren()) {
                              addVariable(values, variable.getLastName(), new ZendDebuggerValue(debugProcess, variable));
                            }
                          }
                          else if ("vars".equals(variableName)) {
                            final ZendDebuggerExpressionValue value = child.getValue();
                            for (ZendDebuggerExpression variable : value.getChildren()) {
                              String varName = variable.getLastName();
                              // Locals are kept only if isVar accepts the name and isVisible
                              // passes, which drops hidden empty superglobals and eval-cache
                              // entries.
                              if (!isVar(varName) || !isVisible(variable)) {
                                continue;
                              }
                              addVariable(values, varName, new ZendDebuggerValue(debugProcess, variable));
                            }
                          }
                          else if ("globals".equals(variableName)) {
                            final ZendDebuggerExpressionValue value = child.getValue();
                            for (ZendDebuggerExpression variable : value.getChildren()) {
                              String varName = variable.getLastName();
                              // From $GLOBALS only superglobals pass; unlike the other two groups,
                              // they are added without being registered in the runtime
                              // environment.
                              if (!isSuperGlobal(varName) || !isVisible(variable)) {
                                continue;
                              }
                              values.add(varName, new ZendDebuggerValue(debugProcess, variable));
                            }
                          }
                        }
                        // Completes the node in one call with all accepted entries, in the order
                        // the reply listed them.
                        node.addChildren(values, true);
                      }
                    });
  }

  /**
   * Registers the value in the frame's runtime environment before adding it; used for the this and
   * vars groups.
   */
  private void addVariable(@NotNull XValueChildrenList values,
                           @NotNull String variableName,
                           @NotNull ZendDebuggerValue value) {
    myRuntimeEnvironment.registerVariable(value);
    values.add(variableName, value);
  }

  private void computeStackVariables(@NotNull XCompositeNode node) {
    PhpDebugProcess<ZendDebuggerConnection> debugProcess = getDebugProcess();
    ZendDebuggerConnection connection = debugProcess.getConnection();
    // Without a connection the node is completed with an empty list; otherwise with the
    // parameters built below.
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    XValueChildrenList values = new XValueChildrenList();
    for (Pair<String, String> parameter : myParameters) {
      String variableName = parameter.getFirst();
      // The parameter name serves as both expression and presentation, and the value string is
      // deserialized locally, so no request is sent.
      ZendDebuggerExpressionImpl zendExpression = new ZendDebuggerExpressionImpl(variableName, variableName);
      Project project = getDebugProcess().getSession().getProject();
      zendExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, zendExpression, parameter.getSecond()));
      // Wrapped as ZendDebuggerStackValue with this frame's depth, so expanding a parameter
      // fetches its children from this frame.
      values.add(zendExpression.getLastName(), new ZendDebuggerStackValue(getDebugProcess(), zendExpression, getDepth()));
    }
    node.addChildren(values, true);
  }

  /**
   * Superglobals with no children follow the hide-empty setting; for example, $_POST with zero
   * entries is hidden when that setting is on, and the eval-cache check is skipped for it. Every
   * other name is shown unless isEvalCache flags it.
   */
  private boolean isVisible(@NotNull ZendDebuggerExpression variable) {
    String variableName = variable.getLastName();
    if (PhpLangUtil.isSuperGlobal(variableName) && variable.getValue().getChildrenCount() == 0) {
      return !isHideEmptySuperGlobals();
    }
    else {
      return !isEvalCache(variableName);
    }
  }
}
