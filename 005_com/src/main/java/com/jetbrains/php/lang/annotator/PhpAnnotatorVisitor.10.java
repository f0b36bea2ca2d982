package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private final AnnotationHolder holder;

  /**
   * Delete quick fix that is offered with low priority.
   */
  private static class PhpDeleteElementQuickFixLowPriority extends PhpDeleteElementQuickFix implements LowPriorityAction {
    private PhpDeleteElementQuickFixLowPriority(@NotNull PsiElement element, @Nls String text) {
      super(element, text);
    }
  }

  private void checkFalseAndTrueInSameType(PhpTypeDeclaration typeDeclaration, Collection<? extends ClassReference> classReferences) {
    if (ContainerUtil.exists(classReferences, r -> PhpType.FALSE.equals(r.resolveLocalType()))
        && ContainerUtil.exists(classReferences, r -> PhpType.TRUE.equals(r.resolveLocalType()))) {
      // Replaces both literals with bool and keeps the rest. For example, true|false|null becomes
      // null|bool.
      final PhpType newType = typeDeclaration.getGlobalType().filter(PhpType.FALSE).filter(PhpType.TRUE).add(PhpType.BOOLEAN);
      createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("type.contains.both.true.and.false.bool.should.be.used.instead"), new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, newType));
    }
  }

  private static boolean isTypeCanBePartOfIntersection(@NotNull ClassReference reference) {
    final String className = reference.getName();

    // self, parent and static are excluded by name, ignoring case.
    if ("parent".equalsIgnoreCase(className) || "self".equalsIgnoreCase(className) || "static".equalsIgnoreCase(className)) {
      return false;
    }

    final PhpType localType = reference.resolveLocalType();
    final PhpType standaloneTypes = PhpType.or(PhpType.MIXED, PhpType.or(PhpType.VOID, PhpType.NEVER));
    // Returns true for mixed, void and never. Every other type that contains a primitive returns
    // false.
    if (PhpType.intersects(standaloneTypes, localType)) {
      return true;
    }
    return !ContainerUtil.exists(localType.getTypes(), PhpType::isPrimitiveType);
  }

  private static int getPluralDimension(ClassReference reference) {
    PsiElement sibling = reference;
    int res = 0;
    // Counts complete "[]" pairs after the reference, skipping whitespace. Foo[][] gives 2; a "["
    // not followed by "]" stops the count.
    while (PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chLBRACKET)) {
      if (!PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chRBRACKET)) {
        break;
      }
      res++;
    }
    return res;
  }

  private static @NotNull TextRange getRangeUntilLastBracket(@NotNull ClassReference reference) {
    PsiElement lastBracket = reference;
    PsiElement next;
    // Extends the range over trailing bracket tokens, so for Foo[][] the range spans the whole
    // text "Foo[][]".
    while (PhpPsiUtil.isOfType(next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastBracket, true), PhpTokenTypes.tsBRACKETS)) {
      lastBracket = next;
    }

    TextRange range = TextRange.create(reference.getTextRange().getStartOffset(), lastBracket.getTextRange().getEndOffset());
    return range;
  }

  private static IntentionAction[] getFixesForIncorrectVoidUsages(final PhpTypeDeclaration typeDeclaration, final ClassReference reference) {
    List<IntentionAction> fixes = new ArrayList<>();

    final PhpType type = typeDeclaration.getType();
    final PhpType nonNullableType = type.filterNull();

    // Without union type support a multi-type declaration gets no fixes at all. Nullability is
    // ignored when counting types.
    if (nonNullableType.size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject())) {
      return IntentionAction.EMPTY_ARRAY;
    }

    // false|void and true|void get no fixes.
    if (nonNullableType.equals(PhpType.or(PhpType.FALSE, PhpType.VOID)) || nonNullableType.equals(PhpType.or(PhpType.TRUE, PhpType.VOID))) {
      return IntentionAction.EMPTY_ARRAY;
    }

    // Removing the reference is offered when other types remain, or when bare void is used
    // somewhere other than a return type.
    if (nonNullableType.size() > 1 || (type.equals(PhpType.VOID) && !(typeDeclaration instanceof PhpReturnType))) {
      fixes.add(new PhpChangeTypeQuickFix(reference, null));
    }

    // Replacing the reference with null is offered only when the declaration is not already
    // nullable and is not exactly void.
    if (!type.isNullable() && !type.equals(PhpType.VOID)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, PhpType.NULL.toString()));
    }
    return fixes.toArray(IntentionAction.EMPTY_ARRAY);
  }

  private void checkDuplicateTypes(PhpTypeDeclaration typeDeclaration) {
    //group type declaration by intersection and union types
    MultiMap<PsiElement, ClassReference> groupedReferences = ContainerUtil.groupBy(typeDeclaration.getClassReferences(), r -> r.getParent());
    //check each union/intersection type group separately
    for (Map.Entry<PsiElement, Collection<ClassReference>> e : groupedReferences.entrySet()) {
      checkDuplicateTypes(e.getValue());
    }
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
    checkDuplicateTypes(groups);

    // Groups are compared against both the direct references and the other groups.
    checkMoreRestrictiveTypes(groups, ContainerUtil.union(PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration), groups));
  }

  private void checkMoreRestrictiveTypes(List<? extends PsiElement> groups, Collection<? extends PsiElement> allTypeDeclarationElements) {
    for (final PsiElement group : groups) {
      final PhpType type = getIntersectionTypesFlatten(group);
      for (PsiElement another : allTypeDeclarationElements) {
        PhpType anotherType = getIntersectionTypesFlatten(another);
        // A group is redundant when it holds more types than another element and includes all of
        // them. For example, A&B is redundant next to A. A group compared with itself is never
        // reported, because the sizes are equal, and empty types are skipped.
        if (!anotherType.isEmpty() && type.getTypes().size() > anotherType.getTypes().size() &&
            type.getTypes().containsAll(anotherType.getTypes())) {
          createErrorAnnotation(holder, group, PhpBundle.message("type.0.is.redundant.as.it.is.more.restrictive.than.type.1",
                                                                 type.toStringResolved(), anotherType.toStringResolved()),
                                new PhpDeleteElementQuickFix(group, PhpTokenTypes.opBIT_OR));
        }
      }
    }
  }

  private static @NotNull PhpType getIntersectionTypesFlatten(PsiElement group) {
    List<@NlsSafe String> types = ContainerUtil.flatten(PhpTypeDeclarationImpl.getTypeDeclarationPartType(group).getTypesIntersections());
    PhpType type = PhpType.fromStrings(types);
    return type;
  }

  /**
   * Duplicates are paired off. Once a match is found, the earlier element leaves the set, so with
   * three equal types only the first two are reported, and the third becomes a fresh candidate for
   * a later match.
   */
  private void checkDuplicateTypes(Collection<? extends PsiElement> elements) {
    Collection<PsiElement> processedReferences = new HashSet<>();

    for (PsiElement reference : elements) {
      PsiElement duplicatedReference = ContainerUtil.find(processedReferences, r -> isDuplicatedBy(reference, r));

      if (duplicatedReference != null) {
        // Removing the matched element keeps each reported pair disjoint. Each element of a pair
        // is annotated against the other, so either one can be removed by its quick fix.
        processedReferences.remove(duplicatedReference);
        registerDuplicatedReference(reference, duplicatedReference);
        registerDuplicatedReference(duplicatedReference, reference);
      }
      else {
        processedReferences.add(reference);
      }
    }
  }

  private static boolean isDuplicatedBy(@NotNull PsiElement reference, @NotNull PsiElement possibleDuplicate) {
    final PhpType referenceFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(reference);
    final PhpType possibleDuplicateFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(possibleDuplicate);

    // Coverage is one-directional, so both orders are tried. This lets bool|false be found
    // whichever of the two comes first.
    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN)
           || coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  /**
   * Static-like types are duplicated only by object. Plain equality is tried before global
   * resolution. After resolution, bool covers true and false, any non-primitive type is covered by
   * object, and iterable covers Traversable and array.
   */
  private static boolean coveredBy(@NotNull Project project, PhpType referenceFQN, PhpType possibleDuplicateFQN) {
    if (ContainerUtil.exists(referenceFQN.getTypes(), PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)) {
      return PhpType.OBJECT.equals(possibleDuplicateFQN);
    }
    if (referenceFQN.equals(possibleDuplicateFQN)) {
      return true;
    }
    referenceFQN = referenceFQN.global(project);
    possibleDuplicateFQN = possibleDuplicateFQN.global(project);

    if (PhpType.BOOLEAN.equals(referenceFQN)) {
      if (PhpType.FALSE.equals(possibleDuplicateFQN) || PhpType.TRUE.equals(possibleDuplicateFQN)) {
        return true;
      }
    }
    else if (!referenceFQN.filterOut(PhpType::isPrimitiveType).isEmpty() && PhpType.OBJECT.equals(possibleDuplicateFQN)) {
      return true;
    }
    else if (PhpType.ITERABLE.equals(referenceFQN) &&
             (PhpType.TRAVERSABLE.equals(possibleDuplicateFQN) || PhpType.ARRAY.equals(possibleDuplicateFQN))) {
      return true;
    }

    return false;
  }

  private void registerDuplicatedReference(PsiElement reference, PsiElement duplicatedReference) {
    createErrorAnnotation(holder, reference, PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
                          new PhpRemoveUnionTypeReference(reference, duplicatedReference));
  }

  private void registerInvalidNullabilityNotationError(final PsiElement quest, final boolean nullReferenceExists, boolean isIntersectionType) {

    // Intersection types get no fixes. For union types, deleting "?" is always offered, and
    // replacing it with null in the union is added only when no null reference exists yet.
    IntentionAction[] fixes = isIntersectionType ? IntentionAction.EMPTY_ARRAY : getUnionTypeFixes(quest, nullReferenceExists);
    String message =
      isIntersectionType ? PhpBundle.message("intersection.types.and.the.nullable.type.notation.cannot.be.mixed")
                         : PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed");
    createErrorAnnotation(holder, quest, message, fixes);
  }

  private static @NotNull IntentionAction @NotNull [] getUnionTypeFixes(PsiElement quest, boolean nullReferenceExists) {
    // Low priority keeps this fix ranked below the replacement with null.
    PhpDeleteElementQuickFix deleteQuestionMark = new PhpDeleteElementQuickFixLowPriority(quest, PhpBundle.message("quick.fix.delete", "?"));
    IntentionAction[] actions = nullReferenceExists
                                ? new IntentionAction[]{deleteQuestionMark}
                                : new IntentionAction[]{deleteQuestionMark, new PhpReplaceNullableNotationWithNullAsPartOfUnionType(quest)};

    return actions;
  }

  private static boolean isVoid(@Nullable ClassReference classReference) {
    if (classReference == null) return false;

    final PhpType type = classReference.resolveLocalType();
    return PhpType.VOID.equals(type);
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);

    for (final ClassReference classReference : returnType.getClassReferences()) {
      // The nullable check runs once per void reference, so each one adds its own annotation.
      if (returnType.isNullable() && isVoid(classReference)) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("void.type.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(returnType.getFirstChild(), PhpBundle.message("make.non.nullable")));
      }

      // Type code fragments are exempt. Elsewhere, a static return type is allowed only inside a
      // class.
      if (!(returnType.getContainingFile() instanceof PhpTypeCodeFragment) &&
          isStaticKeywordClassReference(classReference) &&
          PhpPsiUtil.getParentOfClass(returnType, PhpClass.class) == null
      ) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("cannot.use.static.as.function.return.type.declaration"));
      }
    }
  }

  public static boolean isStaticKeywordClassReference(ClassReference classReference) {
    return classReference != null && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwSTATIC);
  }

  private static boolean isCompatible(@NotNull Project project,
                                      @NlsSafe String parameterType,
                                      @NotNull PhpType defaultValueType,
                                      boolean strict, boolean isComputableCompileTimeDefaultValue) {

    // coercive check, unless strict mode applies to a compile-time computable default value
    if (!strict && !isComputableCompileTimeDefaultValue ||
        (!PhpType.isNotExtendablePrimitiveType(parameterType) && ContainerUtil.all(defaultValueType.getTypes(), t -> !t.contains("\\")))) {

      // A string default for int or float is rejected even in coercive mode.
      if (("\\float".equals(parameterType) || "\\int".equals(parameterType)) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
        return false;
      }

      // The parameter type is wrapped into a fresh PhpType so the index can judge convertibility.
      return new PhpType().add(parameterType).isConvertibleFrom(defaultValueType, PhpIndex.getInstance(project));
    }

    return isCompatibleStrict(parameterType, defaultValueType);
  }

  public static boolean isComputableCompileTimeDefaultValue(@NotNull PsiElement defaultValue) {
    // The default is computable only if every expression found in it is computable.
    return ContainerUtil.all(PhpPsiUtil.findChildrenNonStrict(defaultValue, PhpExpression.class), e -> isComputableCompileTime(e));
  }

  private static boolean isComputableCompileTime(@NotNull PsiElement defaultValue) {
    // true, false and null are the only constants accepted. Any other constant, a class constant
    // or a new expression makes the default non-computable.
    if (defaultValue instanceof ConstantReference && !PhpLangUtil.isTrue(defaultValue) && !PhpLangUtil.isNull(defaultValue) &&
            !PhpLangUtil.isFalse(defaultValue)) {
      return false;
    }
    if (defaultValue instanceof ClassConstantReference || defaultValue instanceof NewExpression) {
      return false;
    }
    return true;
  }

  private static boolean isCompatibleStrict(String parameterType, @NotNull PhpType defaultValueType) {
    // a mixed default value is compatible with any parameter type
    if (PhpType.intersects(defaultValueType, PhpType.MIXED)) {
      return true;
    }

    boolean isFloat = "\\float".equals(parameterType);
    // An array or iterable parameter accepts array, object, callable and resource defaults in
    // strict mode.
    if ((PhpType.isArray(parameterType) || "\\iterable".equals(parameterType)) &&
        ContainerUtil.exists(defaultValueType.getTypes(),
                             t -> PhpType.isArray(t) || PhpType.isObjectType(t) || "\\callable".equals(t) || "\\resource".equals(t))) {
      return true;
    }

    // A float parameter also accepts int defaults.
    PhpType parameterPhpType = isFloat ? PhpType.FLOAT_INT : new PhpType().add(parameterType);
    return PhpType.intersects(parameterPhpType, defaultValueType);
  }

  private void checkInvalidClassName(@Nullable ClassReference element) {
    // Only names whose immediate namespace is "\" are checked against the reserved class names.
    if (element != null && "\\".equals(element.getImmediateNamespaceName())) {
      String type = element.getText();
      if (PhpLangUtil.isPhpReservedClassName(PhpLangUtil.toName(type))) {
        createErrorAnnotation(holder, element, PhpBundle.message("annotator.invalid.class.name", type));
      }
    }
  }

  @Override
  public void visitPhpGoto(PhpGoto element) {
    super.visitPhpGoto(element);

    Finally finallyStatement = PhpPsiUtil.getParentOfClass(element, true, Finally.class);
    // Every resolved label is checked, so an ambiguous goto can be reported more than once.
    for (ResolveResult resolveResult : element.multiResolve(false)) {
      PsiElement targetLabel = resolveResult.getElement();
      PsiElement targetFinally = PhpPsiUtil.getParentOfClass(targetLabel, true, Finally.class);
      // Jumping into a finally block other than the one enclosing the goto is an error. Jumps
      // within the same finally fall through to the jump-out check.
      if (targetFinally != null && targetFinally != finallyStatement) {
        createErrorAnnotation(holder, element, PhpBundle.message("jump.into.a.finally.block.is.disallowed"));
      }
      else if (finallyStatement != null) {
        checkJumpOutOfFinallyStatement(holder, finallyStatement, element, targetLabel);
      }
    }
  }

  static void checkJumpOutOfFinallyStatement(@NotNull AnnotationHolder holder,
                                              @Nullable Finally finallyStatement,
                                              @Nullable PsiElement jumpFrom,
                                              @Nullable PsiElement jumpTo) {
    // The ancestor test is strict. With no target or no enclosing finally, nothing is reported.
    if (jumpTo != null && finallyStatement != null && !PsiTreeUtil.isAncestor(finallyStatement, jumpTo, true)) {
      createErrorAnnotation(holder, jumpFrom, PhpBundle.message("annotator.jump.out.of.finally"));
    }
  }
}
