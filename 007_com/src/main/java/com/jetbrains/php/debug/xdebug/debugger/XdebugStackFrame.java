/*
 * Supplies the variables and the expression evaluator for one Xdebug stack frame at a given depth.
 * Variables load asynchronously: an optional exception entry comes first, then a context_names
 * request lists the frame's contexts. loadContext then fetches those contexts one at a time with
 * context_get, and each reply adds its filtered values before the next request is sent. The node
 * is marked complete only by a final empty batch, sent when the contexts run out or the connection
 * is gone. Evaluation sends an eval request over the same connection and wraps the result in an
 * XdebugValue.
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
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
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
  /**
   * When non-null, this is listed as an extra variable ahead of the context variables.
   */
  @Nullable private final DbgpExceptionBreak myLastException;

  public XdebugStackFrame(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                          @NotNull final Runnable reloader,
                          @NotNull final String remoteFilePath,
                          final int lineNumber,
                          @NotNull final String functionName,
                          final int stackSize, final int depth,
                          @Nullable final DbgpExceptionBreak exception) {
    super(debugProcess, reloader, remoteFilePath, lineNumber, functionName, stackSize, depth);
    myLastException = exception;
  }

  @Override
  protected void computeVariables(@NotNull final XCompositeNode node) {
    computeStackVariables(node);
  }

  private void computeStackVariables(final XCompositeNode node) {
    final XdebugConnection connection = getDebugProcess().getConnection();
    // Without a connection nothing can be fetched, so the node is closed at once with an empty,
    // final batch.
    if (connection == null) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    // The exception entry is added with last set to false because the context variables still
    // follow; it gets -1 as its context id.
    if (myLastException != null) {
      DbgpProperty property = new DbgpProperty(myLastException);
      XValueChildrenList children = new XValueChildrenList();
      children.add(property.getShortName(), new XdebugValue(getDebugProcess(), getDepth(), -1, property));

      node.addChildren(children, false);
    }

    // Contexts are requested for this frame's depth. The entries are copied into a list so that
    // loadContext can walk them with one iterator across the chained replies.
    connection.send(new ContextNamesRequest(getDepth()), new DbgpResponseHandler<ContextNamesResponse>() {
      public void onSuccessResponse(@NotNull final ContextNamesResponse message) {
        loadContext(node, new ArrayList<>(message.getContexts().entrySet()).iterator());
      }
    });
  }

  /**
   * Handles one context per call and recurses from the reply handler, so requests go out strictly
   * one after another. With two contexts, the node gets two batches with last false and then an
   * empty batch with last true.
   */
  private void loadContext(final XCompositeNode node, final Iterator<Map.Entry<Integer, String>> iterator) {
    if (iterator.hasNext()) {
      final Map.Entry<Integer, String> context = iterator.next();
      final XdebugConnection connection = getDebugProcess().getConnection();
      // The connection can drop between replies; the node is then closed with whatever batches it
      // already has.
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      connection.send(new ContextGetRequest(getDepth(), context.getKey()), new DbgpResponseHandler<ContextGetResponse>() {
        public void onSuccessResponse(@NotNull final ContextGetResponse message) {
          final List<DbgpProperty> properties = message.getProperties();
          XValueChildrenList children = new XValueChildrenList();
          for (DbgpProperty property : properties) {
            if (property.isInitialized() && isVisible(property)) {
              final XdebugValue value = new XdebugValue(getDebugProcess(), getDepth(), context.getKey(), property);
              // Constants and superglobals are still shown, but they are not registered in the
              // runtime environment.
              if (!property.isConstant() && !PhpLangUtil.isSuperGlobal(value.getPresentableName())) {
                myRuntimeEnvironment.registerVariable(value);
              }
              children.add(property.getShortName(), value);
            }
          }

          node.addChildren(children, false);
          // Recursing only after this batch is added keeps the batches in context order.
          loadContext(node, iterator);
        }
      });
    }
    else {
      // This empty batch with last true is what marks loading as finished.
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
  }

  /**
   * Strips a leading "$" before checking. A superglobal with no children, such as "$_GET" with a
   * child count of 0, is shown unless empty superglobals are hidden, and it skips the eval-cache
   * test. Every other property is hidden only when isEvalCache matches its name.
   */
  private boolean isVisible(@NotNull final DbgpProperty property) {
    String variableName = StringUtil.trimStart(property.getShortName(), "$");
    if (PhpLangUtil.isSuperGlobal(variableName) && property.getChildCount() == 0) {
      return !isHideEmptySuperGlobals();
    }
    return !isEvalCache(variableName);
  }

  @NotNull
  @Override
  public XDebuggerEvaluator createEvaluator() {
    return new PhpEvaluator(getDebugProcess().getSession().getProject()) {
      @Override
      public void evaluateExpression(@NotNull final String expressionToEvaluate,
                                     @NotNull final String presentation,
                                     @NotNull final String expression,
                                     @NotNull final XEvaluationCallback callback,
                                     @Nullable final XSourcePosition expressionPosition) {
        final Project project = getDebugProcess().getSession().getProject();
        // The same project encoding is passed to both the request and the reply handler.
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
        final XdebugConnection connection = getDebugProcess().getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        connection.send(new EvalRequest(expressionToEvaluate, encoding), new DbgpEvalResponseHandler(encoding) {
          @Override
          public void onEvalSuccess(@NotNull final DbgpProperty property) {
            // The result is built for this frame's depth and carries the caller's presentation and
            // expression text.
            callback.evaluated(new XdebugValue(getDebugProcess(), getDepth(), 1, property, presentation, null, null, false, expression));
          }

          @Override
          public void onEvalError(@NotNull String errorMessage) {
            callback.errorOccurred(errorMessage);
          }
        });
      }
    };
  }
}
