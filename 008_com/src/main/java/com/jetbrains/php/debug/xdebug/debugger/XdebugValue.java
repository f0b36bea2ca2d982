/*
 * Wraps one DBGP property, received over an Xdebug connection, as a value node in the IDE debugger
 * tree. Display text and type come from the property data already loaded. A trimmed value's full
 * text is fetched only when the user asks, with a property_value request. Children arrive page by
 * page through chained property_get requests. Edits are sent as property_set requests. Each of
 * these requests names the property by an expression that getFullName builds from this value's
 * parent chain.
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

/**
 * Each instance is fixed to one stack depth and one context id, and every request it sends repeats
 * both, so children and edits stay within the same frame and context.
 */
public class XdebugValue extends PhpNavigatableValue {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.debugger.XdebugValue");

  @NotNull
  private final PhpDebugProcess<XdebugConnection> myDebugProcess;
  private final int myStackDepth;
  private final int myContextId;
  @NotNull
  private final DbgpProperty myProperty;
  /**
   * When non-null, this replaces the property's short name in getName and therefore in the tree
   * label.
   */
  @Nullable
  private final String myNameOverride;
  /**
   * When non-null, getFullName returns this as is and skips deriving the expression, so every
   * request and the evaluation expression use it.
   */
  @Nullable
  private final String myFullNameOverride;
  private static final String ARROW = "->";
  /**
   * Class name of the parent property; children built in appendChildren receive the current
   * property's class name here.
   */
  @Nullable
  public final String myParentClassName;
  /**
   * Expression of the parent; null or empty marks a top-level variable, which decides both how the
   * full name is built and how navigation resolves.
   */
  public final String myParentFullName;
  /**
   * Selects bracket syntax ($a[...]) over arrow syntax ($o->...) when a child's full name has to
   * be derived.
   */
  private final boolean myParentIsArray;

  public XdebugValue(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                     final int stackDepth,
                     final int contextId,
                     @NotNull final DbgpProperty property) {
    // Top-level form with no overrides and no parent, so the full name is the property's own full
    // name or else just its short name.
    this(debugProcess, stackDepth, contextId, property, null, null, null, false, null);
  }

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

  public Pair<String, Boolean> getValue() {
    return getValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  /**
   * The checks run in a fixed order: booleans, then arrays and objects (shown as a child-count
   * message), then null, then everything else decoded with the project's debug output encoding.
   * The flag is true when fewer units were loaded than the declared value size; for example, 512
   * loaded out of 2000 gives true.
   */
  @NotNull
  protected static Pair<String, Boolean> getValue(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isBoolean()) {
      final boolean value = DbgpUtil.toBoolean(property.getLoadedRawValue());
      return Pair.create(value ? "true" : "false", false);
    }
    if (property.isArray() || property.isObject()) {
      return Pair.create(PhpBundle.message("debug.composite.value.presentation", property.getChildCount()), false);
    }
    if (property.isNull()) {
      return Pair.create("null", false);
    }
    boolean isTrimmed = false;
    final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
    final Pair<String, Integer> valueAndSize = property.getLoadedValue(encoding);
    final String value = valueAndSize.first;
    if (valueAndSize.second < property.getValueSize()) {
      isTrimmed = true;
    }
    return Pair.create(value, isTrimmed);
  }

  @Override
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
    StringBuilder type = new StringBuilder();
    Icon icon;
    // The type label is the class name for objects and a fixed word for arrays and resources;
    // other primitives get no type text.
    if (myProperty.isObject()) {
      icon = AllIcons.Debugger.Value;
      type.append(myProperty.getClassName());
    }
    else if (myProperty.isArray()) {
      icon = AllIcons.Debugger.Db_array;
      type.append(PhpBundle.message("debug.type.array"));
    }
    else if (myProperty.isResource()) {
      icon = AllIcons.Debugger.Db_primitive;
      type.append(PhpBundle.message("debug.type.resource"));
    }
    else {
      icon = AllIcons.Debugger.Db_primitive;
    }

    // Addresses are left out of tooltips and appear only when the project setting is on, giving
    // the type text followed by '@' and the address.
    if (place != XValuePlace.TOOLTIP &&
        PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState().isXDebugShowAddresses()) {
      String address = myProperty.getAddress();
      if (address != null) {
        type.append('@').append(address);
      }
    }

    Pair<String, Boolean> value = getValue();
    // An empty builder means the node shows no type at all rather than an empty string.
    String typePresentation = type.length() > 0 ? type.toString() : null;
    Boolean isTrimmed = value.second;
    String valuePresentation = value.first;
    // The debugger did not trim this value but it is too long to show inline, so an evaluator
    // holding the complete text is attached and no request is needed to show it.
    if (valuePresentation.length() > 1000 && !isTrimmed) {
      // force trimming
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }
    node.setPresentation(icon, createPresentation(valuePresentation, typePresentation, myProperty), myProperty.hasChildren());

    // The full text of a trimmed value is requested from the debugger only when the user opens it;
    // until then the loaded prefix is shown.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(@NotNull final XFullValueEvaluationCallback callback) {
          evaluateFullValue(callback);
        }
      });
    }
  }

  /**
   * With no live connection the callback fails at once. Otherwise one property_value request is
   * sent for this value's full name, and the reply is decoded with the encoding current at reply
   * time.
   */
  private void evaluateFullValue(@NotNull final XFullValueEvaluator.XFullValueEvaluationCallback callback) {
    XdebugConnection connection = myDebugProcess.getConnection();

    if (connection == null) {
      callback.errorOccurred(PhpBundle.message("debug.error"));
    }
    else {
      // Offset 0 and the declared value size are passed so that the reply can cover the whole
      // value rather than the prefix loaded so far.
      connection.send(new PropertyValueRequest(getFullName(), myStackDepth, myContextId, 0, myProperty.getValueSize()),
                      new DbgpResponseHandler<PropertyValueResponse>() {
                        @Override
                        public void onSuccessResponse(@NotNull PropertyValueResponse message) {
                          final Project project = myDebugProcess.getSession().getProject();
                          final String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
                          String fullValue;
                          try {
                            fullValue = message.getValue(encoding);
                          }
                          catch (UnsupportedEncodingException e) {
                            callback.errorOccurred(e.getMessage());
                            return;
                          }
                          callback.evaluated(fullValue);
                        }

                        @Override
                        public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
                          callback.errorOccurred(errorResponse.getErrorMessage());
                        }
                      });
    }
  }

  @Override
  public String getShortName() {
    return getName();
  }


  @Override
  public void processFullValue(@NotNull final PhpEvaluationResultProcessor evaluationCallback) {
    final Pair<String, Boolean> value = getValue();
    final Boolean isTrimmed = value.getSecond();

    if (!isTrimmed) {
      evaluationCallback.success(value.getFirst(), myProperty, this);
    }
    else {
      evaluateFullValue(new XFullValueEvaluator.XFullValueEvaluationCallback() {
        // The font is ignored here; this overload forwards only the text.
        public void evaluated(@NotNull String fullValue, @Nullable Font font) {
          evaluated(fullValue);
        }

        @Override
        public void evaluated(@NotNull String fullValue) {
          evaluationCallback.success(fullValue, myProperty, XdebugValue.this);
        }

        @Override
        public boolean isObsolete() {
          // Always false, so a late reply is still delivered to the processor.
          return false;
        }

        @Override
        public void errorOccurred(@NotNull String errorMessage) {
          evaluationCallback.error(errorMessage);
        }
      });
    }
  }

  public String getName() {
    // A null name from both sources is logged and replaced by a localized placeholder, so callers
    // never receive null.
    String name = myNameOverride != null ? myNameOverride : myProperty.getShortName();
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName());
      name = PhpBundle.message("unnamed.variable");
    }
    return name;
  }

  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    // A childless property closes the node at once without any request.
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }
    List<DbgpProperty> loadedChildren = myProperty.getLoadedChildren();
    // Loaded children are taken to be page 0, so paging resumes at page 1; if none are loaded,
    // page 0 is requested first.
    appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
  }

  /**
   * Runs once with the loaded children and then again from each property_get reply. Here page is
   * the next page to request and reported is the number of children received so far. For example,
   * with childCount 5 and 2 children loaded, page 1 is requested; if it returns 3, reported
   * reaches 5, the node is completed and paging stops.
   */
  private void appendChildren(final XCompositeNode node, List<DbgpProperty> children, final int page, int reported) {
    final int childCount = myProperty.getChildCount();

    if (children.isEmpty()) {
      // An empty reply page ends paging even when fewer than childCount arrived; the shortfall is
      // only logged. An empty list at page 0 falls through and requests page 0.
      if (page > 0) {
        if (reported < childCount) {
          LOG.warn("Not all children reported: " + reported + " out of " + childCount);
        }
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
    }
    else {
      XValueChildrenList list = new XValueChildrenList();
      for (DbgpProperty child : children) {
        // Uninitialized children are left out of the list but still counted below, because
        // reported grows by the whole page size.
        if (child.isInitialized()) {
          // Each child receives this value's class name, full name and array flag, so its own
          // getFullName can derive, for example, $arr['key'] or $obj->field.
          XdebugValue value =
            new XdebugValue(myDebugProcess, myStackDepth, myContextId, child, null, myProperty.getClassName(), getFullName(),
                            myProperty.isArray(), null);
          list.add(value.getName(), value);
        }
      }
      reported += children.size();

      if (reported > childCount) {
        // An overcount is only logged; the node is still marked complete.
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }

      // The node is marked complete once the received count reaches childCount.
      node.addChildren(list, reported >= childCount);
    }

    // request the next page of children from the debugger
    if (reported < childCount) {
      // Copied into a final local so the anonymous handler can read it.
      final int reportedBefore = reported;
      XdebugConnection connection = myDebugProcess.getConnection();

      if (connection == null) {
        // Without a connection the node is closed with an empty list so the tree stops waiting for
        // more children.
        node.addChildren(XValueChildrenList.EMPTY, true);
      }
      else {
        connection.send(new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page), new DbgpResponseHandler<PropertyGetResponse>() {
                          @Override
                          public void onSuccessResponse(@NotNull final PropertyGetResponse message) {
                            final DbgpProperty property = message.getProperty();
                            appendChildren(node, property.getLoadedChildren(), page + 1, reportedBefore);
                          }

                          @Override
                          public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                            // An error reply stops paging and shows the message on the node
                            // instead of more children.
                            node.setErrorMessage(errorResponse.getErrorMessage());
                          }
                        }
        );
      }
    }
  }

  /**
   * The override comes first, then the property's own full name. Otherwise the name is derived
   * from the parent. An array parent $arr with short name 3 gives $arr[3] when
   * XdebugUtil.isInteger accepts it, and key gives $arr['key']. An object parent $obj gives
   * $obj->key, and no parent gives the short name alone.
   */
  private String getFullName() {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }

    String fullName = myProperty.getFullName();

    if (fullName == null) {
      String shortName = myProperty.getShortName();
      if (myParentIsArray) {
        LOG.assertTrue(myParentFullName != null);
        String arrayKey = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);
        fullName = myParentFullName + '[' + arrayKey + ']';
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
   * Arrays and objects get no modifier, and neither does a value whose full name is null, so only
   * scalars can be edited.
   */
  @Override
  public XValueModifier getModifier() {
    if (myProperty.isArray() || myProperty.isObject()) return null;

    final String fullName = getFullName();
    if (fullName == null) return null;

    return new XValueModifier() {
      @Override
      public void setValue(@NotNull String expression, @NotNull final XModificationCallback callback) {
        String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
        XdebugConnection connection = myDebugProcess.getConnection();

        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // The text the user typed is sent as the new value expression, together with the project's
        // debug output encoding.
        PropertySetRequest req = new PropertySetRequest(fullName, myContextId, myStackDepth, expression, encoding);
        connection.send(req, new DbgpResponseHandler<SetResponse>() {
                          @Override
                          public void onSuccessResponse(@NotNull final SetResponse message) {
                            // A reply without the success flag is reported with a generic
                            // cannot-modify message rather than details.
                            if (message.isSuccess())
                              callback.valueModified();
                            else
                              callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
                          }

                          @Override
                          public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                            callback.errorOccurred(errorResponse.getErrorMessage());
                          }
                        }
        );
      }

      // String values are escaped and wrapped in double quotes, so the editor starts from a PHP
      // string literal; for example, a"b becomes "a\"b".
      public String getInitialValueEditorText() {
        String s = getValue().first;
        if (myProperty.isString()) {
          return StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(s));
        }
        return s;
      }
    };
  }

  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }

  @Override
  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  @Nullable
  @Override
  protected PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition position, @NotNull Editor editor) {
    // Top-level values and array elements are resolved as variables by their full expression,
    // unless the property is a constant. Children of $this, matched case-insensitively, are
    // resolved as fields by name; anything else resolves to nothing.
    boolean isVariable = StringUtil.isEmpty(myParentFullName) || myParentIsArray;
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

  @Override
  public boolean isArray() {
    return myProperty.isArray();
  }

  @Override
  public boolean isObject() {
    return myProperty.isObject();
  }

  @Override
  public int getChildrenCount() {
    return myProperty.getChildCount();
  }

  /**
   * A scalar yields a one-element list with its display value. For a composite, up to count loaded
   * children are listed, and each gets a "name => " prefix unless its name is empty or equals its
   * index. For example, index 0 named "0" shows only the value, while a child named key shows "key
   * => value".
   */
  public List<String> getChildren(int count) {
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return ContainerUtil.newSmartList(getPresentableValue(myDebugProcess.getSession().getProject(), myProperty));
    }
    List<DbgpProperty> properties = myProperty.getLoadedChildren();
    List<String> result = new ArrayList<>();
    for (int i = 0; i < properties.size() && i < count; ++i) {
      DbgpProperty property = properties.get(i);
      String name = property.getShortName();
      StringBuilder text = new StringBuilder();
      if (StringUtil.isNotEmpty(name) && !name.equals(String.valueOf(i))) {
        text.append(name).append(" => ");
      }
      String value = getPresentableValue(myDebugProcess.getSession().getProject(), property);
      text.append(wrapPresentableValue(property, value));
      result.add(text.toString());
    }
    return result;
  }

  @Nullable
  public Map<String, String> getLoadedChildren() {
    // Returns null for scalars. Only already loaded children are included, and because keys are
    // short names, a repeated name keeps the last value.
    if (!myProperty.isArray() && !myProperty.isObject()) return null;
    Map<String, String> map = new THashMap<>();
    List<DbgpProperty> properties = myProperty.getLoadedChildren();
    for (DbgpProperty property : properties) {
      map.put(property.getShortName(), getPresentableValue(myDebugProcess.getSession().getProject(), property));
    }
    return map;
  }

  @NotNull
  public String getPresentableValue() {
    return getPresentableValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  @NotNull
  public String getPresentableValue(@NotNull Project project, @NotNull DbgpProperty property) {
    // Objects are shown by class name here instead of the child-count message that getValue
    // produces.
    if (property.isObject()) {
      return property.getClassName();
    }
    else {
      return getValue(project, property).first;
    }
  }

  /**
   * Drops a leading $, so $foo is shown as foo.
   */
  @NotNull
  @Override
  public String getPresentableName() {
    //noinspection ConstantConditions
    return StringUtil.trimStart(getShortName(), "$");
  }

  /**
   * Objects are checked first and typed by their class name. Kinds matched by none of the checks
   * yield PhpType.EMPTY.
   */
  @NotNull
  protected PhpType calculateType() {
    if (isObject()) {
      return new PhpType().add(myProperty.getClassName());
    }
    if (myProperty.isBoolean()) {
      return PhpType.BOOLEAN;
    }
    if (myProperty.isNumber()) {
      return PhpType.INT;
    }
    if (myProperty.isArray()) {
      return PhpType.ARRAY;
    }
    if (myProperty.isString()) {
      return PhpType.STRING;
    }
    if (myProperty.isNull()) {
      return PhpType.NULL;
    }
    return PhpType.EMPTY;
  }
}
