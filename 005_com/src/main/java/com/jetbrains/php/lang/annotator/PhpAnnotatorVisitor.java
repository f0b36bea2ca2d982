package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.getOnlyItem;
import static com.jetbrains.php.completion.PhpCompletionContributor.findAnonymousClass;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.classConstantReferenceViaVariable;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.children;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.isUnpackedArrayArgument;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static final TokenSet ASSIGNABLE_TOKENS = TokenSet.orSet(PhpElementTypes.ASSIGNABLE,
                                                                   TokenSet.create(PhpElementTypes.ARRAY_CREATION_EXPRESSION));

  private static final @NotNull PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");

  private static final @NotNull TokenSet CONSTANTS = TokenSet.create(PhpElementTypes.CONSTANT_REF, PhpElementTypes.NEW_EXPRESSION);

  /**
   * Constant scalar expressions, minus constant references and new expressions.
   */
  private static final @NotNull TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  // Global type computed from the AST alone, without any type providers; cached until the next PSI change
  private static final Function<PhpExpression, PhpType> NAIVE_THIS_TYPE_PROVIDER = c -> CachedValuesManager.getCachedValue(c, () -> {
    PhpType t = PhpTypeInfo.getTypeFromAST(c, new PhpTypeAnalyserVisitor() {
      @Override
      public Collection<? extends PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
        // With no type providers, inference uses only the syntax tree, which keeps this type
        // cheap.
        return Collections.emptyList();
      }
    }).global(c.getProject());
    return CachedValueProvider.Result.create(t, PsiModificationTracker.MODIFICATION_COUNT);
  });

  private static final @NotNull Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF, Try.class::isInstance);

  /**
   * A class constant accessed through a variable parses as a FieldReference but cannot be assigned
   * to.
   */
  public static boolean isAssignable(final PsiElement element) {
    if (element instanceof FieldReference && classConstantReferenceViaVariable((FieldReference)element)) return false;
    return isOfType(element, ASSIGNABLE_TOKENS);
  }

  private final AnnotationHolder holder;

  /**
   * Read once when the class loads.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");

  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  /**
   * Plus is absent because array + array is a valid union of arrays. These three operators reject
   * array operands before PHP 8.0.
   */
  private static final TokenSet UNSUPPORTED_OPERATORS_FOR_ARRAYS =
    TokenSet.create(PhpTokenTypes.opMINUS, PhpTokenTypes.opMUL, PhpTokenTypes.opDIV);

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  @Override
  public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);
    // The search stops at the enclosing statement, so only a multi-assignment in the same
    // statement counts as the parent.
    MultiassignmentExpression parent =
      (MultiassignmentExpression)getParentByCondition(expression, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // Only the target side (the first child) is a variable list. An array literal used as the
    // assigned value is checked like any other array.
    boolean multiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(parent.getFirstPsiChild(), expression, false);
    // Spread checks run only when the project's language level supports spreading into arrays.
    if (PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(expression.getProject())) {
      for (PhpPsiElement child : children(expression)) {
        checkPossibleUnpackedArgument(child, multiAssignmentVariable);
      }
      reportIncompleteSpreadOperators(expression, holder);
    }
  }

  private void checkPossibleUnpackedArgument(PhpPsiElement child, boolean multiAssignmentVariable) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement key = ((ArrayHashElement)child).getKey();
      // The spread wraps the key or value, so the check is on the parent of the key or value.
      if (key != null && isUnpackedArrayArgument(key.getParent())) {
        createErrorAnnotation(holder, key.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.key"));
      }
      PhpPsiElement value = ((ArrayHashElement)child).getValue();
      if (value != null && isUnpackedArrayArgument(value.getParent())) {
        createErrorAnnotation(holder, value.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.value.with.associated.key"));
      }
    }
    else if (isUnpackedArrayArgument(child)) {
      if (multiAssignmentVariable) {
        createErrorAnnotation(holder,
                              child,
                              PhpBundle.message("spread.operators.in.arrays.are.not.supported.for.multiassignments.variables"));
      }
      else if (isOfType(child.getFirstChild().getNextSibling(), PhpTokenTypes.opBIT_AND)) {
        createErrorAnnotation(holder, child, PhpBundle.message("it.s.not.possible.to.unpack.array.argument.by.reference"));
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();
    PhpPsiElement value = expr.getValue();
    if (node != null) {
      IElementType elementType = node.getElementType();
      if (elementType == PhpElementTypes.CLONE_EXPRESSION && value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getGlobalType();
        // Ambiguous types are skipped so that no error is raised on a guess.
        if (!phpType.isAmbiguous()) {
          if (!methodCloneCanBeCalled(expr, phpType)) {
            createErrorAnnotation(holder, value, PhpBundle.message("call.to.method.clone.from.invalid.context"));
          }
          else if (isEnum(value.getProject(), phpType)) {
            createErrorAnnotation(holder, expr, PhpBundle.message("enums.may.not.be.cloned"), new PhpReplaceWithElementQuickFix(expr, value));
          }
        }
      }
    }
  }

  public static boolean isEnum(@NotNull Project project, PhpType type) {
    return allResolvedTypesSatisfyCondition(project, type, the -> the.isEnum());
  }

  public static boolean isReadonlyClass(@NotNull Project project, PhpType type, @NotNull PsiElement position) {
    if (allResolvedTypesSatisfyCondition(project, type, the -> the.isReadonly())) return true;

    // getOnlyItem yields null unless the type has exactly one entry, so the anonymous-class
    // fallback applies only to a single, non-union type.
    String fqn = getOnlyItem(type.getTypes());
    if (PhpType.isAnonymousClass(fqn)) {
      PhpClass target = findAnonymousClass(position, fqn);
      if (target != null && target.isReadonly()) return true;
    }

    return false;
  }

  /**
   * Every type must resolve to at least one class, and every class found must satisfy the
   * condition. One unresolved type gives false. An ambiguous type gives false even when every
   * listed type passes.
   */
  private static boolean allResolvedTypesSatisfyCondition(@NotNull Project project, PhpType type, Condition<? super PhpClass> condition) {
    PhpIndex index = PhpIndex.getInstance(project);
    for (String t : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(t);
      if (classes.isEmpty() || !ContainerUtil.and(classes, condition)) return false;
    }
    return !type.isAmbiguous();
  }

  /**
   * Returns true if any type in the union might allow the clone, so errors appear only when every
   * object type forbids it. Null, mixed and callable cannot be proven wrong, and neither can an
   * unknown class. A union made only of non-object primitives returns false and is reported.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) return true;
      // Primitive and plural types are skipped, except object in any letter case, which still goes
      // through the class lookup below.
      if ((PhpType.isPrimitiveType(type) || PhpType.isPluralType(type)) && !PhpType.isObject(StringUtil.toLowerCase(type))) continue;
      Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      if (classes.isEmpty()) return true;
      for (PhpClass clazz : classes) {
        Method clone = clazz.findMethodByName("__clone");
        final Access access = clone == null ? null : clone.getAccess();
        if (clone == null || access == Access.PUBLIC) return true;
        PhpClass callerClass = getParentOfClass(expr, false, PhpClass.class);
        String caller = callerClass == null ? null : callerClass.getFQN();
        // The operator && binds tighter than ||. A non-public __clone is allowed from the class
        // itself, and a protected one also when findSuper relates the caller class. Code outside
        // any class is always rejected.
        if (caller == null || !PhpLangUtil.equalsClassNames(caller, type) &&
            (access != Access.PROTECTED || !PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject())))) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(final BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    checkOperatorsArraySupport(expression);
    checkBitShiftByNegativeNumber(expression);
  }

  private void checkBitShiftByNegativeNumber(final @NotNull BinaryExpression expression) {
    // Shifting by a negative number throws at runtime only from PHP 7.0, so older levels are left
    // alone.
    if (!PhpLanguageLevel.current(expression.getProject()).isAtLeast(PhpLanguageLevel.PHP700)) {
      return;
    }

    if (!PhpTokenTypes.tsSHIFT_OPS.contains(expression.getOperationType())) {
      return;
    }

    final PhpTypedElement rightOperand = ObjectUtils.tryCast(expression.getRightOperand(), PhpTypedElement.class);

    if (rightOperand == null) {
      return;
    }

    if (isAlwaysNegativeNumber(PhpType.global(rightOperand))) {
      createErrorAnnotation(holder, expression, PhpBundle.message("bit.shift.by.negative.number"));
    }
  }

  public static boolean isAlwaysNegativeNumber(PhpType type) {
    // Bounds exist only for a single int-range type. Unions and plain int give null and are not
    // reported. For example, int<-5,-1> gives from -5 and to -1, which is always negative.
    Range<Integer> bounds = PhpType.getIntRangeBounds(getOnlyItem(type.getTypesWithParametrisedParts()));
    return bounds != null && bounds.getFrom() < 0 && bounds.getTo() < 0;
  }

  private void checkOperatorsArraySupport(final @NotNull BinaryExpression expression) {
    Project project = expression.getProject();
    PsiElement operation = expression.getOperation();
    boolean level800plus = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP800);

    if (!level800plus && isOfType(operation, UNSUPPORTED_OPERATORS_FOR_ARRAYS) &&
        StreamEx.of(expression.getLeftOperand(), expression.getRightOperand())
          .map(PhpAnnotatorVisitor::getType)
          .anyMatch(PhpType::isArray)) {
      createErrorAnnotation(holder, expression, PhpBundle.message("arrays.are.not.supported.as.operands.for.0", operation.getText()));
    }
  }

  @Nullable
  private static PhpType getType(final @Nullable PsiElement operand) {
    // A non-typed operand yields null.
    return (operand instanceof PhpTypedElement) ? ((PhpTypedElement)operand).getGlobalType() : null;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments such as $a += 1 go through the same checks as plain assignments.
    visitPhpAssignmentExpression(expression);
  }

  static void checkSameArrayStyle(final AnnotationHolder holder, final PhpPsiElement expression) {
    for (PhpPsiElement child : MultiassignmentExpressionImpl.getChildren(expression)) {
      PsiElement firstChild = child.getFirstChild();
      if (isOfType(firstChild, PhpTokenTypes.kwLIST)) {
        if (expression instanceof ArrayCreationExpression) {
          createErrorAnnotation(holder, child, PhpBundle.message("cannot.mix.and.list"),
                                new PhpReplaceWithArrayQuickFix(child));
        }
        else if (firstChild instanceof ArrayCreationExpression){
          checkSameArrayStyle(holder, (PhpPsiElement)firstChild);
        }
      }
      else if (firstChild instanceof ArrayCreationExpression) {
        if (!(expression instanceof ArrayCreationExpression)) {
          createErrorAnnotation(holder, firstChild, PhpBundle.message("cannot.mix.and.list"),
                                new PhpReplaceWithListQuickFix(firstChild));
        }
        else {
          checkSameArrayStyle(holder, (PhpPsiElement)firstChild);
        }
      }
    }
  }

  public static @NotNull Collection<PhpPsiElement> getKeyedEntries(List<? extends PhpPsiElement> variables) {
    return ContainerUtil.filter(variables, v -> _lambda$getKeyedEntries$2(v));
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);

    if (equalsVariableNames("this", variable.getName())) {
      com.jetbrains.php.lang.psi.elements.Function f = getParentOfClass(variable, com.jetbrains.php.lang.psi.elements.Function.class);
      boolean level710plus = PhpProjectConfigurationFacade.getInstance(variable.getProject()).getLanguageLevel()
        .isAtLeast(PhpLanguageLevel.PHP710);

      // && binds tighter than ||. $this is an error in a static method at any level, and in a
      // plain non-closure function from PHP 7.1 on. Closures and code outside any function are not
      // reported.
      if (f instanceof Method && ((Method)f).isStatic() || !(f instanceof Method) && f != null && !f.isClosure() && level710plus) {
        createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("using.this.when.not.in.object.context"));
      }
    }
    else if (equalsVariableNames("GLOBALS", variable.getName()) &&
             PhpLanguageLevel.current(variable.getProject()).isAtLeast(PhpLanguageLevel.PHP810) &&
             !isOfType(variable.getParent(), PhpElementTypes.tsARRAY_EXPRESSIONS) &&
             (isReadByRef(variable) || variable.isWriteAccess(true))) {
      createErrorAnnotation(holder, variable.getNameNode(),
                            PhpBundle.message("globals.can.only.be.modified.using.the.globals.name.value.syntax"));
    }
  }

  private static boolean isReadByRef(Variable variable) {
    PsiElement prevSibling = getPrevSiblingIgnoreWhitespace(variable, true);
    return isOfType(prevSibling, PhpTokenTypes.opBIT_AND) ||
           isOfType(prevSibling, PhpTokenTypes.opASGN) && prevSibling.textContains('&');
  }

  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    super.visitPhpCallableMethod(reference);
    // Runs before resolving, so the nullsafe error is reported even when the method does not
    // resolve.
    reportNullSafeOperatorsInFirstClassCallableSyntax(reference);

    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);
    reportAbstractMethodCalls(reference, reference.getClassReference(), resolvedElement);
    checkAccessModifiers(reference);
  }

  private void reportNullSafeOperatorsInFirstClassCallableSyntax(@NotNull PhpCallableMethod reference) {
    // The cast assumes every callable method reference is a member reference.
    PsiElement nullSafeOperator = getNullSafeOperator((PhpBaseMemberReference)reference);
    if (nullSafeOperator != null) {
      createErrorAnnotation(holder, nullSafeOperator, PhpBundle.message("cannot.combine.nullsafe.operator.with.closure.creation"),
                            new PhpReplaceNullSafeInFirstClassCallableQuickFix(nullSafeOperator),
                            new PhpReplaceFirstClassCallableWithArrowFunQuickFix(reference));
    }
  }

  /**
   * Walks the member chain from the outermost reference inward, as in $a?->b->c(...). A ? token
   * after any class reference means a nullsafe access somewhere in the chain. The loop ends when a
   * class reference is not itself a member reference.
   */
  static @Nullable PsiElement getNullSafeOperator(@NotNull PhpBaseMemberReference memberReference) {
    for (PhpBaseMemberReference nextReference = memberReference; nextReference != null; ) {
      final PhpExpression classReference = nextReference.getClassReference();
      PsiElement sibling = getNextSiblingIgnoreWhitespace(classReference, true);
      if (isOfType(sibling, PhpTokenTypes.opQUEST)) {
        return sibling;
      }
      nextReference = ObjectUtils.tryCast(classReference, PhpBaseMemberReference.class);
    }
    return null;
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);
    // An empty name means the callee is an expression, as in $f().
    if (StringUtil.isEmpty(reference.getName())) {
      final PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        final PhpType type = ((Variable)name).getGlobalType();
        final Set<String> types = type.filterUnknown().getTypes();

        // Types are filtered for unknowns first, so a fully unknown type leaves the set empty and
        // nothing is reported. The error is raised only when no accepted callee type is present
        // and the call resolves to nothing.
        if (!types.isEmpty() &&
            !types.contains("\\mixed") &&
            !types.contains("\\string") &&
            !types.contains("\\callable") &&
            !types.contains("\\array") &&
            !types.stream().anyMatch(PhpType::isPluralType) && reference.multiResolve(false).length == 0) {
          createErrorAnnotation(holder, name, PhpBundle.message("function.name.must.be.callable.a.string.closure.or.class.implementing.invoke.currently.0",
                                                                type.toStringResolved()));
        }
      }
    }
    // Runs for every function call, named or dynamic.
    checkCallParamList(reference);
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);
    // Argument lists that do not belong to a call or declaration owner are ignored.
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) return;
    if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(list.getProject())) return;
    checkNamedArguments(list, owner);
  }
}
