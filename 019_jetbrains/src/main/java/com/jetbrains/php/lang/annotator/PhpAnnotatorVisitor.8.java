/*
 * Checks PHP syntax trees for language-rule violations and reports them as error annotations,
 * mostly with quick fixes, through the shared holder field. The overridden visit methods handle
 * return types, goto, yield, declare, foreach, unset and doc types, and each calls its super
 * method before its own checks. Private helpers check union-type duplicates, member modifiers,
 * extends/implements targets, jumps out of finally blocks and parameter defaults, and some are
 * shared by several entry points. The only instance state is the holder, so the methods depend on
 * no particular call order.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Node types that count as a declared type. getDeclaredTypeNode returns an element of one of
   * these types as it is, or else its first child of one of them.
   */
  private static final TokenSet POSSIBLE_TYPE_HINT = TokenSet.create(PhpTokenTypes.kwARRAY, PhpTokenTypes.kwCALLABLE, PhpElementTypes.CLASS_REFERENCE,
                                                                     PhpDocElementTypes.phpDocType);
  /**
   * Receives the annotations that the instance methods create. checkBreakOrContinue and
   * checkMemberModifiers are instead passed a holder as an argument.
   */
  private final AnnotationHolder holder;

  /**
   * Same deletion as its parent class, but marked LowPriorityAction so the IDE lists it below
   * other fixes. It is used for deleting the '?' of a nullable notation.
   */
  private static class PhpDeleteElementQuickFixLowPriority extends PhpDeleteElementQuickFix implements LowPriorityAction {
    private PhpDeleteElementQuickFixLowPriority(@NotNull PsiElement element, @Nls String text) {
      super(element, text);
    }
  }

  /**
   * Walks the references in order and keeps a set of those not yet matched. When a reference
   * duplicates one in the set, both get an error naming each other and the earlier one leaves the
   * set. For three equal references A, A2, A3, A and A2 are paired and A3 stays unmarked because
   * the set is then empty.
   */
  private void checkDuplicateTypes(Collection<ClassReference> references) {
    Collection<ClassReference> processedReferences = new HashSet<>();

    for (ClassReference reference : references) {
      // find returns the first match in HashSet iteration order. If several set members match, the
      // one that gets paired therefore does not follow source order.
      ClassReference duplicatedReference = (ClassReference)ContainerUtil.find(
        processedReferences,
        processedReference -> isDuplicatedBy(reference, (ClassReference)processedReference)
      );

      if (duplicatedReference != null) {
        processedReferences.remove(duplicatedReference);
        registerDuplicatedReference(reference, duplicatedReference);
        registerDuplicatedReference(duplicatedReference, reference);
      }
      else {
        processedReferences.add(reference);
      }
    }
  }

  /**
   * Tests coverage in both directions, so `bool|false` and `false|bool` are both reported.
   */
  private static boolean isDuplicatedBy(@NotNull ClassReference reference, @NotNull ClassReference possibleDuplicate) {
    PhpType referenceFQN = reference.resolveLocalType();
    PhpType possibleDuplicateFQN = possibleDuplicate.resolveLocalType();

    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN) ||
           coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  /**
   * True in any of four cases: a polymorphic-class signature against object, identical local
   * types, bool against false, a type with a non-primitive part against object, and iterable
   * against Traversable or array. For `Foo|object`, coveredBy(Foo, object) is true at the
   * non-primitive check.
   */
  private static boolean coveredBy(@NotNull Project project, PhpType referenceFQN, PhpType possibleDuplicateFQN) {
    // Polymorphic-class signatures are decided here, before globalizing. They are duplicated only
    // by object.
    if (ContainerUtil.exists(referenceFQN.getTypes(), PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)) {
      return PhpType.OBJECT.equals(possibleDuplicateFQN);
    }

    if (referenceFQN.equals(possibleDuplicateFQN)) {
      return true;
    }

    // Later checks compare against the global PhpType constants, so both types are globalized
    // first. The earlier equality test works on the local types.
    referenceFQN = referenceFQN.global(project);
    possibleDuplicateFQN = possibleDuplicateFQN.global(project);

    if (PhpType.BOOLEAN.equals(referenceFQN) && PhpType.FALSE.equals(possibleDuplicateFQN)) {
      return true;
    }

    // Removing the primitive types leaves something only when the reference names a class. For
    // example, Foo leaves Foo but int leaves nothing.
    if (!referenceFQN.filterOut(PhpType::isPrimitiveType).isEmpty() && PhpType.OBJECT.equals(possibleDuplicateFQN)) {
      return true;
    }

    if (PhpType.ITERABLE.equals(referenceFQN) &&
        (PhpType.TRAVERSABLE.equals(possibleDuplicateFQN) || PhpType.ARRAY.equals(possibleDuplicateFQN))) {
      return true;
    }

    return false;
  }

  /**
   * Places the error on reference and names duplicatedReference's text. The fix removes that union
   * member. checkDuplicateTypes calls this twice with the arguments swapped, so each member gets
   * its own error and fix.
   */
  private void registerDuplicatedReference(ClassReference reference, ClassReference duplicatedReference) {
    createErrorAnnotation(
      holder,
      reference,
      PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
      new PhpRemoveUnionTypeReference(reference, duplicatedReference)
    );
  }

  /**
   * Deleting the '?' is always offered. When null is not already in the union, replacing the '?'
   * with null as a union member is also offered.
   */
  private void registerInvalidNullabilityNotationError(PsiElement quest, boolean nullReferenceExists) {

    IntentionAction deleteQuestionMark = new PhpDeleteElementQuickFixLowPriority(quest, PhpBundle.message("quick.fix.delete", "?"));
    IntentionAction[] fixes = nullReferenceExists
                              ? new IntentionAction[]{deleteQuestionMark}
                              : new IntentionAction[]{deleteQuestionMark,
                                new PhpReplaceNullableNotationWithNullAsPartOfUnionType(quest)};

    createErrorAnnotation(
      holder,
      quest,
      PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed"),
      fixes
    );
  }

  /**
   * A null reference is not void.
   */
  private static boolean isVoid(@Nullable ClassReference classReference) {
    if (classReference == null) {
      return false;
    }
    return PhpType.VOID.equals(classReference.resolveLocalType());
  }

  private static PsiElement getDeclaredTypeNode(@Nullable PsiElement element) {
    if (element == null) return null;

    if (PhpPsiUtil.isOfType(element, POSSIBLE_TYPE_HINT)) return element;

    return PhpPsiUtil.getChildOfType(element, POSSIBLE_TYPE_HINT);
  }

  /**
   * Checks each class reference of the return type separately. One union can therefore produce
   * several errors on the same return type.
   */
  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);

    for (ClassReference classReference : returnType.getClassReferences()) {
      // A nullable void is an error. The fix deletes the return type's first child.
      if (returnType.isNullable() && isVoid(classReference)) {
        createErrorAnnotation(
          holder,
          returnType,
          PhpBundle.message("void.type.cannot.be.nullable"),
          new PhpDeleteElementQuickFix(returnType.getFirstChild(), PhpBundle.message("make.non.nullable"))
        );
      }

      // A static return type is an error only outside any enclosing class. Type code fragments are
      // exempt.
      if (!(returnType.getContainingFile() instanceof PhpTypeCodeFragment) && isStaticKeywordClassReference(classReference) &&
          PhpPsiUtil.getParentByCondition(returnType, PhpClass.INSTANCEOF) == null) {
        createErrorAnnotation(
          holder,
          returnType,
          PhpBundle.message("cannot.use.static.as.function.return.type.declaration")
        );
      }
    }
  }

  /**
   * True only when the reference's first child token is the static keyword. A null reference gives
   * false.
   */
  public static boolean isStaticKeywordClassReference(ClassReference classReference) {
    return classReference != null && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwSTATIC);
  }

  /**
   * Returns false as soon as the parameter type has any non-primitive part. Literal defaults and
   * true/false are matched by intersection, while other constant-like defaults go through
   * convertibility. For example, a float parameter with default 1 (int) passes, because FLOAT_INT
   * is used in place of the parameter type.
   */
  private static boolean isCompatible(@NotNull PhpType parameterType, @NotNull PhpType defaultValueType, @NotNull PsiElement defaultValue) {
    if (!parameterType.getTypes().stream().allMatch(PhpType::isPrimitiveType)) {
      return false;
    }

    // Array access and array creation are grouped with constant references, so they take the
    // convertibility path below rather than the intersection path.
    boolean constantRef = defaultValue instanceof ConstantReference ||
                          defaultValue instanceof ClassConstantReference ||
                          defaultValue instanceof ArrayAccessExpression ||
                          defaultValue instanceof ArrayCreationExpression;

    // true and false are checked as literals even though they are constant references.
    if (!constantRef || PhpLangUtil.isTrue(defaultValue) || PhpLangUtil.isFalse(defaultValue)) {
      boolean isFloat = PhpType.intersects(PhpType.FLOAT, parameterType);

      return PhpType.intersects(isFloat ? PhpType.FLOAT_INT : parameterType, defaultValueType);
    }

    // a string-typed constant is not accepted as the default value of a float or int parameter
    if (PhpType.intersects(PhpType.FLOAT_INT, parameterType) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
      return false;
    }

    // Any remaining constant-like default is accepted if the project index finds the parameter
    // type convertible from the default's type.
    return parameterType.isConvertibleFrom(defaultValueType, PhpIndex.getInstance(defaultValue.getProject()));
  }

  /**
   * Only references whose immediate namespace is the root "\\" are checked. The text is reduced to
   * a bare name and tested against PHP's reserved class names.
   */
  private void checkInvalidClassName(@Nullable ClassReference element) {
    if (element != null && "\\".equals(element.getImmediateNamespaceName())) {
      String type = element.getText();
      if (PhpLangUtil.isPhpReservedClassName(PhpLangUtil.toName(type))) {
        createErrorAnnotation(holder, element, PhpBundle.message("annotator.invalid.class.name", type));
      }
    }
  }

  /**
   * A missing argument means level 1. If toInt yields null, the loop search still uses level 1,
   * but the message shows "any" in place of a number. When a target loop exists, the jump is also
   * checked against an enclosing finally block.
   */
  private void checkBreakOrContinue(StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    Integer arg;
    PsiElement argument = breakOrContinue.getArgument();
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    final Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    if (loopStatement == null) {
      createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
    else {
      // This is the nearest finally block around the statement. The loop found above is the jump
      // target passed to the finally check.
      Finally finallyStatement = (Finally)PhpPsiUtil.getParentByCondition(breakOrContinue, true, Finally.INSTANCEOF);
      checkJumpOutOfFinallyStatement(finallyStatement, breakOrContinue, loopStatement);
    }
  }

  /**
   * Checks each label the goto may resolve to. Jumping into a finally block other than the goto's
   * own is an error. Otherwise, a goto inside a finally block must land inside that same block.
   */
  @Override
  public void visitPhpGoto(PhpGoto element) {
    super.visitPhpGoto(element);

    Finally finallyStatement = (Finally)PhpPsiUtil.getParentByCondition(element, true, Finally.INSTANCEOF);
    for (ResolveResult resolveResult : element.multiResolve(false)) {
      PsiElement targetLabel = resolveResult.getElement();
      PsiElement targetFinally = PhpPsiUtil.getParentByCondition(targetLabel, true, Finally.INSTANCEOF);
      // A goto and label inside the same finally block skip this branch and reach the
      // out-of-finally check instead.
      if (targetFinally != null && targetFinally != finallyStatement) {
        createErrorAnnotation(holder, element, PhpBundle.message("jump.into.a.finally.block.is.disallowed"));
      }
      else if (finallyStatement != null) {
        checkJumpOutOfFinallyStatement(finallyStatement, element, targetLabel);
      }
    }
  }

  /**
   * Reports nothing when either the finally block or the target is null. Otherwise the error goes
   * on jumpFrom if the target is not strictly inside the finally block, such as a loop that
   * encloses it.
   */
  private void checkJumpOutOfFinallyStatement(@Nullable Finally finallyStatement,
                                              @Nullable PsiElement jumpFrom,
                                              @Nullable PsiElement jumpTo) {
    if (jumpTo != null &&
        finallyStatement != null &&
        !PsiTreeUtil.isAncestor(finallyStatement, jumpTo, true)) {
      createErrorAnnotation(holder, jumpFrom, PhpBundle.message("annotator.jump.out.of.finally"));
    }
  }

  /**
   * Counts modifiers in source order, so the result depends on order. In "final abstract" the
   * abstract is flagged, and in "abstract final" the final is flagged. A null member leaves the
   * containing class and modifier null, which disables the interface and private-abstract checks.
   */
  private static void checkMemberModifiers(@Nullable PhpClassMember member, @NotNull PhpModifierList modifierList, AnnotationHolder holder) {
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
    int staticMod = 0, visibilityMod = 0, abstractnessMod = 0, finalityMod = 0;
    PhpClass containingClass = member != null ? member.getContainingClass() : null;
    PhpModifier modifier = member != null ? member.getModifier() : null;
    for (ASTNode node : nodes) {
      IElementType type = node.getElementType();
      if (type == PhpTokenTypes.kwSTATIC) {
        staticMod++;
        // static is rejected on class constants only.
        if (member instanceof Field && ((Field)member).isConstant()) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.modifier.is.not.allowed.here"));
        }
      }
      else if (type == PhpTokenTypes.kwABSTRACT) {
        if (member instanceof Field) {
          createErrorAnnotation(holder, node, PhpBundle.message("fields.cannot.be.declared.abstract"));
        }
        else if (finalityMod > 0 ||
                 modifier != null && modifier.isPrivate() && (containingClass == null || !containingClass.isTrait())) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("abstract.modifier.is.not.allowed.here"));
        }
        abstractnessMod++;
      }
      else if (type == PhpTokenTypes.kwFINAL) {
        if (member instanceof Field) {
          createErrorAnnotation(holder, node, PhpBundle.message("fields.cannot.be.declared.final"));
        }
        else if (abstractnessMod > 0) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("final.modifier.is.not.allowed.here"));
        }
        finalityMod++;
      }
      else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type)) {
        visibilityMod++;
      }

      // Runs after each node updates the counters. For a non-field interface member, any abstract
      // or final, or a visibility that is not public, is flagged. Because the counts accumulate,
      // every later modifier node is flagged too, and this branch hides the duplicate-modifier
      // check.
      if (containingClass != null && containingClass.isInterface() && !(member instanceof Field) &&
          (abstractnessMod > 0 || finalityMod > 0 || (visibilityMod > 0 && modifier != null && !modifier.isPublic()))) {
        createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("access.type.for.interface.member.must.be.omitted"));
      }
      else if (staticMod > 1 || abstractnessMod > 1 || finalityMod > 1 || visibilityMod > 1) {
        createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("multiple.modifiers.are.not.allowed"));
      }
    }
  }

  /**
   * References that do not resolve to a PhpClass are skipped. The fix swaps the reference between
   * the extends and implements lists of clazz.
   */
  private void checkClassRefsOfAppropriateType(PhpClass clazz,
                                               boolean expectingInterfaces,
                                               @NotNull List<ClassReference> referenceElements) {
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(
          holder,
          classRef,
          PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"),
          new PhpExchangeExtendsImplementsQuickFix(clazz, classRef)
        );
      }
    }
  }

  /**
   * Highlights the "from" of a yield-from as a keyword. It is an error when no enclosing function
   * exists.
   */
  @Override
  public void visitPhpYield(PhpYield element) {
    super.visitPhpYield(element);
    LeafPsiElement from = PhpYieldImpl.getFrom(element);
    if (null != from) {
      highlightInfo(from.getNode(), PhpHighlightingData.KEYWORD);
    }
    Function function = (Function)PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF);
    if (function == null) {
      createErrorAnnotation(holder, element, PhpBundle.message("the.yield.expression.can.only.be.used.inside.a.function"));
    }
  }

  /**
   * Runs only when a non-empty return type is written. The type is accepted if it intersects the
   * generator type or looks like a generator. Otherwise the error shows the type relativized to
   * the function's namespace.
   */
  private void checkCorrectReturnGeneratorType(@NotNull Function function) {
    PsiElement returnType = function.getTypeDeclaration();
    if (returnType != null && returnType.getTextLength() != 0) {
      PhpType declaredType = function.getDeclaredType().global(function.getProject());

      if (PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) ||
          PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType)) {
        return;
      }

      String type = declaredType.toStringRelativized(function.getNamespaceName());
      createErrorAnnotation(
        holder,
        returnType,
        PhpBundle.message("inspection.message.generators.may.only.declare.return.type.generator."
                          + "iterator.or.traversable.or.iterable.permitted", type)
      );
    }
  }

  /**
   * Only declare statements with a strict_types directive are checked. Wrong placement is reported
   * first, and block mode only when the placement is allowed.
   */
  @Override
  public void visitPhpStatement(Statement statement) {
    super.visitPhpStatement(statement);

    if (statement instanceof Declare &&
        DeclareImpl.getStrictTypesDirective((Declare)statement) != null) {
      if (!allowedPlaceForStrictTypesDeclareStatement(statement)) {
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.first.statement"));
      }
      else if (statement.getLastChild() instanceof GroupStatement) {
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.block.mode"));
      }
    }
  }

  /**
   * Checks that both the key and the value can be assigned. An '&' directly before the key is then
   * reported.
   */
  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    super.visitPhpForeach(foreach);
    Variable key = foreach.getKey();

    checkIsVariableAssignable(key);
    checkIsVariableAssignable(((ForeachImpl)foreach).getValueExpression());

    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);

    if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opBIT_AND)) {
      // The range runs from the '&' to the end of the key, so the whole `&$k` is underlined. The
      // fix deletes only the '&'.
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("inspection.message.key.element.cannot.be.reference"))
            .range(
              TextRange.create(
                prevSibling.getTextRange().getStartOffset(),
                key.getTextRange().getEndOffset()
              )
            )
            .withFix(
              new PhpDeleteElementQuickFix(
                prevSibling,
                PhpBundle.message("remove.pass.by.ref.sign")
              )
            )
            .create();
    }
  }

  /**
   * Allowed only when the parent's first child, after skipping a shebang, is the PHP opening tag,
   * and place is the sibling that getNextSibling returns after that tag.
   */
  public static boolean allowedPlaceForStrictTypesDeclareStatement(PsiElement place) {
    PsiElement phpOpeningTag = place.getParent().getFirstChild();

    if (isShebang(phpOpeningTag)) {
      phpOpeningTag = phpOpeningTag.getNextSibling();
    }
    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    return PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) && place == declare;
  }

  /**
   * A static field reference cannot be unset. Every other argument is checked for assignability.
   */
  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    super.visitPhpUnset(unsetStatement);

    for (PhpPsiElement argument : unsetStatement.getArguments()) {
      if (argument instanceof FieldReference && ((FieldReference)argument).isStatic()) {
        createErrorAnnotation(holder, argument, PhpBundle.message("static.property.cannot.be.unset"));
      }
      else {
        checkIsVariableAssignable(argument);
      }
    }
  }

  /**
   * Finds the type node inside the doc type, or the doc type itself, and highlights it as a doc
   * identifier.
   */
  @Override
  public void visitPhpDocType(PhpDocType type) {
    super.visitPhpDocType(type);

    PsiElement declaredTypeNode = getDeclaredTypeNode(type);

    highlightPhpDocType(declaredTypeNode);
  }

  /**
   * Does nothing when no type node was found.
   */
  private void highlightPhpDocType(@Nullable PsiElement declaredTypeNode) {
    if (declaredTypeNode == null) return;

    highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
  }
}
