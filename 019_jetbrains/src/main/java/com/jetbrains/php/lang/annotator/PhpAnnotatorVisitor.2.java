/*
 * Walks PHP PSI elements and reports highlighting and error annotations to one AnnotationHolder.
 * Each visit method first calls the superclass visit, then checks its element: variables, calls,
 * argument lists, isset, class constants and field references. Named-argument checks start in
 * visitPhpParameterList. It finds the first named argument, flags positional arguments after it,
 * resolves the callees through getReferenceToResolve and resolveFunctions, then checks duplicate
 * mappings and unknown names against the callee parameters and those of overriding methods. The
 * holder is the only state; the public static helpers use no instance state.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one holder; every check below writes into it and returns nothing, so
 * annotations pile up as the visitor is driven over the tree.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Target of every annotation created by the visit methods and helpers; set once in the
   * constructor.
   */
  private final AnnotationHolder holder;

  public PhpAnnotatorVisitor(@NotNull AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * Returns true as soon as any direct child is a PARAMETER_LIST node, and false for an element
   * with no children.
   */
  private static boolean isFunction(@NotNull PsiElement operand) {
    for (PsiElement child : operand.getChildren()) {
      if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARAMETER_LIST)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Routes compound assignments such as $a += 1 through the same checks as plain assignments.
   */
  @Override
  public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    super.visitPhpMultiassignmentExpression(multiassignmentExpression);

    // Only the first PSI child is inspected: the long array(...) form is reported, while the short
    // [...] form passes.
    PhpPsiElement child = multiassignmentExpression.getFirstPsiChild();
    if (child instanceof ArrayCreationExpression && !((ArrayCreationExpression)child).isShortSyntax()) {
      createErrorAnnotation(holder, child, PhpBundle.message("array.can.t.be.used.for.array.destructuring.assignment"));
    }

    // ARRAY_VALUE wrappers are unwrapped to their first PSI child, so the assignability check sees
    // the target itself rather than its container.
    for (PhpPsiElement expression : multiassignmentExpression.getVariables()) {
      checkIsVariableAssignable(PhpPsiUtil.isOfType(expression, PhpElementTypes.ARRAY_VALUE) ? expression.getFirstPsiChild() : expression);
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);

    // Variable variables ($$name) get only the VAR_VAR information style and skip the parameter
    // lookup in the else branch.
    if (VariableImpl.isVariableVariable(variable)) {
      holder.newAnnotation(HighlightSeverity.INFORMATION, PhpBundle.message("annotation.variable.variable"))
        .textAttributes(PhpHighlightingData.VAR_VAR).create();
    }
    else {
      // The nearest enclosing Function is searched; the name is compared with each parameter
      // through equalsVariableNames, and the loop stops at the first match so the name is
      // highlighted once.
      Function fun = PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
      if (fun != null) {
        for (Parameter parameter : fun.getParameters()) {
          if (PhpLangUtil.equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            break;
          }
        }
      }
    }

    // Runs for every variable, including variable variables, since it sits outside the branch
    // above.
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      highlightInfo(variable.getNode(), PhpHighlightingData.THIS_VAR);

      Function f = PsiTreeUtil.getParentOfType(variable, Function.class);
      boolean level710plus = PhpProjectConfigurationFacade.getInstance(variable.getProject()).getLanguageLevel()
        .isAtLeast(PhpLanguageLevel.PHP710);
      // && binds tighter than ||: the error fires for any static method, or for a plain
      // non-closure function only at PHP 7.1 and above. Code outside any function (f == null) and
      // closures never error. Example: $this inside function foo() {} passes at 7.0 but is
      // reported at 7.1.
      if (f instanceof Method && ((Method)f).isStatic() || !(f instanceof Method) && f != null && !f.isClosure() && level710plus) {
        createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("using.this.when.not.in.object.context"));
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    // An empty name means a dynamic call such as $fn(). It is reported only when the callee is a
    // Variable whose known global types are non-empty, all outside mixed, string, callable, array
    // and plural types, and the reference resolves to nothing. Example: $x typed \Foo with no
    // resolution gets an error quoting the resolved type.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        final PhpType type = ((Variable)name).getType().global(name.getProject());
        Set<String> types = type.filterUnknown().getTypes();
        if (!types.isEmpty() &&
            !types.contains("\\mixed") &&
            !types.contains("\\string") &&
            !types.contains("\\callable") &&
            !types.contains("\\array") &&
            !types.stream().anyMatch(PhpType::isPluralType) &&
            reference.multiResolve(false).length == 0) {
          createErrorAnnotation(holder, name,
                                PhpBundle.message("function.name.must.be.callable.a.string.closure.or.class.implementing.invoke" +
                                                  ".currently.0", type.toStringResolved()));
        }
      }
    }
    else {
      ASTNode nameNode = reference.getNameNode();
      if (nameNode != null) {
        // The exact name text is looked up among the predefined functions; a hit gets
        // PREDEFINED_SYMBOL, anything else the ordinary call style.
        if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(nameNode.getText())) {
          highlightInfo(nameNode, PhpHighlightingData.PREDEFINED_SYMBOL);
        }
        else {
          highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
        }
      }
    }

    // Runs for both dynamic and named calls, after the name handling.
    checkCallParamList(reference);
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);

    // Argument lists whose parent does not own a parameter list get no named-argument handling at
    // all.
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) {
      return;
    }
    // Highlighting of names and colons, and the name: ...$x spread error, come before the
    // language-feature check. Names are therefore coloured even when the project level lacks named
    // arguments; only the deeper checks are skipped.
    for (ParameterListImpl.PhpNamedArgumentPart range : ((ParameterListImpl)list).getNamedArgumentsParts()) {
      highlightInfo(range.getNameIdentifier().getNode(), PhpHighlightingData.NAMED_ARGUMENT);
      PsiElement colon = range.getColon();
      highlightInfo(colon.getNode(), PhpHighlightingData.NAMED_ARGUMENT);
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(colon, true);
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opVARIADIC)) {
        createErrorAnnotation(holder, nextSibling, PhpBundle.message("spread.operator.on.named.arguments.is.forbidden"));
      }
    }
    if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(list.getProject())) {
      return;
    }
    checkNamedArguments(list, owner);
  }

  private void checkNamedArguments(ParameterList list, ParameterListOwner owner) {
    List<PsiElement> parameters = Arrays.asList(list.getParameters());
    // Index of the first argument carrying a name identifier, or -1 when every argument is
    // positional, in which case nothing below runs.
    int firstNamedIdentifier = ContainerUtil.indexOf(parameters, p -> {
      boolean b = ParameterListImpl.getNameIdentifier(p) != null;
      return b;
    });
    if (firstNamedIdentifier >= 0) {
      checkPositionalArgumentsAfterNamed(parameters, firstNamedIdentifier);
      // The duplicate check runs even when nothing resolves; getNameOfMappedParam then falls back
      // to the argument's own name.
      Collection<Function> resolvedFunctions = resolveFunctions(owner);
      checkDuplicateNamesNamedArguments(parameters, resolvedFunctions);
      Collection<Parameter> functionParameters = resolvedFunctions.stream()
        .flatMap(f -> Arrays.stream(f.getParameters()))
        .collect(Collectors.toSet());
      // For real methods (not PHPDoc @method entries), the parameters of overriding methods in
      // non-trait subclasses. Other functions map to themselves, so their parameters are removed
      // again by the filter against functionParameters.
      Collection<Parameter> overriddenMethodParameters = resolvedFunctions.stream()
        .flatMap(f -> f instanceof Method && !(f instanceof PhpDocMethod) ? overridingMethods((Method)f) : Stream.of(f))
        .flatMap(f -> Arrays.stream(f.getParameters()))
        .filter(p -> !functionParameters.contains(p))
        .collect(Collectors.toSet());
      // Unknown names are checked only when something resolved and no variadic parameter exists in
      // either set, because a variadic parameter accepts any name.
      if (!resolvedFunctions.isEmpty() &&
          !ContainerUtil.exists(functionParameters, Parameter::isVariadic) &&
          !ContainerUtil.exists(overriddenMethodParameters, Parameter::isVariadic)) {
        checkUnresolvedNamedArguments(parameters, functionParameters, overriddenMethodParameters);
      }
    }
  }

  /**
   * Collects overriding methods through processOverridingMethods; returning true keeps the walk
   * going, and members found in traits are left out.
   */
  private static Stream<Method> overridingMethods(final Method method) {
    final Collection<Method> methods = new ArrayList<>();
    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Method>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        if (!subClass.isTrait()) {
          methods.add(member);
        }
        return true;
      }
    });
    return methods.stream();
  }

  /**
   * A null or unsupported owner gives an empty list. Otherwise every resolve result is kept only
   * if its element is a Function, and the set drops duplicates across several resolutions.
   */
  public static Collection<Function> resolveFunctions(@Nullable ParameterListOwner owner) {
    PhpReference referenceToResolve = getReferenceToResolve(owner);
    if (referenceToResolve == null) {
      return Collections.emptyList();
    }
    return StreamEx.of(referenceToResolve.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(Function.class)
      .collect(Collectors.toSet());
  }

  /**
   * Attributes and new expressions resolve through their class reference; any other owner is used
   * only if it is itself a PhpReference, else null.
   */
  @Nullable
  public static PhpReference getReferenceToResolve(@Nullable ParameterListOwner owner) {
    if (owner instanceof PhpAttribute) {
      return ((PhpAttribute)owner).getClassReference();
    }
    if (owner instanceof NewExpression) {
      return ((NewExpression)owner).getClassReference();
    }
    return ObjectUtils.tryCast(owner, PhpReference.class);
  }

  private void checkUnresolvedNamedArguments(Collection<PsiElement> arguments,
                                             Collection<Parameter> resolvedFunctionParameters,
                                             Collection<Parameter> overrridenMethodparameters) {
    // Both name sets hash case-insensitively, so a named argument foo: matches a parameter named
    // Foo. Any argument matching neither set gets an error over its name and colon.
    Collection<String> parametersNames = getParametersNames(resolvedFunctionParameters);
    Collection<String> overriddenParametersNames = getParametersNames(overrridenMethodparameters);
    for (PsiElement argument : arguments) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier != null) {
        String name = nameIdentifier.getText();
        if (!parametersNames.contains(name) && !overriddenParametersNames.contains(name)) {
          createErrorOnNamedArgument(nameIdentifier, PhpBundle.message("unknown.named.parameter", name));
        }
      }
    }
  }

  @NotNull
  private static Collection<String> getParametersNames(Collection<Parameter> resolvedFunctionParameters) {
    Collection<String> parametersNames = resolvedFunctionParameters.stream()
      .map(Parameter::getName)
      .collect(Collectors.toCollection(() -> new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE)));
    return parametersNames;
  }

  private void checkDuplicateNamesNamedArguments(List<PsiElement> arguments, Collection<Function> resolvedFunctions) {
    // This set is case-sensitive, unlike the sets from getParametersNames.
    Set<String> alreadyMappedParameterNames = new HashSet<>();
    for (int i = 0; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));
      String nameOfMappedParam = getNameOfMappedParam(resolvedFunctions, arguments, nameIdentifier, i);
      // add returns false when the position maps to a name already taken, but only named arguments
      // are annotated. Example: for f($a) called as f(1, a: 2), index 0 maps to a and index 1 is
      // named a, so the second is reported.
      if (nameOfMappedParam != null && !alreadyMappedParameterNames.add(nameOfMappedParam)) {
        if (nameIdentifier != null) {
          String message = PhpBundle.message("named.parameter.overwrites.previous.argument");
          createErrorOnNamedArgument(nameIdentifier, message);
        }
      }
    }
  }

  @Nullable
  private static String getNameOfMappedParam(Collection<Function> resolvedFunctions,
                                             List<PsiElement> arguments,
                                             PsiElement nameIdentifier,
                                             int i) {
    // Maps position i to a parameter in each resolved callee through
    // PhpParamsInspection.getMappedParam, dropping callees with no match.
    Set<Parameter> mappedParameters = resolvedFunctions.stream()
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
    // With callees resolved and no variadic match, the single name shared by all mappings is
    // returned; getOnlyItem yields null when the mappings disagree or none exist. Otherwise the
    // argument's own name text is used, or null for a positional argument.
    if (!resolvedFunctions.isEmpty() && !ContainerUtil.exists(mappedParameters, Parameter::isVariadic)) {
      return ContainerUtil.getOnlyItem(ContainerUtil.map2Set(mappedParameters, Parameter::getName));
    }
    return nameIdentifier != null ? nameIdentifier.getText() : null;
  }

  /**
   * Public single-signature variant: takes the argument's own name if it has one, else the
   * parameter at the same index.
   */
  @Nullable
  public static String getNameOfMappedParam(List<PsiElement> arguments, List<Parameter> functionParameters, int i) {
    return getNameOfMappedParam(functionParameters, ParameterListImpl.getNameIdentifier(arguments.get(i)), i);
  }

  @Nullable
  private static String getNameOfMappedParam(List<Parameter> functionParameters, PsiElement nameIdentifier, int i) {
    // A positional argument past the last parameter maps to null, e.g. index 3 against two
    // parameters.
    return nameIdentifier != null ? nameIdentifier.getText() : i < functionParameters.size() ? functionParameters.get(i).getName() : null;
  }

  private void createErrorOnNamedArgument(PsiElement nameIdentifier, @Nls String message) {
    // The annotation covers name and colon, and its enforced attributes combine the named-argument
    // style with the error style.
    TextRange range = getRangeWithColon(nameIdentifier);
    holder.newAnnotation(HighlightSeverity.ERROR, message)
      .range(range)
      .enforcedTextAttributes(getInvalidNamedArgumentTextAttributes())
      .create();
  }

  @NotNull
  public static TextRange getRangeWithColon(PsiElement nameIdentifier) {
    // The next sibling, skipping whitespace, is taken as the colon; with no sibling the range
    // falls back to the identifier alone.
    PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
    if (colon == null) {
      TextRange textRange = nameIdentifier.getTextRange();
      return textRange;
    }
    TextRange range = TextRange.create(nameIdentifier.getTextRange().getStartOffset(), colon.getTextRange().getEndOffset());
    return range;
  }

  private static TextAttributes getInvalidNamedArgumentTextAttributes() {
    // Attributes come from the scheme of the current UI theme at call time, so they follow theme
    // changes.
    EditorColorsScheme theme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
    TextAttributes namedArgument = theme.getAttributes(PhpHighlightingData.NAMED_ARGUMENT);
    TextAttributes error = theme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES);
    return TextAttributes.merge(namedArgument, error);
  }

  private void checkPositionalArgumentsAfterNamed(List<PsiElement> parameters, int firstNamedIdentifier) {
    // Every unnamed argument after the first named one is reported; named arguments in between are
    // never flagged here.
    for (int i = firstNamedIdentifier + 1; i < parameters.size(); i++) {
      if (ParameterListImpl.getNameIdentifier(parameters.get(i)) == null) {
        createErrorAnnotation(holder, parameters.get(i), PhpBundle.message("cannot.use.positional.argument.after.named.argument"));
      }
    }
  }


  private void checkCallParamList(FunctionReference reference) {
    PsiElement[] callParams = reference.getParameters();
    // MAX_VALUE means no unpacking seen yet, so nothing is flagged until one appears.
    int lastUnpacked = Integer.MAX_VALUE;
    for (int i = 0; i < callParams.length; i++) {
      // The index is updated before the comparison, so an unpacking is never flagged itself.
      // Example: f(...$a, $b) flags $b, while f(...$a, ...$b) flags nothing.
      if (PhpPsiUtil.isArgumentUnpacking(callParams[i])) {
        lastUnpacked = i;
      }
      if (lastUnpacked < i) {
        createErrorAnnotation(holder, callParams[i], PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking"));
      }
    }
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    super.visitPhpIsset(issetExpression);

    // Each direct child that is not an array access, variable or field reference is reported
    // individually.
    for (PsiElement param : issetExpression.getChildren()) {
      if (!(param instanceof ArrayAccessExpression) && !(param instanceof Variable) && !(param instanceof FieldReference)) {
        createErrorAnnotation(holder, param, PhpBundle.message("isset.only.works.with.variables.and.arrays"));
      }
    }
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    super.visitPhpClassConstantReference(reference);

    ASTNode constantNameNode = reference.getNameNode();
    // Static constant references are coloured as constants, except the ::class form, which is
    // matched case-insensitively.
    if (reference.isStatic() && !"class".equalsIgnoreCase(reference.getName())) {
      highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
    }

    checkAccessModifiers(reference);
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);

    // These checks run for every field reference before resolution and highlighting.
    checkCorrectNullsafeDereferencing(reference);
    checkAccessModifiers(reference);
    checkClassNameLiteral(reference);

    PsiElement target = reference.resolve();
    ASTNode nameNode = reference.getNameNode();

    if (nameNode != null) {
      // Targets declared in PHPDoc get the magic-member style instead of field styles.
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // Names that belong to a variable variable, as in $o->$$n, and ::class literals keep their
        // own styling.
        if (!(parent instanceof Variable) || !VariableImpl.isVariableVariable((Variable)parent)) {
          if (!FieldReferenceImpl.isClassNameLiteral(reference)) {
            highlightInfo(nameNode, reference.getReferenceType().isStatic()
                                    ? PhpHighlightingData.STATIC_FIELD
                                    : getInstanceFieldHighlightingData(ObjectUtils.tryCast(target, Field.class)));
          }
        }
      }
    }

    // For @property-read targets, three write forms are reported: $o->p[..] = x, $o->p = x, and
    // postfix ++ or --. Access judged local by isFieldAccessLocal returns early without an error.
    if (target instanceof PhpDocProperty) {
      PsiElement parent = reference.getParent();
      CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();
      if (nameCS.equals("@property-read")) {
        if ((parent instanceof ArrayAccessExpression &&
             parent.getParent() instanceof AssignmentExpression &&
             ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent()) ||
            (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == reference) ||
            (parent instanceof UnaryExpression &&
             PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation())))) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.read"));
        }
      }
      else if (nameCS.equals("@property-write")) {
        // For @property-write targets, every use other than being the direct target of a plain
        // assignment is reported. A compound form like $o->p .= 'x' counts as a read, because
        // SelfAssignmentExpression is excluded.
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference ||
            parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.write"));
        }
      }
    }
  }

  private void checkClassNameLiteral(@NotNull FieldReference reference) {
    // Applies only to the ::class form on a field reference; the qualifier's type is resolved
    // globally before testing.
    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType type = classReference.getType().global(reference.getProject());
        // Reported only when the type is known, not mixed, not accepted by isSubType against
        // OBJECT, and made only of primitives. Example: $i = 5; $i::class resolves to int and is
        // reported.
        if (!type.isEmpty() && !PhpType.MIXED.equals(type) && !PhpType.isSubType(PhpType.OBJECT, type) &&
            type.filterPrimitives().isEmpty()) {
          createErrorAnnotation(holder, reference, PhpBundle.message("cannot.use.class.on.primitive.type"));
        }
      }
    }
  }
}
