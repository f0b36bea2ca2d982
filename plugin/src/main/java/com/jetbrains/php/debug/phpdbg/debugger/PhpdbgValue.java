/*
 * Presents one debugger property as a node in the IDE's variables tree, with an icon, a type
 * label, a text value and child nodes built from the property's already loaded children. Each
 * child is a new PhpdbgValue that keeps the stack depth and receives this node's full name and
 * whether this node is an array. getFullName uses these to rebuild a PHP access path such as
 * arr['k'] or obj->x. That path, prefixed with '$' unless the property is a constant, is sent back
 * through the connection to fetch the whole text of a string that was shown cut short. Paging
 * progress in appendChildren lives only in its arguments, not in fields.
 */
package com.jetbrains.php.debug.phpdbg.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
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
  /**
   * The logger uses the Xdebug value class's category, so warnings from here are filed under that
   * name.
   */
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.debugger.XdebugValue");
  private static final String ARROW = "->";
  /**
   * Prefix for getFullName when this property has no full name of its own; the three-argument
   * constructor leaves it null.
   */
  @Nullable public final String myParentFullName;
  @NotNull private final PhpDebugProcess<PhpdbgConnection> myDebugProcess;
  /**
   * Passed unchanged to every child value.
   */
  private final int myStackDepth;
  @NotNull private final PhpdbgProperty myProperty;
  @Nullable private final String myNameOverride;
  @Nullable private final String myFullNameOverride;
  /**
   * Chooses the bracket form over the arrow form when getFullName builds a name.
   */
  private final boolean myParentIsArray;

  public PhpdbgValue(@NotNull PhpDebugProcess<PhpdbgConnection> debugProcess, int stackDepth, @NotNull PhpdbgProperty property) {
    this(debugProcess, stackDepth, property, null, null, false, null);
  }

  public PhpdbgValue(@NotNull PhpDebugProcess<PhpdbgConnection> debugProcess, int stackDepth, @NotNull PhpdbgProperty property,
                   @Nullable String nameOverride, @Nullable String parentFullName, boolean parentIsArray, @Nullable String fullNameOverride) {
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
  }

  /**
   * Returns the display text and whether it is truncated. Booleans, composites (shown as a
   * child-count message) and null are never truncated. Other values are decoded with the project's
   * debug output encoding.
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

    final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
    Pair<String, Integer> valueAndSize = myProperty.getLoadedValue(encoding);
    String value = valueAndSize.first;
    boolean isTrimmed = false;
    // The loaded text is marked trimmed when fewer bytes were loaded than the full size, for
    // example 1024 loaded of 5000 gives true.
    if (valueAndSize.second < myProperty.getValueSize()) {
      isTrimmed = true;
    }
    return Pair.create(value, isTrimmed);
  }

  /**
   * Builds the type label from the class name, the array label or the resource label; other
   * primitives start with an empty label.
   */
  public void computePresentation(@NotNull final XValueNode node, @NotNull XValuePlace place) {
    Icon icon;
    StringBuilder type = new StringBuilder();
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

    // Tooltips never show the address suffix, even when the option is on.
    if (place != XValuePlace.TOOLTIP) {
      final Project project = myDebugProcess.getSession().getProject();
      if (PhpProjectDebugConfiguration.getInstance(project).getState().isXDebugShowAddresses()) {
        final String address = myProperty.getAddress();
        if (address != null) {
          type.append('@').append(address);
        }
      }
    }

    Pair<String, Boolean> value = getValue();

    // An empty builder becomes null, so a plain primitive with no address shows no type label at
    // all.
    String typePresentation = type.length() > 0 ? type.toString() : null;
    Boolean isTrimmed = value.second;
    String valuePresentation = value.first;
    // A complete value longer than 1000 characters gets an evaluator that already holds the text.
    // Trimmed values never take this branch; they get the remote evaluator below instead.
    if (valuePresentation.length() > 1000 && !isTrimmed) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
    }

    node.setPresentation(icon, createPresentation(valuePresentation, typePresentation, myProperty), myProperty.hasChildren());

    // The full text is fetched by evaluating this value's expression again on the debuggee.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(@NotNull final XFullValueEvaluationCallback callback) {
          PhpdbgConnection connection = myDebugProcess.getConnection();
          // Without a live connection the request fails at once instead of waiting.
          if (connection == null) {
            callback.errorOccurred(PhpBundle.message("debug.error"));
            return;
          }

          String expression = getEvaluationExpression();
          if (StringUtil.isNotEmpty(expression)) {
            connection.send(new PhpdbgEvaluateRequest(expression), new PhpdbgEvaluateResponseHandler() {
              @Override
              public void onEvalSuccess(@NotNull PhpdbgProperty message) {
                // The evaluated property's raw value becomes the full text shown to the user.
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
   * The override wins; otherwise the short name is used, and a missing name becomes a localized
   * placeholder after a warning.
   */
  public String getName() {
    String name = myNameOverride != null ? myNameOverride : myProperty.getShortName();
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName());
      name =  PhpBundle.message("unnamed.variable");
    }

    return name;
  }

  /**
   * A zero child count closes the node immediately. Otherwise paging starts at page 1 if children
   * are already loaded, or at page 0 if none are.
   */
  public void computeChildren(@NotNull XCompositeNode node) {
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    List<PhpdbgProperty> loadedChildren = myProperty.getLoadedChildren();
    appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
  }

  /**
   * The reported argument counts the children delivered so far. For example, with 10 children and
   * 4 loaded, reported becomes 4 and the batch is added as not final.
   */
  private void appendChildren(final XCompositeNode node,
                              final List<PhpdbgProperty> properties,
                              final int page,
                              int reported) {
    int childCount = myProperty.getChildCount();

    // An empty list on page 0 is not final by itself and falls through to the connection check
    // below.
    if (properties.isEmpty()) {
      if (page > 0) {
        if (reported < childCount) {
          LOG.warn("Not all children reported: " + reported + " out of " + childCount);
        }

        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
    } else {
      XValueChildrenList children = new XValueChildrenList();
      for (PhpdbgProperty child : properties) {
        // Uninitialized children get no node but still count toward reported, because reported
        // grows by the full list size.
        if (child.isInitialized()) {
          PhpdbgValue value = new PhpdbgValue(myDebugProcess, myStackDepth, child, null, getFullName(), myProperty.isArray(), null);
          children.add(value.getName(), value);
        }
      }

      reported += properties.size();
      if (reported > childCount) {
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }

      // The node is final once reported reaches the child count, over-reporting included.
      node.addChildren(children, reported >= childCount);
    }

    if (reported < childCount) {
      final int p = reported;
      PhpdbgConnection connection = myDebugProcess.getConnection();
      // With no connection, no more children can be fetched, so an empty final batch closes the
      // node.
      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
      }
    }
  }

  /**
   * The override wins, then the property's own full name. Otherwise the name is built from the
   * parent. Under array parent "arr", key "0" gives arr[0] and key "k" gives arr['k']. Under
   * object parent "obj", "x" gives obj->x. With no parent, the short name alone is used.
   */
  @Nullable
  private String getFullName() {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    } else {
      String fullName = myProperty.getFullName();
      if (fullName == null) {
        String shortName = myProperty.getShortName();
        if (myParentIsArray) {
          // Children of arrays are expected to carry their parent's full name, and this asserts
          // it.
          LOG.assertTrue(myParentFullName != null);
          shortName = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);
          fullName = myParentFullName + "[" + shortName + "]";
        } else {
          String separator;
          if (StringUtil.isNotEmpty(myParentFullName)) {
            separator = myParentFullName + ARROW;
          } else {
            separator = "";
          }
          fullName = separator + shortName;
        }
      }
      return fullName;
    }
  }

  /**
   * Constants are evaluated by their bare name; all other properties get a leading '$', so
   * "arr['k']" becomes "$arr['k']".
   */
  @Nullable
  public String getEvaluationExpression() {
    String fullName = getFullName();
    return myProperty.isConstant() ? fullName : '$' + fullName;
  }

  public XValueModifier getModifier() {
    if (!myProperty.isArray() && !myProperty.isObject()) {
      String fullName = getFullName();
      if (fullName == null) {
        return null;
      }
      else {
        return null;
      }
    }

    return null;
  }

  /**
   * Exposes the property's address, the same value that is appended after '@' in the type label.
   */
  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }
}
