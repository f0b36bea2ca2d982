/*
 * Connects one Zend Debugger expression to the IDE debugger tree. Each instance wraps a
 * ZendDebuggerExpression and reads its current ZendDebuggerExpressionValue to build the node's
 * icon, text, type and children. When the value is not fully loaded, a GetVarRequest fetches the
 * variable over the connection. The deserialized result replaces the expression's value, and child
 * computation runs again. Edits are sent as an AssignVarRequest keyed by the expression's path. A
 * value passes its debug process on to every child it creates, and that process supplies both the
 * connection and the session.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpressionValue;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.AssignVarRequest;
import com.jetbrains.php.debug.zend.messages.AssignVarResponse;
import com.jetbrains.php.debug.zend.messages.GetVarRequest;
import com.jetbrains.php.debug.zend.messages.GetVarResponse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerValue extends PhpNavigatableValue {
  /**
   * Shared with every child value built in computeChildren; provides the live connection and the
   * session.
   */
  @NotNull protected final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;
  /**
   * The wrapped expression; its value can be replaced in place once a GetVarRequest succeeds, so
   * the getters below always read it fresh.
   */
  @NotNull protected final ZendDebuggerExpression myExpression;

  public ZendDebuggerValue(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                           @NotNull final ZendDebuggerExpression expression) {
    myDebugProcess = debugProcess;
    myExpression = expression;
  }


  @Override
  public String getEvaluationExpression() {
    return myExpression.getExpression();
  }

  public XValueModifier getModifier() {
    return new XValueModifier() {
      @Override
      public void setValue(@NotNull final String expression, @NotNull final XModificationCallback callback) {
        ZendDebuggerConnection connection = myDebugProcess.getConnection();

        // With no connection the request cannot be sent, so the edit fails at once instead of
        // waiting for a response.
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // The server resolves the target by the expression's path, and the new text goes as typed;
        // the callback is answered only from the response handler.
        connection.send(new AssignVarRequest(myExpression.getPath(), expression), new ZendDebuggerResponseHandler<AssignVarResponse>() {
          @Override
          public void onSuccessResponse(@NotNull final AssignVarResponse message) {
            callback.valueModified();
          }

          @Override
          public void onErrorResponse(@NotNull final AssignVarResponse message) {
            callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
          }
        });
      }

      @Override
      public String getInitialValueEditorText() {
        ZendDebuggerExpressionValue value = myExpression.getValue();

        String valueAsString = value.getValueAsString();

        // A string value is passed through the quoter so the editor opens with the text in quotes;
        // other kinds appear as their raw string form.
        if (value.isString()) {
          return StringUtil.QUOTER.fun(valueAsString);
        }

        return valueAsString;
      }
    };
  }

  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    ZendDebuggerExpressionValue exprValue = myExpression.getValue();

    Icon icon = ZendDebuggerExpressionValue.getIcon(exprValue);
    String valuePresentation = exprValue.getValueAsString();
    // Text over 1000 characters gets a full-value evaluator holding the same already-loaded
    // string, so viewing it needs no further request.
    if (valuePresentation.length() > 1000) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }

    // A null type hides the type label for primitive values.
    String type = exprValue.isPrimitive() ? null : exprValue.getTypeAsString();

    // The expand arrow comes from the reported child count, which may be non-zero before the
    // children themselves are loaded.
    boolean hasChildren = exprValue.getChildrenCount() > 0;

    node.setPresentation(icon, createPresentation(valuePresentation, type, exprValue), hasChildren);
  }

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {
    final ZendDebuggerExpressionValue value = myExpression.getValue();

    // The loaded branch builds one child node per child expression, named by its last path
    // element, and marks the list as final.
    if (value.isFullyLoaded()) {
      XValueChildrenList childrenList = new XValueChildrenList();
      for (ZendDebuggerExpression child : myExpression.getValue().getChildren()) {
        childrenList.add(child.getLastName(), new ZendDebuggerValue(myDebugProcess, child));
      }

      node.addChildren(childrenList, true);
    }
    else {
      // Passing last=false keeps the node in its loading state while the request is outstanding.
      node.addChildren(XValueChildrenList.EMPTY, false);

      ZendDebuggerConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        // This closes the pending node with no children when there is no connection to ask.
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      connection.send(new GetVarRequest(myExpression.getPath()), new ZendDebuggerResponseHandler<GetVarResponse>() {
        @Override
        public void onSuccessResponse(@NotNull final GetVarResponse message) {
          String variableContent = message.getVariableContent();
          Project project = myDebugProcess.getSession().getProject();

          // The content is converted with the platform default charset via getBytes(), then
          // deserialized against this expression, and replaces its value.
          myExpression.setValue(ZendDebuggerExpressionValue.deserialize(project, myExpression, variableContent.getBytes()));
          // This re-enters computeChildren, which takes the loaded branch when the new value
          // reports itself fully loaded.
          ZendDebuggerValue.this.computeChildren(node);
        }

        @Override
        public void onErrorResponse(@NotNull final GetVarResponse message) {
          node.setErrorMessage(PhpBundle.message("debug.error.cannot.evaluate.variables"));
        }
      });
    }
  }

  @NotNull
  @Override
  public String getPresentableValue() {
    return getPresentableValue(myExpression.getValue());
  }

  @NotNull
  private static String getPresentableValue(@NotNull ZendDebuggerExpressionValue value) {
    // Objects are summarised by their type name, and everything else by its value text.
    return value.isObject() ? value.getTypeAsString() : value.getValueAsString();
  }

  @Override
  protected boolean isArray() {
    return myExpression.getValue().isArray();
  }

  @Override
  protected boolean isObject() {
    return myExpression.getValue().isObject();
  }

  @Override
  protected List<String> getChildren(int maxCount) {
    // A scalar is shown as a single-element list holding its value text.
    if (!(isArray() || isObject())) {
      return ContainerUtil.newSmartList(myExpression.getValue().getValueAsString());
    }

    ZendDebuggerExpression[] children = myExpression.getValue().getChildren();
    List<String> values = new ArrayList<String>(maxCount);

    // At most maxCount children are rendered; for example, five children with maxCount 3 give
    // three entries.
    for (int i = 0; i < children.length && i < maxCount; i++) {
      ZendDebuggerExpression child = children[i];

      String name = child.getLastName();

      StringBuilder presentableValue = new StringBuilder();
      // The key is omitted when it equals the position, so a plain list shows bare values; key "x"
      // at index 0 becomes "x => …".
      if (StringUtil.isNotEmpty(name) && !name.equals(String.valueOf(i))) {
        presentableValue.append(name);
        presentableValue.append(" => ");
      }

      ZendDebuggerExpressionValue value = child.getValue();

      String childValue = getPresentableValue(value);
      presentableValue.append(wrapPresentableValue(value, childValue));

      values.add(presentableValue.toString());
    }

    return values;
  }

  @Override
  @Nullable
  public Map<String, String> getLoadedChildren() {
    if (!(isArray() || isObject())) {
      return null;
    }

    // Keys are the children's last names, so children sharing a name leave only the last one in
    // the map.
    Map<String, String> values = new THashMap<String, String>();

    ZendDebuggerExpression[] children = myExpression.getValue().getChildren();
    for (ZendDebuggerExpression child : children) {
      values.put(child.getLastName(), child.getValue().getValueAsString());
    }

    return values;
  }

  @Override
  protected int getChildrenCount() {
    return myExpression.getValue().getChildrenCount();
  }

  @Override
  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  @Override
  public String getShortName() {
    return myExpression.getLastName();
  }

  @Override
  public void processFullValue(@NotNull PhpEvaluationResultProcessor evaluationCallback) {
    evaluationCallback.success(getPresentableValue(), myExpression.getValue(), this);
  }

  @Override
  @Nullable
  protected PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position,
                                         @NotNull Editor editor) {
    // A single-element path is treated as a local variable named by that element.
    if (myExpression.getPath().length == 1) { // local variable
      return findTargetVariable(project, position, editor, myExpression.getLastName());
    }

    // A two-element path rooted at $this, matched ignoring case, is treated as a field named by
    // its second element; any other shape resolves to null.
    if (myExpression.getPath().length == 2 && StringUtil.equalsIgnoreCase(myExpression.getPath()[0], "$this")) { // field
      return findTargetField(project, position, editor, myExpression.getLastName());
    }

    return null;
  }

  @Override
  @NotNull
  public String getPresentableName() {
    return getShortName();
  }

  @NotNull
  @Override
  protected PhpType calculateType() {
    // The PHP type is built from the single type string the debugger reported for the value.
    return new PhpType().add(myExpression.getValue().getTypeAsString());
  }
}
