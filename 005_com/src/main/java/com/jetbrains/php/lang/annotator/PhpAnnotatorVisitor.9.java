package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  /**
   * Returns false only when the type is not convertible to Throwable, every non-primitive member
   * resolves to at least one class, and no member also resolves to an interface. Unknown names and
   * interfaces are treated as possibly Throwable.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    PhpType t = typedElement.getType();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    if (!PhpType.THROWABLE.isConvertibleFromGlobal(project, t)) {
      for (String type : t.global(project).getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true;
          }
          if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true;
          }
        }
      }
    }
    else {
      return true;
    }

    return false;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);

    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      return;
    }

    // Set when an error has already been reported on the default value, so the typed-property
    // check below does not report the same value a second time.
    boolean parameterTypeIsIncompatible = false;

    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("variadic.parameter.cannot.have.a.default.value"));
      }

      if (!isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.parameter.default.value"));
        parameterTypeIsIncompatible = true;
      }
      else if (!parameter.isVariadic() && defaultValue instanceof PhpTypedElement) {
        parameterTypeIsIncompatible = checkParameterTypeCompatibility(parameter, (PhpTypedElement)defaultValue);
      }
    }

    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("only.the.last.parameter.can.be.variadic"));
    }

    for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpTypeDeclaration) {
        for (ClassReference classReference : ((PhpTypeDeclaration)child).getClassReferences()) {
          checkParameterClassReference(classReference);
        }
      }
    }

    if ("this".equals(parameter.getName())) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.use.this.as.parameter"));
    }

    if (parameter.isPromotedField()) {
      // The casts assume every promoted field parameter is a PhpPromotedFieldParameterImpl.
      if (((PhpPromotedFieldParameterImpl)parameter).isReadonly() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(), PhpBundle.message("readonly.property.must.have.type"));
      }

      // Runs only when the default passed the parameter-type check, so one bad default gets one
      // error.
      if (defaultValue != null && parameter.getTypeDeclaration() != null && !parameterTypeIsIncompatible) {
        checkTypedPropertyDefaultValue((PhpPromotedFieldParameterImpl)parameter, defaultValue);
      }

      com.jetbrains.php.lang.psi.elements.Function parentFunction = PhpPsiUtil.getParentOfClass(parameter, com.jetbrains.php.lang.psi.elements.Function.class);
      if (parentFunction instanceof Method && ((Method)parentFunction).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        if (((Method) parentFunction).isAbstract()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.in.an.abstract.constructor"));
        }
        else if (parameter.isVariadic()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.variadic.promoted.property"));
        }
      }
      else {
        createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.outside.a.constructor"));
      }

      checkPromotedPropertyModifiers(parameter);
    }

    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  private static boolean isAllowedAsParameterDefaultValue(PsiElement defaultValue) {
    return defaultValue instanceof ArrayCreationExpression || PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue);
  }

  private void checkPromotedPropertyModifiers(Parameter parameter) {
    PsiElement child = parameter.getFirstChild();
    int visibilityMod = 0;
    int readonlyMod = 0;
    Project project = parameter.getProject();
    for (; child != null; child = child.getNextSibling()) {
      // Catches variable modifiers that are not visibility modifiers. Only `var` also gets a
      // "replace with public" fix.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVARIABLE_MODIFIERS) && !PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
        PhpDeleteElementQuickFix deleteElementQuickFix = new PhpDeleteElementQuickFix(child);
        IntentionAction[] fixes;
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwVAR)) {
          fixes = new IntentionAction[]{deleteElementQuickFix, new PhpReplaceWithPublicQuickFix(child)};
        }
        else {
          fixes = new IntentionAction[]{deleteElementQuickFix};
        }
        createErrorAnnotation(holder, child,
                              PhpBundle.message("only.visibility.modifiers.can.be.applied.to.promoted.property"), fixes);
      }

      // The first visibility modifier is accepted; the second and each later one is reported with
      // its own delete fix. The counter only grows on visibility tokens because of
      // short-circuiting.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS) && ++visibilityMod > 1) {
        createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"),
                              new PhpDeleteElementQuickFix(child));
      }

      // Same rule for readonly: only the first occurrence is allowed.
      if (isReadonlyKeyword(project, child.getNode())) {
        if (++readonlyMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"),
                                new PhpDeleteElementQuickFix(child));
        }
      }
    }
  }

  /**
   * Returns true when an error was reported, meaning the type is incompatible, and false when the
   * default fits.
   */
  private boolean checkParameterTypeCompatibility(Parameter parameter, PhpTypedElement defaultValue) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    if (isParameterDefaultValueCompatibleWithType(defaultValue, parameterType, false)) {
      return false;
    }

    PhpType defaultValueType = defaultValue.getGlobalType();
    PhpType compatibleType = getCompatibleType(parameterType, defaultValueType);
    IntentionAction[] fixes = getChangeParameterTypeFixes(parameter, defaultValue, parameterType, compatibleType);

    createErrorAnnotation(holder, defaultValue,
                          PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given", parameterType, defaultValueType),
                          fixes);
    return true;
  }

  public static boolean isParameterDefaultValueCompatibleWithType(PsiElement defaultValue, PhpType parameterType, boolean strict) {
    // A parameter with no declared type accepts any default.
    if (parameterType.isEmpty()) {
      return true;
    }

    PhpType defaultValueType = new PhpType().add(defaultValue).global(defaultValue.getProject());
    return isDefaultValueCompatibleWithParameterType(defaultValue.getProject(), parameterType,defaultValue, defaultValueType, strict);
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType, @NotNull PsiElement defaultValue,
                                                                  @NotNull PhpType defaultValueType, boolean strict) {
    return isDefaultValueCompatibleWithParameterType(project, parameterType, defaultValueType, strict,
                                                     isComputableCompileTimeDefaultValue(defaultValue));
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType,
                                                                  @NotNull PhpType defaultValueType, boolean strict,
                                                                  boolean isComputableCompileTimeDefaultValue) {
    // An empty type or exactly `mixed` accepts any default value type.
    if (parameterType.isEmpty() || parameterType.equals(PhpType.MIXED)) {
      return true;
    }
    
    // A nullable default, such as `null`, is rejected by a declaration that is a single
    // intersection type. Otherwise it is accepted if it is compile-time computable, if the
    // parameter is nullable, if the types overlap, or if the parameter includes mixed.
    if (defaultValueType.isNullable()) {
      if (parameterType.hasIntersectionType() && parameterType.size() == 1) {
        return false;
      }

      return isComputableCompileTimeDefaultValue
             || parameterType.isNullable()
             || PhpType.intersects(parameterType, defaultValueType)
             || PhpType.intersects(PhpType.MIXED, parameterType);
    }

    if (falseTrueAndBooleanNonCompatible(parameterType, defaultValueType)) {
      return false;
    }

    if (defaultValueType.isNullable()) {
      return parameterType.isNullable();
    }

    // Compatible when at least one non-null member of the parameter type accepts the default. In
    // strict mode a member must also match the default type's text exactly.
    return ContainerUtil.exists(parameterType.filterNull().getTypes(), type -> {
      if (strict && !type.equals(defaultValueType.toString())) {
        return false;
      }
      PhpType resolvedParameterType = new PhpType().add(type);

      // A member that is exactly `false` accepts the default only when it is compile-time
      // computable.
      if (PhpType.intersects(resolvedParameterType, PhpType.FALSE) && resolvedParameterType.size() == 1 &&
          !isComputableCompileTimeDefaultValue) {
        return false;
      }

      return PhpType.intersects(resolvedParameterType, defaultValueType) ||
             PhpType.intersects(PhpType.MIXED, defaultValueType)
             || !defaultValueType.isConvertibleFromGlobal(project, resolvedParameterType);
    });
  }

  private void checkParameterClassReference(ClassReference classReference) {
    checkInvalidClassName(classReference);
    if (isStaticKeywordClassReference(classReference)) {
      createErrorAnnotation(holder, classReference, PhpBundle.message("static.is.not.allowed.in.parameter.type.declaration"));
    }
  }

  @Override
  public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
    if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(typeDeclaration.getProject())) {
      checkCorrectIntersectionAndUnionGroupUsage(typeDeclaration);
    }

    if (typeDeclaration instanceof PhpBackedEnumTypeImpl) {
      PhpType type = typeDeclaration.getGlobalType();

      // An empty backing type is left alone. Anything other than exactly int or string is
      // reported, and both replacements are offered.
      if (!type.isEmpty() && !type.equals(PhpType.INT) && !type.equals(PhpType.STRING)) {
        createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("enum.backing.type.must.be.int.or.string"),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.STRING),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.INT));
      }
    }

    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject());
    boolean isIntersectionTypeSupported = PhpLanguageFeature.INTERSECTION_TYPES.isSupported(typeDeclaration.getProject());
    boolean isIntersectionType = typeDeclaration.isIntersection();
    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();

    checkFalseAndTrueInSameType(typeDeclaration, classReferences);
    boolean haveNullReference = ContainerUtil.exists(classReferences, element -> "null".equalsIgnoreCase(element.getName()));
    // Reports `?null`: a lone null reference combined with the nullable mark.
    if (haveNullReference && classReferences.size() == 1 && typeDeclaration.isNullable()) {
      // Nullable 'null' type is invalid
      createErrorAnnotation(holder, typeDeclaration.getFirstChild(),
                            PhpBundle.message("null.cannot.be.marked.as.nullable"),
                            new PhpDeleteElementQuickFix(typeDeclaration.getFirstChild()));
    }

    for (ClassReference reference : classReferences) {
      boolean isVoid = isVoid(reference);

      // By precedence, this is (void in a return type) or (mixed), and either one only counts when
      // other types are present. A void in a non-return union falls through to the next branch.
      if (isUnionTypeSupported && (isVoid && typeDeclaration instanceof PhpReturnType || reference.resolveLocalType().equals(PhpType.MIXED))
          && classReferences.size() > 1) {
        // void or mixed type must be declared alone
        createErrorAnnotation(holder, reference, PhpBundle.message(
          "can.only.be.used.as.standalone.type", StringUtil.capitalize(reference.getText())), getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (isVoid && !(typeDeclaration instanceof PhpReturnType) &&
               PhpLanguageFeature.RETURN_VOID.isSupported(typeDeclaration.getProject())) {
        // void type can only be used as return type
        createErrorAnnotation(holder, reference, PhpBundle.message("void.can.only.be.used.as.return.type"),
                              getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (PhpLanguageFeature.RETURN_NEVER.isSupported(typeDeclaration.getProject()) &&
               reference.resolveLocalType().equals(PhpType.NEVER)) {
        // never type must be declared alone and only as return type
        if (classReferences.size() > 1) {
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("can.only.be.used.as.standalone.type",
                                                  StringUtil.capitalize(reference.getText())));
        }
        else if (!(typeDeclaration instanceof PhpReturnType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("never.can.only.be.used.as.return.type"));
        }
      }

      // A reference with array brackets, such as `int[]`, is only valid in doc types. Here the
      // range runs up to the last bracket.
      if (getPluralDimension(reference) > 0) {
        createErrorAnnotation(holder, getRangeUntilLastBracket(reference), PhpBundle.message("plural.types.are.not.allowed.in.real.types"),
                              PhpRemoveBracketsFix.INSTANCE, PhpUpdateTypeFix.INSTANCE);
      }

      if (isIntersectionTypeSupported && isIntersectionType && !isTypeCanBePartOfIntersection(reference)) {
        ArrayList<IntentionAction> fixes = new ArrayList<>();
        // The change-type fix is withheld only when the reference is not nullable, a null
        // reference is present, and there are at most two references.
        if (reference.getType().isNullable() || !haveNullReference || classReferences.size() > 2) {
          fixes.add(new PhpChangeTypeQuickFix(reference, null));
        }

        createErrorAnnotation(holder, reference, PhpBundle.message(
          "type.0.cannot.be.part.of.an.intersection.type", reference.getText()), fixes.toArray(IntentionAction.EMPTY_ARRAY));
      }
    }

    if (isUnionTypeSupported) {
      if (classReferences.size() > 1) {
        // Mixing `&` and `|` without grouping. The grouping fix is offered only when DNF types are
        // supported and no group exists yet.
        if (isIntersectionType && PhpPsiUtil.getChildOfType(typeDeclaration, PhpTokenTypes.opBIT_OR) != null) {
          IntentionAction[] fixes = PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(typeDeclaration.getProject()) &&
                                    PhpPsiUtil.getChildOfType(typeDeclaration, PhpElementTypes.CLASS_REFERENCES_GROUP) == null
                                    ? new IntentionAction[]{new PhpGroupIntersectionTypesQuickFix(typeDeclaration)}
                                    : IntentionAction.EMPTY_ARRAY;
          // you cannot use & and | together in union types
          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("cannot.mix.amp.and.pipe.in.type.declaration"),
                                fixes);
        }

        checkDuplicateTypes(typeDeclaration);

        boolean nullReferenceExists = ((PhpTypeDeclarationImpl)typeDeclaration).findNullReference() != null;

        // In a type with several members, every `?` token is passed to the nullability check.
        SyntaxTraverser.psiApi().children(typeDeclaration)
          .filter(element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.opQUEST))
          .forEach(child -> registerInvalidNullabilityNotationError(child, nullReferenceExists, isIntersectionType));
      }
      else if (typeDeclaration.isNullable() && classReferences.size() == 1 &&
               ContainerUtil.getFirstItem(classReferences).resolveLocalType().equals(PhpType.MIXED)) {
        // mixed types cannot be nullable
        PsiElement nullableMark = typeDeclaration.getFirstChild();
        createErrorAnnotation(holder, nullableMark, PhpBundle.message("union.types.mixed.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(nullableMark, PhpBundle.message("quick.fix.delete", "?")));
      }
    }
  }


  /**
   * Validates parenthesised groups. Declarations without groups are skipped.
   */
  private void checkCorrectIntersectionAndUnionGroupUsage(PhpTypeDeclaration declaration) {
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(declaration);
    if (groups.isEmpty()) {
      return;
    }

    // A group standing alone, such as `(A&B)` with no other members, is reported with an unwrap
    // fix.
    if (groups.size() == 1 && PhpTypeDeclarationImpl.getDirectClassReferences(declaration).isEmpty()) {
      createErrorAnnotation(holder, declaration,
                            PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
                            new PhpUnwrapClassReferenceGroupQuickFix(declaration));
    }

    // A group inside an intersection, as in `A&(B&C)`, is reported with a fix that turns the
    // declaration into a union.
    if (declaration.isIntersection()) {
      createErrorAnnotation(holder, declaration,
                            PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
                            new PhpReplaceWithUnionTypeQuickFix(declaration));
    }

    checkPipeOperatorInsideGroups(declaration, groups);
  }

  /**
   * Check that an union type (by using pipe operator inside intersection type group) declared correctly.
   * @see #computeDnfForm
   */
  private void checkPipeOperatorInsideGroups(PhpTypeDeclaration declaration, List<? extends PsiElement> groups) {
    for (PsiElement group : groups) {
      Collection<ClassReference> classReferences = PhpTypeDeclarationImpl.getDirectClassReferences(group);
      // A group holding one reference, such as `(A)`, is only unwrapped. Its pipe checks are
      // skipped.
      if (classReferences.size() == 1) {
        createErrorAnnotation(holder, group,
                              PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
                              new PhpUnwrapClassReferenceQuickFix(group));
        continue;
      }

      // When a DNF rewrite can be computed, a single error is placed on the whole declaration and
      // all remaining groups are skipped. Otherwise each `|` inside the group gets its own error
      // with a fix that replaces it with `&`.
      for (PsiElement union : PhpPsiUtil.getChildrenOfType(group, PhpTokenTypes.opBIT_OR)) {
        String quickFix = computeDnfForm(declaration);
        if (quickFix != null) {
          createErrorAnnotation(holder, declaration,
                                PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
                                new PhpReplaceWithDnfTypeDeclarationQuickFix(declaration, quickFix));
          return;
        }

        createErrorAnnotation(holder, union, PhpBundle.message("only.intersection.type.can.be.used.for.grouping1"),
                              new PhpReplaceWithBitAndQuickFix(union));
      }
    }
  }

  /**
   * Build DNF type form of the declaration.
   *
   * @return suggested Dnf form for intersections. Return null if the declaration cannot be converted to DNF automatically.
   */
  private static String computeDnfForm(PhpTypeDeclaration declaration) {
    // Example: `A&(B|C)|D` splits into [A, group] and [D]. The first segment becomes
    // `(A&B)|(A&C)`, so the result is `(A&B)|(A&C)|D`.
    Collection<String> types = new ArrayList<>();

    for (Collection<PsiElement> elements : splitByUnionType(declaration)) {
      PsiElement onlyItem = ContainerUtil.getOnlyItem(elements);
      // A segment made only of a group has nothing to distribute over, so no rewrite is offered.
      if (PhpPsiUtil.isOfType(onlyItem, PhpElementTypes.CLASS_REFERENCES_GROUP)) {
        return null;
      }
      if (onlyItem != null) {
        types.add(onlyItem.getText());
      }
      else {
        String dnfType = computeDnfTypeFromIntersectionWithGroup(elements);
        if (dnfType == null) {
          return null;
        }
        types.add(dnfType);
      }
    }

    // Yields null instead of an empty string when the declaration has no segments.
    return !types.isEmpty() ? StringUtil.join(types, "|") : null;
  }

  @Nullable
  private static String computeDnfTypeFromIntersectionWithGroup(Collection<? extends PsiElement> elements) {
    // Exactly one group must be present, and it must not contain `&`. Zero groups or several
    // groups give null.
    PsiElement group =
      ContainerUtil.getOnlyItem(ContainerUtil.filter(elements, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_REFERENCES_GROUP)));
    if (group != null && PhpPsiUtil.getChildOfType(group, PhpTokenTypes.opBIT_AND) == null) {
      // The class references outside the group are joined with `&` and prefixed to each member of
      // the group.
      String prefix = StringUtil.join(ContainerUtil.filter(elements, ClassReference.class::isInstance), PsiElement::getText, "&");
      return PhpTypeDeclarationImpl.getDirectClassReferences(group).stream()
        .map(type -> "(" + prefix + "&" + type.getText() + ")")
        .collect(Collectors.joining("|"));
    }
    return null;
  }

  /**
   * Splits top-level children at each `|` token and drops `&` tokens. For example, `A&B|C` gives
   * [[A, B], [C]]. A leading `|` or two adjacent `|` tokens add an empty segment. A trailing empty
   * buffer is not added.
   */
  public static Collection<Collection<PsiElement>> splitByUnionType(PhpTypeDeclaration declaration) {
    Collection<Collection<PsiElement>> res = new ArrayList<>();
    Collection<PsiElement> buffer = new ArrayList<>();

    for (PsiElement child = declaration.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_OR)) {
        // The buffer is copied because it is cleared and reused for the next segment.
        res.add(new ArrayList<>(buffer));
        buffer.clear();
      }
      else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_AND)) {
        buffer.add(child);
      }
    }

    if (!buffer.isEmpty()) {
      res.add(buffer);
    }

    return res;
  }
}
