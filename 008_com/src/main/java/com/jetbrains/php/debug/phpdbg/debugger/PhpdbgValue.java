/*
 * Wraps one phpdbg property as a node in the debugger's variable tree, supplying its icon, type
 * text and display string, and listing its loaded children as nested values of the same class.
 * Each child receives this value's full name and whether this value is an array, so that
 * getFullName can build a PHP access path such as arr['key'] or obj->field.
 * getEvaluationExpression turns that path into an expression, and computePresentation sends it to
 * the connection to fetch the complete text when the loaded string is shorter than the value's
 * reported size.
 */
package com.jetbrains.php.debug.phpdbg.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.debug.common.PhpValue;
import com.jetbrains.php.debug.phpdbg.connection.PhpdbgConnection;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgProperty;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgEvaluateRequest;
import com.jetbrains.php.debug.phpdbg.messages.requests.PhpdbgEvaluateResponseHandler;
import com.jetbrains.php.debug.xdebug.XdebugUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpdbgValue extends PhpValue {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.debugger.XdebugValue");
  /**
   * Joins an object parent's full name to a child's short name, as in obj->field.
   */
  private static final String ARROW = "->";

  /**
   * Full name of the enclosing value, used only when the property carries no full name of its own;
   * null for top-level values.
   */
  @Nullable
  public final String myParentFullName;
  @NotNull private final PhpDebugProcess<PhpdbgConnection> myDebugProcess;
  /**
   * Passed unchanged to every child value.
   */
  private final int myStackDepth;
  @NotNull private final PhpdbgProperty myProperty;
  @Nullable private final String myNameOverride;
  @Nullable private final String myFullNameOverride;
  /**
   * Chooses bracket syntax instead of the arrow when getFullName composes this value's path.
   */
  private final boolean myParentIsArray;

  public PhpdbgValue(@NotNull final PhpDebugProcess<PhpdbgConnection> debugProcess,
                     final int stackDepth,
                     @NotNull final PhpdbgProperty property) {
    // Top-level value: no name overrides and no parent.
    this(debugProcess, stackDepth, property, null, null, false, null);
  }

  public PhpdbgValue(@NotNull final PhpDebugProcess<PhpdbgConnection> debugProcess,
                     final int stackDepth,
                     @NotNull final PhpdbgProperty property,
                     @Nullable final String nameOverride,
                     @Nullable final String parentFullName,
                     final boolean parentIsArray, @Nullable final String fullNameOverride) {
    super();
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
  }

  /**
   * Returns the display text and whether it was cut short. Booleans, arrays, objects and null are
   * never marked trimmed; for other values a loaded size of 1024 against a value size of 5000 sets
   * the flag.
   */
  private Pair<String, Boolean> getValue() {
    if (myProperty.isBoolean()) {
      boolean booleanValue = DbgpUtil.toBoolean(myProperty.getLoadedRawValue());
      return Pair.create(booleanValue ? "true" : "false", false);
    }

    if (myProperty.isArray() || myProperty.isObject()) {
      return Pair.create(PhpBundle.message("debug.composite.value.presentation", myProperty.getChildCount()), false);
    }

    if (myProperty.isNull()) {
      return Pair.create("null", false);
    }

    // Raw bytes are decoded using the project's debug output encoding.
    String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
    Pair<String, Integer> valueAndSize = myProperty.getLoadedValue(encoding);
    String value = valueAndSize.first;
    boolean isTrimmed = false;
    if (valueAndSize.second < myProperty.getValueSize()) {
      isTrimmed = true;
    }
    return Pair.create(value, isTrimmed);
  }

  @Override
  public void computePresentation(@NotNull final XValueNode node, @NotNull final XValuePlace place) {
    Icon icon;
    StringBuilder type = new StringBuilder();

    // Objects show their class name, arrays and resources a localized label, and other primitives
    // no type text at all.
    if (myProperty.isObject()) {
      icon = AllIcons.Debugger.Value;
      type.append(myProperty.getClassName());
    } else if (myProperty.isArray()) {
      icon = AllIcons.Debugger.Db_array;
      type.append(PhpBundle.message("debug.type.array"));
    } else if (myProperty.isResource()) {
      icon = AllIcons.Debugger.Db_primitive;
      type.append(PhpBundle.message("debug.type.resource"));
    } else {
      icon = AllIcons.Debugger.Db_primitive;
    }

    // Outside tooltips, and only when the show-addresses setting is on, the type becomes its text
    // followed by '@' and the property's address.
    if ((place != XValuePlace.TOOLTIP) &&
        (PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState().isXDebugShowAddresses())) {
      String address = myProperty.getAddress();

      if (address != null) {
        type.append('@').append(address);
      }
    }

    final Pair<String, Boolean> value = getValue();
    // An empty type is passed as null, so no type text is shown.
    final String typePresentation = type.length() > 0 ? type.toString() : null;
    final Boolean isTrimmed = value.second;
    final String valuePresentation = value.first;

    // A complete but over-long string is already fully known, so an immediate evaluator serves it
    // without any request.
    if (valuePresentation.length() > XValueNode.MAX_VALUE_LENGTH && !isTrimmed) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }

    node.setPresentation(icon, createPresentation(valuePresentation, typePresentation, myProperty), myProperty.hasChildren());

    // For trimmed text the full value is fetched by evaluating this value's expression, and the
    // raw value of the response goes to the callback.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(@NotNull final XFullValueEvaluationCallback callback) {
          final PhpdbgConnection connection = myDebugProcess.getConnection();
          if (connection == null) {
            callback.errorOccurred(PhpBundle.message("debug.error"));
            return;
          }
          String expression = getEvaluationExpression();
          // A request is sent only for a non-empty expression.
          if (StringUtil.isNotEmpty(expression)) {
            connection.send(new PhpdbgEvaluateRequest(expression), new PhpdbgEvaluateResponseHandler() {
              @Override
              public void onEvalSuccess(@NotNull PhpdbgProperty message) {
                callback.evaluated(message.getLoadedRawValue());
              }

              @Override
              public void onEvalError(@NotNull String errorResponse) {
                callback.errorOccurred(errorResponse);
              }
            });
          }
        }
      });
    }
  }

   /**
    * Prefers the name override, then the property's short name, and falls back to a localized
    * placeholder with a warning.
    */
   public String getName() {
    String name = (myNameOverride != null) ? myNameOverride : myProperty.getShortName();
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName());
      name = PhpBundle.message("unnamed.variable");
    }
    return name;
  }

  /**
   * A zero child count closes the node with an empty list; otherwise the loaded children are the
   * first batch, on page 1 if any were loaded, else page 0.
   */
  public void computeChildren(@NotNull XCompositeNode node) {
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
    } else {
      List<PhpdbgProperty> loadedChildren = myProperty.getLoadedChildren();
      appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
    }
  }

  /**
   * Adds one batch of children and tracks how many have been reported against the property's child
   * count, marking the list complete only when they match. With a child count of 3 and 2 loaded
   * children, reported becomes 2 and the node is told more may follow.
   */
  private void appendChildren(XCompositeNode node, List<PhpdbgProperty> properties, int page, int reported) {
    int childCount = myProperty.getChildCount();

    // An empty batch after the first page closes the list; on page 0 it falls through to the check
    // for remaining children.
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
      XValueChildrenList children = new XValueChildrenList();

      for (PhpdbgProperty child : properties) {
        // Uninitialized children are not shown, yet the whole batch size still counts toward
        // reported.
        if (child.isInitialized()) {
          // Each child takes this value's full name as its parent path and inherits whether this
          // value is an array.
          PhpdbgValue value = new PhpdbgValue(myDebugProcess, myStackDepth, child, null, getFullName(), myProperty.isArray(), null);

          children.add(value.getName(), value);
        }
      }

      reported += properties.size();

      if (reported > childCount) {
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }

      node.addChildren(children, reported == childCount);
    }

    // When children remain and there is no connection, the list is closed empty.
    if (reported < childCount) {
      final int _reported = reported;
      final PhpdbgConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

    }
  }

  /**
   * Uses the override, then the property's own full name, and otherwise composes one from the
   * parent path. Under array parent "arr", short name 0 gives arr[0] and key gives arr['key'];
   * under object parent "obj", x gives obj->x; with an empty parent it is just x.
   */
  private String getFullName() {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }

    String fullName = myProperty.getFullName();

    if (fullName == null) {
      String shortName = myProperty.getShortName();

      if (myParentIsArray) {
        // Array children can only be addressed through a known parent path.
        LOG.assertTrue(myParentFullName != null);

        String arrayKey = (XdebugUtil.isInteger(shortName)) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);

        fullName = myParentFullName + "[" + arrayKey + "]";
      }
      else {
        fullName = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + ARROW : "") + shortName;
      }
    }

    return fullName;
  }

  /**
   * Constants are named bare; variables get a leading "$", turning arr[0] into $arr[0].
   */
  @Override
  @Nullable
  public String getEvaluationExpression() {
    final String fullName = getFullName();
    return myProperty.isConstant() ? fullName : "$" + fullName;
  }

  public XValueModifier getModifier() {
    if (myProperty.isArray() || myProperty.isObject()) {
      return null;
    }

    final String fullName = getFullName();

    if (fullName == null) {
      return null;
    }

    return null;
  }

  /**
   * Read by computePresentation, which appends it to the type text when addresses are shown.
   */
  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }
}
