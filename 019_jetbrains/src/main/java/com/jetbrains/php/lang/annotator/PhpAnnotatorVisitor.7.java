/*
 * Walks PHP syntax elements and reports language-rule violations, and adds semantic colouring,
 * through the shared AnnotationHolder. Each overridden visit method lets the base visitor run
 * first, then checks one kind of element: throw and catch types, interpolated string parts and
 * heredoc indentation, parameters and promoted properties, and type declarations. Static
 * predicates such as exception compatibility and interpolation eligibility are public, so they can
 * be reused outside the visit flow. Type-declaration checks depend on language-level features
 * taken from the project, so the same code can be an error at one PHP level and accepted at
 * another. Private helpers build the intention actions attached to the type errors.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  /**
   * Sink for every error, warning and highlighting annotation this visitor creates; each check
   * writes into it directly rather than returning results.
   */
  private final @NotNull AnnotationHolder holder;

  /**
   * Check all the traits are present
   */
  public void checkRequiredTraitsArePresent(Collection<ClassReference> overrides, MethodReference methodReference) {
    // The enclosing class of the call site is the one that must use the traits; outside any class
    // nothing can be checked.
    PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(methodReference, PhpClass.INSTANCEOF);
    if (containingClass == null) return;
    // Trait names are compared case-insensitively, matching PHP's class-name rules, so a use of
    // "foo\Bar" satisfies a required "Foo\bar".
    Collection<String> usedTraitNames = new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
    ContainerUtil.addAll(usedTraitNames, containingClass.getTraitNames());
    // Nothing is reported when no overrides are listed.
    if (overrides.isEmpty()) {
      return;
    }
    for (ClassReference override : overrides) {
      String fqn = override.getFQN();
      // An override with an unresolvable FQN is skipped instead of reported, and each missing
      // trait gets its own error, with PhpAddTraitUseRuleQuickFix offering to add the use.
      if (fqn == null || usedTraitNames.contains(fqn)) continue;
      createErrorAnnotation(holder,
                            override,
                            PhpBundle.message("required.trait.0.wasn.t.added.to.1",
                                              PhpLangUtil.toShortName(fqn),
                                              PhpLangUtil.toShortName(containingClass.getFQN())),
                            new PhpAddTraitUseRuleQuickFix(fqn));
    }
  }

  /**
   * Decides visibility by the constructor's modifier and the caller's class: a constructor without
   * a containing class, or a call from the class itself or from a class using it as a trait, is
   * always accessible.
   */
  public static boolean constructorAccessibleInContext(@NotNull Method constructor, @Nullable PhpClass contextClass) {
    PhpClass clazz = constructor.getContainingClass();
    if (clazz == null) {
      return true;
    }
    boolean insideClass = contextClass != null && (PhpClassHierarchyUtils.classesEqual(contextClass, clazz) ||
                                                   clazz.isTrait() && ArrayUtil.contains(clazz, contextClass.getTraits()));
    if (insideClass) {
      return true;
    }
    // Ancestry counts in both directions, so a protected constructor is reachable from a subclass
    // and from a superclass alike.
    boolean insideClassHierarchy = contextClass != null && (PhpClassHierarchyUtils.isSuperClass(clazz, contextClass, false) ||
                                                            PhpClassHierarchyUtils.isSuperClass(contextClass, clazz, false));
    PhpModifier.Access access = constructor.getAccess();
    // Private fails outside the class, protected needs the hierarchy, public always passes; for
    // example a protected constructor with a null context class yields false.
    return !access.isPrivate() && (insideClassHierarchy || !access.isProtected());
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    PhpTypedElement argument = throwExpression.getArgument();
    // Only a throw argument whose type can be proven non-Throwable is an error; unknown types pass
    // through isCouldBeDerivedFromException.
    if (argument != null && !isCouldBeDerivedFromException(throwExpression.getProject(), argument)) {
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    super.visitPhpCatch(phpCatch);

    Collection<ClassReference> exceptionTypes = phpCatch.getExceptionTypes();
    // A catch may list several alternative types; each bad one is reported on its own range, and
    // as a warning rather than the error used for throw.
    for (ClassReference exceptionType : exceptionTypes) {
      if (exceptionType != null &&
          !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder.newAnnotation(HighlightSeverity.WARNING,
                             PhpBundle.message("inspection.wrong.exception.type.problem.catch"))
          .range(exceptionType)
          .create();
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);
    // only simple expressions may be interpolated into a string
    for (PhpPsiElement psiChild = expression.getFirstPsiChild(); psiChild != null; psiChild = psiChild.getNextPsiSibling()) {
      // A part passes when it is a bare Variable with no inner PSI children; otherwise its first
      // PSI child's class, together with the part's first token type, must satisfy
      // possiblePartOfStringInterpolation.
      final PhpPsiElement firstPsiChild = psiChild.getFirstPsiChild();
      IElementType type = psiChild.getFirstChild().getNode().getElementType();
      if (!((psiChild instanceof Variable && firstPsiChild == null)) &&
          (firstPsiChild == null || !possiblePartOfStringInterpolation(firstPsiChild.getClass(), type))) {
        createErrorAnnotation(holder, psiChild, PhpBundle.message("only.simple.expressions.are.allowed"));
      }
    }
    if (expression.isHeredoc()) {
      // The helper returns the problem range relative to the literal, so it is shifted by the
      // literal's start offset; a literal at offset 100 with a relative range of 5 to 8 is marked
      // at 105 to 108.
      Pair<TextRange, @Nls String> validationMessage = PhpFlexibleHeredocHelper.validateHeredocIndentation(expression);
      if (validationMessage != null) {
        holder.newAnnotation(HighlightSeverity.ERROR, validationMessage.second)
          .range(validationMessage.first.shiftRight(expression.getTextRange().getStartOffset()))
          .create();
      }
    }

    super.visitPhpStringLiteralExpression(expression);
  }

  public static boolean possiblePartOfStringInterpolation(Class<? extends PsiElement> element, IElementType firstElementType) {

    // Because && binds tighter than ||, variables, array accesses and nested string literals are
    // always accepted, while field, method and function references are accepted only when the part
    // does not start with "${" or a variable element.
    return Variable.class.isAssignableFrom(element) ||
           ArrayAccessExpression.class.isAssignableFrom(element) ||
           StringLiteralExpression.class.isAssignableFrom(element) ||
           !PhpTokenTypes.DOLLAR_LBRACE.equals(firstElementType) &&
           !PhpStubElementTypes.VARIABLE.equals(firstElementType) &&

           (FieldReference.class.isAssignableFrom(element) ||
            MethodReference.class.isAssignableFrom(element) ||
            FunctionReference.class.isAssignableFrom(element));
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    super.visitPhpGotoLabel(label);
    // A silent INFORMATION annotation carries no message and only applies the goto-label text
    // colour; a label without a name node is left uncoloured.
    ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(nameNode).textAttributes(PhpHighlightingData.GOTO_LABEL).create();
    }
  }


  /**
   * Errs toward true: it returns false only when the global type is not convertible to Throwable
   * and every non-primitive member resolves to a known class.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    PhpType t = typedElement.getType();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    // The convertibility check works on the global type; when it fails, each member type is still
    // inspected individually before an error is claimed.
    if (!PhpType.THROWABLE.isConvertibleFromGlobal(project, t)) {
      for (String type : t.global(project).getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          // A type with no class in the index cannot be disproven, so it is treated as possibly
          // derived from an exception.
          if (phpIndex.getClassesByFQN(type).isEmpty()) return true;
          // A matching interface also counts as possible, since an implementing object could still
          // be Throwable.
          if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true;
          }
        }
      }
      // Reached only when all member types are primitive or resolve to concrete classes, for
      // example int or a plain non-exception class.
      return false;
    }
    return true;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);

    // Parameters inside a PHPDoc method tag receive doc colouring only; none of the code-level
    // rules below apply to them.
    PsiElement method = PhpPsiUtil.getParentByCondition(parameter, Method.INSTANCEOF);
    if (method instanceof PhpDocMethod) {
      PsiElement typeNode = getDeclaredTypeNode(parameter);
      highlightPhpDocType(typeNode);
      highlightInfo(parameter.getNameNode(), PhpHighlightingData.DOC_PARAMETER);
      return;
    }

    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      // A variadic default is reported without the type check, yet still falls through to the
      // constant-expression check below.
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("variadic.parameter.cannot.have.a.default.value"));
      }
      else if (defaultValue instanceof PhpTypedElement) {
        // A default whose global type includes null, such as "= null", is never type-checked,
        // because null is accepted regardless of the declared type here.
        PhpType defaultValueType = ((PhpTypedElement)defaultValue).getType().global(parameter.getProject());
        if (!PhpType.intersects(PhpType.NULL, defaultValueType)) {
          checkParameterTypeCompatibility(parameter, defaultValue, defaultValueType);
        }
      }
      // Array literals are exempted from the constant-value test before it runs; any other default
      // must pass PhpCodeValidationUtil.isAllowedAsConstantValue.
      if (!(defaultValue instanceof ArrayCreationExpression) && !PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.parameter.default.value"));
      }
    }

    // Having a following PSI sibling means the variadic parameter is not last in the list.
    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("only.the.last.parameter.can.be.variadic"));
    }

    // Only direct children that are type declarations are inspected, and each class reference in a
    // union is checked separately.
    for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpTypeDeclaration) {
        for (final ClassReference classReference : ((PhpTypeDeclaration)child).getClassReferences()) {
          checkParameterClassReference(classReference);
        }
      }
    }

    // The name is taken without its dollar sign, so this catches a parameter written as $this.
    if ("this".equals(parameter.getName())) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.use.this.as.parameter"));
    }

    // Promoted constructor properties also obey property rules: typed defaults, allowed modifiers
    // and the ban on callable types.
    if (parameter.isPromotedField()) {
      if (defaultValue != null && parameter.getTypeDeclaration() != null) {
        checkTypedPropertyDefaultValue((PhpPromotedFieldParameterImpl)parameter, defaultValue);
      }
      Function parentFunction = (Function)PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF);
      // Abstract and variadic cases are reported only inside a constructor; any other enclosing
      // function gets the outside-a-constructor error instead.
      if (parentFunction instanceof Method && ((Method)parentFunction).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        if (((Method)parentFunction).isAbstract()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.in.an.abstract.constructor"));
        }
        else if (parameter.isVariadic()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.variadic.promoted.property"));
        }
      }
      else {
        createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.outside.a.constructor"));
      }
      checkNotApplicableModifiers(parameter);
      checkCallablePropertyTypeDeclaration(parameter.getTypeDeclaration());
    }

    // Every parameter that is not a PHPDoc one reaches this colouring, even after errors were
    // reported above.
    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  private void checkNotApplicableModifiers(Parameter parameter) {
    for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Reports each variable modifier that is not a visibility modifier, one error per token, so
      // several bad modifiers produce several errors.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVARIABLE_MODIFIERS) &&
          !PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
        PhpDeleteElementQuickFix deleteElementQuickFix = new PhpDeleteElementQuickFix(child);
        final IntentionAction[] fixes;
        // A "var" token additionally offers PhpReplaceWithPublixQuickFix alongside deletion; other
        // modifiers are only offered deletion.
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwVAR)) {
          fixes = new IntentionAction[]{deleteElementQuickFix, new PhpReplaceWithPublixQuickFix(child)};
        }
        else {
          fixes = new IntentionAction[]{deleteElementQuickFix};
        }
        createErrorAnnotation(holder, child,
                              PhpBundle.message("only.visibility.modifiers.can.be.applied.to.promoted.property"),
                              fixes);
      }
    }
  }

  /**
   * The default value passed in is already known not to include null; the caller skips this check
   * otherwise.
   */
  private void checkParameterTypeCompatibility(Parameter parameter, PsiElement defaultValue, PhpType notNulldefaultValueType) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    // A mixed parameter accepts any default, so nothing is checked.
    if (parameterType.equals(PhpType.MIXED)) return;
    // An error is raised when the false/bool rule fails or when no member of a non-empty declared
    // type is compatible with the default; an undeclared type skips the second test.
    if (falseAndBooleanNonCompatible(parameterType, notNulldefaultValueType) ||
        (!parameterType.isEmpty() &&
         parameterType.filterOut(t -> !isCompatible(new PhpType().add(t), notNulldefaultValueType, defaultValue)).isEmpty())) {

      PhpType neededType = new PhpType();
      // Class types are rewritten to "\null" in the message because a class-typed parameter can
      // only default to null; for int|Foo with a string default the needed type reads int|\null.
      parameterType.getTypes().stream().map((String type) -> !PhpType.isPrimitiveType(type) ? "\\null" : type).forEach(neededType::add);
      // When every declared member is a class, the needed type collapses to null alone and the
      // class-specific message is used, for example Foo with default 1.
      if (neededType.equals(PhpType.NULL)) {
        createErrorAnnotation(holder, defaultValue,
                              PhpBundle.message("default.value.for.parameters.with.a.class.type.can.only.be.null"));
      }
      else {
        createErrorAnnotation(holder, defaultValue,
                              PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given",
                                                neededType,
                                                notNulldefaultValueType));
      }
    }
  }

  /**
   * Parameter type references get the general class-name validation plus a ban on "static", which
   * is allowed in return types but not in parameter types.
   */
  private void checkParameterClassReference(final ClassReference classReference) {
    checkInvalidClassName(classReference);

    if (isStaticKeywordClassReference(classReference)) {
      createErrorAnnotation(holder, classReference, PhpBundle.message("static.is.not.allowed.in.parameter.type.declaration"));
    }
  }

  /**
   * Only declared types whose text names a primitive get the primitive-type-hint colour; class
   * names keep their default colouring.
   */
  private void highlightPrimitiveTypeHint(@Nullable final PsiElement element) {
    final PsiElement declaredTypeNode = getDeclaredTypeNode(element);
    if (declaredTypeNode != null && PhpType.isPrimitiveType(declaredTypeNode.getText())) {
      highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.PRIMITIVE_TYPE_HINT);
    }
  }

  @Override
  public void visitPhpFieldTypeDeclaration(PhpFieldType fieldTypeDeclaration) {
    super.visitPhpFieldTypeDeclaration(fieldTypeDeclaration);
    checkCallablePropertyTypeDeclaration(fieldTypeDeclaration);
  }

  /**
   * Shared by property declarations and promoted parameters; a null declaration, as for an untyped
   * promoted parameter, is ignored.
   */
  private void checkCallablePropertyTypeDeclaration(@Nullable PhpTypeDeclaration fieldTypeDeclaration) {
    if (fieldTypeDeclaration == null) {
      return;
    }
    // Each callable reference in the declaration, including one member of a union, gets its own
    // error.
    fieldTypeDeclaration.getClassReferences()
      .stream().filter(r -> PhpLangUtil.equalsClassNames("callable", r.getText()))
      .forEach(r -> createErrorAnnotation(holder, r, PhpBundle.message("php.annotator.typed.property.callable.is.illegal")));
  }

  @Override
  public void visitPhpTypeDeclaration(final PhpTypeDeclaration typeDeclaration) {
    // With union types supported, void in a return union or mixed anywhere with other members is
    // an error; without that feature, only misplaced void and plural types are reported here.
    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject());
    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();
    for (ClassReference reference : classReferences) {
      // When void appears in a multi-member parameter type, the first branch does not apply and
      // the void-outside-return branch reports it instead.
      boolean isVoid = isVoid(reference);
      if (isUnionTypeSupported &&
          (isVoid && typeDeclaration instanceof PhpReturnType ||
           reference.resolveLocalType().equals(PhpType.MIXED)) &&
          classReferences.size() > 1) {

        createErrorAnnotation(holder, reference,
                              PhpBundle.message("can.only.be.used.as.standalone.type",
                                                StringUtil.capitalize(reference.getText())),
                              getFixesForIncorrectVoidUsages(typeDeclaration, reference)
        );
      }
      else if (isVoid &&
               !(typeDeclaration instanceof PhpReturnType) &&
               PhpLanguageFeature.RETURN_VOID.isSupported(typeDeclaration.getProject())) {
        createErrorAnnotation(holder, reference,
                              PhpBundle.message("void.can.only.be.used.as.return.type"),
                              getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      // A reference followed by one or more "[]" pairs is PHPDoc-style array syntax and is
      // rejected in real type declarations, with both bracket removal and a type update offered.
      if (getPluralDimension(reference) > 0) {
        createErrorAnnotation(holder,
                              getRangeUntilLastBracket(reference),
                              PhpBundle.message("plural.types.are.not.allowed.in.real.types"),
                              PhpRemoveBracketsFix.INSTANCE,
                              PhpUpdateTypeFix.INSTANCE);
      }

      highlightPrimitiveTypeHint(reference);
    }

    if (isUnionTypeSupported) {
      // Duplicate and '?' checks apply only to multi-member unions; a single nullable mixed is
      // handled by the branch below.
      if (classReferences.size() > 1) {
        checkDuplicateTypes(classReferences);

        // Whether a null member already exists is passed on, so the '?' error can be worded or
        // acted on accordingly.
        boolean nullReferenceExists = ((PhpTypeDeclarationImpl)typeDeclaration).findNullReference() != null;
        // '?' nullability marks are not allowed in union types
        SyntaxTraverser.psiApi()
          .children(typeDeclaration)
          .filter(element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.opQUEST))
          .forEach(quest -> registerInvalidNullabilityNotationError(quest, nullReferenceExists));
      }
      else if (typeDeclaration.isNullable() && classReferences.size() == 1 &&
               ContainerUtil.getFirstItem(classReferences).resolveLocalType().equals(PhpType.MIXED)) {
        // For a nullable single type the first child is the '?' token, so that token is what the
        // error marks and what the offered delete action removes.
        PsiElement firstChild = typeDeclaration.getFirstChild();
        createErrorAnnotation(holder, firstChild,
                              PhpBundle.message("union.types.mixed.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(firstChild, PhpBundle.message("quick.fix.delete", "?"))
        );
      }
      if (!classReferences.isEmpty()) {
        // False and null cannot stand alone, so null members are set aside to see what else the
        // type contains.
        List<ClassReference> notNullReferences = ContainerUtil.filter(classReferences,
                                                                      element -> !PhpLangUtil.equalsClassNames(element.getName(), "null"));
        if (notNullReferences.size() <= 1) {
          // If every member is null, the first reference is checked instead; for example
          // "false|null" reports false, and "null" alone reports null.
          ClassReference referenceToCheck =
            ContainerUtil.getFirstItem(notNullReferences, ContainerUtil.getFirstItem(classReferences));

          String name = referenceToCheck.getName();
          if (PhpLangUtil.equalsClassNames(name, "false") || PhpLangUtil.equalsClassNames(name, "null")) {
            createErrorAnnotation(holder, referenceToCheck, PhpBundle
              .message("type.null.and.false.cannot.be.used.as.as.standalone.type"));
          }
        }
      }
    }
  }

  /**
   * Counts consecutive "[]" pairs after the reference, skipping whitespace; "Foo[][]" gives 2, and
   * a "[" not followed by "]" ends the count.
   */
  private static int getPluralDimension(ClassReference reference) {
    PsiElement sibling = reference;
    int res = 0;
    // Each condition advances the sibling cursor as a side effect, so the second test looks past
    // the bracket the first test just matched.
    while (PhpPsiUtil.isOfType((sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true)), PhpTokenTypes.chLBRACKET) &&
           PhpPsiUtil.isOfType((sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true)), PhpTokenTypes.chRBRACKET)) {
      res++;
    }
    return res;
  }

  private static @NotNull TextRange getRangeUntilLastBracket(@NotNull ClassReference reference) {
    PsiElement next;
    PsiElement lastBracket = reference;
    // Extends across every bracket token that follows, whitespace skipped, so the error range
    // covers the whole plural suffix.
    while (PhpPsiUtil.isOfType((next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastBracket, true)), PhpTokenTypes.tsBRACKETS)) {
      lastBracket = next;
    }

    // With no brackets following, lastBracket stays the reference itself and the range is just the
    // reference's own text range.
    return TextRange.create(reference.getTextRange().getStartOffset(), lastBracket.getTextRange().getEndOffset());
  }

  /**
   * Builds the intention actions offered for misplaced void or standalone-only types; some shapes
   * get none at all.
   */
  private static IntentionAction[] getFixesForIncorrectVoidUsages(PhpTypeDeclaration typeDeclaration,
                                                                  ClassReference reference) {
    ArrayList<IntentionAction> fixes = new ArrayList<>();
    PhpType type = typeDeclaration.getType();
    PhpType nonNullableType = type.filterNull();
    // A multi-member non-null type on a PHP level without union types gets no actions.
    if (nonNullableType.size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject())) {
      return IntentionAction.EMPTY_ARRAY;
    }
    // For exactly false|void after removing null, neither change would help, so nothing is
    // offered.
    if (nonNullableType.equals(PhpType.or(PhpType.FALSE, PhpType.VOID))) {
      return IntentionAction.EMPTY_ARRAY;
    }
    // A change with a null target type is offered for a multi-member type or for a bare void
    // outside a return type; for example void in a parameter gets only this action.
    if (nonNullableType.size() > 1 || type.equals(PhpType.VOID) && !(typeDeclaration instanceof PhpReturnType)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, null));
    }
    // A change to null is offered only when the type is not already nullable and is not bare void;
    // for example a return type of int|void gets both actions.
    if (!type.isNullable() && !type.equals(PhpType.VOID)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, PhpType.NULL.toString()));
    }
    return fixes.toArray(IntentionAction.EMPTY_ARRAY);
  }
}
