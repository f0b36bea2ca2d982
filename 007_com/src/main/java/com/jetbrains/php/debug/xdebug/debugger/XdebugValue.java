/*
 * Adapts one DBGp property from an Xdebug connection into a node of the IDE debugger tree. It
 * covers the node's text, icon and type, fetches values the server sent only in part, loads
 * children page by page and edits scalar values. Each child node is built as another XdebugValue
 * that carries its parent's class name, full name and array flag. getFullName uses these to
 * rebuild a PHP expression when the server gives no full name. Every request carries the same
 * stack depth and context id, and each one is sent asynchronously with a handler that later
 * completes the IDE callback or the node.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.debug.xdebug.XdebugUtil;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertySetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashMap;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugValue extends PhpNavigatableValue {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.debugger.XdebugValue");

  @NotNull private final PhpDebugProcess<XdebugConnection> myDebugProcess;
  /**
   * Passed unchanged into every property request so the server resolves the name in the same stack
   * frame.
   */
  private final int myStackDepth;
  /**
   * Passed with the stack depth so the name is looked up in the same variable context (locals,
   * globals and so on) it came from.
   */
  private final int myContextId;
  @NotNull private final DbgpProperty myProperty;
  /**
   * When set, getName returns this instead of the property's short name.
   */
  private final @Nullable String myNameOverride;
  /**
   * When set, getFullName returns this as is and skips both the property's full name and any
   * expression built from the parent.
   */
  private final @Nullable String myFullNameOverride;
  private final static String ARROW = "->";

  public final @Nullable String myParentClassName;
  /**
   * Null or empty for top-level values; findTargetElement uses that to treat the value as a
   * variable rather than a field.
   */
  public final String myParentFullName;
  /**
   * Makes getFullName build bracket syntax instead of the "->" member syntax.
   */
  private final boolean myParentIsArray;

  public XdebugValue(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                     final int stackDepth,
                     final int contextId,
                     @NotNull final DbgpProperty property,
                     @Nullable final String nameOverride,
                     @Nullable final String parentClassName,
                     @Nullable final String parentFullName,
                     final boolean parentIsArray,
                     @Nullable final String fullNameOverride) {
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myContextId = contextId;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentClassName = parentClassName;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
  }

  /**
   * With no parent data, getFullName can only use the property's own full name or its bare short
   * name.
   */
  public XdebugValue(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                     final int stackDepth,
                     final int contextId,
                     @NotNull final DbgpProperty property) {
    this(debugProcess, stackDepth, contextId, property, null, null, null, false, null);
  }

  public Pair<String, Boolean> getValue() {
    return getValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  /**
   * Returns the display text and whether it is incomplete. Booleans, arrays, objects and null are
   * formatted locally and never count as trimmed. Other values are decoded with the project's
   * debug output encoding.
   */
  @NotNull
  protected static Pair<String, Boolean> getValue(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isBoolean()) {
      final boolean booleanValue = DbgpUtil.toBoolean(property.getLoadedRawValue());
      return Pair.create(booleanValue ? "true" : "false", false);
    }
    else if (property.isArray() || property.isObject()) {
      return Pair.create(PhpBundle.message("debug.composite.value.presentation", property.getChildCount()), false);
    }
    else if (property.isNull()) {
      return Pair.create("null", false);
    }
    boolean trimmed = false;
    final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
    final Pair<String, Integer> valueAndSize = property.getLoadedValue(encoding);
    final String value = valueAndSize.first;
    final Integer loadedSize = valueAndSize.second;
    // The server may send fewer bytes than the value holds; for example, 512 loaded out of a size
    // of 2048 marks the value as trimmed, so the full text must be fetched later.
    if (loadedSize < property.getValueSize()) {
      trimmed = true;
    }
    return Pair.create(value, trimmed);
  }

  public void computePresentation(@NotNull final XValueNode node, @NotNull final XValuePlace place) {
    @SuppressWarnings("UnnecessaryLocalVariable") final DbgpProperty element = myProperty;
    final Icon icon;
    final StringBuilder type = new StringBuilder();
    // The type label is an object's class name or a localized word for arrays and resources; other
    // values get no label.
    if (element.isObject()) {
      icon = AllIcons.Debugger.Value;
      type.append(element.getClassName());
    }
    else if (element.isArray()) {
      icon = AllIcons.Debugger.Db_array;
      type.append(PhpBundle.message("debug.type.array"));
    }
    else if (element.isResource()) {
      icon = AllIcons.Debugger.Db_primitive;
      type.append(PhpBundle.message("debug.type.resource"));
    }
    else {
      icon = AllIcons.Debugger.Db_primitive;
    }

    // Addresses are added only outside tooltips and only when the project debug settings enable
    // them, giving labels such as a class name followed by "@" and the address.
    if (place != XValuePlace.TOOLTIP &&
        PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState().isXDebugShowAddresses()) {
      final String address = element.getAddress();
      if (address != null) {
        type.append('@').append(address);
      }
    }
    final Pair<String, Boolean> value = getValue();
    final String typePresentation = type.length() > 0 ? type.toString() : null;
    final Boolean isTrimmed = value.second;
    final String valuePresentation = value.first;
    // Long but complete values get an evaluator that shows the text already held, with no further
    // request; trimmed values skip this and get the server-backed evaluator below.
    if (valuePresentation.length() > 1000 && !isTrimmed) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }
    node.setPresentation(icon, createPresentation(valuePresentation, typePresentation, element), element.hasChildren());
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        public void startEvaluation(@NotNull final XFullValueEvaluator.XFullValueEvaluationCallback callback) {
          evaluateFullValue(callback);
        }
      });
    }
  }

  /**
   * Fetches the whole value with a property_value request for this value's full name, starting at
   * offset 0 with the server-reported size as the length. It fails at once if the connection is
   * gone. The reply is decoded with the encoding current when it arrives, and a decode failure
   * becomes a callback error.
   */
  private void evaluateFullValue(@NotNull final XFullValueEvaluator.XFullValueEvaluationCallback callback) {
    final XdebugConnection connection = myDebugProcess.getConnection();
    if (connection == null) {
      callback.errorOccurred(PhpBundle.message("debug.error"));
      return;
    }
    final DbgpResponseHandler<PropertyValueResponse> handler = new DbgpResponseHandler<PropertyValueResponse>() {
      public void onSuccessResponse(@NotNull final PropertyValueResponse message) {
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
        try {
          final String fullValue = message.getValue(encoding);
          callback.evaluated(fullValue);
        }
        catch (UnsupportedEncodingException e) {
          callback.errorOccurred(e.getMessage());
        }
      }

      public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    };
    final PropertyValueRequest request = new PropertyValueRequest(getFullName(), myStackDepth, myContextId, 0, myProperty.getValueSize());
    connection.send(request, handler);
  }

  public String getShortName() {
    return getName();
  }

  /**
   * Gives the evaluation processor the complete text. A complete value is handed over right away;
   * a trimmed one is fetched first, and the callback never reports itself obsolete, so the answer
   * is always delivered.
   */
  public void processFullValue(@NotNull final PhpEvaluationResultProcessor evaluationCallback) {
    final Pair<String, Boolean> value = getValue();
    final Boolean isTrimmed = value.getSecond();
    if (!isTrimmed) {
      evaluationCallback.success(value.getFirst(), myProperty, this);
    }
    else {
      evaluateFullValue(new XFullValueEvaluator.XFullValueEvaluationCallback() {
        // The font is ignored; this delegates to the single-argument overload.
        public void evaluated(@NotNull String fullValue, @Nullable Font font) {
          evaluated(fullValue);
        }

        public boolean isObsolete() {
          return false;
        }

        public void evaluated(@NotNull String fullValue) {
          evaluationCallback.success(fullValue, myProperty, XdebugValue.this);
        }

        public void errorOccurred(@NotNull String errorMessage) {
          evaluationCallback.error(errorMessage);
        }
      });
    }
  }

  /**
   * Falls back to a localized placeholder and logs a warning when neither an override nor a short
   * name exists, so the tree never shows a null label.
   */
  public String getName() {
    String name = myNameOverride != null ? myNameOverride : myProperty.getShortName();
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName());
      name = PhpBundle.message("unnamed.variable");
    }
    return name;
  }

  /**
   * A count of zero closes the node at once. Otherwise children already loaded with the property
   * are shown first. The next page to request is 1 when some are loaded, on the assumption that
   * they were page 0, and 0 when none are.
   */
  public void computeChildren(@NotNull final XCompositeNode node) {
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
    else {
      final List<DbgpProperty> loadedChildren = myProperty.getLoadedChildren();
      appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
    }
  }

  /**
   * Adds one batch of children, then asks for the next page until the reported count reaches the
   * server's child count, calling itself again from the response handler. For example, with 70
   * children and 32 preloaded it adds 32, requests page 1 (64 in total) and then page 2 (70), and
   * only that last batch is marked final. An empty batch past page 0 ends the list and warns if
   * the total falls short. An empty batch at page 0 falls through to request page 0.
   */
  private void appendChildren(final XCompositeNode node, final List<DbgpProperty> properties, final int page, int reported) {
    final int childCount = myProperty.getChildCount();
    if (properties.isEmpty()) {
      if (page > 0) {
        if (reported < childCount) {
          LOG.warn("Not all children reported: " + reported + " out of " + childCount);
        }
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
    }
    else {
      final XValueChildrenList children = new XValueChildrenList();
      for (final DbgpProperty child : properties) {
        // Uninitialized children are not shown but still count toward reported, since the count
        // uses the batch size.
        if (child.isInitialized()) {
          final XdebugValue value = new XdebugValue(myDebugProcess, myStackDepth, myContextId, child, null,
                                                    myProperty.getClassName(), getFullName(), myProperty.isArray(), null);
          children.add(value.getName(), value);
        }
      }
      reported += properties.size();
      if (reported > childCount) {
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }
      // The node is marked complete only on an exact match; an excess count is logged and leaves
      // the node open.
      node.addChildren(children, reported == childCount);
    }
    if (reported < childCount) {
      // A final copy is needed for the anonymous handler to capture the running count.
      final int reported1 = reported;
      final XdebugConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        // A lost connection closes the node with what it already has, instead of leaving it
        // loading.
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      final DbgpResponseHandler<PropertyGetResponse> handler = new DbgpResponseHandler<PropertyGetResponse>() {
        public void onSuccessResponse(@NotNull final PropertyGetResponse message) {
          final DbgpProperty property = message.getProperty();
          appendChildren(node, property.getLoadedChildren(), page + 1, reported1);
        }

        public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
          node.setErrorMessage(errorResponse.getErrorMessage());
        }
      };
      final PropertyGetRequest request = new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page);
      connection.send(request, handler);
    }
  }

  /**
   * Builds the expression the server and evaluator use for this value. An override comes first,
   * then the property's full name, then an expression built from the parent. For example, parent
   * "$arr" with key "3" gives "$arr[3]", key "name" gives "$arr['name']", and parent "$obj" with
   * member "x" gives "$obj->x"; with no parent name the bare short name is used.
   */
  private String getFullName() {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }
    String fullName = myProperty.getFullName();
    if (fullName == null) {
      final String shortName = myProperty.getShortName();
      if (myParentIsArray) {
        LOG.assertTrue(myParentFullName != null);
        final String arrayKey = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);
        fullName = myParentFullName + "[" + arrayKey + "]";
      }
      else {
        fullName = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + ARROW : "") + shortName;
      }
    }
    return fullName;
  }

  @Nullable
  public String getEvaluationExpression() {
    return getFullName();
  }

  /**
   * Arrays, objects and values with no full name return no modifier, so only named scalars can be
   * edited.
   */
  public XValueModifier getModifier() {
    if (myProperty.isArray() || myProperty.isObject()) {
      return null;
    }
    final String fullName = getFullName();
    if (fullName == null) {
      return null;
    }
    return new XValueModifier() {
      // The expression is sent as a property_set request encoded with the project's debug
      // encoding; the server can still refuse it through an unsuccessful SetResponse.
      public void setValue(@NotNull String expression, @NotNull final XModificationCallback callback) {
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
        final XdebugConnection connection = myDebugProcess.getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        final PropertySetRequest propertySetRequest =
          new PropertySetRequest(fullName, myContextId, myStackDepth, expression, encoding);
        final DbgpResponseHandler<SetResponse> handler = new DbgpResponseHandler<SetResponse>() {
          public void onSuccessResponse(@NotNull final SetResponse message) {
            if (message.isSuccess()) {
              callback.valueModified();
            }
            else {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
            }
          }

          public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
            callback.errorOccurred(errorResponse.getErrorMessage());
          }
        };
        connection.send(propertySetRequest, handler);
      }

      // String values are escaped and wrapped in double quotes so the editor starts with a PHP
      // literal; for example a"b becomes "a\"b". Other values appear as displayed.
      public String getInitialValueEditorText() {
        String value = XdebugValue.this.getValue().first;
        if (myProperty.isString()) {
          value = StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(value));
        }
        return value;
      }
    };
  }

  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }

  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  /**
   * Top-level values and array elements resolve as variables by full name, with constants
   * excluded. Direct children of "$this", matched case-insensitively, resolve as fields by name.
   * Anything else has no target.
   */
  @Nullable
  protected PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position, @NotNull Editor editor) {
    final boolean isVariable = StringUtil.isEmpty(myParentFullName) || myParentIsArray;
    if (isVariable) {
      if (!myProperty.isConstant()) {
        return findTargetVariable(project, position, editor, getFullName());
      }
    }
    else if (StringUtil.equalsIgnoreCase(myParentFullName, "$this")) {
      return findTargetField(project, position, editor, getName());
    }
    return null;
  }

  public boolean isArray() {
    return myProperty.isArray();
  }

  public boolean isObject() {
    return myProperty.isObject();
  }

  public int getChildrenCount() {
    return myProperty.getChildCount();
  }

  /**
   * A scalar yields a one-item list with its own value. A composite yields up to count loaded
   * children, and only already loaded ones, so no request is made. A "name => " prefix is added
   * unless the key equals the position; for example, key "0" at index 0 shows just the value,
   * while key "a" shows "a => " before it.
   */
  public List<String> getChildren(int count) {
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return ContainerUtil.newSmartList(getPresentableValue(myDebugProcess.getSession().getProject(), myProperty));
    }

    List<DbgpProperty> children = myProperty.getLoadedChildren();
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < children.size() && i < count; i++) {
      DbgpProperty child = children.get(i);
      String name = child.getShortName();
      StringBuilder presentableValue = new StringBuilder();
      if (StringUtil.isNotEmpty(name) && !name.equals(String.valueOf(i))) {
        presentableValue.append(name);
        presentableValue.append(" => ");
      }
      String value = getPresentableValue(myDebugProcess.getSession().getProject(), child);
      presentableValue.append(wrapPresentableValue(child, value));
      values.add(presentableValue.toString());
    }

    return values;
  }

  /**
   * Returns null for scalars. For composites it maps each loaded child's short name to its display
   * text, and a repeated name keeps the later child's text.
   */
  @Nullable
  public Map<String, String> getLoadedChildren() {
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return null;
    }
    final THashMap<String, String> values = new THashMap<String, String>();
    List<DbgpProperty> children = myProperty.getLoadedChildren();
    for (DbgpProperty child : children) {
      values.put(child.getShortName(), getPresentableValue(myDebugProcess.getSession().getProject(), child));
    }
    return values;
  }

  @NotNull
  public String getPresentableValue() {
    final String presentableValue = getPresentableValue(myDebugProcess.getSession().getProject(), myProperty);
    return presentableValue;
  }

  /**
   * Objects are shown by class name; other values use the getValue text, whose trimmed flag is
   * dropped here.
   */
  @NotNull
  public String getPresentableValue(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isObject()) {
      final String className = property.getClassName();
      return className;
    }
    String first = getValue(project, property).first;
    return first;
  }

  @NotNull
  public String getPresentableName() {
    // Strips a leading "$" so PHP variable names appear without the sigil.
    return StringUtil.trimStart(getShortName(), "$");
  }

  /**
   * Maps the property kind to a PHP type. Objects take their class name, numbers map to int, and
   * resources or any unrecognized kind get the empty type.
   */
  @NotNull
  protected PhpType calculateType() {
    if (isObject()) {
      final PhpType type = new PhpType().add(myProperty.getClassName());
      return type;
    }
    if (myProperty.isBoolean()) {
      final PhpType type = PhpType.BOOLEAN;
      return type;
    }
    if (myProperty.isNumber()) {
      final PhpType type = PhpType.INT;
      return type;
    }
    if (myProperty.isArray()) {
      final PhpType type = PhpType.ARRAY;
      return type;
    }
    if (myProperty.isString()) {
      final PhpType type = PhpType.STRING;
      return type;
    }
    if (myProperty.isNull()) {
      final PhpType type = PhpType.NULL;
      return type;
    }
    final PhpType type = PhpType.EMPTY;
    return type;
  }

}
