/*
 * Builds the variables view and the expression evaluator for one Xdebug stack frame over its DBGP
 * connection. Variable loading first shows any exception break, then fetches the context names and
 * walks them one at a time. Each context_get response adds its children and only then requests the
 * next context, so contexts arrive in the map's iteration order. A final empty addChildren call
 * with last set to true marks the node complete. Properties from the superglobals context are
 * filtered down to the superglobals themselves, and user-defined constants go into a bottom group
 * that builds its values on expansion.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueGroup;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpEvalResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugStackFrame extends PhpStackFrame<XdebugConnection> {

  private static final String USER_DEFINED_CONSTANTS_GROUP = PhpBundle.message("PhpUserDefinedConstantsGroup.name");
  /**
   * The exception break that stopped execution, if any; when set it is shown ahead of all context
   * variables, with context id -1.
   */
  @Nullable
  private final DbgpExceptionBreak myLastException;

  public XdebugStackFrame(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                          @NotNull final Runnable reloader,
                          @NotNull final String remoteFilePath,
                          final int lineNumber,
                          @NotNull final String functionName,
                          final int stackSize,
                          final int depth,
                          @Nullable DbgpExceptionBreak exception) {
    super(debugProcess, reloader, remoteFilePath, lineNumber, functionName, stackSize, depth);
    myLastException = exception;
  }

  @Override
  protected void computeVariables(@NotNull XCompositeNode node) {
    computeStackVariables(node);
  }

  private void computeStackVariables(final XCompositeNode node) {
    final XdebugConnection connection = getDebugProcess().getConnection();
    // With no connection the node is still completed, empty, so the tree does not wait for
    // children that will never come.
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    // The exception node is added with last set to false, so the context children can still be
    // appended after it.
    if (myLastException != null) {
      DbgpProperty exceptionProperty = new DbgpProperty(myLastException);
      XValueChildrenList xValueChildrenList = new XValueChildrenList();
      PhpDebugProcess<XdebugConnection> debugProcess = getDebugProcess();
      String encoding = PhpDebugUtil.getDebugOutputEncoding(debugProcess.getSession().getProject());
      xValueChildrenList.add(exceptionProperty.getShortName(encoding), new XdebugValue(debugProcess, getDepth(), -1, exceptionProperty));
      node.addChildren(xValueChildrenList, false);
    }
    // A single iterator is threaded through the recursive loadContext calls, and it is consumed
    // one entry per response.
    connection.loadContextNames(contextMap -> loadContext(node, contextMap.entrySet().iterator()));
  }

  /**
   * Each call sends one request for the next context, and the response handler calls this method
   * again. Only when the iterator is exhausted is the node marked finished, so requests stay
   * sequential and the children keep their order.
   */
  private void loadContext(final XCompositeNode node, final Iterator<Map.Entry<Integer, String>> contextIterator) {
    if (contextIterator.hasNext()) {
      final XdebugConnection connection = getDebugProcess().getConnection();
      // The connection is checked again at every step because it can be gone by the time a later
      // response arrives.
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      final Map.Entry<Integer, String> context = contextIterator.next();

      connection.send(new ContextGetRequest(getDepth(), context.getKey()), new DbgpResponseHandler<ContextGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull final ContextGetResponse response) {
          List<DbgpProperty> properties = response.getProperties();
          // An empty constants context adds nothing. A non-empty one becomes a single group below
          // the variables, and the properties are turned into values only when that group is
          // expanded.
          if (isUserDefinedConstantsContext(context.getKey())) {
            if (!properties.isEmpty()) {
              node.addChildren(XValueChildrenList.bottomGroup(new PhpUserConstantsGroup(properties, context.getKey())), false);
            }
          }
          else {
            node.addChildren(getChildrenValue(properties, context.getKey()), false);
          }
          // Recursing only after this response has been handled is what keeps each context's
          // children together and in order.
          loadContext(node, contextIterator);
        }
      });
    }
    else {
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
  }

  @NotNull
  private XValueChildrenList getChildrenValue(final @NotNull List<DbgpProperty> properties, final int contextId) {
    XValueChildrenList xValueChildrenList = new XValueChildrenList();
    Project project = getDebugProcess().getSession().getProject();
    String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
    for (DbgpProperty property : properties) {
      // Uninitialized properties and hidden names are skipped, so the list can be shorter than the
      // response. Xdebug 3 lists every global in its superglobals context: only the superglobals are
      // taken from it, else the globals show twice at the top level and inside a function as its own.
      if (property.isInitialized() && isVisible(property) &&
          (!isSuperGlobalsContext(contextId) || PhpLangUtil.isSuperGlobal(StringUtil.trimStart(property.getShortName(encoding), "$")))) {
        XdebugValue value = new XdebugValue(getDebugProcess(), getDepth(), contextId, property);
        // Constants and superglobals are shown but not registered in the runtime environment;
        // every other shown variable is registered.
        if (!property.isConstant() && !PhpLangUtil.isSuperGlobal(value.getPresentableName())) {
          myRuntimeEnvironment.registerVariable(value);
        }
        xValueChildrenList.add(property.getShortName(encoding), value);
      }
    }
    return xValueChildrenList;
  }

  private boolean isVisible(final @NotNull DbgpProperty property) {
    Project project = getDebugProcess().getSession().getProject();
    String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
    String name = StringUtil.trimStart(property.getShortName(encoding), "$");
    // A superglobal with zero children, such as an empty $_POST, is shown only when hiding empty
    // superglobals is turned off. Every other name, including a non-empty superglobal, is hidden
    // only if isEvalCache matches it.
    if (PhpLangUtil.isSuperGlobal(name) && property.getChildCount() == 0) {
      return !isHideEmptySuperGlobals();
    }
    return !isEvalCache(name);
  }

  /**
   * Context ids are fixed numbers: 1 is treated as superglobals and 2 as user-defined constants.
   * Any other id, 0 included, is handled as ordinary variables.
   */
  private static boolean isSuperGlobalsContext(int contextId) {
    return contextId == 1;
  }

  private static boolean isUserDefinedConstantsContext(int contextId) {
    return contextId == 2;
  }

  @NotNull
  @Override
  public XDebuggerEvaluator createEvaluator() {
    XDebugSession session = getDebugProcess().getSession();
    // The evaluator is bound to the session's current position at the time it is created.
    return new PhpEvaluator(session.getProject(), session.getCurrentPosition()) {
      @Override
      public void evaluateExpression(@NotNull final String expressionToEvaluate,
                                     @NotNull final String presentation,
                                     @NotNull final String expression,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable final XSourcePosition expressionPosition) {
        final Project project = getDebugProcess().getSession().getProject();
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
        final XdebugConnection connection = getDebugProcess().getConnection();
        // A missing connection is reported through the callback, so the evaluation ends with an
        // error instead of never answering.
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }
        connection.send(new EvalRequest(expressionToEvaluate, encoding), new DbgpEvalResponseHandler(encoding) {
          @Override
          public void onEvalSuccess(@NotNull DbgpProperty result) {
            // The result is wrapped with context id 1 and keeps both the presentation and the
            // original expression text.
            callback.evaluated(new XdebugValue(getDebugProcess(), getDepth(), 1, result, presentation, null, null, false, expression));
          }

          @Override
          public void onEvalError(@NotNull String errorMessage) {
            callback.errorOccurred(errorMessage);
          }
        });
      }
    };
  }

  /**
   * The group keeps the raw properties, and computeChildren fills the group in a single call
   * marked as last.
   */
  private class PhpUserConstantsGroup extends XValueGroup {

    private final List<DbgpProperty> myProperties;
    private final int myContextKey;

    protected PhpUserConstantsGroup(@NotNull List<DbgpProperty> properties, int contextKey) {
      super(USER_DEFINED_CONSTANTS_GROUP);
      myProperties = properties;
      myContextKey = contextKey;
    }

    public void computeChildren(@NotNull XCompositeNode node) {
      final XdebugConnection connection = getDebugProcess().getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      node.addChildren(getChildrenValue(myProperties, myContextKey), true);
    }

    @Nullable
    public Icon getIcon() {
      return PhpIcons.CONSTANT;
    }

    @Override
    public boolean isRestoreExpansion() {
      return true;
    }
  }
}
