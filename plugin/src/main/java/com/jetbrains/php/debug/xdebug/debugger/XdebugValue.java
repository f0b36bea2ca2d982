/*
 * Wraps one Xdebug DBGp property as a node in the debugger tree. It renders the value text, a type
 * label and an icon, fetches the untrimmed value on demand, pages in children over the debugger
 * connection, and builds the expression used to evaluate or modify the value. computePresentation
 * drives rendering and may attach one full-value evaluator: an immediate one for long text, a
 * "navigate" link resolved off the UI thread, or a remote fetch for trimmed values. For objects it
 * may also start a __toString evaluation whose result later replaces the text. Child values
 * inherit the stack depth, context id and this value's full name, so nested names compose as
 * parent[key], parent->name or parent::name.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.ImmediateFullValueEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueModifier;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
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
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Every field except the navigation line is fixed at construction. The stack depth and context id
 * go unchanged into each DBGp request and each child value, so every request addresses the frame
 * and context this value was read from.
 */
public final class XdebugValue extends PhpNavigatableValue {
  private static final Logger LOG = Logger.getInstance(XdebugValue.class);
  /**
   * Class name the debugger reports for anonymous classes; calculateType keeps it as it is instead
   * of converting it to a fully qualified name.
   */
  private static final String ANONYMOUS_CLASS = "class@anonymous";
  /**
   * Joins a class to a static member in composed full names, and a class to a method name when
   * getPossibleElementRef builds a callback reference.
   */
  public static final String STATIC_SEPARATOR = "::";
  /**
   * Number of elements shown in the one-line preview of an array whose loaded elements share one
   * primitive type; the remaining count is summarized as "+N more".
   */
  public static final int ARRAY_CHILDREN_LIMIT = 5;

  @NotNull
  private final PhpDebugProcess<XdebugConnection> myDebugProcess;
  private final int myStackDepth;
  private final int myContextId;
  @NotNull
  private final DbgpProperty myProperty;
  /**
   * When non-null, getName returns this instead of the property's short name, and so do
   * getShortName and getPresentableName.
   */
  @Nullable
  private final String myNameOverride;
  /**
   * When non-null, getFullName returns this for both display and evaluation, and the name is never
   * composed from the parent.
   */
  @Nullable
  private final String myFullNameOverride;
  /**
   * Read only by evaluateFullValue: in context 1 it makes the full-value request read the
   * evaluation cache variable instead of this value's full name.
   */
  private final String myEvalCacheKey;

  private static final String ARROW = "->";

  /**
   * Class name of the parent property, decoded with the debug output encoding; appendChildren sets
   * it on each child.
   */
  @Nullable public final String myParentClassName;
  /**
   * Full name of the parent value. getFullName uses it when the property carries no full name of
   * its own, and findTargetElement uses it to tell variables from fields.
   */
  public final String myParentFullName;
  /**
   * Selects bracket syntax in getFullName and makes findTargetElement treat this value as a
   * variable rather than a field.
   */
  private final boolean myParentIsArray;
  /**
   * Stays -1 when no line is known. appendChildren sets it when a sibling named "line" holds a
   * positive int, and PhpNavigateToFileEvaluator converts it to a zero-based line.
   */
  private int myNavigationLine = -1;

  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth,
                     int contextId,
                     @NotNull DbgpProperty property,
                     @Nullable String nameOverride,
                     @Nullable String parentClassName,
                     @Nullable String parentFullName,
                     boolean parentIsArray,
                     @Nullable String fullNameOverride,
                     @Nullable String evalCacheKey) {
    myDebugProcess = debugProcess;
    myStackDepth = stackDepth;
    myContextId = contextId;
    myProperty = property;
    myNameOverride = nameOverride;
    myParentClassName = parentClassName;
    myParentFullName = parentFullName;
    myParentIsArray = parentIsArray;
    myFullNameOverride = fullNameOverride;
    myEvalCacheKey = evalCacheKey;
  }

  /**
   * Same as the full constructor, without an evaluation cache key.
   */
  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth,
                     int contextId,
                     @NotNull DbgpProperty property,
                     @Nullable String nameOverride,
                     @Nullable String parentClassName,
                     @Nullable String parentFullName,
                     boolean parentIsArray,
                     @Nullable String fullNameOverride) {
    this(debugProcess, stackDepth, contextId, property, nameOverride, parentClassName, parentFullName, parentIsArray, fullNameOverride,
         null);
  }

  /**
   * Constructor for a top-level value: no name overrides, no parent, not an array element, no
   * cache key.
   */
  public XdebugValue(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                     int stackDepth,
                     int contextId,
                     @NotNull DbgpProperty property) {
    this(debugProcess, stackDepth, contextId, property, null, null, null, false, null, null);
  }

  /**
   * Must be called before the node is presented. setNavigateToFileRenderer reads the line when it
   * creates the file evaluator.
   */
  void setNavigationLine(int navigationLine) {
    myNavigationLine = navigationLine;
  }

  /**
   * Uses the session's project only to pick the debug output encoding for decoding.
   */
  public ValueDescriptor getValue() {
    return getValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  /**
   * Turns a property into display text plus a trimmed flag. Booleans become true or false. Arrays
   * whose loaded elements share one non-extendable primitive type get an inline preview. Null
   * becomes "null". Anything else, including arrays that did not qualify for the preview, is the
   * loaded value decoded with the project's encoding.
   */
  public static @NotNull ValueDescriptor getValue(@NotNull Project project, @NotNull DbgpProperty property) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(project);

    if (property.isBoolean()) {
      // The raw loaded text is converted by DbgpUtil.toBoolean so the display is always the
      // literal true or false.
      boolean value = DbgpUtil.toBoolean(property.getLoadedValue(encoding).first);
      return new ValueDescriptor(value ? "true" : "false", false);
    }
    else if (property.isArray()) {
      // getConcreteArrayType is non-null only when all loaded elements share one type. Empty and
      // mixed arrays therefore skip the preview and reach the generic path below.
      String childType = getConcreteArrayType(property);
      if (childType != null && PhpType.isNotExtendablePrimitiveType(childType)) {
        // Only the first five loaded elements are shown. The remainder is computed from
        // getChildCount, the debugger's total, so elements that were never loaded are still
        // counted. For 7 ints 1..7 the text is "[1, 2, 3, 4, 5, +2 more]".
        List<String> contents = StreamEx.of(property.getLoadedChildren())
          .limit(ARRAY_CHILDREN_LIMIT)
          .map(p -> {
            String value = p.getLoadedValue(encoding).getFirst();
            return PhpType.isString(childType) ? compactString(value) : value;
          }).toList();
        int diff = property.getChildCount() - ARRAY_CHILDREN_LIMIT;
        if (diff > 0) {
          contents = ContainerUtil.append(contents, String.format("+%d more", diff));
        }
        return new ValueDescriptor("[" + StringUtil.join(contents, ", ") + "]", false);
      }
    }
    // Arrays that did not get a preview fall through to here as well.
    if (property.isNull()) {
      return new ValueDescriptor("null", false);
    }

    boolean trimmed = false;
    final Pair<String, Integer> valueAndboolean = property.getLoadedValue(encoding);
    String val = valueAndboolean.first;
    // The value counts as trimmed when the loaded length is below the declared value size. For
    // example, if 512 of 2048 characters were sent, trimmed is true, and computePresentation then
    // attaches a remote full-value evaluator.
    if (valueAndboolean.second < property.getValueSize()) {
      trimmed = true;
    }
    return new ValueDescriptor(val, trimmed);
  }

  /**
   * Strips the surrounding quotes and keeps the first 15 characters, with an ellipsis when the
   * text was longer, then re-quotes. This keeps array previews on one short line.
   */
  private static @NotNull String compactString(String value) {
    return '\"' + StringUtil.first(StringUtil.unquoteString(value), 15, true) + '\"';
  }

  @Override
  public void computePresentation(@NotNull final XValueNode node, @NotNull XValuePlace place) {
    Icon icon;
    StringBuilder type = new StringBuilder();
    if (myProperty.isObject()) {
      icon = AllIcons.Debugger.Value;
      String className = myProperty.getClassName(PhpDebugUtil.getDebugOutputEncoding(getSession().getProject()));
      if (StringUtil.isNotEmpty(className)) {
        type.append(className);
      }
      if (myProperty.isLazy()) {
        if (!type.isEmpty()) {
          type.append(" ");
        }
        type.append(PhpBundle.message("debug.type.lazy.object"));
      }
    }
    else if (myProperty.isArray()) {
      icon = AllIcons.Debugger.Db_array;
      // Mixed or empty arrays fall back to "\array". A four-element mixed array shows "array[4]",
      // and three ints show "int[3]".
      String className = ObjectUtils.notNull(getConcreteArrayType(myProperty), "\\array");
      type.append(String.format("%s[%d]", PhpLangUtil.toPresentableFQN(className), myProperty.getChildCount()));
    }
    else if (myProperty.isResource()) {
      icon = AllIcons.Debugger.Db_primitive;
      type.append(PhpBundle.message("debug.type.resource"));
    }
    else if (myProperty.isNumber()) {
      icon = AllIcons.Debugger.Db_primitive;
      if (myProperty.isFloat()) {
        type.append(PhpBundle.message("debug.type.float"));
      }
      else {
        type.append(PhpBundle.message("debug.type.int"));
      }
    }
    else {
      icon = AllIcons.Debugger.Db_primitive;
    }

    // A function's return value keeps its type label but always gets the last-return-value icon,
    // whatever its kind.
    if (myProperty.isReturnValue()) {
      icon = AllIcons.Debugger.WatchLastReturnValue;
    }
    final ValueDescriptor valueDesc = getValue();
    final String typePresentation = !type.isEmpty() ? type.toString() : null;
    final boolean isTrimmed = valueDesc.isTrimmed();
    String presentation = valueDesc.value();

    // At most one of these branches runs. Untrimmed text over 1000 characters gets an immediate
    // evaluator holding text already in hand. Navigation links are offered only for untrimmed
    // values and only when the project setting enables them.
    if (presentation.length() > 1000 && !isTrimmed) {
      node.setFullValueEvaluator(new ImmediateFullValueEvaluator(presentation));
    }
    else if (!isTrimmed && PhpProjectDebugConfiguration.getInstance(getSession().getProject()).getState().isEnableNavigateToElementRenderer()) {
      // A string that looks like a path is mapped to a local file. Anything else is tried as a
      // class, function, callable array or closure reference.
      if (myProperty.isString() && looksLikeFilePath(presentation)) {
        setNavigateToFileRenderer(node, presentation);
      }
      else {
        String elementRef = getPossibleClosureElementRef(typePresentation);
        if (elementRef != null) {
          setNavigateToSourceRenderer(node, elementRef);
        }
      }
    }
    // The plain presentation is set first. The asynchronous __toString evaluation below may
    // overwrite it later, or never, if it is skipped or fails.
    updatePresentation(presentation, typePresentation, node, icon);

    // __toString rendering needs a non-lazy object that is not a return value, the setting turned
    // on, and a PHP version reported by the connection of at least 7.0. An unknown version or
    // missing connection skips it.
    if (!myProperty.isReturnValue() && !myProperty.isLazy() && myProperty.isObject()) {
      if (PhpProjectDebugConfiguration.getInstance(getSession().getProject()).getState().isEnableToStringObjectView()) {
        XdebugConnection xdebugConnection = myDebugProcess.getConnection();
        String phpVersion = xdebugConnection != null ? xdebugConnection.getPhpVersion() : null;
        PhpLanguageLevel languageLevel = phpVersion != null ? PhpLanguageLevel.parse(phpVersion) : null;
        if (languageLevel != null && languageLevel.isAtLeast(PhpLanguageLevel.PHP700)) {
          setToStringPresentation(node, icon, typePresentation);
        }
      }
    }

    // Trimmed values never enter the earlier evaluator branches, so this remote fetch is the only
    // evaluator they get.
    if (isTrimmed) {
      node.setFullValueEvaluator(new XFullValueEvaluator() {
        @Override
        public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
          evaluateFullValue(callback);
        }
      });
    }
  }

  /**
   * The type is compared with the presentable form of \Closure. For a closure, the child whose
   * short name is "function" or "{closure}" names the target. Otherwise, or if no such child
   * exists, the value itself is used.
   */
  private @Nullable String getPossibleClosureElementRef(String type) {
    if (PhpLangUtil.toPresentableFQN("\\Closure").equals(type)) {
      //noinspection DataFlowIssue
      DbgpProperty functionProperty = ContainerUtil.find(myProperty.getLoadedChildren(), c -> {
        final String shortName = c.getShortName(PhpDebugUtil.getDebugOutputEncoding(getSession().getProject()));
        return "function".equals(shortName) ||  "{closure}".equals(shortName);
      });
      if (functionProperty != null) {
        //noinspection DataFlowIssue
        return getPossibleElementRef(functionProperty);
      }
    }
    return getPossibleElementRef(myProperty);
  }

  /**
   * A two-element array of strings becomes "Class::method", so ['Foo', 'bar'] gives "Foo::bar". A
   * one-element array gives its string. Any other shape falls through to loadString on the array
   * itself, which yields null because an array is not a string.
   */
  private String getPossibleElementRef(DbgpProperty property) {
    List<DbgpProperty> children = property.getLoadedChildren();
    if (property.isArray()) {
      if (children.size() == 2) {
        String clazz = loadString(children.get(0));
        String method = loadString(children.get(1));
        if (clazz != null && method != null) {
          return clazz + STATIC_SEPARATOR + method;
        }
      }
      else if (children.size() == 1) {
        return loadString(children.get(0));
      }
    }
    return loadString(property);
  }

  /**
   * Only untrimmed string values qualify. A cut-off text would not name the element reliably, so
   * it yields null.
   */
  private @Nullable String loadString(DbgpProperty property) {
    ValueDescriptor value = property.isString() ? getValue(myDebugProcess.getSession().getProject(), property) : null;
    return value != null && !value.isTrimmed() ? value.value() : null;
  }

  /**
   * In unit-test mode the lookup is synchronous. Otherwise the index lookup runs as a non-blocking
   * read action that waits for smart mode and is dropped if the node becomes obsolete. The link is
   * then attached on the UI thread only when at least one element was found.
   */
  private void setNavigateToSourceRenderer(@NotNull XValueNode node, String elementRef) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      Collection<? extends PhpNamedElement> elements = getElements(getSession().getProject(), elementRef);
      if (!elements.isEmpty()) {
        node.setFullValueEvaluator(new PhpNavigateToNamedElementEvaluator(elementRef));
      }
      return;
    }
    ReadAction.nonBlocking(() -> getElements(getSession().getProject(), elementRef))
      .expireWhen(node::isObsolete)
      .inSmartMode(getSession().getProject())
      .finishOnUiThread(ModalityState.defaultModalityState(), elements -> {
        if (!elements.isEmpty()) {
          PhpDebugSessionLogger.NAVIGATE_LINK_SHOWN.log(getSession().getProject());
          node.setFullValueEvaluator(new PhpNavigateToNamedElementEvaluator(elementRef));
        }
      })
      .submit(NonUrgentExecutor.getInstance());
  }

  /**
   * Maps the remote path to a local file through the process's path mapper. No link is added when
   * there is no mapper or no matching local file. Unlike the source lookup, this one does not wait
   * for smart mode.
   */
  private void setNavigateToFileRenderer(@NotNull XValueNode node, @NotNull String filePath) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      PhpPathMapper pathMapper = myDebugProcess.getPathMapper();
      VirtualFile localFile = pathMapper != null ? pathMapper.getLocalFile(filePath) : null;
      if (localFile != null) {
        node.setFullValueEvaluator(new PhpNavigateToFileEvaluator(localFile, myNavigationLine));
      }
      return;
    }
    ReadAction.nonBlocking(() -> {
        PhpPathMapper pathMapper = myDebugProcess.getPathMapper();
        return pathMapper != null ? pathMapper.getLocalFile(filePath) : null;
      })
      .expireWhen(node::isObsolete)
      .finishOnUiThread(ModalityState.defaultModalityState(), presentation -> {
        if (presentation != null) {
          node.setFullValueEvaluator(new PhpNavigateToFileEvaluator(presentation, myNavigationLine));
        }
      })
      .submit(NonUrgentExecutor.getInstance());
  }

  private static boolean looksLikeFilePath(@NotNull String value) {
    // Matches an absolute Unix path, or any text with a backslash after its first character, such
    // as C:\app\x.php. A namespaced name like App\Model also matches, and it then goes to the path
    // mapper instead of the index.
    return !value.isEmpty() && (value.startsWith("/") || value.indexOf('\\') > 0);
  }

  /**
   * One element is opened directly. Several elements show a fixed-size chooser popup centered on
   * the focused component. An empty list does nothing.
   */
  private static void navigate(List<? extends PhpNamedElement> elements) {
    if (elements.size() == 1) {
      ContainerUtil.getFirstItem(elements).navigate(true);
    }
    else if (!elements.isEmpty()) {
      PsiTargetNavigator<? extends PhpNamedElement> navigator = new PsiTargetNavigator<>(elements)
        .presentationProvider(e -> new DefaultPsiElementCellRenderer().computePresentation(e))
        .builderConsumer(builder -> builder
          .setMovable(false)
          .setRequestFocus(true)
          .setResizable(false)
        );
      JBPopup popup = navigator.createPopup(ContainerUtil.getFirstItem(elements).getProject(), null);
      popup.showInFocusCenter();
    }
  }

  @Unmodifiable
  public static @NotNull Collection<? extends PhpNamedElement> getElements(@NotNull Project project, @NotNull String valuePresentation) {
    final PhpCallbackFunctionUtil.PhpStaticCallback phpStaticCallback = PhpCallbackFunctionUtil.createStaticCallback(valuePresentation);
    if (phpStaticCallback != null) {
      Collection<Method> methodsByFQN = PhpIndex.getInstance(project)
        .getAnyByFQN(phpStaticCallback.myClassName).stream()
        .map(it -> it.findMethodByName(phpStaticCallback.myMethodName))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
      return methodsByFQN;
    }
    else {
      PhpIndex phpIndex = PhpIndex.getInstance(project);
      Collection<PhpNamedElement> elements = ContainerUtil.union(
        phpIndex.getAnyByFQN(PhpLangUtil.toFQN(valuePresentation)),
        phpIndex.getFunctionsByFQN(PhpLangUtil.toFQN(valuePresentation))
      );
      return elements;
    }
  }

  /**
   * Returns the one type shared by all loaded elements as an FQN, so {int, int} gives "\int". It
   * returns null for {int, string} or for an array with no loaded elements.
   */
  public static @Nullable String getConcreteArrayType(DbgpProperty arrayProperty) {
    String singleType = ContainerUtil.getOnlyItem(ContainerUtil.map2Set(arrayProperty.getLoadedChildren(), DbgpProperty::getType));
    return singleType != null ? PhpLangUtil.toFQN(singleType) : null;
  }

  private void updatePresentation(String presentation, String type, @NotNull XValueNode node, Icon icon) {
    // The property's hasChildren flag decides whether the node shows an expand control.
    node.setPresentation(icon, createPresentation(presentation, type, myProperty), myProperty.hasChildren());
  }

  /**
   * On success the __toString result replaces the text, wrapped in double quotes. Errors are
   * ignored, so the node keeps its plain presentation.
   */
  private void setToStringPresentation(@NotNull XValueNode node, Icon icon, String type) {
    PhpDebugProcess.StringEvaluateCallback callback = new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        updatePresentation("\"" + result + "\"", type, node, icon);
      }

      @Override
      public void errorOccurred() {
      }

      @Override
      public void evaluate(PhpDebugConnection connection,
                           String evaluatedValue,
                           String configuredDebugOutputEncoding) {
        if (connection instanceof XdebugConnection) {
          // The value is passed as the closure argument $tmp. The cast runs with a catch-all error
          // handler and the @ operator, and the finally block restores the previous handler.
          // Warnings raised by __toString therefore do not surface in the debugged script.
          String code = String.format("""
                                          (function ($tmp) {
                                              try {
                                                  set_error_handler(function () {
                                                      return true;
                                                  });
                                                  return @%s;
                                              } finally {
                                                  restore_error_handler();
                                              }
                                          })(%s)""", XdebugConnection.getToStringExpression("$tmp"), evaluatedValue);
          ((XdebugConnection)connection).doEvaluate(code, configuredDebugOutputEncoding, this);
        }
        else {
          // Connections that are not Xdebug connections use the interface's default evaluation.
          PhpDebugProcess.StringEvaluateCallback.super.evaluate(connection, evaluatedValue, configuredDebugOutputEncoding);
        }
      }
    };
    evaluateToStringIfNoSideEffects(node, callback, PhpLangUtil.toFQN(type));
  }

  private void evaluateToStringIfNoSideEffects(@NotNull XValueNode node, PhpDebugProcess.StringEvaluateCallback callback, String fqn) {
    // Resources are never evaluated. Primitive types are evaluated at once, because they have no
    // __toString.
    if ("\\resource".equals(fqn)) return;
    Project project = getSession().getProject();
    if (PhpType.isPrimitiveType(fqn)) {
      evaluateToString(project, callback);
    }
    else {
      // For class types, the purity check needs the index. It runs in the background in smart
      // mode, and evaluation starts on the UI thread only when no side effect is possible.
      ReadAction.nonBlocking(() -> toStringCanContainsSideEffect(fqn))
        .expireWhen(node::isObsolete)
        .inSmartMode(project)
        .finishOnUiThread(ModalityState.defaultModalityState(), toStringCanContainsSideEffect -> {
          if (!toStringCanContainsSideEffect) {
            evaluateToString(project, callback);
          }
        })
        .submit(NonUrgentExecutor.getInstance());
    }
  }

  private void evaluateToString(@NotNull Project project, PhpDebugProcess.StringEvaluateCallback callback) {
    // Evaluates the property's evaluation-form full name directly, so name overrides on this value
    // are not used here.
    myDebugProcess.evalString(myProperty.getFullName(PhpDebugUtil.getDebugOutputEncoding(project), true), callback);
  }

  private boolean toStringCanContainsSideEffect(@NotNull String type) {
    List<Method> toStringList = PhpIndex.getInstance(getSession().getProject())
      .getAnyByFQN(type).stream()
      .map(clazz -> clazz.findMethodByName("__toString"))
      .filter(Objects::nonNull)
      .toList();

    // Returns true, which blocks evaluation, when the index has no __toString for the type or any
    // found __toString is not pure. An unindexed class therefore never gets a __toString preview.
    // Each purity check gets a fresh visited set.
    return toStringList.isEmpty() ||
           ContainerUtil.exists(toStringList, method -> !PhpSideEffectDetector.isPure(method, true, false, new HashSet<>()));
  }

  /**
   * Fetches the whole value with a property_value request and decodes it with the project's
   * encoding. A missing connection, an unsupported encoding or a DBGp error each end in
   * callback.errorOccurred, so the callback always gets exactly one outcome.
   */
  private void evaluateFullValue(@NotNull XFullValueEvaluator.XFullValueEvaluationCallback callback) {
    XdebugConnection connection = myDebugProcess.getConnection();

    if (connection == null) {
      callback.errorOccurred(PhpBundle.message("debug.error"));
      return;
    }

    // context 1 with a cache key: read the value from the evaluation cache variable
    String evaluationExpression = myContextId == 1 &&
                                  myEvalCacheKey != null ? PhpEvaluator.getEvalCacheVariable("$IDE_EVAL_CACHE", myEvalCacheKey)
                                                         : getFullName();
    connection.send(new PropertyValueRequest(evaluationExpression, myStackDepth, myContextId, 0, myProperty.getValueSize()),
                    new DbgpResponseHandler<PropertyValueResponse>() {
                      @Override
                      public void onSuccessResponse(@NotNull PropertyValueResponse message) {
                        String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
                        try {
                          String value = message.getValue(encoding);
                          callback.evaluated(value);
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

  @Override
  public String getShortName() {
    return getName();
  }

  @Override
  public void processFullValue(@NotNull PhpEvaluationResultProcessor evaluationCallback) {
    ValueDescriptor value = getValue();
    boolean isTrimmed = value.isTrimmed();
    if (!isTrimmed) {
      evaluationCallback.success(value.value(), myProperty, this);
    }
    else {
      evaluateFullValue(new XFullValueEvaluator.XFullValueEvaluationCallback() {

        @Override
        public void evaluated(@NotNull String fullValue) {
          evaluationCallback.success(fullValue, myProperty, XdebugValue.this);
        }

        @Override
        public void errorOccurred(@NotNull String errorMessage) {
          evaluationCallback.error(errorMessage);
        }
      });
    }
  }

  public String getName() {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    // The override wins. Otherwise the property's short name is used, and a null name is logged
    // and replaced with a localized placeholder so the tree never shows null.
    String result = myNameOverride != null ? myNameOverride : myProperty.getShortName(encoding);
    if (result == null) {
      LOG.warn("Null property name, fullName=" + myProperty.getFullName(encoding, false));
      result = PhpBundle.message("unnamed.variable");
    }
    return result;
  }

  /**
   * Adds an empty, complete list when the debugger reports no children. Otherwise it adds the
   * loaded children and pages in the rest. The next page is 1 when children were preloaded,
   * treating them as page 0, and 0 when none were, so the fetch starts at the first page.
   */
  public void computeChildren(@NotNull XCompositeNode node) {
    if (myProperty.getChildCount() == 0) {
      node.addChildren(XValueChildrenList.EMPTY, true);
      return;
    }

    List<DbgpProperty> children = myProperty.getLoadedChildren();
    appendChildren(node, children, children.isEmpty() ? 0 : 1, 0);
  }

  /**
   * Adds one page and, while the running total is below the debugger's count, requests the next
   * page and recurses from the response. For 250 children with 100 preloaded: 100 are added, page
   * 1 brings 200, and page 2 brings 250, which completes the node and stops the requests.
   */
  private void appendChildren(final XCompositeNode node,
                              final List<DbgpProperty> allNewChildren,
                              final int page,
                              int reportedSoFar) {
    final int childCount = myProperty.getChildCount();

    // An empty page after a request ends paging and closes the node, warning when fewer children
    // arrived than announced. An empty list on page 0 adds nothing and goes straight to the
    // request below.
    if (allNewChildren.isEmpty()) {
      if (page > 0) {
        if (reportedSoFar < childCount) {
          LOG.warn("Not all children reported: " + reportedSoFar + " out of " + childCount);
        }
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }
    }
    else {
      XValueChildrenList childrenList = new XValueChildrenList();
      String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
      int line = -1;
      // The first child named "line" with an int type gives a line number. String siblings that
      // look like file paths, such as a "file" property next to it, then navigate to that line.
      if (myProperty.isObject() || myProperty.isArray()) {
        for (DbgpProperty child : allNewChildren) {
          if ("line".equals(child.getShortName(encoding)) && child.isInt()) {
            try {
              line = Integer.parseInt(child.getLoadedValue(encoding).first);
            }
            catch (NumberFormatException ignored) {
            }
            break;
          }
        }
      }
      for (DbgpProperty property : allNewChildren) {
        // Uninitialized properties get no node but are still counted in reportedSoFar, because the
        // total adds the whole page size.
        if (property.isInitialized()) {
          // Each child records this property's class name, this value's full name and whether this
          // is an array, which getFullName needs to compose the child's name.
          XdebugValue value = new XdebugValue(
            myDebugProcess,
            myStackDepth,
            myContextId,
            property,
            null,
            myProperty.getClassName(encoding),
            getFullName(),
            myProperty.isArray(),
            null,
            null
          );
          // Only positive lines are attached; zero or a value that failed to parse leaves the
          // child without a line.
          if (property.isString() && line > 0) {
            String propVal = property.getLoadedValue(encoding).first;
            if (looksLikeFilePath(propVal)) {
              value.setNavigationLine(line);
            }
          }
          childrenList.add(value.getName(), value);
        }
      }

      reportedSoFar += allNewChildren.size();
      if (reportedSoFar > childCount) {
        LOG.warn("Too much children reported: " + reportedSoFar + " out of " + childCount);
      }

      // The node is marked complete once the count reaches childCount, an overshoot included.
      node.addChildren(childrenList, reportedSoFar >= childCount);
    }

    // A missing connection closes the node as complete instead of leaving it waiting.
    if (reportedSoFar < childCount) {
      final int reportedInTotal = reportedSoFar;
      final XdebugConnection connection = myDebugProcess.getConnection();

      if (connection == null) {
        node.addChildren(XValueChildrenList.EMPTY, true);
        return;
      }

      // The page is requested with this value's full name at the same depth and context. The
      // response's children become the next page, with the total carried through reportedInTotal.
      connection.send(new PropertyGetRequest(getFullName(), myStackDepth, myContextId, page),
                      new DbgpResponseHandler<PropertyGetResponse>() {
                        @Override
                        public void onSuccessResponse(@NotNull PropertyGetResponse message) {
                          DbgpProperty overridingProperty = message.getProperty();
                          appendChildren(node, overridingProperty.getLoadedChildren(), page + 1, reportedInTotal);
                        }

                        @Override
                        public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
                          // The node shows the error, and no further pages are requested.
                          node.setErrorMessage(errorResponse.getErrorMessage());
                        }
                      });
    }
  }

  public @NotNull String getFullName() {
    return getFullName(false);
  }

  /**
   * The override wins. Otherwise the property's own full name is used. If it is empty, the name is
   * composed from the parent: array keys stay bare when integer and are single-quoted otherwise,
   * so "$arr" with "3" gives "$arr[3]" and with "key" gives "$arr['key']". Fields use "::" when
   * static and "->" otherwise, and with no parent the short name stands alone.
   */
  public @NotNull String getFullName(boolean forEvaluation) {
    if (myFullNameOverride != null) {
      return myFullNameOverride;
    }

    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    String full = myProperty.getFullName(encoding, forEvaluation);

    if (StringUtil.isEmpty(full)) {
      String name = myProperty.getShortName(encoding);
      if (myParentIsArray) {
        // An array element must have a parent full name; appendChildren always passes one.
        LOG.assertTrue(myParentFullName != null);
        String key = XdebugUtil.isInteger(name) ? name : StringUtil.SINGLE_QUOTER.apply(name);
        full = myParentFullName + "[" + key + "]";
      }
      else {
        String separator = myProperty.isStaticField() ? STATIC_SEPARATOR : ARROW;
        full = (StringUtil.isNotEmpty(myParentFullName) ? myParentFullName + separator : "") + name;
      }
    }

    return full;
  }

  @Override
  public @NotNull String getEvaluationExpression() {
    // Uses the evaluation form of the property's full name. A full-name override still takes
    // precedence.
    return getFullName(true);
  }

  @Override
  public XValueModifier getModifier() {
    // Arrays and objects cannot be edited, so they get no modifier. The full name for other values
    // is computed once, when the modifier is created.
    if (myProperty.isArray() || myProperty.isObject()) {
      return null;
    }

    final String fullName = getFullName();
    return new XValueModifier() {
      @Override
      public void setValue(@NotNull XExpression expression, @NotNull XModificationCallback callback) {
        String encoding = PhpDebugUtil.getDebugOutputEncoding(myDebugProcess.getSession().getProject());
        XdebugConnection connection = myDebugProcess.getConnection();

        if (connection == null) {
          callback.errorOccurred(PhpBundle.message("debug.error"));
          return;
        }

        // This request takes the context id before the stack depth, an order unlike the get and
        // value requests.
        PropertySetRequest request = new PropertySetRequest(fullName, myContextId, myStackDepth, expression.getExpression(), encoding);
        connection.send(request, new DbgpResponseHandler<SetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull SetResponse message) {
            // A response that arrives but reports failure becomes a generic "cannot modify" error
            // rather than the debugger's message.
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
        ValueDescriptor valueDesc = getValue();
        String value = valueDesc.value();

        // Strings are escaped and double-quoted so the editor opens with a PHP string literal; a
        // value containing a newline appears with the two characters \n. Other values appear as
        // their raw text.
        return myProperty.isString() ? StringUtil.wrapWithDoubleQuote(StringUtil.escapeStringCharacters(value)) : value;
      }
    };
  }

  public @Nullable String getAddress() {
    return myProperty.getAddress();
  }

  @Override
  protected XDebugSession getSession() {
    return myDebugProcess.getSession();
  }

  @Override
  protected @Nullable PsiElement findTargetElement(@NotNull Project project, @NotNull XSourcePosition sourcePosition, @NotNull Editor editor) {
    // Top-level values and array elements are looked up as variables by full name, except
    // constants. Fields of "$this", compared case-insensitively, are looked up by name. Anything
    // else has no target.
    boolean isVariable = StringUtil.isEmpty(myParentFullName) || myParentIsArray;
    if (isVariable) {
      if (!myProperty.isConstant()) {
        return findTargetVariable(project, sourcePosition, editor, getFullName());
      }
    }
    else {
      if (StringUtil.equalsIgnoreCase(myParentFullName, "$this")) {
        return findTargetField(project, sourcePosition, editor, getName());
      }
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

  @Override
  public List<String> getChildren(int limit) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return new SmartList<>(getPresentableValue(myDebugProcess.getSession().getProject(), myProperty));
    }
    List<DbgpProperty> children = myProperty.getLoadedChildren();
    List<String> presentableChildren = new ArrayList<>();
    for (int i = 0; i < children.size() && i < limit; i++) {
      DbgpProperty child = children.get(i);
      String name = child.getShortName(encoding);
      StringBuilder presentableValue = new StringBuilder();
      if (StringUtil.isNotEmpty(name) && !name.equals(String.valueOf(i))) {
        presentableValue.append(name);
        presentableValue.append(" => ");
      }
      String value = getPresentableValue(myDebugProcess.getSession().getProject(), child);
      presentableValue.append(wrapPresentableValue(child, value));
      presentableChildren.add(presentableValue.toString());
    }
    return presentableChildren;
  }

  @Override
  public @Nullable Map<String, String> getLoadedChildren() {
    if (!myProperty.isArray() && !myProperty.isObject()) {
      return null;
    }
    Map<String, String> presentableChildren = new HashMap<>();
    List<DbgpProperty> children = myProperty.getLoadedChildren();
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    for (DbgpProperty child : children) {
      presentableChildren.put(child.getShortName(encoding), getPresentableValue(myDebugProcess.getSession().getProject(), child));
    }
    return presentableChildren;
  }

  @Override
  public @NotNull String getPresentableValue() {
    return getPresentableValue(myDebugProcess.getSession().getProject(), myProperty);
  }

  /**
   * Objects show their class name. Everything else shows getValue's text, which may be trimmed or
   * an array preview.
   */
  public static @NotNull String getPresentableValue(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isObject()) {
      return property.getClassName(PhpDebugUtil.getDebugOutputEncoding(project));
    }
    return getValue(project, property).value();
  }

  @Override
  public @NotNull String getPresentableName() {
    // Drops one leading "$", so "$foo" is shown as "foo".
    return StringUtil.trimStart(getShortName(), "$");
  }

  @Override
  protected @NotNull PhpType calculateType() {
    return calculateType(getSession().getProject(), myProperty);
  }

  /**
   * Objects are checked first, and float before int. An anonymous class name is kept as reported,
   * while other class names become FQNs. A property of unrecognized kind gives PhpType.EMPTY.
   */
  public static @NotNull PhpType calculateType(@NotNull Project project, @NotNull DbgpProperty property) {
    if (property.isObject()) {
      String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
      String clazz = property.getClassName(encoding);
      if (ANONYMOUS_CLASS.equals(clazz)) {
        return new PhpType().add(clazz);
      }
      else {
        return new PhpType().add(PhpLangUtil.toFQN(clazz));
      }
    }
    else if (property.isBoolean()) {
      return PhpType.BOOLEAN;
    }
    else if (property.isFloat()) {
      return PhpType.FLOAT;
    }
    else if (property.isInt()) {
      return PhpType.INT;
    }
    else if (property.isArray()) {
      return PhpType.ARRAY;
    }
    else if (property.isString()) {
      return PhpType.STRING;
    }
    else if (property.isNull()) {
      return PhpType.NULL;
    }
    else if (property.isResource()) {
      return PhpType.RESOURCE;
    }
    else {
      return PhpType.EMPTY;
    }
  }

  /**
   * Display text, plus whether the debugger sent less than the declared value size.
   */
  public record ValueDescriptor(String value, boolean isTrimmed) {
  }

  /**
   * A full-value evaluator used as a "navigate" link. Clicking resolves the reference through the
   * index again at that moment, navigates, and completes with an empty result. isShowValuePopup
   * returns false, so no value popup opens.
   */
  public class PhpNavigateToNamedElementEvaluator extends XFullValueEvaluator {
    private final @NotNull @NlsSafe String myElementRef;

    private PhpNavigateToNamedElementEvaluator(@NotNull @NlsSafe String elementRef) {
      super(PhpBundle.message("navigate"));
      myElementRef = elementRef;
    }

    @Override
    public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
      PhpDebugSessionLogger.NAVIGATE_LINK_CLICKED.log(getSession().getProject());
      navigate(getElements(
        getSession().getProject(),
        myElementRef
      ).stream().toList());
      callback.evaluated("");
    }

    @Override
    public boolean isShowValuePopup() {
      return false;
    }

    @TestOnly
    public @NotNull String getElementRef() {
      return myElementRef;
    }
  }

  /**
   * Opens the mapped local file at the stored line. The one-based line is shifted to zero-based
   * and clamped, so 10 becomes 9, and -1 or 0 becomes 0.
   */
  private class PhpNavigateToFileEvaluator extends XFullValueEvaluator {
    private final @NotNull VirtualFile myLocalFile;
    private final int myLine;

    private PhpNavigateToFileEvaluator(@NotNull VirtualFile localFile, int line) {
      super(PhpBundle.message("navigate"));
      myLocalFile = localFile;
      myLine = line;
    }

    @Override
    public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
      try {
        Project project = getSession().getProject();
        PhpDebugSessionLogger.NAVIGATE_LINK_CLICKED.log(project);
        // A disposed project or an invalid file skips navigation. The finally block still
        // completes the callback.
        if (project.isDisposed() || !myLocalFile.isValid()) return;

        int line = Math.max(myLine - 1, 0);
        XSourcePosition pos = XDebuggerUtil.getInstance().createPosition(myLocalFile, line);
        if (pos != null) {
          // Navigation is deferred to the UI queue, and disposal is checked again because the
          // project may close before the call runs.
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
              pos.createNavigatable(project).navigate(true);
            }
          });
        }
      }
      finally {
        // Runs on every path, including the early return, so the evaluation never stays pending.
        callback.evaluated("");
      }
    }

    @Override
    public boolean isShowValuePopup() {
      return false;
    }
  }
}
