package com.jetbrains.php.lang.annotator;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports PHP language errors and warnings straight into the holder while the PSI tree is visited.
 * Each visit method calls super first so the base visitor's handling still runs.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  @NotNull
  private static final Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF, Try.class::isInstance);
  private final AnnotationHolder holder;

  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull Field field,
                                                               @NotNull PhpType declaredType,
                                                               @NotNull PsiElement defaultValue,
                                                               IntentionAction @NotNull [] fixes) {
    PhpType globalDeclaredType = declaredType.global(defaultValue.getProject());
    // Only the primitive parts of the declared type are kept for the message. Class types give no
    // literal the default value could match.
    PhpType typesThatCanHaveDefaultValue = globalDeclaredType.filterOut(Predicates.not(PhpType::isPrimitiveType));

    if (!typesThatCanHaveDefaultValue.isEmpty()) {
      // When the kept part includes iterable, the message names only its iterable members plus
      // array. For example, "iterable|Foo" is reported as "iterable|array".
      PhpType mustBeType = PhpType.intersects(typesThatCanHaveDefaultValue, PhpType.ITERABLE)
                           ? typesThatCanHaveDefaultValue.filter(PhpType.ITERABLE).add(PhpType.ARRAY)
                           : typesThatCanHaveDefaultValue;
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.type.mismatch", mustBeType), fixes);
    }
    else {
      // Reached when nothing primitive remains, such as a pure class type. The 1/0 argument picks
      // the constant or the property wording of the message.
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.illegal.value", field.isConstant() ? 1 : 0, globalDeclaredType), fixes);
    }
  }

  @Nullable
  private static PhpType getCompatibleType(@NotNull PhpType declaredType, @NotNull PhpType defaultValueType) {
    // Only a single, unambiguous default type can be mapped. Null means no compatible type can be
    // derived.
    if (defaultValueType.size() != 1 || defaultValueType.isAmbiguous()) {
      return null;
    }

    // Any array type collapses to plain array, so int[] and string[] both give array.
    if (PhpType.isArray(defaultValueType)) return PhpType.ARRAY;
    if (PhpType.NULL.equals(defaultValueType)) {
      // A null default makes the declared type nullable instead of replacing it.
      return new PhpType()
        .add(declaredType)
        .add(PhpType.NULL);
    }

    return defaultValueType;
  }

  public static boolean isPropertyDefaultValueTypeCompatible(Field field,
                                                             @NotNull PhpType fieldDeclaredType,
                                                             @Nullable PsiElement defaultValue) {
    // A member without a default value never conflicts with its type.
    if (defaultValue == null) return true;

    fieldDeclaredType = fieldDeclaredType.global(field.getProject());

    // A null default is accepted only when the type is nullable or includes mixed.
    if (PhpLangUtil.isNull(defaultValue) && !fieldDeclaredType.isNullable()
        && !PhpType.intersects(fieldDeclaredType, PhpType.MIXED)) {
      return false;
    }

    // The last argument is false only for promoted constructor parameters.
    return isParameterDefaultValueCompatibleWithType(defaultValue,  fieldDeclaredType,
                                                     !(field instanceof PhpPromotedFieldParameterImpl));

  }

  public static boolean falseTrueAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // This catches a bool-typed default on a field declared as false or true. For example, a
    // "false" type with a bool default is incompatible.
    return (fieldDeclaredType.getTypes().contains("\\false") || fieldDeclaredType.getTypes().contains("\\true"))
           && defaultValueType.equals(PhpType.BOOLEAN);
  }

  public static TextAttributesKey getInstanceFieldHighlightingData(@Nullable Field field) {
    // A missing field is highlighted as public.
    return switch (field != null ? field.getModifier().getAccess() : PhpModifier.Access.PUBLIC) {
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
      case PUBLIC -> PhpHighlightingData.INSTANCE_FIELD;
    };
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    super.visitPhpConstant(constant);

    if (constant instanceof PhpDefineImpl) {
      final PsiElement[] parameters = ((PhpDefineImpl) constant).getParameters();

      // For define(name, value) the value is the second argument. Calls with fewer arguments are
      // not checked here.
      if (parameters.length > 1) {
        final PsiElement value = parameters[1];

        if (!allowedDefineValue(value)) {
          createErrorAnnotation(holder, value, PhpBundle.message("constants.may.only.evaluate.to.scalar.values.arrays.or.resources"));
        }
      }
    }
    else {
      final String constantName = constant.getName();

      // The name is still checked for value and placement after this error.
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, PhpBundle.message("cannot.redeclare.constant.0", constantName));
      }

      final PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.constant.value"), getFix(constant));
      }
      if (notAllowedConstantDeclarationPlace(constant)) {
        createErrorAnnotation(holder, constant,
                              PhpBundle.message("constants.defined.using.the.const.keyword.must.be.declared.at.the.top.level.scope"), getFix(constant));
      }
    }
  }

  /**
   * Replacing const with define() is offered only when define() would accept the same value.
   */
  private static IntentionAction[] getFix(final Constant constant) {
    final PsiElement value = constant.getValue();
    return value != null && allowedDefineValue(value) ? new IntentionAction[]{new PhpReplaceWithDefineQuickFix(constant)}
                                                      : IntentionAction.EMPTY_ARRAY;
  }

  private static boolean allowedDefineValue(PsiElement value) {
    // From PHP 8.1 on, every define() value passes this check.
    if (PhpLanguageLevel.current(value.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      return true;
    }

    // "new" with a named class is accepted. An anonymous class, whose first child is the class
    // itself, falls through to the type check, which rejects it.
    if (value instanceof NewExpression && !(((NewExpression)value).getFirstPsiChild() instanceof PhpClass)) {
      return true;
    }

    final PhpIndex index = PhpIndex.getInstance(value.getProject());
    final PhpType type = new PhpType().add(value).global(value.getProject());

    // An unresolved, empty type is accepted. Otherwise one allowed member type is enough.
    return type.isEmpty() || ContainerUtil.exists(type.getTypes(), t -> allowedDefineValueType(index, t));
  }

  private static boolean allowedDefineValueType(PhpIndex index, String t) {
    if (PhpType.isAnonymousClass(t)) {
      return false;
    }

    // Scalars, arrays and plural primitives pass. Class types pass unless
    // nonPrimitiveWithoutToString reports them.
    return PhpType.isNotExtendablePrimitiveType(t) || PhpType.isArray(t) || PhpType.isPluralPrimitiveType(t) ||
           !PhpType.nonPrimitiveWithoutToString(t, index);
  }

  /**
   * A const nested in any named element except a namespace, or inside a control statement or try
   * block, is not at the top level.
   */
  public static boolean notAllowedConstantDeclarationPlace(Constant constant) {
    final PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(constant, true, PhpNamedElement.class);
      return  (namedElement != null && !(namedElement instanceof PhpNamespace)) ||
              PhpPsiUtil.getParentByCondition(constant, true, NOT_ALLOWED_STATEMENT) != null;
  }

  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    super.visitPhpModifierList(modifierList);

    final PsiElement parent = modifierList.getParent();
    if (parent instanceof Method) {
      checkMemberModifiers((Method) parent, modifierList, holder);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);

    final ClassReference classReference = expression.getClassReference();
    final PhpClass containingClass = PhpPsiUtil.getParentOfClass(expression, PhpClass.class);

    // "new static" is skipped because it names no fixed class to resolve.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      final var elements = ClassReferenceImpl.resolveGlobal(classReference, classReference.getName(), classReference.getNamespaceName(), true);
      final Collection<PhpClass> classes = StreamEx.of(elements).select(PhpClass.class).collect(Collectors.toSet());

      // This runs only when every resolved element is a class. All candidates must then share the
      // same kind before an error is shown, so ambiguous resolution stays silent.
      if (!classes.isEmpty() && classes.size() == elements.size()) {
        final PhpClass clazz = ContainerUtil.getFirstItem(classes);

        if (ContainerUtil.and(classes, c -> c.isInterface())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isTrait()) && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isAbstract())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isEnum())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.enum", clazz.getName()));
        }


        // This runs apart from the kind chain above, so an abstract class with a private
        // constructor gets both errors. The message names the class that declares the constructor,
        // which may be a parent.
        if (ContainerUtil.and(classes, c -> inaccessibleConstructorExists(containingClass, c))) {
          final Method constructor = clazz.getConstructor();
          final PhpClass constructorClass = constructor != null ? constructor.getContainingClass() : null;

          if (constructorClass != null) {
            createErrorAnnotation(holder, expression,
                                  PhpBundle.message("call.to.0.1.construct.from.invalid.context",
                                                    constructor.getAccess(), constructorClass.getName()));
          }
        }
      }
    }

    final ParameterList parameterList = expression.getParameterList();

    // "new Foo(...)" is first-class callable syntax, which PHP does not allow for "new".
    if (hasOnlyVariadicOperator(parameterList)) {
      PsiElement problemElement = parameterList.getFirstChild();
      createErrorAnnotation(holder, problemElement, PhpBundle.message("cannot.create.closure.for.new.expression"),
                            new PhpReplaceFirstClassCallableInNewExpressionQuickFix(
                              expression));
    }
  }

  /**
   * True only when "..." is the first child and nothing but whitespace follows it.
   */
  static boolean hasOnlyVariadicOperator(@Nullable PhpPsiElement elementsList) {
    if (elementsList == null) {
      return false;
    }
    return PhpPsiUtil.isOfType(elementsList.getFirstChild(), PhpTokenTypes.opVARIADIC) &&
           PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementsList.getFirstChild(), true) == null;
  }

  private static boolean inaccessibleConstructorExists(PhpClass containingClass, PhpClass clazz) {
    final Method constructor = clazz.getConstructor();
    return constructor != null && !constructorAccessibleInContext(constructor, containingClass);
  }

  @Override
  public void visitPhpTraitUseRule(PhpTraitUseRule traitUseRule) {
    super.visitPhpTraitUseRule(traitUseRule);
    String alias = traitUseRule.getAlias();
    if (alias != null) {
      final MethodReference methodReference = traitUseRule.getOriginalReference();
      if (methodReference != null) {
        final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
        if (originalTraitReference != null) {
          final PhpClass aClass = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
          // An alias may not reuse the name of a method the original trait already declares.
          if (aClass != null && aClass.findMethodByName(alias) != null) {
            createErrorAnnotation(holder, traitUseRule.getNameNode(), PhpBundle.message("trait.already.contains.method", aClass.getName(), alias));
          }
        }
      }
    }

    // For an "as" rule with an unqualified method, the method is ambiguous when it resolves in
    // more than one trait. Each fix qualifies the reference with one of those traits.
    if (!traitUseRule.isInsteadOf()) {
      if (traitUseRule.getAlias() != null)
      {
        final MethodReference reference = traitUseRule.getOriginalReference();
        if (reference == null || reference.getFirstPsiChild() instanceof ClassReference) {return;}
        final List<String> traitsNamesWithResolvedMethod = StreamEx.of(reference.multiResolve(false))
            .map(ResolveResult::getElement)
            .select(Method.class)
            .map(PhpClassMember::getContainingClass)
            .nonNull()
            .map(PhpClass::getName)
            .collect(Collectors.toList());

        final String name = reference.getName();
        if (traitsNamesWithResolvedMethod.size() > 1) {
          final IntentionAction[] fixes = ContainerUtil.map2Array(traitsNamesWithResolvedMethod, IntentionAction.class, PhpMakeReferenceAbsoluteQuickFix::new);
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("an.alias.was.defined.for.method.0.which.exists.in.1", name, StringUtil.join(traitsNamesWithResolvedMethod, ", ")),
                                fixes);
        }
      }

      // Alias rules end here. Everything below handles "insteadof".
      return;
    }

    final Collection<ClassReference> overrides = traitUseRule.getOverrides();
    // The error is reported, and the remaining checks still run.
    if (overrides.isEmpty()) {
      createErrorAnnotation(holder, traitUseRule, PhpBundle.message("target.trait.should.be.specified"));
    }

    final MethodReference methodReference = traitUseRule.getOriginalReference();
    if (methodReference == null) {
      return;
    }
    checkRequiredTraitsArePresent(overrides, methodReference);

    final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
    if (originalTraitReference == null) {
      // A zero-length reference has no text to mark, so no annotation is created.
      if (methodReference.getTextLength() != 0) {
        holder
          .newAnnotation(HighlightSeverity.ERROR,
                         PhpBundle.message("inspection.message.absolute.method.reference.should.be.specified.for.insteadof.trait.use.rule"))
          .range(methodReference)
          .withFix(new PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(methodReference))
          .create();
      }
      return;
    }

    final PhpClass originalTrait = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
    if (originalTrait == null) {
      return;
    }

    // A trait cannot be listed as replacing its own method.
    for (ClassReference override : overrides) {
      if (PhpClassHierarchyUtils.classesEqual(ObjectUtils.tryCast(override.resolve(), PhpClass.class), originalTrait)) {
        createErrorAnnotation(holder, override, PhpBundle.message("method.0.can.t.be.overridden.with.same.trait.1",
                                                                  methodReference.getName(), originalTrait.getName()));
      }
    }
  }

  /**
   * Each trait named after "insteadof" must be used by the enclosing class. Names compare
   * case-insensitively, as PHP class names do. If the class uses no traits, nothing is reported.
   */
  public void checkRequiredTraitsArePresent(Collection<? extends ClassReference> overrides, MethodReference methodReference) {
    final PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);

    if (containingClass != null) {
      final Collection<String> usedTraitNames = CollectionFactory.createCaseInsensitiveStringSet();
      ContainerUtil.addAll(usedTraitNames, containingClass.getTraitNames());

      if (!usedTraitNames.isEmpty()) {
        for (ClassReference override : overrides) {
          final String fqn = override.getFQN();
          if (fqn != null && !usedTraitNames.contains(fqn)) {
            createErrorAnnotation(holder, override,
                                  PhpBundle.message("required.trait.0.wasn.t.added.to.1",
                                                    PhpLangUtil.toShortName(fqn), PhpLangUtil.toShortName(containingClass.getFQN())),
                                  new PhpAddTraitUseRuleQuickFix(fqn));
          }
        }
      }
    }
  }

  public static boolean constructorAccessibleInContext(@NotNull Method constructor, @Nullable PhpClass contextClass) {
    // The constructor is accessible unless the strictest access reachable from the context is
    // weaker than the constructor's own access.
    return !getStrictestAccessibleInContextReferenceAccess(
      constructor.getContainingClass(),      contextClass, constructor.getName()).isWeakerThan(constructor.getAccess());
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    PhpTypedElement argument = throwExpression.getArgument();
    if (argument != null && !isCouldBeDerivedFromException(throwExpression.getProject(), argument)) {
      // A bad thrown type is an error, while a bad caught type below is only a warning.
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    super.visitPhpCatch(phpCatch);

    for (ClassReference exceptionType : phpCatch.getExceptionTypes()) {
      if (exceptionType != null && !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder
          .newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.wrong.exception.type.problem.catch"))
          .range(exceptionType)
          .create();
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);

    // Every embedded part of the literal must be a plain variable with no children, or start with
    // an element that interpolation allows.
    for (PhpPsiElement child = expression.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
      final PhpPsiElement firstChild = child.getFirstPsiChild();

      IElementType firstElementType = child.getFirstChild().getNode().getElementType();
      boolean allowedElement = child instanceof Variable && firstChild == null ||
                               firstChild != null && possiblePartOfStringInterpolation(firstChild.getClass(), firstElementType);

      if (!allowedElement) {
        createErrorAnnotation(holder, child, PhpBundle.message("only.simple.expressions.are.allowed"));
      }
    }

    if (expression.isHeredoc()) {
      Pair<TextRange, @Nls String> validationMessage = PhpFlexibleHeredocHelper.validateHeredocIndentation(expression);
      if (validationMessage != null) {
        // The helper returns a range relative to the literal, so it is shifted to file offsets.
        // For example, 4..8 in a literal starting at 100 becomes 104..108.
        holder.newAnnotation(HighlightSeverity.ERROR, validationMessage.second)
          .range(validationMessage.first.shiftRight(expression.getTextRange().getStartOffset()))
          .create();
      }
    }
    super.visitPhpStringLiteralExpression(expression);
  }

  public static boolean possiblePartOfStringInterpolation(Class<? extends PsiElement> element, IElementType firstElementType) {
    // Variables, array access and nested strings are always allowed. Field, method and function
    // references are allowed only when the part does not start with "${" or a variable node.
    return Variable.class.isAssignableFrom(element) || ArrayAccessExpression.class.isAssignableFrom(element) ||
           StringLiteralExpression.class.isAssignableFrom(element) ||
           !PhpTokenTypes.DOLLAR_LBRACE.equals(firstElementType) && !PhpStubElementTypes.VARIABLE.equals(firstElementType) && (
             FieldReference.class.isAssignableFrom(element) || MethodReference.class.isAssignableFrom(element) ||
             FunctionReference.class.isAssignableFrom(element));
  }
}
