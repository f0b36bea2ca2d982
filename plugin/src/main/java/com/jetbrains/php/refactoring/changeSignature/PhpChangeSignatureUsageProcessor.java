/*
 * Plugs PHP into the platform's change-signature refactoring. It finds usages through
 * PhpChangeSignatureUsageSearcher and collects conflicts: name clashes, visibility, removed
 * parameters still read in the body, argument types, and side effects in dropped arguments. It
 * then rewrites the primary declaration and each usage. Each usage is a
 * PhpChangeSignatureUsageInfo subclass whose process method runs firstStepProcess when called
 * before the method change and secondStepProcess after it. Declarations and call sites are rebuilt
 * on a copy of the parameter or argument list. The copy is edited while the original is still read
 * for old positions, and then it replaces the original in one step.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.ResolveSnapshotProvider;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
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
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfo;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {

  private static final Logger LOG = Logger.getInstance(PhpChangeSignatureUsageProcessor.class);
  /**
   * Depth bound for mayHaveSideEffect; an expression nested deeper than this is treated as having
   * no side effect rather than recursing further.
   */
  private static final int MAXIMUM_RECURSION_DEPTH = 200;

  @Override
  public UsageInfo[] findUsages(final ChangeInfo info) {
    if (info instanceof PhpChangeInfo) {
      return new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info).findUsages();
    }
    return UsageInfo.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    if (info instanceof PhpChangeInfo) {
      PhpChangeInfo phpChangeInfo = (PhpChangeInfo)info;
      Function function = phpChangeInfo.getMethod();
      if (function instanceof Method) {
        Method method = (Method)function;
        // The new name is checked only against methods found by findMethodByName on the containing
        // class; plain functions get no name-clash check here.
        if (info.isNameChanged()) {
          PhpClass clazz = method.getContainingClass();
          if (clazz != null && clazz.findMethodByName(info.getNewName()) != null) {
            conflicts.putValue(
              method,
              RefactoringBundle.message("method.0.is.already.defined.in.the.1", info.getNewName(),
                                        "class " + clazz.getFQN())
            );
          }
        }
        if (phpChangeInfo.isVisibilityChanged()) {
          checkVisibilityConflicts((Method)function, phpChangeInfo, refUsages.get(), conflicts);
        }
      }
      // Runs for plain functions as well as methods, unlike the name and visibility checks above.
      checkParamsToRemove(function, (PhpChangeInfo)info, conflicts);
    }
    // Runs for every change info; the per-usage loop itself skips anything that is not a
    // PhpChangeInfo.
    checkParamsUsageAsFunctionCalls(info, refUsages, conflicts);
    return conflicts;
  }

  /**
   * Reports each parameter marked for removal that is still referenced. Functions without a
   * GroupStatement body are skipped entirely, including any promoted parameters they have. The
   * toRemove flags are indexed like the current parameters array, so toRemove must not be longer
   * than it.
   */
  private static void checkParamsToRemove(Function function, PhpChangeInfo info, MultiMap<PsiElement, String> conflictDescriptions) {
    Parameter[] parameters = function.getParameters();
    boolean[] toRemove = info.toRemoveParams();
    GroupStatement methodBody = PsiTreeUtil.getChildOfType(function, GroupStatement.class);
    if (methodBody == null) {
      return;
    }
    LocalSearchScope searchScope = new LocalSearchScope(methodBody);
    for (int i = 0; i < toRemove.length; i++) {
      if (toRemove[i]) {
        // A promoted parameter is also a property, which is read outside the body too.
        SearchScope scope = parameters[i].isPromotedField() ? GlobalSearchScope.projectScope(function.getProject()) : searchScope;
        // findFirst stops at the first reference found, so each removed parameter yields at most
        // one conflict however often it is used.
        if (ReferencesSearch.search(parameters[i], scope).findFirst() != null) {
          conflictDescriptions.putValue(
            parameters[i], StringUtil.capitalize(RefactoringUIUtil.getDescription(parameters[i], true)) + " is used in method body"
          );
        }
      }
    }
  }

  /**
   * Only FunctionCallUsageInfo usages are checked. The caller's class is taken from the enclosing
   * function when that is a method; calls in top-level file code have no class but still have a
   * file, so they are checked too and fail for any non-public visibility.
   */
  private static void checkVisibilityConflicts(@NotNull Method method,
                                               @NotNull PhpChangeInfo info,
                                               final UsageInfo @NotNull [] usages,
                                               @NotNull MultiMap<PsiElement, String> conflicts) {
    for (UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        Function function = FunctionCallUsageInfo.getParentFunction(usage.getElement());
        PhpClass targetClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
        PsiFile containingFile = usage.getFile();
        if ((targetClass != null || containingFile != null) && !isAccessibleFromUsageClass(method, info.getNewVisibility(), targetClass)) {
          conflicts.putValue(
            usage.getElement(),
            PhpBundle.message("change.signature.visibility.not.accessible", RefactoringUIUtil.getDescription(method, true),
                              info.getNewVisibility(), getNoAccessibleFrom(function, targetClass, containingFile)));
        }
      }
    }
  }

  /**
   * Builds the "from where" part of the message: the file name for code outside any function, the
   * method-in-class form when both a method and its class are known, or the formatted function
   * otherwise. The empty string is used when neither function nor file is known.
   */
  private static String getNoAccessibleFrom(@Nullable Function function,
                                            @Nullable PhpClass targetClass,
                                            @Nullable PsiFile containingFile) {
    if (function == null) {
      return containingFile != null ? containingFile.getName() : "";
    }
    return (function instanceof Method && targetClass != null) ?
           PhpHierarchyChecksInspection.buildSuperName((Method)function, targetClass) : PhpPresentationUtil.formatFunction(function);
  }

  /**
   * Checks run in a fixed order and the first match decides. Public always passes. Without a
   * caller class access fails. A method outside any class passes, as does a trait method or a call
   * from the declaring class itself. Otherwise only protected access passes, and only when
   * isSuperClass accepts the declaring class and the caller's class; private access from another
   * class therefore always fails.
   */
  private static boolean isAccessibleFromUsageClass(@NotNull Method method, @NotNull String visibility, @Nullable PhpClass targetClass) {
    final PhpModifier.Access access = accessFromString(visibility);
    if (access.isPublic()) {
      return true;
    }
    if (targetClass == null) {
      return false;
    }
    final PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return true;
    }
    if (containingClass.isTrait()) {
      return true;
    }
    if (containingClass == targetClass) {
      return true;
    }
    return access.isProtected() && PhpClassHierarchyUtils.isSuperClass(containingClass, targetClass, false);
  }

  @NotNull
  public static PhpModifier.Access accessFromString(@NotNull String visibility) {
    if (visibility.equals("private")) {
      return PhpModifier.Access.PRIVATE;
    }
    if (visibility.equals("protected")) {
      return PhpModifier.Access.PROTECTED;
    }
    return PhpModifier.Access.PUBLIC;
  }

  /**
   * Two checks per call site. Argument types are checked against the new parameters unless the
   * call is inside a use list or comes from the changed function itself. Arguments that are about
   * to be dropped are checked for possible side effects.
   */
  private static void checkParamsUsageAsFunctionCalls(@NotNull ChangeInfo info,
                                                      @NotNull Ref<UsageInfo[]> refUsages,
                                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    UsageInfo[] usages = refUsages.get();
    for (UsageInfo usage : usages) {
      if (usage instanceof FunctionCallUsageInfo) {
        ParameterListOwner owner = ObjectUtils.tryCast(usage.getElement(), ParameterListOwner.class);
        // Usages whose element is not a ParameterListOwner are skipped, as are all usages when the
        // change info is not PHP-specific.
        if (owner == null || !(info instanceof PhpChangeInfo)) {
          continue;
        }
        PhpChangeInfo phpChangeInfo = (PhpChangeInfo)info;
        PsiElement[] args = owner.getParameters();

        final PhpUseList useList = PsiTreeUtil.getParentOfType(owner, PhpUseList.class);
        if (useList == null &&
            !PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(FunctionCallUsageInfo.getParentFunction(owner),
                                                                       phpChangeInfo.getMethod())) {
          // Iterates to the larger of the two counts so that both missing arguments (new
          // parameters past the call's end) and surplus arguments (which can only belong to a
          // trailing variadic) are checked. With 3 new parameters and a call passing 5 arguments,
          // indices 0 to 4 are examined.
          for (int i = 0; i < Math.max(phpChangeInfo.getNewParameters().length, args.length); i++) {
            checkParameterTypeCompatibility(conflicts, phpChangeInfo, owner, i);
          }
        }
        // A false entry marks an old parameter that is removed, so the argument at that old
        // position will disappear from the call.
        boolean[] remainingParameters = phpChangeInfo.getRemainingParameters();
        for (int i = 0; i < remainingParameters.length; i++) {
          // Calls that never passed the removed argument have nothing to drop and are skipped.
          if (!remainingParameters[i] && i < args.length) {
            // A removed variadic parameter owns every argument from its position on, so all of
            // them are checked and no later old parameter is looked at. For old (a, ...rest) with
            // rest removed, the call f(1, g(), h()) reports both g() and h().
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

  /**
   * Reports when a call site would not satisfy a new or retyped parameter at the given new index.
   * Nothing is reported when the new list is empty or the index lies past a non-variadic last
   * parameter. The same holds when the parameter has a non-blank default value or its type text
   * equals the old one.
   */
  private static void checkParameterTypeCompatibility(@NotNull MultiMap<PsiElement, String> conflicts,
                                                      @NotNull PhpChangeInfo changeInfo,
                                                      @NotNull ParameterListOwner usage,
                                                      int index) {
    final PhpParameterInfo lastParameter = ArrayUtil.getLastElement(changeInfo.getNewParameters());
    if (lastParameter == null) {
      return;
    }
    // arguments past the end of the new parameter list belong to a trailing variadic parameter, if any
    final PhpParameterInfo newParameter = getOrDefault(changeInfo.getNewParameters(), index, lastParameter.isVariadic() ? lastParameter : null);
    // A non-blank default value ends the check for this position, whatever the argument is.
    if (newParameter == null || StringUtils.isNotBlank(newParameter.getDefaultValue())) {
      return;
    }
    if (!isParameterTypeChanged(changeInfo, newParameter)) {
      return;
    }
    // Call sites have not been rewritten yet, so a kept parameter's argument still sits at its old
    // position. New parameters, and indices past the new count, use the new index. For example,
    // with old (a, b) and new (b, a), new index 0 reads the argument at position 1.
    int argIndex = newParameter.isNew() || index >= changeInfo.getNewParameters().length ? index : newParameter.getOldIndex();
    final PsiElement arg = usage.getParameter(argIndex);
    // No argument at that position: this is a conflict only when the parameter has no initializer
    // and is not variadic. The message names the parameter when it is untyped and names the type
    // otherwise.
    if (arg == null) {
      if (!StringUtils.isNotEmpty(newParameter.getInitializer()) && !newParameter.isVariadic()) {
        if (newParameter.getTypeText().isEmpty()) {
          conflicts.putValue(usage, PhpBundle.message("inspection.missing_param", "$" + newParameter.getName()));
        }
        else {
          conflicts.putValue(usage, PhpBundle.message("change.signature.arg.type.miss.argument", newParameter.getTypeText()));
        }
      }
      return;
    }
    // An untyped parameter accepts any argument, so only missing arguments matter for it.
    if (newParameter.getTypeText().isEmpty()) return;
    // Arguments that are not PhpTypedElement expose no type and are not checked.
    final PhpTypedElement typedArg = ObjectUtils.tryCast(arg, PhpTypedElement.class);
    if (typedArg == null) {
      return;
    }
    final PhpType newType = newParameter.getType();
    final PhpType argType = typedArg.getType();
    // Conflict when either rule rejects the argument: the strict-types rule (applied only in
    // strict_types files) or the general convertibility rule resolved through PhpIndex.
    if (!isStrictTypeCompatible(newType, argType, usage) || !newType.isConvertibleFrom(argType, PhpIndex.getInstance(arg.getProject()))) {
      conflicts.putValue(arg, PhpBundle.message("change.signature.arg.type.incompatible", newType.toString(), argType.toString()));
    }
  }

  /**
   * True outside PHP files and in files without strict types; inside a strict-types file the
   * answer comes from PhpStrictTypeCheckingInspection.isTypeCompatible.
   */
  private static boolean isStrictTypeCompatible(@NotNull final PhpType newType,
                                                @NotNull final PhpType argType,
                                                @NotNull final PsiElement usage) {
    final PhpFile phpFile = ObjectUtils.tryCast(usage.getContainingFile(), PhpFile.class);
    return phpFile == null || (!PhpCodeInsightUtil.isStrictTypes(phpFile) || PhpStrictTypeCheckingInspection.isTypeCompatible(newType, argType)) ;
  }

  /**
   * Only the upper bound is checked; callers pass non-negative indices.
   */
  private static PhpParameterInfo getOrDefault(PhpParameterInfo[] parameters, int index, @Nullable PhpParameterInfo defaultVal) {
    return index < parameters.length ? parameters[index] : defaultVal;
  }

  /**
   * New parameters always count as changed. A kept one is compared case-insensitively with the
   * type text at its old index, so "Foo" and "foo" count as unchanged.
   */
  private static boolean isParameterTypeChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo parameter) {
    return (parameter.isNew() || !parameter.getTypeText().equalsIgnoreCase(changeInfo.getOldParameterTypes(parameter.getOldIndex())));
  }

  /**
   * Reports the argument's source text together with the name of the removed parameter it fed.
   */
  private static void checkParameter(@NotNull MultiMap<PsiElement, String> conflicts,
                                     @NotNull UsageInfo usage,
                                     PsiElement[] args,
                                     int index,
                                     @NotNull String parameterName) {
    if (mayHaveSideEffect(args[index], 0)) {
      conflicts.putValue(
        args[index],
        PhpBundle.message("change.signature.parameter.may.have.side.effect",args[index].getText(), parameterName)
      );
    }
  }

  /**
   * A heuristic that treats an argument as possibly having a side effect when it contains a
   * function reference, a new expression, an assignment, or ++/--. Parenthesized, unary, binary
   * and ternary expressions are searched recursively. Everything else, null included, counts as
   * free of side effects.
   */
  private static boolean mayHaveSideEffect(@Nullable PsiElement argument, int recursionDepth) {
    // give up on overly deep expression trees
    recursionDepth++;
    if (recursionDepth > MAXIMUM_RECURSION_DEPTH) {
      return false;
    }
    if (argument instanceof FunctionReference) return true;
    if (argument instanceof NewExpression) return true;
    if (argument instanceof AssignmentExpression) return true;
    if (argument instanceof UnaryExpression) {
      UnaryExpression unaryExpression = (UnaryExpression)argument;
      // ++ and -- count on their own; any other unary operator only passes the question to its
      // operand, so -f() counts as a side effect while !$a does not.
      return PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opDECREMENT, PhpTokenTypes.opINCREMENT)
             || mayHaveSideEffect(unaryExpression.getValue(), recursionDepth);
    }
    if (argument instanceof ParenthesizedExpression) {
      // When unparenthesizing still yields a parenthesized expression the argument counts as free
      // of side effects; otherwise the inner expression decides.
      final PhpPsiElement underlyingExpression = ((ParenthesizedExpression)argument).unparenthesize();
      return !(underlyingExpression instanceof ParenthesizedExpression) && mayHaveSideEffect(underlyingExpression, recursionDepth);
    }
    if (argument instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)argument;
      // Either operand suffices: $a + f() counts, $a + 1 does not.
      return mayHaveSideEffect(binaryExpression.getLeftOperand(), recursionDepth)
             || mayHaveSideEffect(binaryExpression.getRightOperand(), recursionDepth);
    }
    if (argument instanceof TernaryExpression) {
      TernaryExpression ternary = (TernaryExpression)argument;
      // All three parts are checked, even though at run time only one branch is evaluated.
      return mayHaveSideEffect(ternary.getCondition(), recursionDepth)
             || mayHaveSideEffect(ternary.getTrueVariant(), recursionDepth)
             || mayHaveSideEffect(ternary.getFalseVariant(), recursionDepth);
    }
    return false;
  }

  @Override
  public boolean processUsage(ChangeInfo changeInfo, UsageInfo usageInfo, boolean beforeMethodChange, UsageInfo[] usages) {
    if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
      ((PhpChangeSignatureUsageInfo)usageInfo).process((PhpChangeInfo)changeInfo, beforeMethodChange);
    }
    return false;
  }

  @Override
  public boolean processPrimaryMethod(ChangeInfo changeInfo) {
    if (changeInfo instanceof PhpChangeInfo && changeInfo.getLanguage().is(PhpLanguage.INSTANCE)) {
      final PhpChangeInfo phpChangeInfo = (PhpChangeInfo)changeInfo;
      processFunctionDeclaration(phpChangeInfo, phpChangeInfo.getMethod());
      return true;
    }
    return false;
  }

  /**
   * Order of edits: name, return type, visibility (methods only), parameter list, then PhpDoc. The
   * doc is regenerated only when the return type or the parameters changed, so a rename or a
   * visibility change alone leaves it as it is.
   */
  public static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo,
                                                @NotNull Function function) {
    if (changeInfo.isNameChanged()) {
      updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());
    }
    boolean shouldFixPhpDoc = false;

    if (changeInfo.isReturnTypeChanged()) {
      updateReturnType(function.getProject(), function, changeInfo.getNewReturnTypeText());
      shouldFixPhpDoc = true;
    }

    if (changeInfo.isVisibilityChanged() && function instanceof Method) {
      updateMethodVisibility((Method)function, changeInfo.getNewVisibility());
    }

    if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParametersChanged()) {
      updateParameterList(changeInfo, function);
      shouldFixPhpDoc = true;
    }


    if (shouldFixPhpDoc) {
      // The isMainMethod flag is true only for the primary function, which lets related
      // declarations keep an inheritDoc comment untouched.
      fixPhpDoc(function, changeInfo.getMethod() == function);
    }
  }

  /**
   * Does nothing when there is no doc comment, or when a non-main function's doc has an inheritDoc
   * tag. Otherwise PhpFunctionDocCommentUpdater builds a comment matching the current signature,
   * which replaces the old one when the updater returns one.
   */
  public static void fixPhpDoc(@NotNull Function function, boolean isMainMethod) {
    final PhpDocComment original = function.getDocComment();
    if (original == null || (!isMainMethod && original.hasInheritDocTag())) {
      return;
    }
    final PhpDocComment newComment = new PhpFunctionDocCommentUpdater(function.getProject(), original, false).constructUpdatedComment();
    if (newComment != null) {
      original.replace(newComment);
    }
  }

  /**
   * Builds the new modifier text by replacing the current access word inside the modifier string,
   * then parses it inside a throwaway class to get a PSI modifier list. For "public static" and
   * new visibility "private" the snippet is "class A {\nprivate static function f() {}}". Nothing
   * changes when the method has no PhpModifierList child.
   */
  public static void updateMethodVisibility(Method method, String newVisibility) {
    PhpModifier modifier = method.getModifier();
    String newModifiers = modifier.toString().replace(method.getAccess().toString(), newVisibility);
    PhpModifierList modifierList = PhpPsiUtil.getChildByCondition(method, PhpModifierList.class::isInstance);
    if (modifierList != null) {
      final PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(method.getProject(),
                                                                                  PhpModifierList.class, "class A {\n" +
                                                                                                         newModifiers +
                                                                                                         " function f() {}}");
      if (newModifierList != null) {
        modifierList.replace(newModifierList);
      }
    }
  }

  /**
   * Skipped for a missing identifier or an empty name; otherwise the identifier token is replaced
   * by one parsed from the new name.
   */
  private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) {
      return;
    }
    PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
    if (newIdentifier != null) {
      oldIdentifier.replace(newIdentifier);
    }
  }

  private static void updateDocIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) {
      return;
    }
    PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpDocTokenTypes.DOC_IDENTIFIER, "/* @see " + newName + "()*/");
    if (newIdentifier != null) {
      oldIdentifier.replace(newIdentifier);
    }
  }

  /**
   * Three cases. With no declared return type, a non-empty new type is added through
   * PhpChangeSignatureProcessor.addReturnType. An existing type with a non-empty new type is
   * replaced by one parsed from "function f():" plus the type. An existing type with an empty or
   * null new type is removed.
   */
  private static void updateReturnType(@NotNull Project project, @NotNull Function function, @Nullable String newReturnType) {
    PhpReturnType oldReturnType = function.getTypeDeclaration();
    if (oldReturnType == null) {
      if (newReturnType != null && !newReturnType.isEmpty()) {
        PhpChangeSignatureProcessor.addReturnType(function, newReturnType);
      }
      return;
    }

    if (newReturnType != null && !newReturnType.isEmpty()) {
      PsiElement newType = PhpPsiElementFactory.createFromText(project, PhpElementTypes.RETURN_TYPE, "function f():" + newReturnType);
      if (newType != null) {
        function.getTypeDeclaration().replace(newType);
      }
    }
    else {
      // Deletes everything from the colon through the return type element, including whitespace
      // between them.
      function
        .deleteChildRange(PhpPsiUtil.getChildOfType(function, PhpTokenTypes.opCOLON),
                          PhpPsiUtil.getChildOfType(function, PhpElementTypes.RETURN_TYPE));
    }
  }

  @NotNull
  private static Parameter createParameter(@NotNull Project project, @NotNull PhpParameterInfo newParameter) {
    final String newParameterText = PhpFunctionCodeGenerator.generateParameter(newParameter);
    return PhpPsiElementFactory.createComplexParameter(project, newParameterText);
  }

  /**
   * Rebuilds the declaration's parameter list. Dropped parameters are removed from a copy. Each
   * new position then gets a freshly generated parameter or an updated kept one, and the copy
   * replaces the original in one step. The trailing-comma style is read from the original list
   * before any edit.
   */
  private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
    ParameterListImpl parameterList = PsiTreeUtil.getChildOfType(baseMethod, ParameterListImpl.class);
    if (parameterList == null) return;
    final boolean trailingComma = PhpFunctionCodeGenerator.useTrailingCommaInParametersList(parameterList);

    final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
    // The copy is edited while the untouched original is read by old index in updateParam, so
    // moved parameters are taken from their old positions even after earlier slots in the copy
    // have changed.
    final @NotNull ParameterListImpl updatedParamList = (ParameterListImpl)parameterList.copy();
    // Shares the removal logic with call sites, so a removed parameter is found by its old name or
    // its shifted index.
    FunctionCallUsageInfo.removeParameters(updatedParamList, changeInfo, trailingComma);
    for (int i = 0; i < newParameters.length; i++) {
      PhpParameterInfo newParameter = newParameters[i];
      if (newParameter.isNew()) {
        final ParameterList newParams =
          PhpPsiElementFactory.createParameterList(parameterList.getProject(), PhpFunctionCodeGenerator.generateParameter(newParameter));
        FunctionCallUsageInfo.addNewParameter(newParams, i, updatedParamList, trailingComma);
      }
      else {
        updateParam(changeInfo, i, updatedParamList, parameterList);
      }
    }
    parameterList.replace(updatedParamList);
  }

  /**
   * Brings one kept parameter at newIndex into its final form. If the order or set changed, the
   * old parameter is first copied into that slot. Then type, by-reference marker, variadic marker,
   * name and initializer are each edited only when they differ. Types compare case-insensitively;
   * names and initializers compare exactly.
   */
  private static void updateParam(PhpChangeInfo changeInfo,
                                  int newIndex,
                                  ParameterListImpl updatedParams,
                                  ParameterList oldParams) {
    PhpParameterInfo newParamInfo = changeInfo.getNewParameters()[newIndex];
    int oldIndex = newParamInfo.getOldIndex();
    if (changeInfo.isParameterSetOrOrderChanged()) {
      // For old (a, b) and new (b, a), new index 0 has old index 1, so the slot at 0 receives the
      // original b.
      updateParamPosition(updatedParams, newIndex, oldParams, oldIndex);
    }
    ParameterImpl newParameter = (ParameterImpl)updatedParams.getParameter(newIndex);
    if (newParameter == null) return;

    if (!changeInfo.getOldParameterTypes(oldIndex).equalsIgnoreCase(newParamInfo.getTypeText())) {
      updateParameterType(newParamInfo, newParameter);
    }
    if (newParameter.isPassByRef() != newParamInfo.isPassByRef()) {
      if (newParamInfo.isPassByRef()) addRefToParameter(newParameter);
      else removeRefFromParameter(newParameter);
    }
    if (newParameter.isVariadic() != newParamInfo.isVariadic()) {
      if (newParamInfo.isVariadic()) addVariadicToParameter(newParameter);
      else removeVariadic(newParameter);
    }
    if (!changeInfo.getOldParameterNames(oldIndex).equals(newParamInfo.getName())) {
      PsiElement name = newParameter.getNameIdentifier();
      // Returning here also skips the initializer update for this parameter.
      if (name == null) return;
      PsiElement newNameIdentifier =
        Objects.requireNonNull(PhpPsiElementFactory.createParameter(updatedParams.getProject(), newParamInfo.getName()).getNameIdentifier());
      name.replace(newNameIdentifier);
    }
    if (!changeInfo.getOldParameterInitializers(oldIndex).equals(newParamInfo.getInitializer())) {
      updateInitializer(newParamInfo, newParameter);
    }
  }

  private static void removeVariadic(@NotNull ParameterImpl parameter) {
    PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;
    // Searches backwards from the name for the "..." token, which sits between any type or "&" and
    // the name.
    PsiElement variadic = PhpPsiUtil.getPrevSiblingByCondition(name, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opVARIADIC));
    if (variadic != null) variadic.delete();
  }

  private static void addVariadicToParameter(@NotNull ParameterImpl parameter) {
    PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;
    // The "..." token is parsed from a dummy function and placed directly before the name.
    parameter.addBefore(PhpPsiElementFactory.createFromText(parameter.getProject(), PhpTokenTypes.opVARIADIC, "function f(...$a) {}"),
                        name);
  }

  private static void removeRefFromParameter(@NotNull ParameterImpl parameter) {
    PsiElement name = parameter.getNameIdentifier();
    if (name == null) return;
    PsiElement ref = PhpPsiUtil.getPrevSiblingByCondition(name, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opBIT_AND));
    if (ref != null) ref.delete();
  }

  private static void addRefToParameter(@NotNull ParameterImpl newParameter) {
    final PsiElement bitAnd = PhpPsiElementFactory.createFromText(newParameter.getProject(), PhpTokenTypes.opBIT_AND, "function f(&$a) {}");
    PsiElement name = newParameter.getNameIdentifier();
    if (name == null) return;
    // For a variadic parameter "&" goes before "...", giving &...$a; otherwise it goes directly
    // before the name.
    PsiElement anchor =
      newParameter.isVariadic() ? PhpPsiUtil.getPrevSiblingByCondition(name, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opVARIADIC))
                                : name;
    newParameter.addBefore(bitAnd, anchor);
  }

  /**
   * Three cases. If no initializer exists and none is wanted, nothing happens. If one exists and
   * none is wanted, "=" and everything after it are removed, along with the whitespace before "=".
   * Otherwise a dummy "function f($a = X) {}" is parsed and its "=" part is copied in.
   */
  private static void updateInitializer(@NotNull PhpParameterInfo newParamInfo, @NotNull ParameterImpl newParameter) {
    final PsiElement name = newParameter.getNameIdentifier();
    if (name == null) return;
    final PsiElement assign = PhpPsiUtil.getNextSiblingByCondition(name, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opASGN));
    if (Strings.isEmpty(newParamInfo.getInitializer()) && assign == null) {
      return;
    }
    if (Strings.isEmpty(newParamInfo.getInitializer()) && assign != null) {
      if (assign.getPrevSibling() instanceof PsiWhiteSpace) {
        assign.getPrevSibling().delete();
      }
      // The range ends at the first element after the name that is followed either by nothing or
      // by a comma.
      final PsiElement last = PhpPsiUtil.getNextSiblingByCondition(name, e -> e.getNextSibling() == null ||
                                                                              PhpPsiUtil.isOfType(e.getNextSibling(), PhpTokenTypes.opCOMMA));

      newParameter.deleteChildRange(assign, last);
      return;
    }
    final ParameterList tempParamList =
      PhpPsiElementFactory.createParameterList(newParameter.getProject(), "function f($a = " + newParamInfo.getInitializer() + ") {}");
    final ParameterImpl tempParam = (ParameterImpl)tempParamList.getParameter(0);
    if (tempParam == null || tempParam.getNameNode() == null) return;
    final PsiElement newAssign =
      PhpPsiUtil.getNextSiblingByCondition(tempParam.getNameNode().getPsi(), e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opASGN));
    if (newAssign == null) return;

    if (assign == null) {
      // With no "=" yet, the "=" token and everything after it in the dummy parameter are
      // appended.
      newParameter.addRange(newAssign, tempParam.getLastChild());
    }
    else {
      // The existing "=" is kept and only what follows it is swapped. For "$x = 1" and new
      // initializer "2", " 1" is deleted and " 2" appended, giving "$x = 2".
      newParameter.deleteChildRange(assign.getNextSibling(), newParameter.getLastChild());
      newParameter.addRange(newAssign.getNextSibling(), tempParam.getLastChild());
    }
  }

  /**
   * Empty new type text deletes an existing declaration, and a non-empty one replaces it. Without
   * an existing declaration the new type is inserted after the last attribute list, or at the
   * start of the parameter when there is none, and a space is added after it if none follows.
   */
  private static void updateParameterType(@NotNull PhpParameterInfo newParamInfo, @NotNull ParameterImpl newParameter) {
    PhpTypeDeclarationImpl oldTypeDeclaration = ObjectUtils.tryCast(newParameter.getTypeDeclaration(), PhpTypeDeclarationImpl.class);
    if (newParamInfo.getTypeText().isEmpty() && oldTypeDeclaration != null) {
      oldTypeDeclaration.delete();
    }
    else if (oldTypeDeclaration != null) {
      oldTypeDeclaration.replace(PhpPsiElementFactory.createParameterType(newParameter.getProject(), newParamInfo.getTypeText()));
    }
    else {
      final PhpParameterType newType =
        PhpPsiElementFactory.createParameterType(newParameter.getProject(), newParamInfo.getTypeText());
      final PhpAttributesList lastAttributeList = ContainerUtil.getLastItem(PhpPsiUtil.getChildren(newParameter, e -> e instanceof PhpAttributesList));
      final PsiElement addedType = newParameter.addAfter(newType, lastAttributeList);
      if (!(addedType.getNextSibling() instanceof PsiWhiteSpace)) {
        newParameter.addAfter(PhpPsiElementFactory.createWhiteSpace(newParameter.getProject()), addedType);
      }
    }
  }

  /**
   * Replaces the slot at newIndex in the working copy with the original parameter at oldIndex;
   * nothing happens when either one is missing.
   */
  private static void updateParamPosition(@NotNull ParameterListImpl updatedParams,
                                          int newIndex,
                                          @NotNull ParameterList oldParams,
                                          int oldIndex) {
    final PsiElement toReplace = updatedParams.getParameter(newIndex);
    final PsiElement parameter = oldParams.getParameter(oldIndex);
    if (toReplace == null || parameter == null) {
      return;
    }
    toReplace.replace(parameter);
  }

  /**
   * Parses a complete call text such as "foo($a,$b);" and puts the ParameterList found in it in
   * place of the given element.
   */
  private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
    ParameterList newParameterList =
      PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class, parameterText);
    elementToReplace.replace(newParameterList);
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
   * Usage for a further declaration, besides the primary one, that must receive the same signature
   * edits. The first step rewrites it the same way as the primary one. The second step adjusts
   * class references when it lives in another namespace and optionally initializes fields for new
   * parameters.
   */
  public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {

    public FunctionDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof Function : "Expected to get function, get " + (element == null ? "null" : element.getClass()) + " instead";
      // The primary method is skipped here; processPrimaryMethod rewrites it.
      if (element != changeInfo.getMethod()) {
        processFunctionDeclaration(changeInfo, (Function)element);
      }
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      final Function function = ObjectUtils.tryCast(element, Function.class);
      if (function == null) {
        throw new AssertionError("Expected to get function, get " + (element == null ? "null" : element.getClass()) + " instead");
      }
      // Type text copied from the primary method may not resolve inside a different namespace, so
      // class references are imported or spelled fully qualified. The namespace names are compared
      // case-insensitively.
      if (!changeInfo.getMethod().getNamespaceName().equalsIgnoreCase(function.getNamespaceName())) {
        final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
        // EntryStream.of over an array pairs each parameter with its index in the new list.
        EntryStream.of(changeInfo.getNewParameters())
          .forKeyValue((index, p) -> importTypeOrReplaceWithFqn(function, changeInfo, p, index, scope));

        final PhpReturnType sourceTypeDeclaration = changeInfo.getMethod().getTypeDeclaration();
        final PhpReturnType typeDeclaration = function.getTypeDeclaration();
        // The return type is handled only when it changed and both functions declare one.
        if (changeInfo.isReturnTypeChanged() && sourceTypeDeclaration != null && typeDeclaration != null) {
          importOrReplaceWithFqn(sourceTypeDeclaration, typeDeclaration, scope);
        }
      }
      // Casts the element to Method, so this branch expects property initialization to be
      // requested only for method declarations.
      if (changeInfo.isInitializeProperties()) {
        final PhpClass clazz = ((Method)element).getContainingClass();
        if (clazz != null) {
          final Parameter[] parameters = ((Method)element).getParameters();
          final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
          final ArrayList<Parameter> toInitialize = new ArrayList<>();
          for (int i = 0; i < newParameters.length; ++i) {
            if (newParameters[i].isNew()) {
              // Reads the already rewritten method, so parameters[i] is the parameter now at new
              // position i; the first step must have run before this.
              toInitialize.add(parameters[i]);
            }
          }
          final PsiFile file = clazz.getContainingFile();
          final PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
          // Visibility for the new fields comes from the PHP code-style setting for the class's
          // file.
          final PhpModifier.Access visibilityModifier = phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY;
          PhpRefactoringUtil.initializeFieldsByParameters(clazz, toInitialize, visibilityModifier);
        }
      }
    }

    /**
     * Acts only when this function and the primary one both have a typed parameter at the index,
     * and the parameter is new or its type text changed.
     */
    private static void importTypeOrReplaceWithFqn(@NotNull Function function,
                                                   @NotNull PhpChangeInfo changeInfo,
                                                   @NotNull PhpParameterInfo parameterInfo,
                                                   int index,
                                                   @Nullable PhpPsiElement scope) {
      final Parameter sourceParameter = changeInfo.getMethod().getParameter(index);
      final Parameter parameter = function.getParameter(index);
      if (parameter == null || sourceParameter == null) return;

      final PhpTypeDeclaration sourceTypeDeclaration = sourceParameter.getTypeDeclaration();
      final PhpTypeDeclaration typeDeclaration = parameter.getTypeDeclaration();
      if (typeDeclaration == null || sourceTypeDeclaration == null) {
        return;
      }
      // An old index of -1 marks a parameter with no old counterpart; it is tested before the old
      // type lookup uses that index.
      if (parameterInfo.getOldIndex() == -1 ||
          !parameterInfo.getTypeText().equalsIgnoreCase(changeInfo.getOldParameterTypes(parameterInfo.getOldIndex()))) {
        importOrReplaceWithFqn(sourceTypeDeclaration, typeDeclaration, scope);
      }
    }

    /**
     * Pairs class references in the source and target declarations by position. Each source
     * reference is resolved to its global type name and compared with the target's text, and
     * differing pairs are imported or rewritten.
     */
    private static void importOrReplaceWithFqn(@NotNull PhpTypeDeclaration sourceTypeDeclaration,
                                               @NotNull PhpTypeDeclaration typeDeclaration,
                                               @Nullable PhpPsiElement scope) {
      StreamEx.of(sourceTypeDeclaration.getClassReferences())
        .map(ref -> ref.resolveLocalType().global(sourceTypeDeclaration.getProject()).getTypes().iterator().next())
        .zipWith(typeDeclaration.getClassReferences().stream())
        .filterKeyValue((fqn, ref) -> !StringUtil.isEmpty(fqn) && !fqn.equalsIgnoreCase(ref.getText()))
        .forKeyValue((fqn, ref) -> {
          final boolean isImported = PhpMoveClassUsageInfo.importIfNeeded(scope, ref, fqn);
          // If the import fails the reference gets the full name; if it succeeds the reference is
          // rewritten only when it reads "self", and then with the short name.
          if (!isImported || "self".equalsIgnoreCase(ref.getText())) {
            String newValue = isImported ? PhpLangUtil.toShortName(fqn) : fqn;
            ref.replace(PhpPsiElementFactory.createClassReference(ref.getProject(), newValue));
          }
        });
    }
  }

  /**
   * Declaration usage that also renames parameters inside the body before the declaration itself
   * is rewritten.
   */
  public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {

    private final String[] newNames;

    public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
      super(function);
      final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      int oldParametersCount = function.getParameters().length;
      // Indexed by the current old positions and sized by the parameter count at construction;
      // firstStepProcess asserts the count is unchanged, so it must run before the parameter list
      // is rewritten.
      newNames = new String[oldParametersCount];
      Arrays.fill(newNames, "");
      for (PhpParameterInfo parameterInfo : newParameters) {
        int index = parameterInfo.getOldIndex();
        // Each kept parameter gets its new name at its old index; slots of removed parameters stay
        // empty and are not renamed.
        if (!parameterInfo.isNew() && index < oldParametersCount) {
          newNames[index] = parameterInfo.getName();
        }
      }
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      if (!(element instanceof Function)) {
        return;
      }
      final Parameter[] parameters = ((Function)element).getParameters();
      assert parameters.length == newNames.length;
      for (int i = 0; i < parameters.length; i++) {
        final Parameter parameter = parameters[i];
        if (!StringUtil.isEmpty(newNames[i])) {
          final List<UsageInfo> list = new ArrayList<>();
          // Every reference in the parameter's use scope, except the parameter itself, is passed
          // to the rename processor so that body usages follow the new name.
          for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
            if (reference.getElement() != parameter) {
              list.add(new UsageInfo(reference));
            }
          }
          renameParameter(parameter, newNames[i], list.toArray(UsageInfo.EMPTY_ARRAY));
        }
      }
      // Renaming goes by old positions, so it must finish before the declaration rewrite in the
      // superclass moves parameters.
      super.firstStepProcess(changeInfo);
    }

    private static void renameParameter(final Parameter parameter, final String newName, final UsageInfo[] infos) {
      final RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
      // DEAF means no refactoring element listener is notified of this rename.
      processor.renameElement(parameter, newName, infos, RefactoringElementListener.DEAF);
    }
  }

  /**
   * Declaration of a function that receives propagated new parameters. Each new parameter is
   * appended to its list, with a numeric suffix on a name clash, and its doc is then regenerated.
   * It has no second step.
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
      // Each added name goes into this set too, so two new parameters cannot clash with each other
      // either.
      Set<String> parameterNames = fillParameterNames((Function)element);
      for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
        if (parameterInfo.isNew()) {
          final Parameter parameter = createParameterWithNameConflictResolve(getProject(), parameterNames, parameterInfo);
          PhpChangeSignatureProcessor.appendParameterToParameterList((Function)element, parameter);
          parameterWasAdded = true;
        }
      }
      if (parameterWasAdded) {
        // Passed as non-main, so a doc comment with an inheritDoc tag is left as it is.
        fixPhpDoc((Function)element, false);
      }
    }

    private static Set<String> fillParameterNames(Function function) {
      Set<String> parameterNames = new THashSet<>();
      Parameter[] parameters = function.getParameters();
      for (Parameter parameter : parameters) {
        parameterNames.add(parameter.getName());
      }
      return parameterNames;
    }

    /**
     * Keeps the requested name when it is free; otherwise a numbered variant is used. With $id
     * already present, a new $id becomes $id1, or $id2 if $id1 is also taken.
     */
    public static Parameter createParameterWithNameConflictResolve(@NotNull Project project,
                                                                   @NotNull Set<String> parameterNames,
                                                                   @NotNull PhpParameterInfo parameterInfo) {
      if (!parameterNames.contains(parameterInfo.getName())) {
        parameterNames.add(parameterInfo.getName());
        return createParameter(project, parameterInfo);
      }
      else {
        PhpParameterInfo newParameter = getSuggestedNames(parameterInfo, parameterNames);
        parameterNames.add(newParameter.getName());
        return createParameter(project, newParameter);
      }
    }

    /**
     * Counts up from 1 until the name with that suffix is free, then copies every other field of
     * the original info unchanged.
     */
    private static PhpParameterInfo getSuggestedNames(@NotNull PhpParameterInfo oldParameter, @NotNull Set<String> parameterNames) {
      int addSuffix = 1;
      String oldName = oldParameter.getName();
      String newName = oldName + addSuffix;
      while (parameterNames.contains(newName)) {
        newName = oldName + ++addSuffix;
      }
      return new PhpParameterInfo(
        oldParameter.getOldIndex(),
        newName,
        oldParameter.getTypeText(),
        oldParameter.getType(),
        oldParameter.getDefaultValue(),
        oldParameter.getInitializer(),
        oldParameter.isPassByRef(),
        oldParameter.isVariadic()
      );
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
    }
  }

  /**
   * Call to a propagation function. In the second step, arguments for the new parameters are
   * appended after the call's existing arguments. The list is rebuilt as text and parsed.
   */
  public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {

    public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof ParameterListOwner;
      final ParameterList parameterList = ((ParameterListOwner)element).getParameterList();
      if (parameterList == null) return;
      // "foo" is a placeholder call name; only the parsed argument list is used.
      final StringBuilder builder = new StringBuilder("foo(");
      PsiElement[] parameters = parameterList.getParameters();
      int oldParametersLength = parameters.length;
      for (int i = 0; i < oldParametersLength; i++) {
        PsiElement parameter = parameters[i];
        if (i > 0) {
          builder.append(",");
        }
        builder.append(parameter.getText());
      }
      int curIndex = 0;
      // Parameters of the function that encloses this call; getNewParameterContent maps each new
      // parameter onto one of them.
      final Parameter[] parentParameters = getParentParameterList();
      final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      for (PhpParameterInfo parameterInfo : newParameters) {
        if (parameterInfo.isNew()) {
          final String parameterContent = getNewParameterContent(parameterInfo, parentParameters, curIndex);
          if (StringUtil.isNotEmpty(parameterContent)) {
            // A comma precedes every argument except the very first. curIndex grows only when
            // content was added, so empty content does not shift later lookups. Old args ($x) plus
            // contents "$a" and "$b" yield "foo($x,$a,$b);".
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
   * Usage inside a trait use rule: only the argument list is processed, so the identifier is never
   * renamed through this usage.
   */
  public static class PhpTraitUseRuleUsage extends FunctionCallUsageInfo {
    public PhpTraitUseRuleUsage(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      processParameterList(changeInfo, function);
    }
  }

  /**
   * Call site or other parameter-list owner of the changed function. The constructor records
   * whether the enclosing function is a propagation target or the changed function itself, along
   * with the new parameter count, before any rewriting happens.
   */
  public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {

    private final boolean isCalledFromPropagatedMethod;
    private final boolean isCalledFromGoalMethod;
    private final int myNewParametersCount;


    public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner);
      // The enclosing function is looked up here, before the PSI changes.
      final Function parent = getParentFunction(getElement());
      isCalledFromPropagatedMethod = parent != null && changeInfo.isFunctionToPropagation(parent);
      isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
      myNewParametersCount = changeInfo.getNewParametersCount();
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element instanceof ParameterListOwner;
      processUsages(changeInfo, (ParameterListOwner)element);
    }

    /**
     * Renames the first IDENTIFIER child when the name changed, then rewrites the arguments.
     */
    protected void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      if (changeInfo.isNameChanged()) {
        updateIdentifier(function.getProject(), PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER), changeInfo.getNewName());
      }
      processParameterList(changeInfo, function);
    }

    /**
     * Runs only when the parameter set or order, initializers or names changed. Dropped arguments
     * are removed from a copy. For each new parameter its content is computed from the original
     * list and put at its new index, named when at or past the named-argument position, and the
     * copy replaces the original.
     */
    protected void processParameterList(final PhpChangeInfo changeInfo, final ParameterListOwner function) {
      final ParameterListImpl parameterList = ObjectUtils.tryCast(function.getParameterList(), ParameterListImpl.class);
      if (parameterList == null) {
        return;
      }
      if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParameterInitializerChanged() || changeInfo.isParameterNamesChanged()) {
        final PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
        final Parameter[] parentParameters = getParentParameterList();
        final boolean trailingComma = PhpFunctionCodeGenerator.useTrailingCommaInArgsList(parameterList);
        final ParameterListImpl updatedParamList = (ParameterListImpl)parameterList.copy();
        removeParameters(updatedParamList, changeInfo, trailingComma);
        int useNamedArgsFromIndex = getIndexOfFirstNamedArg(changeInfo, parameterList);
        int leftOut = 0;
        for (int i = 0; i < newParameters.length; i++) {
          final PhpParameterInfo newParameter = newParameters[i];
          final String content = getArgContent(changeInfo, i, parameterList, parentParameters);
          // Two cases are skipped. A variadic parameter at or after the named-argument position is
          // left out, since it cannot be filled there. An argument with no content is left out
          // when the parameter has an initializer, so the call relies on that initializer. Later
          // arguments then stand one position further back and are written named, since their
          // positions no longer match the parameters.
          if (newParameter.isVariadic() && i >= useNamedArgsFromIndex || Strings.isEmpty(content) && Strings.isNotEmpty(newParameter.getInitializer())) {
            // For new (a, b, c) where b's content is empty and b has an initializer: i = 1 is
            // skipped, useNamedArgsFromIndex becomes 2 and leftOut becomes 1. c's argument then
            // lands at index 1 written as "c: value".
            useNamedArgsFromIndex = Math.min(useNamedArgsFromIndex, i + 1);
            leftOut++;
            continue;
          }
          // The index shrinks by the number of arguments left out so far, so the written arguments
          // stay contiguous.
          addOrUpdateArg(newParameter, content, i - leftOut, updatedParamList);
          if (i >= useNamedArgsFromIndex) {
            updateParameterName(updatedParamList, i - leftOut, newParameter.getName());
          }
        }
        parameterList.replace(updatedParamList);
      }
    }

    /**
     * Puts content for one parameter at newIndex in the working list. New parameters are always
     * inserted. For a kept parameter the element at newIndex is overwritten, or the content is
     * inserted when that slot is missing.
     */
    private static void addOrUpdateArg(@NotNull PhpParameterInfo parameterInfo,
                                       @NotNull String newContent,
                                       int newIndex,
                                       @NotNull ParameterListImpl paramList) {
      final ParameterList newArgs = PhpPsiElementFactory.createArgumentList(paramList.getProject(), newContent);
      PsiElement oldArg = parameterInfo.isNew() ? null : paramList.getParameter(newIndex);
      if (oldArg == null) {
        addNewParameter(newArgs, newIndex, paramList, PhpFunctionCodeGenerator.useTrailingCommaInArgsList(paramList));
      }
      else {
        updateParameter(oldArg, newArgs, paramList);
      }
    }

    /**
     * Inserts an argument at newIndex, keeping commas right. When the list ends in a trailing
     * comma and the insert is at the end, it goes after the list's last child. Otherwise a comma
     * is added after the previous argument. An insert at index 0 that is not last gets a comma
     * after it, as does an insert at the end when a trailing comma is wanted. Empty content
     * inserts nothing.
     */
    static void addNewParameter(ParameterList newParams,
                                int newIndex,
                                ParameterListImpl paramList, boolean trailingComma) {
      if (newParams.getParameters().length < 1) {
        return;
      }
      boolean isLast = newIndex == paramList.getParameters().length;
      boolean useTrailingComma = isLast && trailingComma;
      PsiElement prevParam = newIndex == 0 ? null : paramList.getParameter(newIndex - 1);
      PsiElement addAfter = paramList.hasTrailingComma() && isLast ? paramList.getLastChild() : null;
      if (addAfter == null && prevParam != null) {
        addAfter = paramList.addAfter(PhpPsiElementFactory.createComma(paramList.getProject()), prevParam);
      }
      PsiElement addedParam =
        paramList.addRangeAfter(newParams.getFirstChild(), newParams.getLastChild(), addAfter);
      boolean isFirstButNotLast = newIndex == 0 && !isLast;
      if (isFirstButNotLast || useTrailingComma) {
        paramList.addAfter(PhpPsiElementFactory.createComma(paramList.getProject()), addedParam);
      }
    }

    /**
     * The first parsed element replaces the old argument, and any further parsed elements are
     * added after it so multi-token content stays together.
     */
    static void updateParameter(PsiElement oldParam, ParameterList newParams, ParameterListImpl updatingParams) {
      if (newParams.getFirstChild() == null) {
        return;
      }
      PsiElement nextSibling = newParams.getFirstChild().getNextSibling();
      PsiElement anchor = oldParam.replace(newParams.getFirstChild());
      if (nextSibling != null) {
        updatingParams.addRangeAfter(nextSibling, newParams.getLastChild(), anchor);
      }
    }

    /**
     * Content for a kept parameter is found in the original list by old name or by old index. It
     * is the argument's text; when there is no argument it is empty if the parameter has an
     * initializer, else the default value. New parameters get their content from
     * getNewParameterContent. Null becomes the empty string.
     */
    @NotNull
    private String getArgContent(final PhpChangeInfo changeInfo,
                                 final int newIndex,
                                 final ParameterListImpl oldArgs,
                                 final Parameter[] parentParams) {
      final PhpParameterInfo newParam = changeInfo.getNewParameters()[newIndex];
      final int oldIndex = newParam.getOldIndex();
      PsiElement oldParam = newParam.isNew() ? null : oldArgs.getParameter(changeInfo.getOldParameterNames(oldIndex), oldIndex);
      // Counts new parameters before newIndex. For new list (x, y, z) with x and z new, newIndex 2
      // yields 1.
      long addedParameters = Stream.of(changeInfo.getNewParameters()).limit(newIndex).filter(ParameterInfo::isNew).count();
      final String s = newParam.isNew()
                       ? Strings.notNullize(getNewParameterContent(newParam, parentParams, (int)addedParameters))
                       : Strings.notNullize(getOldParameterContent(newParam, oldParam));
      return s;
    }

    // index of the first kept parameter that the call passes as a named argument
    private static int getIndexOfFirstNamedArg(@NotNull PhpChangeInfo changeInfo, @NotNull ParameterListImpl parameterList) {
      // A parameter counts when the call passes it under its old name, or when the argument at its
      // old index carries a name. Integer.MAX_VALUE means the call uses no named arguments for
      // kept parameters, so nothing is forced named.
      return EntryStream.of(changeInfo.getNewParameters())
        .filter(p -> !p.getValue().isNew())
        .mapValues(p -> p.getOldIndex())
        .filterValues(oldIndex -> parameterList.getParameter(changeInfo.getOldParameterNames(oldIndex)) != null ||
                                  ParameterListImpl.getNameIdentifier(parameterList.getParameter(oldIndex)) != null)
        .map(p -> p.getKey()).findFirst().orElse(Integer.MAX_VALUE);
    }

    /**
     * An argument that already has a name gets the new name; otherwise a colon and then the name
     * are inserted before it, giving "name: value".
     */
    private static void updateParameterName(@NotNull ParameterList paramList, int index, @NotNull String newName) {
      final PsiElement param = paramList.getParameter(index);
      if (param == null) {
        return;
      }
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(param);
      final PsiElement newNameIdentifier = PhpPsiElementFactory.createNamedArgumentNameIdentifier(param.getProject(), newName);
      if (nameIdentifier == null) {
        final PsiElement colon = paramList.addBefore(PhpPsiElementFactory.createColon(param.getProject()), param);
        paramList.addBefore(newNameIdentifier, colon);
      }
      else {
        nameIdentifier.replace(newNameIdentifier);
      }
    }

    /**
     * Removed parameters are looked up by old name, or by old index minus the count already
     * removed, since each removal shifts later positions. For old (a, b, c) with a and c removed,
     * a is found at 0 and c at 2 - 1 = 1.
     */
    static void removeParameters(@NotNull ParameterListImpl updatedParamList, @NotNull PhpChangeInfo changeInfo, boolean trailingComma) {
      int removedParameters = 0;
      for (int i = 0; i < changeInfo.getRemainingParameters().length; i++) {
        if (!changeInfo.getRemainingParameters()[i]) {
          final PsiElement parameter = updatedParamList.getParameter(changeInfo.getOldParameterNames(i), i - removedParameters++);
          if (parameter != null) {
            updatedParamList.removeParameter(parameter);
          }
        }
      }
      int newParametersCount = changeInfo.getNewParameters().length;
      // When the new list is empty or ends in a variadic, surplus trailing arguments are kept and
      // the trailing comma is not adjusted.
      if (newParametersCount == 0 || changeInfo.getNewParameters()[newParametersCount - 1].isVariadic()) {
        return;
      }
      // Trims trailing elements until the list is no longer than the new parameter count.
      while (newParametersCount < updatedParamList.getParameters().length) {
        final PsiElement parameter = updatedParamList.getParameter(updatedParamList.getParameters().length - 1);
        if (parameter != null) {
          updatedParamList.removeParameter(parameter);
        }
      }
      // Makes the list's trailing comma match the requested style, adding a comma or deleting the
      // last child.
      if (trailingComma != updatedParamList.hasTrailingComma()) {
        if (trailingComma) {
          updatedParamList.add(PhpPsiElementFactory.createComma(updatedParamList.getProject()));
        }
        else {
          updatedParamList.getLastChild().delete();
        }
      }
    }

    /**
     * Empty content is skipped entirely; the ", " separator goes before every appended piece
     * except at index 0, with the index supplied by the caller.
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
    protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable PsiElement oldParam) {
      if (oldParam != null) {
        return oldParam.getText();
      }
      return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
    }

    @Nullable
    protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter,
                                            final Parameter @Nullable [] parentParameters,
                                            int newParameterIndex) {
      if (isCalledFromGoalMethod) {
        return "$" + newParameter.getName();
      }
      if (isCalledFromPropagatedMethod && parentParameters != null) {
        int index = parentParameters.length + newParameterIndex - myNewParametersCount;
        return (index >= 0 && index < parentParameters.length) ? "$" + parentParameters[index].getName() : newParameter.getDefaultValue();
      }
      return newParameter.getDefaultValue();
    }

    @Nullable
    public static Function getParentFunction(@Nullable PsiElement element) {
      final PsiElement parent = element == null ? null : PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
      return parent instanceof Function ? (Function)parent : null;
    }

    protected Parameter @Nullable [] getParentParameterList() {
      final Function function = getParentFunction(getElement());
      return function == null ? null : function.getParameters();
    }
  }

  public static class PhpSeeTagInfo extends PhpChangeSignatureUsageInfo {

    protected PhpSeeTagInfo(@NotNull PhpDocRefImpl.PhpDocElementReference reference) {
      super(reference.getElement());
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      final PsiElement element = getElement();
      assert element != null;
      if (changeInfo.isNameChanged()) {
        updateDocIdentifier(element.getProject(), getNameIdentifier(element), changeInfo.getNewName());
      }
    }

    /**
     * When a DOC_STATIC token is present, the next DOC_IDENTIFIER sibling after it is taken;
     * otherwise the first DOC_IDENTIFIER child, or null when none exists.
     */
    private static PsiElement getNameIdentifier(PsiElement element) {
      final PsiElement docStatic = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_STATIC);
      PsiElement identifier;
      if (docStatic != null) {
        identifier = PhpPsiUtil.getNextSiblingByCondition(docStatic, e -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_IDENTIFIER));
      }
      else {
        identifier = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER);
      }
      return identifier;
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
    }
  }

  /**
   * Base for every usage this processor creates. The platform calls processUsage once before and
   * once after the method change, and process maps those calls to the two steps.
   */
  public abstract static class PhpChangeSignatureUsageInfo extends UsageInfo {

    protected PhpChangeSignatureUsageInfo(@NotNull PsiElement element) {
      super(element);
    }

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

  @Override
  public void registerConflictResolvers(List<ResolveSnapshotProvider.ResolveSnapshot> snapshots,
                                        @NotNull ResolveSnapshotProvider resolveSnapshotProvider,
                                        UsageInfo[] usages,
                                        ChangeInfo changeInfo) {

  }
}
