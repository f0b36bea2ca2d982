package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Declared return types intersecting these two sets skip the null-return check.
   */
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  private final AnnotationHolder holder;

  @Nullable
  private static IntentionAction getChangeReturnTypeFix(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @Nullable PsiElement returnArgument) {
    if (returnArgument == null) {
      return null;
    }
    // The argument is cast without a check, so callers must pass a PhpTypedElement. Unknown types
    // are dropped before counting.
    PhpType returnArgumentType = ((PhpTypedElement)returnArgument).getType().global(function.getProject()).filterUnknown();

    PhpType typeWithoutNull = returnArgumentType.filterNull();
    // A fix is offered only for a non-void type that, once null is removed, has one member, or
    // several when union types are supported. For example, int|null gives size 1 and gets a fix;
    // int|string gets one only with union types; null alone leaves size 0 and gets none.
    if (!PhpType.VOID.equals(returnArgumentType) &&
        (typeWithoutNull.size() == 1 ||
         typeWithoutNull.size() > 1 && PhpLanguageFeature.UNION_TYPES.isSupported(function.getProject()))) {
        return new PhpChangeReturnTypeAnnotatorFix(returnArgument, function, returnArgumentType);
    }
    return null;
  }

  private void checkReturnStatementNullability(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                               @NotNull PhpReturn returnStatement,
                                               @Nullable PhpReturnType returnTypeElement) {
    if (returnTypeElement == null) {
      return;
    }
    PhpType returnType = returnTypeElement.getGlobalType();
    // Only non-void, non-nullable, non-mixed return types forbid null. Generator-like types are
    // skipped below.
    if (!PhpType.intersects(returnType, PhpType.VOID) && !returnType.isNullable() && !returnType.equals(PhpType.MIXED)) {
      if (PhpType.intersects(returnType, GENERATOR_TYPE)) {
        return;
      }

      if (PhpType.intersects(returnType, PROBABLY_GENERATOR_TYPE)) {
        return;
      }

      boolean nullablesSupported = PhpLanguageFeature.NULLABLES.isSupported(function.getProject());
      boolean hasNonNullableSuperMethods = hasNonNullableSuperMethods(function);
      for (PsiElement returnArgument : PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnStatement.getArgument())) {
        boolean isNull = PhpLangUtil.isNull(returnArgument);
        // The make-nullable fix is offered only when nullable types are supported and no parent
        // method pins a non-nullable type. The error itself is reported either way.
        if (isNull && nullablesSupported && !hasNonNullableSuperMethods) {
          createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"),
                                new PhpMakeReturnTypeNullableFix(returnArgument));
        }
        else if (isNull) {
          createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"));
        }
      }
    }
  }

  private static boolean hasNonNullableSuperMethods(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) return false;
    // processSuperMethods stops with false as soon as a non-trait super method declares a
    // non-empty, non-nullable type, so the negation is true exactly when such a parent exists.
    return !PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
      // Trait methods are not considered
      if (baseClass.isTrait()) return true;
      return superMethod.getDeclaredType().isEmpty() || superMethod.getDeclaredType().isNullable();
    });
  }

  @Override
  public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function function) {
    super.visitPhpFunction(function);

    if (hasYield(function)) {
      checkCorrectReturnGeneratorType(function);
    }
    checkParametersRedefinition(function);

    PhpReturnType returnTypeElement;
    if ((returnTypeElement = function.getTypeDeclaration()) != null) {
      if (FunctionImpl.isShortArrowFunction(function)) {
        checkArrowFunctionReturnType(function, returnTypeElement);
      }
      for (ClassReference classReference : returnTypeElement.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }

    // This runs even without a declared type; the callee returns early on null.
    checkVoidFunctionReturnByRef(function, returnTypeElement);
  }

  private void checkVoidFunctionReturnByRef(com.jetbrains.php.lang.psi.elements.Function function, PhpReturnType returnTypeElement) {
    // This applies only to FunctionImpl with a declared type at PHP 8.1 and above. It is a warning
    // with a delete fix, not an error.
    if (function instanceof FunctionImpl && returnTypeElement != null &&
        PhpLanguageLevel.current(returnTypeElement.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      PsiElement returnByRef = ((FunctionImpl)function).getReturnByReferenceTokenFromAST();
      if (returnTypeElement.getType().equals(PhpType.VOID) && returnByRef != null) {
        holder.newAnnotation(HighlightSeverity.WARNING,
                             PhpBundle.message("inspection.message.returning.by.reference.from.void.function.deprecated"))
          .range(returnByRef).withFix(new PhpDeleteElementQuickFix(returnByRef)).create();
      }
    }
  }

  private void checkArrowFunctionReturnType(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                            @NotNull PhpReturnType returnTypeElement) {
    if (returnTypeElement.getType().global(function.getProject()).equals(PhpType.VOID)) {
      PhpExpression returnArgument = ObjectUtils.tryCast(FunctionImpl.getShortArrowFunctionArgument(function), PhpExpression.class);

      List<IntentionAction> fixes = new ArrayList<>();
      // The change-return-type fix is listed first when a suitable type can be derived from the
      // arrow body.
      ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));
      // The delete fix also removes the preceding colon, so no dangling ":" is left.
      fixes.add(new PhpDeleteElementQuickFix(returnTypeElement, PhpBundle.message("delete.void.return.type"), PhpTokenTypes.opCOLON));

      createErrorAnnotation(holder, returnTypeElement, PhpBundle.message("short.arrow.function.cannot.return.void"),
                            fixes.toArray(IntentionAction.EMPTY_ARRAY));
    }
  }

  private static boolean hasYield(com.jetbrains.php.lang.psi.elements.Function function) {
    // A Ref is used because the anonymous processor cannot assign a local variable.
    var hasYield = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        hasYield.set(Boolean.TRUE);
        return false; // one yield is enough, stop the traversal
      }
    });
    return hasYield.get();
  }

  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    // PhpDoc-declared methods are skipped by the yield check.
    if (!(method instanceof PhpDocMethod) && hasYield(method)) {
      checkCorrectReturnGeneratorType(method);
    }

    ASTNode nameNode = method.getNameNode();
    PhpReturnType returnType = method.getTypeDeclaration();
    CharSequence name = method.getNameCS();
    if (nameNode != null && returnType != null) {
      boolean isConstructorOrDestructor = PhpLangUtil.equalsMethodNames("__construct", name) ||
                                          PhpLangUtil.equalsMethodNames("__destruct", name);
      // && binds tighter than ||, so constructors and destructors are always flagged, while
      // __clone is flagged only below PHP 8.0.
      if (isConstructorOrDestructor || PhpLangUtil.equalsMethodNames("__clone", name) &&
                                       !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) {

        createErrorAnnotation(holder, returnType, PhpBundle.message("return.type.declaration.is.not.allowed"));
      }
    }
    // Since PHP 8.0 private methods may not be final, with constructors exempt.
    if (method instanceof MethodImpl && PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
        method.getAccess().isPrivate()) {
        ASTNode kwFinalNode = ((MethodImpl)method).getModifierList().getNode().findChildByType(PhpTokenTypes.kwFINAL);
        PsiElement finalKeyword = kwFinalNode != null ? kwFinalNode.getPsi() : null;
        if (finalKeyword != null && method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
          createErrorAnnotation(holder, finalKeyword, PhpBundle.message("private.methods.cannot.be.final"), new PhpDeleteElementQuickFix(finalKeyword));
        }
    }
    if (returnType != null) {
      for (ClassReference classReference : returnType.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }
    checkParametersRedefinition(method);
    checkVoidFunctionReturnByRef(method, returnType);
  }

  /**
   * This covers constructors, destructors and every magic method except __call, __callStatic and
   * __invoke.
   */
  static boolean isForbiddenEnumMethodName(CharSequence name) {
    return PhpLangUtil.equalsMethodNames("__construct", name) ||
           PhpLangUtil.equalsMethodNames("__destruct", name) ||
           isForbiddenMagicMethodNameForEnum(name);
  }

  public static boolean isForbiddenMagicMethodNameForEnum(CharSequence name) {
    return PhpLangUtil.isMagicMethod(name) &&
           !"__callStatic".contentEquals(name) &&
           !"__call".contentEquals(name) &&
           !"__invoke".contentEquals(name);
  }

  private void checkParametersRedefinition(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    // Duplicate parameter names are reported only at PHP 7.0 and above.
    if (!PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      return;
    }
    Parameter[] parameters = function.getParameters();
    // With zero or one parameter there is nothing to compare.
    if (parameters.length <= 1) {
      return;
    }

    // With exactly two parameters a direct compare is enough. Otherwise every repeat after the
    // first occurrence is flagged, so ($a, $b, $a, $a) marks the third and fourth.
    if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
      createErrorAnnotation(holder, parameters[1], PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
    }
    else {
      Set<String> duplicates = new HashSet<>();
      Arrays.stream(parameters)
        .filter(parameter -> !duplicates.add(parameter.getName()))
        .forEach(parameter -> {
          createErrorAnnotation(holder, parameter, PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
        });
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    PhpClass aClass = field.getContainingClass();
    // Fields are expected to always have a containing class here.
    assert aClass != null;

    if (field.isConstant()) {
      PsiElement defaultValue = field.getDefaultValue();
      if (defaultValue != null && expressionHasReferenceToConstant(field, defaultValue)) {
        // processOverridingMembers returns false once any overriding constant exists. The
        // self-reference is therefore reported only when no subclass overrides the constant.
        boolean hasOverridingConst = !PhpClassHierarchyUtils.processOverridingMembers(field, PhpClassHierarchyUtils.FALSE_PROCESSOR);
        if (!hasOverridingConst) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("cannot.declare.self.referencing.constant"));
        }
      }
    }

    PsiElement defaultValue;
    if ((defaultValue = field.getDefaultValue()) != null) {
      if (field.isConstant()) {
        // A constant value must pass both the constant rule and the field-default rule.
        if (!PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue) ||
            !PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue,
                                PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value"));
        }

        if (PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(field.getProject())) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
      else if (field.isReadonly()) {
        // The move-to-constructor fix is offered only when the constructor does not already assign
        // this field. Otherwise the error has no fix.
        IntentionAction[] quickFixes = !PhpClassImpl.getConstructorAssignmentsPerField(aClass).containsKey(field.getName()) ?
                                       new IntentionAction[]{new PhpInitializePropertyInConstructorQuickFix(defaultValue)} :
                                       IntentionAction.EMPTY_ARRAY;
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("readonly.property.cannot.have.default.value"), quickFixes);
      }
      else {
        if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          // For promoted constructor parameters, this error is raised only when the value passes
          // isAllowedAsParameterDefaultValue.
          if (!(field instanceof PhpPromotedFieldParameterImpl) || isAllowedAsParameterDefaultValue(defaultValue)) {
            createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.field.default.value"));
          }
        }
        else if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) &&
                 !(field instanceof PhpPromotedFieldParameterImpl)) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
    }
  }

  private static boolean expressionHasReferenceToConstant(@NotNull Field constant, @NotNull PsiElement expression) {
    // The cheap name match runs before resolve(), so only same-named references are resolved.
    return SyntaxTraverser
      .psiTraverser(expression)
      .filter(ClassConstantReference.class)
      .filter((ClassConstantReference e) -> constant.getName().equals(e.getName()))
      .filter((ClassConstantReference e) -> constant.equals(e.resolve()))
      .isNotEmpty();
  }

  private void checkTypedPropertyDefaultValue(@NotNull Field field, @NotNull PsiElement defaultValue) {
    if (!(defaultValue instanceof PhpTypedElement)) {
      return;
    }

    PhpType declaredType = field.getDeclaredType();
    // Untyped and mixed fields accept any default.
    if (declaredType.isEmpty() || declaredType.equals(PhpType.MIXED)) {
      return;
    }

    if (isPropertyDefaultValueTypeCompatible(field, declaredType, defaultValue)) {
      return;
    }

    PhpType defaultValueType = ((PhpTypedElement)defaultValue).getGlobalType();
    // The type may be null. The annotation is still created, just without change-type fixes.
    PhpType type = getCompatibleType(declaredType, defaultValueType);
    createIncompatibleDefaultValueAnnotation(holder, field, declaredType, defaultValue,
                                             getChangeFieldTypeFixes(field, defaultValue, declaredType, type));
  }

  private static IntentionAction[] getChangeFieldTypeFixes(@NotNull Field field,
                                                           @NotNull PsiElement defaultValue,
                                                           @NotNull PhpType declaredType,
                                                           @Nullable PhpType type) {
    // Changing the type is not offered when there is no compatible type, when overriding or
    // overridden members would be affected, or when the declared type has an intersection.
    if (type == null || isInsideHierarchy(field) || declaredType.hasIntersectionType()) {
      return IntentionAction.EMPTY_ARRAY;
    }

    return getChangeTypeFixes(defaultValue, declaredType, type,
                              newType -> new PhpChangeFieldTypeToMatchDefaultValueFix(field, defaultValue, declaredType, newType));
  }

  private static IntentionAction[] getChangeParameterTypeFixes(@NotNull Parameter parameter,
                                                               @NotNull PsiElement defaultValue,
                                                               @NotNull PhpType declaredType,
                                                               @Nullable PhpType type) {
    if (type == null) {
      return IntentionAction.EMPTY_ARRAY;
    }

    Method method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    // This reads as (method in a hierarchy) || intersection type. A parameter of a plain function,
    // where the method is null, still gets fixes unless its type has an intersection.
    if (method != null && isInsideHierarchy(method) || declaredType.hasIntersectionType()) {
      return IntentionAction.EMPTY_ARRAY;
    }

    return getChangeTypeFixes(defaultValue, declaredType, type,
                              newType -> new PhpChangeParameterTypeToMatchDefaultValueFix(defaultValue, declaredType, newType));
  }

  private static IntentionAction[] getChangeTypeFixes(@NotNull PsiElement defaultValue,
                                                      @NotNull PhpType declaredType,
                                                      @NotNull PhpType type,
                                                      @NotNull Function<? super PhpType, ? extends PhpChangeTypeToMatchDefaultValueFix> typeFixerFactory) {
    boolean atLeast82 = PhpLanguageLevel.current((defaultValue.getProject())).isAtLeast(PhpLanguageLevel.PHP820);
    // Below PHP 8.2 the true type is replaced by bool. For example, int|true becomes int|bool.
    if (!atLeast82 && (type.getTypes().contains("\\true"))) {
      // 'true' isn't available type for PHP < 8.2
      type = type.filter(PhpType.TRUE).add(PhpType.BOOLEAN);
    }

    Collection<IntentionAction> fixes = new ArrayList<>();
    // The first fix always uses the generalised type. With union types it is followed by
    // declared|type, and then by a generalised form of that union when it holds false, or true on
    // 8.2+.
    PhpChangeTypeToMatchDefaultValueFix changeFix = typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(type));
    fixes.add(changeFix);

    if (PhpLanguageFeature.UNION_TYPES.isSupported(defaultValue.getProject())) {
      PhpType appendedType = new PhpType().add(declaredType).add(type);
      fixes.add(typeFixerFactory.apply(appendedType));
      if (appendedType.getTypes().contains("\\false") || (atLeast82 && appendedType.getTypes().contains("\\true"))) {
        fixes.add(typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(appendedType)));
      }
    }

    return fixes.toArray(IntentionAction.EMPTY_ARRAY);
  }

  /**
   * Private members never count as part of a hierarchy. Otherwise any overriding or overridden
   * member makes this true.
   */
  public static boolean isInsideHierarchy(@NotNull PhpClassMember classMember) {
    if (classMember.getModifier().isPrivate()) {
      return false;
    }

    return !PhpClassHierarchyUtils.processOverridingMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR) ||
           !PhpClassHierarchyUtils.processSuperMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR);
  }
}
