/*
 * Wraps one Xdebug DBGp property as a node in the IDE debugger tree. It builds the node's icon,
 * type label and shown text from data the property already holds. It loads children page by page
 * and builds the PHP expression that names the value. Full strings, further child pages and edits
 * are sent over the connection as PropertyValueRequest, PropertyGetRequest and PropertySetRequest,
 * whose handlers answer through the IDE callbacks. Each child is built with this value's full name
 * as its parent name, and stack depth and context id pass unchanged into every request and child.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.ui.DebuggerIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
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

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugValue extends XValue {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.debugger.XdebugValue");

  @NotNull private final PhpDebugProcess<XdebugConnection> myDebugProcess;
  /**
   * Frame depth and context id that locate this variable on the engine side; every request made
   * for this value or its children carries them.
   */
  private final int myStackDepth, myContextId;
  @NotNull private final DbgpProperty myProperty;
  /**
   * When set, shown instead of the property's short name.
   */
  @Nullable private final String myNameOverride;
  /**
   * Full name of the enclosing value, used by getFullName when the engine gave this property no
   * full name.
   */
  @Nullable private final String myParentFullName;
  /**
   * When set, getFullName returns it without looking at the property or parent.
   */
  @Nullable private final String myFullNameOverride;
  /**
   * Chooses bracket syntax over "->" when getFullName builds the name from the parent.
   */
  private final boolean myParentIsArray;
  private static final String ARROW = "->";

  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth, int contextId,
                     @NotNull DbgpProperty property,
                     @Nullable String nameOverride, @Nullable String parentFullName, boolean parentIsArray, @Nullable String fullNameOverride) {
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myContextId = contextId;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
  }

  /**
   * Top-level form with no overrides and no parent, so getFullName uses the property's full name
   * or else its bare short name.
   */
  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess, int stackDepth, int contextId,
                     @NotNull DbgpProperty property) {
    this(debugProcess, stackDepth, contextId, property, null, null, false, null);
  }

  /**
   * Returns the display text and whether it is shorter than the engine's value. Booleans, arrays,
   * objects and null are never marked trimmed. For other types, a value the engine sized at 5000
   * with only 1024 loaded gives trimmed = true.
   */
  private Pair<String,Boolean> getValue() {
    if (myProperty.isBoolean()) {
      boolean booleanValue = DbgpUtil.toBoolean(myProperty.getLoadedRawValue());
      return Pair.create(booleanValue ? "true" : "false", Boolean.FALSE);
    }
    if (myProperty.isArray() || myProperty.isObject()) {
      return Pair.create(PhpBundle.message("debug.composite.value.presentation", myProperty.getChildCount()), Boolean.FALSE);
    }
    if (myProperty.isNull()) {
      return Pair.create("null", Boolean.FALSE);
    }
    boolean isTrimmed = false;
    // Project setting that decodes the raw value bytes here and in the full-value and set requests
    // below.
    String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
    Pair<String, Integer> valueAndSize = myProperty.getLoadedValue(encoding);
    String value = valueAndSize.first;
    // second is the loaded size, compared against the full size the engine reported.
    if (valueAndSize.second < myProperty.getValueSize()) {
      isTrimmed = true;
    }
    return Pair.create(value, isTrimmed);
  }

  @Override
  public void computePresentation(final @NotNull XValueNode node, final @NotNull XValuePlace place) {
    StringBuilder type = new StringBuilder();
    final Icon icon;
    if (myProperty.isObject()) {
      icon = DebuggerIcons.VALUE_ICON;
      type.append(myProperty.getClassName());
    } else if (myProperty.isArray()) {
      icon = DebuggerIcons.ARRAY_VALUE_ICON;
      type.append(PhpBundle.message("debug.type.array"));
    } else if (myProperty.isResource()) {
      icon = DebuggerIcons.PRIMITIVE_VALUE_ICON;
      type.append(PhpBundle.message("debug.type.resource"));
    } else {
      icon = DebuggerIcons.PRIMITIVE_VALUE_ICON;
    }
    if (place != XValuePlace.TOOLTIP && PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState().isXDebugShowAddresses()) {
      String address = myProperty.getAddress();
      if (address != null) {
        type.append('@').append(address);
      }
    }
    final Pair<String, Boolean> value = getValue();
    // An empty builder becomes null, so plain scalars show no type label.
    final String typePresentation = type.length() > 0 ? type.toString() : null;
    final Boolean isTrimmed = value.second;
    final String rawValuePresentation = value.first;
    final String valuePresentation;
    // Shown text is capped at 100 characters. A 250-character value that is not trimmed shows its
    // first 100, and because the whole text is already local, an ImmediateFullValueEvaluator
    // serves it without a request.
    if (rawValuePresentation.length() > 100) {
      valuePresentation = rawValuePresentation.substring(0, 100);
      if (!isTrimmed) {
        node.setFullValueEvaluator(new ImmediateFullValueEvaluator(rawValuePresentation));
      }
    }
    else {
      valuePresentation = rawValuePresentation;
    }
    final boolean hasChildren = myProperty.hasChildren();
    if (myProperty.isString()) {
      // Strings pass StringUtil.QUOTER so the node shows them quoted.
      node.setPresentation(icon, typePresentation, valuePresentation, StringUtil.QUOTER, hasChildren);
    }
    else {
      node.setPresentation(icon, typePresentation, valuePresentation, hasChildren);
    }
    // A trimmed value gets an evaluator that asks the engine for the whole value from offset 0 up
    // to the reported size. Only this evaluator is set for it, because the branch above skips
    // trimmed values.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(final @NotNull XFullValueEvaluationCallback callback) {
          final XdebugConnection connection = myDebugProcess.getConnection();
          // Without a connection no request can be sent, so the callback gets a generic error.
          if (connection == null) {
            callback.errorOccurred(PhpBundle.message("debug.error"));
            return;
          }
          connection.send(new PropertyValueRequest(getFullName(), myStackDepth, myContextId, 0, myProperty.getValueSize()), new DbgpResponseHandler<PropertyValueResponse>() {
            @Override
            public void onSuccessResponse(@NotNull PropertyValueResponse message) {
              final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
              try {
                // Decoded with the same project encoding; an unsupported encoding is reported
                // through the callback.
                String fullValue = message.getValue(encoding);
                callback.evaluated(fullValue);
              }
              catch (UnsupportedEncodingException e) {
                callback.errorOccurred(e.getMessage());
              }
            }

            @Override
            public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
              callback.errorOccurred(errorResponse.getErrorMessage());
            }
          });
        }
      });
    }
  }

  @Override
  public String getName() {
    // Falls back to a bundle placeholder when both names are null, and logs the full name for
    // diagnosis.
    String name = myNameOverride != null ? myNameOverride : myProperty.getShortName();
    if (name == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName());
      name = PhpBundle.message("unnamed.variable");
    }
    return name;
  }

  @Override
  public void computeChildren(final @NotNull XCompositeNode node) {
    // A zero child count finishes the node at once with no request.
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
    }
    else {
      List<DbgpProperty> loadedChildren = myProperty.getLoadedChildren();
      // The page argument is the next page to request: 1 when page 0 came preloaded, 0 when
      // nothing was loaded.
      appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
    }
  }

  /**
   * Adds one page of children and, while fewer than the child count have arrived, requests the
   * next page and calls itself again from the handler. For 70 children with 32 preloaded, page 1
   * brings reported to 64 and page 2, holding 6, brings it to 70, which finishes the node without
   * another request.
   */
  private void appendChildren(final XCompositeNode node, final List<DbgpProperty> properties, final int page, int reported) {
    int childCount = myProperty.getChildCount();
    // An empty list on page 0 means nothing was preloaded, so it falls through to request page 0.
    // An empty later page ends paging even if the count is short.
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
      for (DbgpProperty child : properties) {
        // Uninitialized children are left out, yet the line below still counts them toward
        // reported.
        if (child.isInitialized()) {
          // The child gets this value's full name and array flag so its own getFullName can build
          // the right syntax.
          XdebugValue value = new XdebugValue(myDebugProcess, myStackDepth, myContextId, child, null, getFullName(), myProperty.isArray(), null);
          children.add(value.getName(), value);
        }
      }
      reported += properties.size();
      if (reported > childCount) {
        LOG.warn("Too much children reported: " + reported + " out of " + childCount);
      }
      // The node is marked finished once the running count reaches the child count.
      // An overshoot is logged and also finishes the node, since no further page is requested
      // when reported is no longer below childCount.
      node.addChildren(children, reported >= childCount);
    }
    if (reported < childCount) {
      // Effectively final copy so the anonymous handler can capture the running total.
      final int totalReported = reported;
      final XdebugConnection connection = myDebugProcess.getConnection();
      if (connection == null) {
        // With the connection gone, the node is closed empty rather than left waiting.
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
      connection.send(new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page), new DbgpResponseHandler<PropertyGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull PropertyGetResponse message) {
          final DbgpProperty property = message.getProperty();
          // The next call continues with the following page number and the total so far.
          appendChildren(node, property.getLoadedChildren(), page + 1, totalReported);
        }

        @Override
        public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
          // An error response stops paging and shows the message on the node.
          node.setErrorMessage(errorResponse.getErrorMessage());
        }
      });
    }
  }

  /**
   * Examples: parent $arr as array with short name 3 gives $arr[3]; short name key gives
   * $arr['key']; parent $obj as object with prop gives $obj->prop; an empty parent name gives the
   * bare short name.
   */
  private String getFullName() {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }
    String fullName = myProperty.getFullName();
    if (fullName == null) {
      String shortName = myProperty.getShortName();
      if (myParentIsArray) {
        // The array branch needs a parent name, which appendChildren always passes for children.
        LOG.assertTrue(myParentFullName != null);
        String arrayKey = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);
        fullName = myParentFullName + "[" + arrayKey + "]";
      } else {
        fullName = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + ARROW : "") + shortName;
      }
    }
    return fullName;
  }

  /**
   * The expression the IDE reevaluates for this node is the same name used in DBGp requests.
   */
  @Override
  public @Nullable String getEvaluationExpression() {
    return getFullName();
  }

  @Override
  public XValueModifier getModifier() {
    // Arrays and objects get no modifier, so the IDE offers no edit for them.
    if (myProperty.isArray() || myProperty.isObject()) {
      // not settable
      return null;
    }
    final String fullName = getFullName();
    if (fullName == null) return null;
    return new XValueModifier() {
      @Override
      public void setValue(final @NotNull String expression, final @NotNull XModificationCallback callback) {
        final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
        final XdebugConnection connection = myDebugProcess.getConnection();
        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }
        // Sends the user's expression with the project encoding. SetResponse reports failure as a
        // flag, separately from an error response.
        PropertySetRequest propertySetRequest = new PropertySetRequest(fullName, myContextId, myStackDepth, expression, encoding);
        connection.send(propertySetRequest, new DbgpResponseHandler<SetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull SetResponse message) {
            if (message.isSuccess()) {
              callback.valueModified();
            }
            else {
              callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
            }
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            callback.errorOccurred(errorResponse.getErrorMessage());
          }
        });
      }

      @Override
      public String getInitialValueEditorText() {
        // Starts from getValue, so a trimmed string begins the editor with only its loaded part;
        // strings are quoted for editing.
        String value = getValue().first;
        if (myProperty.isString()) {
          return StringUtil.QUOTER.fun(value);
        }
        return value;
      }

    };
  }

  /**
   * Raw engine address, the same one appended to the type label when that option is on.
   */
  @Nullable
  public String getAddress() {
    return myProperty.getAddress();
  }
}
