/*
 * Backs one Xdebug call-stack frame: it fills the debugger's variables tree and evaluates
 * expressions by sending DBGp requests over the process's current connection. For variables, it
 * first asks which contexts exist at this frame's depth, then fetches them one at a time through
 * chained asynchronous callbacks, adding the filtered properties of each. The tree node stays open
 * until the chain ends with an empty final batch. Evaluation sends the expression with the
 * project's debug output encoding and wraps the result in an XdebugValue for the callback.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalRequest;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpEvalResponseHandler;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugStackFrame extends PhpStackFrame<XdebugConnection> {
  public XdebugStackFrame(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                          @NotNull Runnable reloader,
                          @NotNull String file,
                          int line,
                          @NotNull String functionName,
                          int offset,
                          int level) {
    super(debugProcess, reloader, file, line, functionName, offset, level);
  }

  @Override
  protected void computeVariables(@NotNull final XCompositeNode node) {
    computeStackVariables(node);
  }

  /**
   * With no connection, the node still gets a final, empty batch, so the tree receives an end to
   * its children.
   */
  private void computeStackVariables(final XCompositeNode node) {
    final XdebugConnection connection = getDebugProcess().getConnection();
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    // The contexts map is copied into a list so that a single iterator can be passed along the
    // chain of callbacks in loadContext.
    connection.send(new ContextNamesRequest(getDepth()), new DbgpResponseHandler<ContextNamesResponse>() {
      @Override
      public void onSuccessResponse(@NotNull ContextNamesResponse message) {
        loadContext(node, new ArrayList<Map.Entry<Integer, String>>(message.getContexts().entrySet()).iterator());
      }
    });
  }

  // Loads the contexts one after another; the last call marks the node's children as complete.
  private void loadContext(final XCompositeNode node, final Iterator<Map.Entry<Integer, String>> iterator) {
    // Each call takes one entry, and the next call is made only from the success handler. This
    // makes the context requests strictly sequential, in the map's iteration order.
    if (iterator.hasNext()) {
      final Map.Entry<Integer, String> context = iterator.next();
      final XdebugConnection connection = getDebugProcess().getConnection();
      // The connection is looked up again for each context because it can drop between two
      // responses; the node is then closed with what it has already received.
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      connection.send(new ContextGetRequest(getDepth(), context.getKey()), new DbgpResponseHandler<ContextGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull ContextGetResponse message) {
          final List<DbgpProperty> properties = message.getProperties();
          XValueChildrenList children = new XValueChildrenList();
          for (DbgpProperty property : properties) {
            // Uninitialized properties and those rejected by isVisible are skipped. Each kept
            // value records this frame's depth and the context key it came from.
            if (property.isInitialized() && isVisible(property)) {
              children.add(property.getShortName(), new XdebugValue(getDebugProcess(), getDepth(), context.getKey(), property));
            }
          }
          // Passing false keeps the node open, because more contexts may follow.
          node.addChildren(children, false);
          loadContext(node, iterator);
        }
      });
    }
    else {
      // This branch is also the first and only step when the server reports no contexts.
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
  }

  private boolean isVisible(@NotNull final DbgpProperty property) {
    // The leading "$" is removed so the name can be matched against superglobal names; for
    // example, "$_GET" becomes "_GET".
    final String name = StringUtil.trimStart(property.getShortName(), "$");
    // An empty superglobal is shown or hidden by the setting alone and skips the eval-cache check.
    // A superglobal that has children falls through and is shown unless isEvalCache matches its
    // name.
    if (PhpLangUtil.isSuperGlobal(name) && property.getChildCount() == 0) {
      return !isHideEmptySuperGlobals();
    }
    return !isEvalCache(name);
  }

  @NotNull
  @Override
  public XDebuggerEvaluator createEvaluator() {
    return new PhpEvaluator(getDebugProcess().getSession().getProject()) {
      @Override
      public void evaluateExpression(@NotNull String expressionToEvaluate,
                                     @NotNull final String presentation,
                                     @NotNull final String expression,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable XSourcePosition expressionPosition) {
        final Project project = getDebugProcess().getSession().getProject();
        // The same encoding string goes to the request and to the response handler, so both sides
        // use one value.
        final String uniqueName = PhpDebugUtil.getDebugOutputEncoding(project);
        XdebugConnection connection = getDebugProcess().getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }
        connection.send(new EvalRequest(expressionToEvaluate, uniqueName), new DbgpEvalResponseHandler(uniqueName) {
          @Override
          public void onEvalSuccess(@NotNull DbgpProperty evalResult) {
            // The result is built at this frame's depth and keeps the caller's presentation and
            // the expression text.
            callback.evaluated(
              new XdebugValue(getDebugProcess(), getDepth(), 1, evalResult, presentation, null, false, expression));
          }

          @Override
          public void onEvalError(@NotNull String error) {
            // The server's error text is passed to the callback unchanged.
            callback.errorOccurred(error);
          }
        });
      }
    };
  }
}
