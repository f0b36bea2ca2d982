/*
 * Adapts a DbgpProperty to the IntelliJ debugger tree. It builds the node's icon, type label and
 * value text, loads children page by page over the Xdebug connection, fetches the full text of
 * trimmed values on demand and edits scalar values. Every request is addressed by the expression
 * from getFullName, plus the stack depth and context id fixed at construction. Child values
 * inherit those and receive this value's full name as their parent, so they can build their own
 * expressions. Requests are asynchronous and results arrive in response handlers; a missing
 * connection is reported as an error or an empty child list.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.icons.AllIcons;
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
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.debugger.XdebugValue");

    @NotNull
    private final PhpDebugProcess<XdebugConnection> myDebugProcess;
    private final int myStackDepth;
    private final int myContextId;

    @NotNull
    private final DbgpProperty myProperty;

    /**
     * When set, shown as the name instead of the property's short name.
     */
    @Nullable
    private final String myNameOverride;
    /**
     * Expression of the enclosing value, used to build this value's expression when the property
     * has no fullname attribute.
     */
    @Nullable
    public final String myParentFullName;
    /**
     * When set, getFullName returns it ahead of anything derived from the property.
     */
    @Nullable
    private final String myFullNameOverride;
    /**
     * When true, the short name becomes a bracketed array key after the parent; otherwise it is
     * joined to the parent with ->.
     */
    private final boolean myParentIsArray;

    private static final String ARROW = "->";

    public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess, final int stackDepth, final int contextId,
                       @NotNull final DbgpProperty property) {
        // A root value has no overrides and no parent, so getFullName relies on the property's own
        // fullname or short name.
        this(debugProcess, stackDepth, contextId, property, null, null, false, null);
    }

    public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess, final int stackDepth, final int contextId,
                       @NotNull DbgpProperty property, @Nullable String nameOverride, @Nullable String parentFullName, boolean isParentArray,
                       @Nullable String fullNameOverride) {
        myDebugProcess = debugProcess;
        myStackDepth = stackDepth;
        myContextId = contextId;
        myProperty = property;
        myNameOverride = nameOverride;
        myParentFullName = parentFullName;
        myParentIsArray = isParentArray;
        myFullNameOverride = fullNameOverride;
    }

    // return value and trimmed state
    private Pair<String, Boolean> getValue() {
        if (myProperty.isBoolean()) {
            // Booleans arrive as raw text that DbgpUtil.toBoolean interprets, and they are never
            // marked trimmed.
            final boolean b = DbgpUtil.toBoolean(myProperty.getLoadedRawValue());
            return Pair.create(b ? "true" : "false", false);
        }
        else if (myProperty.isArray() || myProperty.isObject()) {
            // Arrays and objects show a bundle message built from numchildren rather than their
            // contents.
            return Pair.create(PhpBundle.message("debug.composite.value.presentation", myProperty.getChildCount()), false);
        }
        else if (myProperty.isNull()) {
            return Pair.create("null", false);
        }
        else {
            boolean isTrimmed = false;
            // The project's debug output encoding is the charset used to decode base64 values into
            // text.
            final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
            final Pair<String, Integer> valueAndSize = myProperty.getLoadedValue(encoding);
            final String value = valueAndSize.first;
            // A value is trimmed when fewer units were loaded than the size attribute states. For
            // example, 512 bytes loaded of a 2000-byte string is trimmed. A size attribute of 0 or
            // absent never marks trimming.
            if (valueAndSize.second < myProperty.getValueSize()) {
                isTrimmed = true;
            }
            return Pair.create(value, isTrimmed);
        }
    }

    @Override
    public void computePresentation(@NotNull final XValueNode node, @NotNull final XValuePlace place) {
        Icon icon;
        StringBuilder type = new StringBuilder();
        // The type label is the class name for objects and a bundle text for arrays and resources.
        // It stays empty for every other type.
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

        // The address is appended as @address only outside tooltips, and only when the project
        // setting to show addresses is on.
        if (place != XValuePlace.TOOLTIP && PhpProjectDebugConfiguration.getInstance(myDebugProcess.getSession().getProject()).getState()
            .isXDebugShowAddresses()) {
            final String address = myProperty.getAddress();
            if (address != null) {
                type.append('@').append(address);
            }
        }

        final Pair<String, Boolean> value = getValue();
        // An empty label is passed as null, so no type text is shown.
        String typePresentation = type.length() > 0 ? type.toString() : null;
        boolean isTrimmed = value.second;
        String valuePresentation = value.first;
        // A long value that was not trimmed already holds its full text, so an evaluator that
        // returns that text directly is enough. This branch and the trimmed branch below exclude
        // each other, so at most one evaluator is set.
        if (valuePresentation.length() > 100 && !isTrimmed) {
            node.setFullValueEvaluator(new ImmediateFullValueEvaluator(valuePresentation));
        }
        node.setPresentation(icon, PhpDebugUtil.createPresentation(valuePresentation, typePresentation, myProperty), myProperty.hasChildren());

        // A trimmed value gets an evaluator that asks the debugger for the whole value, and only
        // when the user requests it.
        if (isTrimmed) {
            node.setFullValueEvaluator(new XFullValueEvaluator() {
                @Override
                public void startEvaluation(@NotNull final XFullValueEvaluationCallback callback) {
                    final XdebugConnection connection = myDebugProcess.getConnection();
                    if (connection == null) {
                        callback.errorOccurred(PhpBundle.message("debug.error"));
                        return;
                    }
                    // The request is addressed by this value's expression, stack depth and context
                    // id, and carries 0 and the recorded size of the value.
                    connection.send(new PropertyValueRequest(getFullName(), myStackDepth, myContextId, 0, myProperty.getValueSize()),
                                    new DbgpResponseHandler<PropertyValueResponse>() {
                                        @Override
                                        public void onSuccessResponse(@NotNull final PropertyValueResponse message) {
                                            // The encoding is read again when the reply arrives,
                                            // so a setting changed in the meantime still applies.
                                            final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
                                            try {
                                                final String fullValue = message.getValue(encoding);
                                                callback.evaluated(fullValue);
                                            }
                                            catch (UnsupportedEncodingException e) {
                                                callback.errorOccurred(e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                                            callback.errorOccurred(errorResponse.getErrorMessage());
                                        }
                                    });
                }
            });
        }
    }

    public String getName() {
        // When neither an override nor a short name exists, it logs a warning and falls back to a
        // bundle placeholder, so the tree never gets a null name.
        String name = myNameOverride != null ? myNameOverride : myProperty.getShortName();
        if (name == null) {
            LOG.warn("Null property name, fullName=" + myProperty.getFullName());
            name = PhpBundle.message("unnamed.variable");
        }
        return name;
    }

    @Override
    public void computeChildren(@NotNull final XCompositeNode node) {
        // A numchildren of 0 completes the node at once, without any request.
        if (myProperty.getChildCount() == 0) {
            node.addChildren(XValueChildrenList.EMPTY, true);
        }
        else {
            final List<DbgpProperty> loadedChildren = myProperty.getLoadedChildren();
            // the first page is already loaded unless no children came with the property
            appendChildren(node, loadedChildren, loadedChildren.isEmpty() ? 0 : 1, 0);
        }
    }

    /**
     * Adds one page of children, then requests the next page while fewer than numchildren have
     * been counted, recursing from each response. page is the page number to request next, and
     * reported is the running count. Example, with numchildren 70 and 32 children per page: the
     * children loaded with the property give reported 32, and page 1 is requested. Its 32 children
     * make 64, and page 2 is requested. Its 6 children make 70, so the node is marked complete and
     * no further request is sent.
     */
    private void appendChildren(final XCompositeNode node,
                                final List<DbgpProperty> children,
                                final int page,
                                int reported) {

        final int childCount = myProperty.getChildCount();

        // An empty list on page 0 means no children came with the property, so control falls
        // through and requests page 0. An empty later page ends the listing, even when fewer than
        // numchildren were received.
        if (children.isEmpty()) {
            if (page > 0) {
                if (reported < childCount) {
                    LOG.warn("Not all children reported: " + reported + " out of " + childCount);
                }

                node.addChildren(XValueChildrenList.EMPTY, true);
                return;
            }
        }
        else {
            final XValueChildrenList childrenList = new XValueChildrenList();
            for (DbgpProperty child : children) {
                // Uninitialized children are left out of the tree, but they are still counted in
                // reported below.
                if (child.isInitialized()) {
                    // Each child inherits this value's stack depth and context id and gets this
                    // value's full name as its parent. isArray decides whether the child's own
                    // name uses bracket or arrow syntax.
                    final XdebugValue variable = new XdebugValue(myDebugProcess, myStackDepth, myContextId, child, null, getFullName(),
                                                                 myProperty.isArray(), null);
                    childrenList.add(variable.getName(), variable);
                }
            }

            reported += children.size();

            if (reported > childCount) {
                LOG.warn("Too much children reported: " + reported + " out of " + childCount);
            }

            // The node is marked complete once the count reported so far reaches or exceeds
            // numchildren, since no further page is requested then.
            node.addChildren(childrenList, reported >= childCount);
        }

        if (reported < childCount) {
            // A final copy of reported is made so the anonymous handler can capture it.
            final int totalReported = reported;
            final XdebugConnection connection = myDebugProcess.getConnection();
            if (connection == null) {
                // Without a connection the node is closed as complete with no more children.
                node.addChildren(XValueChildrenList.EMPTY, true);
                return;
            }
            connection.send(new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page),
                            new DbgpResponseHandler<PropertyGetResponse>() {
                                @Override
                                public void onSuccessResponse(@NotNull final PropertyGetResponse message) {
                                    final DbgpProperty property = message.getProperty();
                                    appendChildren(node, property.getLoadedChildren(), page + 1, totalReported);
                                }

                                @Override
                                public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                                    // A failed page sets an error on the node, and no further
                                    // pages are requested.
                                    node.setErrorMessage(errorResponse.getErrorMessage());
                                }
                            });
        }
    }

    /**
     * Builds the PHP expression that addresses this value: the override first, then the property's
     * fullname, and otherwise one derived from the parent and the short name. For example, parent
     * $arr with key 3 gives $arr[3] and key foo gives $arr['foo']. A non-array parent $obj with
     * name bar gives $obj->bar. An empty or absent parent gives just the short name.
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
                // integer keys are used as is, other keys are quoted
                final String arrayKey = XdebugUtil.isInteger(shortName) ? shortName : StringUtil.SINGLE_QUOTER.fun(shortName);
                fullName = myParentFullName + "[" + arrayKey + "]";
            }
            else {
                fullName = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + ARROW : "") + shortName;
            }
        }

        return fullName;
    }

    @Override
    public @Nullable String getEvaluationExpression() {
        return getFullName();
    }

    @Override
    public XValueModifier getModifier() {
        // Arrays and objects cannot be edited, and neither can a value without an addressing
        // expression. In both cases null is returned, so no editor is offered.
        if (myProperty.isArray() || myProperty.isObject()) {
            return null;
        }
        final String fullName = getFullName();
        if (fullName == null) {
            return null;
        }
        return new XValueModifier() {
            @Override
            public void setValue(@NotNull final String expression, @NotNull final XModificationCallback callback) {
                final String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
                final XdebugConnection connection = myDebugProcess.getConnection();
                if (connection == null) {
                    callback.errorOccurred(PhpBundle.message("debug.error"));
                    return;
                }
                // This call passes the context id before the stack depth, the reverse of the order
                // used for PropertyGetRequest and PropertyValueRequest.
                final PropertySetRequest propertySetRequest = new PropertySetRequest(fullName, myContextId, myStackDepth, expression, encoding);
                connection.send(propertySetRequest, new DbgpResponseHandler<SetResponse>() {
                    @Override
                    public void onSuccessResponse(@NotNull final SetResponse message) {
                        // A reply that is not an error response can still report failure; that
                        // case is shown as the cannot-modify message.
                        if (message.isSuccess()) {
                            callback.valueModified();
                        }
                        else {
                            callback.errorOccurred(PhpBundle.message("debug.error.cannot.modify.value"));
                        }
                    }

                    @Override
                    public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
                        callback.errorOccurred(errorResponse.getErrorMessage());
                    }
                });
            }

            @Override
            public String getInitialValueEditorText() {
                // Strings are escaped and wrapped in double quotes for the editor. Other scalars
                // are shown as their plain text, for example 42 or true.
                final String value = getValue().first;
                if (myProperty.isString()) {
                    return StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(value));
                }
                return value;
            }
        };
    }

    @Nullable
    public String getAddress() {
        // Null when the property has no address attribute.
        return myProperty.getAddress();
    }

}
