/*
 * Reports PHP-specific errors and name highlighting as the PSI visitor reaches fields, constants,
 * break/continue statements, method modifier lists, new expressions and trait use rules. Each
 * visit method calls its super implementation first, then adds checks, sending errors through the
 * shared holder. Field visits highlight the name by kind and validate constant and default values.
 * For typed properties, a chain of static helpers compares the declared type with the default
 * value's type and builds quick fixes that change the declared type. Trait use rules get separate
 * checks for aliases, insteadof overrides and ambiguous relative method references.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  /**
   * Sink for every error annotation this visitor creates, whether via createErrorAnnotation or
   * directly through newAnnotation.
   */
  private final AnnotationHolder holder;

  /**
   * Runs only from PHP 7.0 on. The first occurrence of a name is never flagged; each later repeat
   * is, so parameters (a, b, a, a) produce errors on the third and fourth.
   */
  private void checkParametersRedefinition(@NotNull Function function) {
    if (PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      final Parameter[] parameters = function.getParameters();
      if (parameters.length > 1) {
        // With exactly two parameters a direct name comparison replaces the set, flagging only the
        // second, which is what the set path would also do.
        if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
          createErrorAnnotation(holder, parameters[1], PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
        }
        else {
          // HashSet.add returns false for a name already seen, and the filter keeps exactly those
          // repeats.
          final var duplicateParameters = new HashSet<String>();
          Arrays.stream(parameters)
            .filter(p -> !duplicateParameters.add(p.getName()))
            .forEach(p -> createErrorAnnotation(holder, p, PhpBundle.message("redefinition.of.parameters.is.not.allowed")));
        }
      }
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    final PhpClass aClass = field.getContainingClass();
    // Constant checks below call isTrait on this class, so a field outside a class would fail
    // there.
    assert aClass != null;

    final ASTNode nameNode = field.getNameNode();
    // Highlighting happens for every field with a name node, before any error check, so invalid
    // fields are still coloured.
    highlightFieldNameNode(field, nameNode);
    if (field.isConstant()) {
      if(aClass.isTrait()) {
        createErrorAnnotation(holder, field, PhpBundle.message("traits.cannot.have.constants"));
      }

      // Compares the token type rather than the text, because a constant named class lexes as the
      // class keyword.
      if (PhpTokenTypes.kwCLASS.equals(PsiUtilCore.getElementType(nameNode))) {
        // A class constant must not be called class
        createErrorAnnotation(holder, nameNode, PhpBundle.message("a.class.constant.must.not.be.called.class.it.is.reserved.for.class.name.fetching"));
      }

      final PsiElement defaultValue = field.getDefaultValue();
      // Catches declarations such as const A = self::A + 1, whose value refers back to the
      // constant being declared.
      if (defaultValue != null && expressionHasReferenceToConstant(field, defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("cannot.declare.self.referencing.constant"));
      }
    }

    // Fetched again because this block applies to properties as well as constants, so one constant
    // value can collect two errors.
    final PsiElement defaultValue = field.getDefaultValue();
    if (defaultValue != null) {
      if (field.isConstant()) {
        if (!PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value"));
        }
      } else {
        if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.field.default.value"));
        }
        else if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject())) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
    }
  }

  /**
   * Constants get CONSTANT, static properties STATIC_FIELD, and instance properties a key chosen
   * by their access modifier.
   */
  private void highlightFieldNameNode(@NotNull Field field, @Nullable ASTNode nameNode) {
    if (nameNode == null) {
      return;
    }
    if (field.isConstant()) {
      highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
    } else {
      highlightInfo(nameNode, field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD
                                                             : getInstanceFieldHighlightingData(field));
    }
  }


  /**
   * Walks every descendant of the expression. The cheap name comparison runs before resolve, and
   * resolve then confirms the reference points at this very constant, so a same-named constant in
   * another class is not reported.
   */
  private static boolean expressionHasReferenceToConstant(@NotNull Field constant, @NotNull PsiElement expression) {
     return SyntaxTraverser.psiTraverser(expression)
       .filter(ClassConstantReference.class)
       .filter((ClassConstantReference e) -> constant.getName().equals(e.getName()))
       .filter((ClassConstantReference e) -> constant.equals(e.resolve()))
       .isNotEmpty();
  }

  /**
   * Returns without an error when the default has no type information or the property is untyped
   * or mixed. For public int $x = "a"; the declared int does not intersect string, so an error is
   * created with fixes built from the compatible type string.
   */
  private void checkTypedPropertyDefaultValue(@NotNull Field field, @NotNull PsiElement defaultValue) {
    if (!(defaultValue instanceof PhpTypedElement)) return;
    PhpType fieldType = field.getDeclaredType();
    if (fieldType.isEmpty() || fieldType.equals(PhpType.MIXED)) {
      return;
    }

    // Made global so the comparison uses fully resolved types.
    PhpType defaultValueType = ((PhpTypedElement)defaultValue).getType().global(field.getProject());
    if (isPropertyDefaultValueTypeCompatible(fieldType, defaultValueType)) {
      return;
    }

    // A null here means no fixes are offered; the error itself is still reported.
    PhpType compatibleType = getCompatibleType(fieldType, defaultValueType);

    createIncompatibleDefaultValueAnnotation(holder, fieldType, defaultValue, getChangeFieldTypeFixes(field, defaultValue, fieldType, compatibleType));
  }

  /**
   * Offers fixes only when a compatible type exists and the field is not tied to non-private
   * counterparts in its class hierarchy. For int $x = false the compatible type is \false, giving
   * a fix derived from false, and with union types a fix to int|false plus a second one derived
   * from that union because it contains \false.
   */
  private static IntentionAction[] getChangeFieldTypeFixes(@NotNull Field field,
                                                           @NotNull PsiElement defaultValue,
                                                           @NotNull PhpType fieldType,
                                                           @Nullable PhpType compatibleType) {
    if (compatibleType != null && !isInsideHierarchy(field)) {
      Collection<IntentionAction> fixes = new ArrayList<>();

      PhpChangeFieldTypeToMatchDefaultValueFix changeFix = new PhpChangeFieldTypeToMatchDefaultValueFix(defaultValue, fieldType, ParameterImpl.replaceFalseWithBoolean(compatibleType));
      fixes.add(changeFix);

      if (PhpLanguageFeature.UNION_TYPES.isSupported(defaultValue.getProject())) {
        // Union of the current declared type and the compatible type, offered only where union
        // types are supported.
        PhpType compositeType = new PhpType().add(fieldType).add(compatibleType);
        fixes.add(new PhpChangeFieldTypeToMatchDefaultValueFix(defaultValue, fieldType, compositeType));
        if (compositeType.getTypes().contains("\\false")) {
          fixes.add(new PhpChangeFieldTypeToMatchDefaultValueFix(defaultValue, fieldType, ParameterImpl.replaceFalseWithBoolean(compositeType)));
        }
      }

      return fixes.toArray(IntentionAction.EMPTY_ARRAY);
    }
    return IntentionAction.EMPTY_ARRAY;
  }


  /**
   * Private fields return false at once. Each callback returns true only for a private
   * counterpart, so under the usual processor contract any non-private overriding or super field
   * stops a run early and makes this return true.
   */
  private static boolean isInsideHierarchy(@NotNull Field field) {
    if (field.getModifier().isPrivate()) {
      return false;
    }
    return !PhpClassHierarchyUtils.processOverridingFields(field, (overridingField, subClass, baseClass) ->
      overridingField.getModifier().isPrivate()) ||
           !PhpClassHierarchyUtils.processSuperFields(field, (superField, subClass, baseClass) ->
             superField.getModifier().isPrivate());
  }

  /**
   * Lists only the primitive names of the globalised declared type in the mismatch message. When
   * the declared type has no primitive names, such as a pure class type, the illegal-value message
   * shows the whole declared type instead.
   */
  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull PhpType fieldType,
                                                               @NotNull PsiElement defaultValue,
                                                               IntentionAction @NotNull [] fixes) {
    PhpType globalFieldType = fieldType.global(defaultValue.getProject());
    PhpType mustBeType = globalFieldType
      .filterOut(typeName -> !PhpType.isPrimitiveType(typeName));

    if (!mustBeType.isEmpty()) {
      // When the primitive part overlaps iterable, it is passed through filter(ITERABLE) and array
      // is added, so the message also names array.
      if (PhpType.intersects(mustBeType, PhpType.ITERABLE)) {
        mustBeType = mustBeType.filter(PhpType.ITERABLE).add(PhpType.ARRAY);
      }
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.type.mismatch", mustBeType), fixes);
    }
    else {
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.illegal.value", globalFieldType), fixes);
    }
  }

  /**
   * Yields a fix type only for a single, defined default type. An array-like default such as int[]
   * maps to plain array; a null default keeps the declared type and adds null, so int becomes
   * int|null; any other single type is returned as is.
   */
  @Nullable
  private static PhpType getCompatibleType(@NotNull PhpType fieldType, @NotNull PhpType defaultValueType) {
    if (defaultValueType.size() == 1 && !defaultValueType.isUndefined()) {
      if (PhpType.isArray(defaultValueType)) {
        return PhpType.ARRAY;
      }
      else if (PhpType.NULL.equals(defaultValueType)) {
        return new PhpType().add(fieldType).add(PhpType.NULL);
      }
      return defaultValueType;
    }
    // Several or undefined default types give null, which suppresses the type-changing fixes.
    return null;
  }

  /**
   * An empty default value type is treated as compatible.
   */
  public static boolean isPropertyDefaultValueTypeCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // Checked before every accepting branch so that a property declared with false, such as
    // int|false, still rejects a default typed bool.
    if (falseAndBooleanNonCompatible(fieldDeclaredType, defaultValueType)) {
      return false;
    }

    // Operator precedence groups each && pair before the || chain. Besides a direct overlap,
    // array-like defaults fit iterable or array properties, and an int or float default fits a
    // float property, so float $f = 1 passes. A default with several or undefined types passes
    // only when every declared type is primitive.
    return defaultValueType.isEmpty() || PhpType.intersects(fieldDeclaredType, defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.ITERABLE) && PhpType.isArray(defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.ARRAY) && PhpType.isArray(defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.FLOAT) && PhpType.intersects(defaultValueType, PhpType.FLOAT_INT) ||
              (defaultValueType.size() != 1 || defaultValueType.isUndefined()) &&
              fieldDeclaredType.getTypes().stream().allMatch(PhpType::isPrimitiveType);
  }

  private static boolean falseAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // Type names are compared in their fully qualified form, with a leading backslash.
    return fieldDeclaredType.getTypes().contains("\\false") && defaultValueType.equals(PhpType.BOOLEAN);
  }

  /**
   * A null field is treated as public. Public and any other access value not listed fall through
   * to the plain instance-field key.
   */
  private static TextAttributesKey getInstanceFieldHighlightingData(@Nullable Field field) {
    final PhpModifier.Access access = field != null ? field.getModifier().getAccess() : PhpModifier.Access.PUBLIC;

    return switch (access) {
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
      default -> PhpHighlightingData.INSTANCE_FIELD;
    };
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    super.visitPhpConstant(constant);
    // Constants created through define() calls are skipped; only const declarations are checked
    // here.
    if (!(constant instanceof PhpDefine)) {
      final String constantName = constant.getName();
      // Redeclaring a built-in constant name is reported. Highlighting and the value check below
      // still run.
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, PhpBundle.message("cannot.redeclare.constant.0", constantName));
      }
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
      final PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.constant.value"));
      }

      // Searches strictly above the constant. Any named parent other than a namespace, such as a
      // function, or any control statement ancestor, such as an if, makes the declaration
      // misplaced.
      final PhpNamedElement namedElement = PhpPsiUtil.getParentByCondition(constant, true, PhpNamedElement.INSTANCEOF);
      if ((namedElement != null && !(namedElement instanceof PhpNamespace)) ||
          PhpPsiUtil.getParentByCondition(constant, true, ControlStatement.INSTANCEOF) != null) {
        createErrorAnnotation(holder, constant, PhpBundle.message("constants.defined.using.the.const.keyword.must.be.declared.at.the.top.level.scope"));
      }
    }
  }

  @Override
  public void visitPhpBreak(@NotNull PhpBreak breakStatement) {
    super.visitPhpBreak(breakStatement);
    // Break and continue share one check, which receives the holder explicitly.
    checkBreakOrContinue(breakStatement, holder);
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    super.visitPhpContinue(continueStatement);
    checkBreakOrContinue(continueStatement, holder);
  }

  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    super.visitPhpModifierList(modifierList);
    PsiElement parent = modifierList.getParent();
    // Only modifier lists that belong to methods are checked here; fields and other owners are
    // skipped.
    if (parent instanceof Method) {
      checkMemberModifiers((Method)parent, modifierList, holder);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);

    final ClassReference classReference = expression.getClassReference();
    final PhpClass containingClass = PsiTreeUtil.getParentOfType(expression, PhpClass.class);
    // new static is skipped, since the class it creates depends on the runtime call.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      final Collection<? extends PhpNamedElement> elements =
        ClassReferenceImpl.resolveGlobal(classReference, classReference.getName(), classReference.getNamespaceName(), true);
      // Zero or several candidates leave this null, so ambiguous or unresolved class names are not
      // checked at all.
      final PsiElement resolvedElement = elements.size() == 1 ? elements.iterator().next() : null;
      if (resolvedElement instanceof PhpClass) {
        final PhpClass clazz = (PhpClass)resolvedElement;

        if (clazz.isInterface()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (clazz.isTrait() && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (clazz.isAbstract()) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }

        // The constructor access check runs whatever the checks above reported, so one expression
        // can get two errors. containingClass is null outside any class.
        final Method constructor = clazz.getConstructor();
        if (constructor != null && !constructorAccessibleInContext(constructor, containingClass)) {
          final PhpClass constructorClass = constructor.getContainingClass();
          if (constructorClass != null) {
            createErrorAnnotation(holder, expression, PhpBundle.message("call.to.0.1.construct.from.invalid.context", constructor.getAccess(), constructorClass.getName()));
          }
        }
      }
    }
  }

  @Override
  public void visitPhpTraitUseRule(PhpTraitUseRule type) {
    super.visitPhpTraitUseRule(type);

    final String alias = type.getAlias();
    if (alias != null) {
      final MethodReference methodReference = type.getOriginalReference();
      if (methodReference != null) {
        final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
        if (originalTraitReference != null) {
          final PhpClass aClass = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
          // Rejects an alias that names a method the original trait already has, as in A::foo as
          // bar when trait A already declares bar.
          if (aClass != null && aClass.findMethodByName(alias) != null) {
            createErrorAnnotation(holder, type.getNameNode(), PhpBundle.message("trait.already.contains.method", aClass.getName(), alias));
          }
        }
      }
    }
    if (type.isInsteadOf()) {
      final Collection<ClassReference> overrides = type.getOverrides();
      // The missing-target error does not stop the checks below.
      if (overrides.isEmpty()) {
        createErrorAnnotation(holder, type, PhpBundle.message("target.trait.should.be.specified"));
      }
      final MethodReference methodReference = type.getOriginalReference();
      if (methodReference == null) return;
      checkRequiredTraitsArePresent(overrides, methodReference);

      final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
      if (originalTraitReference == null) {
        // A zero-length method reference gets no error; a non-empty relative one gets a fix that
        // replaces it with an absolute reference.
        if (methodReference.getTextLength() != 0) {
          holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("inspection.message.absolute.method.reference.should.be.specified.for.insteadof.trait.use.rule"))
            .range(methodReference)
            .withFix(new PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(methodReference))
            .create();
        }
        return;
      }

      final PhpClass originalTrait = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
      if (originalTrait == null) return;
      // Flags overrides that resolve to the original trait itself, as in A::foo insteadof A.
      for (ClassReference override : overrides) {
        if (PhpClassHierarchyUtils.classesEqual(ObjectUtils.tryCast(override.resolve(), PhpClass.class), originalTrait)) {
          createErrorAnnotation(holder, override, PhpBundle.message("method.0.can.t.be.overridden.with.same.trait.1", methodReference.getName(), originalTrait.getName()));
        }
      }
    }
    else if (type.getAlias() != null) {
      // Reached for aliases without insteadof. Absolute references such as A::foo are left alone,
      // since they already name one trait.
      MethodReference reference = type.getOriginalReference();
      if (reference == null) return;
      if (reference.getFirstPsiChild() instanceof ClassReference) return;

      // Gathers the name of the class containing each method the relative reference resolves to,
      // dropping candidates that are not methods or have no containing class.
      List<String> traitsNamesWithResolvedMethod = StreamEx.of(reference.multiResolve(false))
        .map(ResolveResult::getElement)
        .select(Method.class)
        .map(PhpClassMember::getContainingClass)
        .nonNull()
        .map(PhpNamedElement::getName)
        .collect(Collectors.toList());
      String name = reference.getName();
      // Ambiguity exists only with more than one name. With foo found in traits A and B, the
      // message lists A and B and one absolute-reference fix is created per trait name.
      if (traitsNamesWithResolvedMethod.size() > 1) {

        IntentionAction[] fixes =
          ContainerUtil.map2Array(traitsNamesWithResolvedMethod, IntentionAction.class, PhpMakReferenceAbsoluteQuickFix::new);

        createErrorAnnotation(holder, reference, PhpBundle.message("an.alias.was.defined.for.method.0.which.exists.in.1", name,
                                                                   StringUtil.join(traitsNamesWithResolvedMethod, ", ")), fixes);
      }
    }
  }

}
