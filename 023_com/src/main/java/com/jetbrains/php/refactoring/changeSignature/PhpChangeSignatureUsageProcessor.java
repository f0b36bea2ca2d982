/*
 * Implements the PHP side of the change-signature refactoring: finding usages, reporting
 * conflicts, and rewriting declarations and call sites. findConflicts reports four kinds of
 * problems: a new method name that clashes, calls that the new visibility makes inaccessible,
 * removed parameters still read in the body, and removed call arguments that may have side
 * effects. Each usage is a PhpChangeSignatureUsageInfo subclass whose process method runs
 * firstStepProcess before the method change and secondStepProcess after it. Declarations are
 * edited in the first step, and call sites are rebuilt in the second step. Both are changed by
 * generating PHP text such as "foo(...);" and swapping in the parsed ParameterList.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.ResolveSnapshotProvider;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless apart from the logger and the recursion limit, so one instance can serve any number of
 * refactorings; all PHP-specific work is skipped for a ChangeInfo that is not a PhpChangeInfo.
 */
public class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {
  private static final Logger LOG = Logger.getInstance(PhpChangeSignatureUsageProcessor.class);
  /**
   * Caps the nesting depth that mayHaveSideEffect will descend; an argument nested deeper than 200
   * levels is treated as free of side effects instead of being explored further.
   */
  private static final int MAXIMUM_RECURSION_DEPTH = 200;

  @Override
  public UsageInfo[] findUsages(ChangeInfo info) {
    // Only PHP change infos produce usages; any other ChangeInfo yields the shared empty array, so
    // the later steps have nothing to process.
    if (info instanceof PhpChangeInfo) {
      return new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info).findUsages();
    }
    return UsageInfo.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
    // Conflicts are keyed by the element to highlight: the method, a parameter, a call usage or a
    // single argument. One key may collect several messages.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    if (info instanceof PhpChangeInfo) {
      PhpChangeInfo phpChangeInfo = (PhpChangeInfo)info;
      Function function = phpChangeInfo.getMethod();
      if (function instanceof Method) {
        Method method = (Method) function;
        // A rename clashes only when the containing class already finds a method under the new
        // name; plain functions outside a class are not checked here.
        if (info.isNameChanged()) {
          PhpClass clazz = method.getContainingClass();
          if (clazz != null && clazz.findMethodByName(info.getNewName()) != null) {
            conflicts.putValue(method, RefactoringBundle.message("method.0.is.already.defined.in.the.1", info.getNewName(), "class " + clazz.getFQN()));
          }
        }
        if (phpChangeInfo.isVisibilityChanged()) {
          // Visibility conflicts need the usages found so far, so this reads the current content
          // of refUsages rather than searching again.
          checkVisibilityConflicts((Method)function, phpChangeInfo, refUsages.get(), conflicts);
        }
      }
      checkParamsToRemove(function, (PhpChangeInfo)info, conflicts);
    }
    // Runs for every ChangeInfo, but the check itself only acts on PHP change infos and call
    // usages.
    checkParamsUsageAsFunctionCalls(info, refUsages, conflicts);
    return conflicts;
  }

  /**
   * Reports each parameter marked for removal that is still referenced inside the function body.
   * Functions without a GroupStatement body, such as abstract or interface methods, report
   * nothing. toRemove is indexed by old parameter position, so it must not be longer than the
   * declaration's parameter array.
   */
  private static void checkParamsToRemove(Function function,
                                          PhpChangeInfo info,
                                          MultiMap<PsiElement, String> conflictDescriptions) {
    Parameter[] parameters = function.getParameters();
    boolean[] toRemove = info.toRemoveParams();
    GroupStatement methodBody = (GroupStatement)PsiTreeUtil.getChildOfType(function, GroupStatement.class);
    if (methodBody == null) {
      return;
    }
    LocalSearchScope searchScope = new LocalSearchScope(methodBody);
    for (int i = 0; i < toRemove.length; i++) {
      // findFirst stops at the first reference, which is all that is needed to raise the conflict.
      if (toRemove[i] && ReferencesSearch.search(parameters[i], searchScope).findFirst() != null) {
        conflictDescriptions.putValue(parameters[i],
                                      StringUtil.capitalize(RefactoringUIUtil.getDescription(parameters[i], true)) +
                                      " is used in method body");
      }
    }
  }

  /**
   * For each call usage, the calling context is the class of the enclosing method, or no class
   * when the call sits in a plain function or top-level code. A call with neither a class nor a
   * file is skipped. Every other call is checked against the new visibility, and its conflict
   * message names where the call comes from.
   */
  private static void checkVisibilityConflicts(@NotNull Method method,
                                               @NotNull PhpChangeInfo info,
                                               @NotNull UsageInfo[] usages,
                                               @NotNull MultiMap<PsiElement, String> conflicts) {
    for (UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        Function function = ((FunctionCallUsageInfo)usage).getParentFunction();
        PhpClass targetClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
        PsiFile containingFile = usage.getFile();
        // With no calling class, isAccessibleFromClass returns true only for public, so a
        // top-level call to a method being made protected or private is reported.
        if ((targetClass != null || containingFile != null) && !isAccessibleFromClass(method, info.getNewVisibility(), targetClass)) {
          conflicts.putValue(
            usage.getElement(),
            PhpBundle.message("change.signature.visibility.not.accessible",
                              RefactoringUIUtil.getDescription(method, true),
                              info.getNewVisibility(),
                              getNoAccessibleFrom(function, targetClass, containingFile)));
        }
      }
    }
  }

  /**
   * Builds the "accessed from" part of the message. A call outside any function shows the file
   * name. A call from a method in a known class shows the method's super name. Any other function
   * is shown in its formatted form. If both the function and the file are null, the result is an
   * empty string.
   */
  private static String getNoAccessibleFrom(@Nullable Function function,
                                            @Nullable PhpClass targetClass,
                                            @Nullable PsiFile containingFile) {
    if (function == null) { return containingFile != null ? containingFile.getName() : ""; }
    else {
      return function instanceof Method && targetClass != null
             ? PhpHierarchyChecksInspection.buildSuperName((Method)function, targetClass)
             : PhpPresentationUtil.formatFunction(function);
    }
  }

  /**
   * Decides reachability from the calling class under the new access level. Public is always
   * reachable. A missing calling class or a trait as caller is never reachable for non-public
   * access. Private requires the very same class instance.
   */
  private static boolean isAccessibleFromClass(@NotNull Method method,
                                               @NotNull String visibility,
                                               @Nullable PhpClass targetClass) {
    final PhpModifier.Access access = accessFromString(visibility);
    if (access.isPublic()) return true;
    if (targetClass == null) return false;
    else if (targetClass.isTrait()) return false;
    PhpClass containingClass = method.getContainingClass();
    if (access.isPrivate()) return containingClass == targetClass;
    // A protected member is reachable from its own class or when its class is a superclass of the calling class.
    return containingClass != null &&
           (containingClass == targetClass || PhpClassHierarchyUtils.isSuperClass(containingClass, targetClass, false));
  }

  @NotNull
  private static PhpModifier.Access accessFromString(@NotNull String visibility) {
    // Anything other than exactly "private" or "protected", including unexpected strings, is
    // treated as public and therefore never produces a visibility conflict.
    if (visibility.equals("private")) return PhpModifier.Access.PRIVATE;
    else if (visibility.equals("protected")) return PhpModifier.Access.PROTECTED;
    else return PhpModifier.Access.PUBLIC;
  }

  /**
   * Walks old parameter slots alongside the call's arguments. A slot that does not remain and has
   * an argument at that position gets that argument checked. For a removed variadic slot, every
   * argument from there to the end is checked and the walk stops. For example, with old f($a,
   * ...$rest) and rest removed, the call f(1, g(), $x) reports g() against the name rest.
   */
  private static void checkParamsUsageAsFunctionCalls(@NotNull ChangeInfo info,
                                                      @NotNull Ref<UsageInfo[]> refUsages,
                                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    UsageInfo[] usages = refUsages.get();
    for (UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        ParameterListOwner owner = ObjectUtils.tryCast(usage.getElement(), ParameterListOwner.class);
        if (owner != null && info instanceof PhpChangeInfo) {
          PhpChangeInfo phpChangeInfo = (PhpChangeInfo)info;
          boolean[] remainingParameters = phpChangeInfo.getRemainingParameters();
          // Arguments are taken from the call element as written, so their count can differ from
          // the old parameter count in either direction.
          final PsiElement[] args = owner.getParameters();
          // arguments of removed parameters that may have side effects are reported as conflicts
          for (int i = 0; i < remainingParameters.length; i++)
            if (!remainingParameters[i] && i < args.length) {
              if (phpChangeInfo.getOldParameterVariadic(i)) {
                for (int j = i; j < args.length; j++) {
                  checkParameter(conflicts, usage, args, j, phpChangeInfo.getOldParameterNames(i));
                }
                break;
              }
              checkParameter(conflicts, usage, args, i, phpChangeInfo.getOldParameterNames(i));
            }
        }
      }
    }
  }

  private static void checkParameter(@NotNull MultiMap<PsiElement, String> conflicts,
                                     @NotNull UsageInfo usage,
                                     PsiElement[] args,
                                     int index, @NotNull String parameterName) {
    // Each argument starts at depth zero; the depth is incremented on entry, so the top-level
    // argument counts as depth one.
    final boolean mayHaveSideEffect = mayHaveSideEffect(args[index], 0);
    if (mayHaveSideEffect) {
      conflicts.putValue(args[index], PhpBundle.message("change.signature.parameter.may.have.side.effect", args[index].getText(), parameterName));
    }
  }

  /**
   * A purely syntactic, conservative test. Function calls, new expressions, assignments and
   * increment or decrement operators count as side effects. Unary, parenthesized, binary and
   * ternary expressions are searched through their operands. Everything else, such as variables,
   * constants and literals, counts as free of side effects, and so does a null argument.
   */
  private static boolean mayHaveSideEffect(@Nullable PsiElement argument,
                                           int recursionDepth) {
    if (++recursionDepth > MAXIMUM_RECURSION_DEPTH) return false;
    if (argument instanceof FunctionReference) return true;
    if (argument instanceof NewExpression) return true;
    if (argument instanceof AssignmentExpression) return true;
    if (argument instanceof UnaryExpression) {
      UnaryExpression unaryExpression = (UnaryExpression)argument;
      // For example, $i++ is true through the operator, while -f() is true because the operand f()
      // is a function reference.
      return PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT) ||
             mayHaveSideEffect(unaryExpression.getValue(), recursionDepth);
    }
    if (argument instanceof ParenthesizedExpression) {
      // When unparenthesizing still yields a ParenthesizedExpression, the result is false rather
      // than a further recursive call.
      PhpPsiElement underlyingExpression = ((ParenthesizedExpression)argument).unparenthesize();
      return !(underlyingExpression instanceof ParenthesizedExpression) && mayHaveSideEffect(underlyingExpression, recursionDepth);
    }
    if (argument instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)argument;
      // For example, $a + $b is false, while $a . f() is true through the right operand.
      return mayHaveSideEffect(binaryExpression.getLeftOperand(), recursionDepth) ||
             mayHaveSideEffect(binaryExpression.getRightOperand(), recursionDepth);
    }
    if (argument instanceof TernaryExpression) {
      TernaryExpression ternary = (TernaryExpression)argument;
      // Any one of the condition or the two branches is enough, for example $c ? 1 : new A() is
      // true.
      return mayHaveSideEffect(ternary.getCondition(), recursionDepth) ||
             mayHaveSideEffect(ternary.getTrueVariant(), recursionDepth) ||
             mayHaveSideEffect(ternary.getFalseVariant(), recursionDepth);
    }
    return false;
  }

  /**
   * Only PHP usages under a PHP change info are handled. The call is split into two phases by
   * beforeMethodChange. Returning false tells the caller that the usage was not consumed here.
   */
  public boolean processUsage(ChangeInfo changeInfo,
                              UsageInfo usageInfo,
                              boolean beforeMethodChange,
                              UsageInfo[] usages) {
    if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
      ((PhpChangeSignatureUsageInfo)usageInfo).process((PhpChangeInfo)changeInfo, beforeMethodChange);
    }

    return false;
  }

  @Override
  public boolean shouldPreviewUsages(ChangeInfo changeInfo, UsageInfo[] usages) {
    return false;
  }

  @Override
  public boolean setupDefaultValues(ChangeInfo changeInfo, Ref<UsageInfo[]> refUsages, Project project) {
    return true;
  }

  /**
   * Rewrites the declaration of the function being refactored and returns true to mark it as
   * handled. A non-PHP info, or one whose language is not PHP, is left to other processors by
   * returning false.
   */
  public boolean processPrimaryMethod(ChangeInfo changeInfo) {
    if (changeInfo instanceof PhpChangeInfo && changeInfo.getLanguage().is(PhpLanguage.INSTANCE)) {
      PhpChangeInfo phpChangeInfo = (PhpChangeInfo)changeInfo;
      processFunctionDeclaration(phpChangeInfo, phpChangeInfo.getMethod());
      return true;
    }
    return false;
  }

  private static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo, @NotNull Function function) {
    if (changeInfo.isNameChanged()) {
      updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());
    }
    if (changeInfo.isReturnTypeChanged()) {
      updateReturnType(function.getProject(), function, changeInfo.getNewReturnTypeText());
      fixPhpDoc(function, changeInfo.getMethod() == function);
    }
    if (changeInfo.isVisibilityChanged() && function instanceof Method) {
      updateMethodVisibility(changeInfo, (Method)function);
    }
    if (changeInfo.isParameterSetOrOrderChanged()) {
      updateParameterList(changeInfo, function);
      // When both the return type and the parameters changed, the doc comment is regenerated
      // twice, the second time from the already updated declaration.
      fixPhpDoc(function, changeInfo.getMethod() == function);
    }
    else if (changeInfo.isParametersChanged()) {
      final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      final Parameter[] oldParameters = function.getParameters();
      // In-place edits pair old and new parameters by position. This is only valid when the
      // declaration still has as many parameters as the new list; otherwise it logs a warning,
      // skips the edits and still refreshes the doc.
      if (oldParameters.length == newParameters.length) {
        for (int i = 0; i < newParameters.length; i++) {
          final PhpParameterInfo newParameter = newParameters[i];
          final Parameter oldParameter = oldParameters[i];
          // Only parameters that differ are rebuilt, so untouched parameters keep their original
          // PSI and formatting.
          if (isParameterChanged(changeInfo, newParameter)) {
            updateParameter(newParameter, oldParameter);
          }
        }
      }
      else {
        LOG.warn("Function parameter list was modified externally, length: " + oldParameters.length + ", expected length: " + newParameters.length);
      }
      fixPhpDoc(function, changeInfo.getMethod() == function);
    }
  }

  public static void fixPhpDoc(@NotNull Function function, boolean isMainMethod) {
    final PhpDocComment original = function.getDocComment();
    if (original == null || (!isMainMethod && original.hasInheritDocTag())) {
      return;
    }
    final PhpDocComment newComment = new PhpFunctionDocCommentUpdater(function.getProject(), original).constructUpdatedComment();
    if (newComment != null) {
      original.replace(newComment);
    }
  }

  private static void updateMethodVisibility(PhpChangeInfo info, Method method) {
    PhpModifier modifier = method.getModifier();
    // Swaps the access keyword inside the full modifier text, for example "public static" with new
    // visibility "private" becomes "private static"; String.replace changes every occurrence of
    // the old access text.
    String newModifiers = modifier.toString().replace(method.getAccess().toString(), info.getNewVisibility());
    PsiElement modifierList = method.getFirstPsiChild();
    if (modifierList instanceof PhpModifierList) {
      // A modifier list cannot be parsed alone, so it is taken from a throwaway class with a dummy
      // method carrying the new modifiers. Nothing changes when the method's first child is not a
      // modifier list.
      final PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(method.getProject(), PhpModifierList.class,
                                                                                  "class A {\n" + newModifiers + " function f() {}}");
      if (newModifierList != null) {
        modifierList.replace(newModifierList);
      }
    }
  }

  /**
   * A parameter counts as changed when it is newly added (old index -1), or when its by-reference
   * flag, variadic flag, name, type text or initializer differs from the old value at its old
   * index. The default value is not part of this comparison.
   */
  private static boolean isParameterChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo newParameter) {
    final int oldIndex = newParameter.getOldIndex();
    if (oldIndex == -1) {
      return true;
    }
    if (newParameter.isPassByRef() != changeInfo.getOldParameterPassByRef(oldIndex)) {
      return true;
    }
    if (newParameter.isVariadic() != changeInfo.getOldParameterVariadic(oldIndex)) {
      return true;
    }
    final String newName = newParameter.getName();
    final String oldName = changeInfo.getOldParameterNames(oldIndex);
    if (!StringUtil.equals(newName, oldName)) {
      return true;
    }
    final String newType = newParameter.getTypeText();
    final String oldType = changeInfo.getOldParameterTypes(oldIndex);
    if (!StringUtil.equals(newType, oldType)) {
      return true;
    }
    final String newInitializer = newParameter.getInitializer();
    final String oldInitializer = changeInfo.getOldParameterInitializers(oldIndex);
    return !StringUtil.equals(oldInitializer, newInitializer);
  }

  private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    // No identifier to replace, or a null or empty new name, leaves the element unchanged.
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) return;
    PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
    if (newIdentifier != null) {
      oldIdentifier.replace(newIdentifier);
    }
  }

  /**
   * Three cases. With no old return type and a non-empty new one, the type is added through the
   * processor. With both present, the new type is parsed from "function f():T" and replaces the
   * old node. With an old type and an empty or null new one, the range from the colon to the
   * return type is deleted, removing ": T".
   */
  private static void updateReturnType(@NotNull Project project, @NotNull Function function, @Nullable String newReturnType) {
    PhpReturnType oldReturnType = function.getReturnType();
    if (oldReturnType == null) {
      if (newReturnType != null && !newReturnType.isEmpty()) {
        PhpChangeSignatureProcessor.addReturnType(function, newReturnType);
      }
    }
    else {
      if (newReturnType != null && !newReturnType.isEmpty()) {
        final PsiElement newType = PhpPsiElementFactory.createFromText(project, PhpElementTypes.RETURN_TYPE, "function f():" + newReturnType);
        if (newType != null) {
          function.getReturnType().replace(newType);
        }
      }
      else {
        function.deleteChildRange(PhpPsiUtil.getChildOfType(function, PhpTokenTypes.opCOLON),
                                  PhpPsiUtil.getChildOfType(function, PhpElementTypes.RETURN_TYPE));
      }
    }
  }

  /**
   * Generates parameter source from the info and parses it back into a Parameter element, so the
   * name, type, by-ref, variadic and initializer all come from the info.
   */
  private static Parameter createParameter(@NotNull Project project, @NotNull PhpParameterInfo newParameter) {
    final String newParameterText = PhpFunctionCodeGenerator.generateParameter(newParameter);
    return PhpPsiElementFactory.createComplexParameter(project, newParameterText);
  }

  private static void updateParameter(@NotNull PhpParameterInfo newParameter, @NotNull Parameter oldParameter) {
    final Parameter newParameterElement = createParameter(oldParameter.getProject(), newParameter);
    oldParameter.replace(newParameterElement);
  }

  /**
   * Builds a whole declaration named "foo" with the new parameters and an empty body, then keeps
   * only its parameter list. The dummy name never reaches the code. A declaration without a
   * PARAMETER_LIST child is left as is.
   */
  private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(baseMethod, PhpElementTypes.PARAMETER_LIST);
    if (parameterList != null) {
      final String function =
        PhpFunctionCodeGenerator.DECLARATION.generate("foo", Arrays.asList(changeInfo.getNewParameters()), "");
      updateParameterList(function, parameterList);
    }
  }

  private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
    // Parses the first ParameterList out of the given text. That text is either a generated
    // declaration or a call of the form "foo(args);", so the same helper serves both declarations
    // and call sites.
    ParameterList newParameterList = PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class, parameterText);
    elementToReplace.replace(newParameterList);
  }

  @Override
  public void registerConflictResolvers(List<ResolveSnapshotProvider.ResolveSnapshot> snapshots,
                                        @NotNull ResolveSnapshotProvider resolveSnapshotProvider,
                                        UsageInfo[] usages,
                                        ChangeInfo changeInfo) {
  }

  /**
   * Usage for a function declaration that must receive the same signature edits as the primary one
   * in the first step. In the second step, when property initialization is requested, fields are
   * created for the added parameters of a method that belongs to a class.
   */
  public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {

    public FunctionDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      assert element instanceof Function : "Expected to get function, get " + (element == null ? "null" : element.getClass()) + " instead";
      processFunctionDeclaration(changeInfo, (Function)element);
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      if (changeInfo.isInitializeProperties()) {
        PsiElement element = getElement();
        assert element instanceof Method;
        PhpClass clazz = ((Method) element).getContainingClass();
        if (clazz != null) {
          Parameter[] parameters = ((Method) element).getParameters();
          PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
          ArrayList<Parameter> toInitialize = new ArrayList<>();
          // Runs after the first step has rewritten the declaration, so parameters is already in
          // the new order and index i of the new infos matches index i of the declaration.
          for (int i = 0; i < newParameters.length; i++) {
            if (newParameters[i].getOldIndex() == -1) {
              toInitialize.add(parameters[i]);
            }
          }
          // Generated fields use the project's PHP code style default field visibility.
          PhpCodeStyleSettings phpCodeStyleSettings = CodeStyleSettingsManager.getSettings(clazz.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
          final String visibilityModifier = phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY.toString();
          PhpRefactoringUtil.initializeFieldsByParameters(clazz, toInitialize, visibilityModifier);
        }
      }
    }
  }

  /**
   * Declaration usage that also renames kept parameters and their references in the function
   * before the declaration is rewritten. newNames is indexed by old position and sized from the
   * parameters present at construction. An empty entry means the old parameter has no counterpart
   * and is not renamed.
   */
  public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {
    private final String[] newNames;

    public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
      super(function);
      PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      int oldParametersCount = function.getParameters().length;
      newNames = new String[oldParametersCount];
      Arrays.fill(newNames, "");
      for (PhpParameterInfo parameterInfo : newParameters) {
        int index = parameterInfo.getOldIndex();
        // For example, old ($a, $b) with new [$x from old index 1, $c added] gives newNames ["",
        // "x"]; indices outside the old range are ignored.
        if (index != -1 && index < oldParametersCount) {
          newNames[index] = parameterInfo.getName();
        }
      }
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      if (!(element instanceof Function)) return;
      Parameter[] parameters = ((Function)element).getParameters();

      // The declaration must still have its old parameters here, because the rename loop relies on
      // the old positions.
      assert parameters.length == newNames.length;
      for (int i = 0; i < parameters.length; i++) {
        Parameter parameter = parameters[i];
        // Every kept parameter is passed to the rename processor with its new name, including one
        // whose name does not change.
        if (!StringUtil.isEmpty(newNames[i])) {
          List<UsageInfo> list = new ArrayList<>();
          // Collects all references in the parameter's use scope other than the parameter itself;
          // these become the usages the rename processor updates.
          for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
            if (reference.getElement() != parameter) {
              list.add(new UsageInfo(reference));
            }
          }
          renameParameter(parameter, newNames[i], list.toArray(UsageInfo.EMPTY_ARRAY));
        }
      }
      // Renaming happens while the original Parameter elements still exist; the declaration
      // rewrite that follows replaces them.
      super.firstStepProcess(changeInfo);
    }

    private static void renameParameter(Parameter parameter, String newName, UsageInfo[] infos) {
      // Uses whatever rename processor is registered for the parameter element, with a listener
      // that ignores notifications.
      RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
      processor.renameElement(parameter, newName, infos, RefactoringElementListener.DEAF);
    }
  }

  /**
   * Declaration usage for a function that the added parameters are propagated to. In the first
   * step, each parameter with old index -1 is appended to its list and renamed with a numeric
   * suffix if the name is already taken. Existing parameters stay untouched, and the second step
   * does nothing.
   */
  public static class FunctionPropagationDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {

    protected FunctionPropagationDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof Function;
      boolean parameterWasAdded = false;
      final PsiElement parameterList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.PARAMETER_LIST);
      // The set is shared across the loop and grows as suffixed names are taken, so two added
      // parameters also cannot end up with the same name.
      final Set<String> parameterNames = fillParameterNames((Function)element);
      for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
        if (parameterInfo.getOldIndex() == -1) {
          final Parameter parameter = createParameterWithNameConflictResolve(getProject(), parameterNames, parameterInfo);
          PhpChangeSignatureProcessor.addParameter(parameterList, parameter);
          parameterWasAdded = true;
        }
      }
      if (parameterWasAdded) {
        // Passed false, so a doc comment with @inheritDoc on a propagated declaration is not
        // regenerated.
        fixPhpDoc((Function)element, false);
      }
    }

    private static Set<String> fillParameterNames(Function function) {
      final Set<String> parameterNames = new THashSet<>();
      final Parameter[] parameters = function.getParameters();
      for (Parameter parameter : parameters) {
        parameterNames.add(parameter.getName());
      }
      return parameterNames;
    }

    /**
     * Returns a parameter built from the info as is when its name is free. Otherwise it builds a
     * parameter under a suffixed name and records that name in the given set, which the caller
     * must therefore pass in mutable.
     */
    public static Parameter createParameterWithNameConflictResolve(@NotNull Project project,
                                                                   @NotNull Set<String> parameterNames,
                                                                   @NotNull PhpParameterInfo parameterInfo) {
      if (!parameterNames.contains(parameterInfo.getName())) {
        return createParameter(project, parameterInfo);
      }
      else {
        final PhpParameterInfo newParameter = getSuggestedNames(parameterInfo, parameterNames);
        parameterNames.add(newParameter.getName());
        return createParameter(project, newParameter);
      }
    }

    /**
     * Tries suffixes 1, 2, 3 and so on until a free name is found, for example "id" with {"id",
     * "id1"} taken gives "id2". All other attributes are copied from the original info.
     */
    private static PhpParameterInfo getSuggestedNames(@NotNull PhpParameterInfo oldParameter, @NotNull Set<String> parameterNames) {
      int addSuffix = 1;
      final String oldName = oldParameter.getName();
      String newName = oldName + addSuffix;

      while (parameterNames.contains(newName)) {
        addSuffix++;
        newName = oldName + addSuffix;
      }
      return new PhpParameterInfo(oldParameter.getOldIndex(),
                                  newName,
                                  oldParameter.getTypeText(),
                                  oldParameter.getDefaultValue(),
                                  oldParameter.getInitializer(),
                                  oldParameter.isPassByRef(),
                                  oldParameter.isVariadic());
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) { }

  }

  /**
   * A call site of the changed function. The flags are computed at construction, against the
   * caller as it stands then. They record whether the call sits inside a function that receives
   * propagated parameters, whether it sits inside the refactored function itself, and the count
   * reported by getNewParametersCount. The arguments are rebuilt only in the second step.
   */
  public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {

    private final boolean isCalledFromPropagatedMethod;
    private final boolean isCalledFromGoalMethod;
    private final int myNewParametersCount;

    public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner);
      final Function parent = getParentFunction();
      isCalledFromPropagatedMethod = parent != null && changeInfo.isFunctionToPropagation(parent);
      isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
      myNewParametersCount = changeInfo.getNewParametersCount();
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      // Do Nothing
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof ParameterListOwner;
      processUsages(changeInfo, (ParameterListOwner)element);
    }

    /**
     * Renames the called identifier first. A call without an argument list stops there. The
     * argument list is regenerated only when the parameter set, the order or an initializer
     * changed.
     */
    private void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      if (changeInfo.isNameChanged()) {
        updateIdentifier(function.getProject(), PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER), changeInfo.getNewName());
      }
      ParameterList parameterList = function.getParameterList();
      if (parameterList == null) {
        return;
      }

      if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParameterInitializerChanged()) {
        StringBuilder builder = new StringBuilder("foo(");
        PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
        PsiElement[] oldParameters = parameterList.getParameters();
        Parameter[] parentParameters = getParentParameterList();

        // Counts added parameters seen so far, so each added one can be matched to a propagated
        // parameter of the enclosing function.
        int newParameterIndex = 0;
        for (int i = 0; i < newParameters.length; i++) {
          PhpParameterInfo newParameter = newParameters[i];
          int oldIndex = newParameter.getOldIndex();
          String parameterContent;
          if (oldIndex == -1) {
            parameterContent = getNewParameterContent(newParameter, parentParameters, newParameterIndex);
            newParameterIndex++;
          }
          else {
            parameterContent = getOldParameterContent(newParameter, oldParameters, oldIndex);
          }
          // An empty slot without an initializer becomes a single space, so the argument is not
          // dropped and later arguments keep their positions. An empty slot whose parameter has an
          // initializer is left out of the call.
          if (StringUtil.isEmpty(parameterContent) && StringUtil.isEmpty(newParameter.getInitializer())) {
            parameterContent = " ";
          }
          appendParameterContent(parameterContent, i, builder);
        }

        // keep extra arguments unless a trailing variadic parameter was removed
        boolean wasVariadic = changeInfo.getOldParametersCount() > 0 && changeInfo.getOldParameterVariadic(changeInfo.getOldParametersCount() - 1);
        boolean isVariadic = newParameters.length > 0 && newParameters[newParameters.length - 1].isVariadic();
        // For example, an unchanged variadic f($a, ...$r) called as f(1, 2, 3) has an old count of
        // 2. The loop writes "1, 2", and the extra third argument is appended as ", 3".
        if (!wasVariadic || isVariadic) {
          for (int i = changeInfo.getOldParametersCount(); i < oldParameters.length; i++) {
            appendParameterContent(oldParameters[i].getText(), i + newParameters.length, builder);
          }
        }

        builder.append(");");
        updateParameterList(builder.toString(), parameterList);
      }
    }

    /**
     * Skips null or empty content. The comma depends on the slot index rather than on how many
     * pieces were already written.
     */
    public static void appendParameterContent(@Nullable String parameterContent, int index, StringBuilder builder) {
      if (StringUtil.isNotEmpty(parameterContent)) {
        if (index > 0) {
          builder.append(", ");
        }
        builder.append(parameterContent);
      }
    }

    @Nullable
    protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter, @NotNull PsiElement[] oldParameters, int oldIndex) {
      if (oldIndex < oldParameters.length) {
        return oldParameters[oldIndex].getText();
      }
      // use initializer as parameter if it is present
      return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
    }

    @Nullable
    protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable Parameter[] parentParameters, int newParameterIndex) {
      if (isCalledFromGoalMethod) {
        return '$' + newParameter.getName();
      }
      else if (isCalledFromPropagatedMethod && parentParameters != null) {
        int index = parentParameters.length + newParameterIndex - myNewParametersCount;
        return index >= 0 && index < parentParameters.length
               ? '$' + parentParameters[index].getName()
               : newParameter.getDefaultValue();
      }
      return newParameter.getDefaultValue();
    }

    @Nullable
    private Function getParentFunction() {
      final PsiElement element = getElement();
      PsiElement parent = element == null ? null : PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
      return parent instanceof Function ? (Function)parent : null;
    }

    @Nullable
    protected Parameter[] getParentParameterList() {
      Function function = getParentFunction();
      return function == null ? null : function.getParameters();
    }
  }

  /**
   * Call site inside a propagated chain. Existing arguments are kept verbatim and in order, and an
   * argument is appended for each added parameter; there is no renaming or reordering.
   */
  public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {
    public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      // do nothing
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof ParameterListOwner;
      ParameterList parameterList = ((ParameterListOwner)element).getParameterList();

      if (parameterList == null) return;
      StringBuilder builder = new StringBuilder("foo(");
      PsiElement[] parameters = parameterList.getParameters();
      final int oldParametersLength = parameters.length;

      for (int i = 0; i < oldParametersLength; i++) {
        final PsiElement parameter = parameters[i];
        if (i > 0) {
          builder.append(",");
        }
        builder.append(parameter.getText());
      }

      // fill parameters
      int curIndex = 0;
      final Parameter[] parentParameters = getParentParameterList();
      final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      for (PhpParameterInfo parameterInfo : newParameters) {
        if (parameterInfo.getOldIndex() == -1) {
          final String parameterContent = getNewParameterContent(parameterInfo, parentParameters, curIndex);
          if (StringUtil.isNotEmpty(parameterContent)) {
            // A comma is needed whenever anything has already been written. curIndex only advances
            // when content was appended, so an added parameter with empty content is skipped
            // without using up a position. For example, g($a) with two added parameters resolving
            // to $p and $q becomes "foo($a,$p,$q);".
            if (curIndex + oldParametersLength > 0) {
              builder.append(",");
            }
            builder.append(parameterContent);
            curIndex++;
          }
        }
      }
      builder.append(");");
      updateParameterList(builder.toString(), parameterList);
    }
  }

  /**
   * Base for all PHP usages; it holds the PHP element and sends processing to the first step
   * before the method change or to the second step after it.
   */
  public abstract static class PhpChangeSignatureUsageInfo extends UsageInfo {
    protected PhpChangeSignatureUsageInfo(@NotNull PhpPsiElement element) {
      super(element);
    }

    /**
     * The caller decides the phase: true runs the step that may edit declarations, false runs the
     * step that relies on the edited declaration.
     */
    public void process(PhpChangeInfo changeInfo, boolean beforeMethodChange) {
      if (beforeMethodChange) {
        firstStepProcess(changeInfo);
      }
      else {
        secondStepProcess(changeInfo);
      }
    }

    protected abstract void firstStepProcess(PhpChangeInfo changeInfo);

    protected abstract void secondStepProcess(PhpChangeInfo changeInfo);
  }
}
