/*
 * Reports values whose inferred type cannot satisfy a declared scalar type in PHP files that
 * declare strict types, or in every PHP file when the option flag is on. The visitor has three
 * paths. Return statements and short arrow closures go to checkStrictReturnTypeCompatibility.
 * Function calls, method references, new expressions and attributes go to visitFunctionCall.
 * Property assignments are checked in visitPhpAssignmentExpression. Each path decides acceptance
 * through canAcceptInner or isTypeCompatible, which build on canAccept, allScalar, allNonScalar
 * and hasBoolean. OptionsPanel writes the public flag through a checkbox, and buildVisitor reads
 * it each time it runs.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeParameterTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStrictTypeCheckingInspection extends PhpInspection {

  /**
   * When true, the checks run even in files without a strict_types declaration; buildVisitor reads
   * it per call and the OptionsPanel checkbox listener writes it.
   */
  public boolean ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE = false;

  /**
   * Non-static inner class, so the checkbox listener writes the flag of the enclosing inspection
   * instance that created the panel.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myEnableWithoutDeclareStrictDirective;

    public OptionsPanel() {
      super();
      setupUi();
      // The checkbox first shows the stored value; after that, every model change copies the
      // selection straight back into the flag, so there is no separate apply step.
      myEnableWithoutDeclareStrictDirective.setSelected(ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE);
      myEnableWithoutDeclareStrictDirective.getModel().addChangeListener(
        l -> ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE = myEnableWithoutDeclareStrictDirective.isSelected()
      );
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * Builds a two-row, one-column grid: the checkbox sits in row 0 anchored west, and a
     * vertically growing spacer in row 1 takes the extra height so the checkbox stays at the top.
     */
    private void setupUi() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox checkBox = new JBCheckBox();
      myEnableWithoutDeclareStrictDirective = checkBox;
      String text = DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).getString("inspection.strict.type.checking.option");
      loadButtonText(checkBox, text);
      panel.add(checkBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer = new Spacer();
      panel.add(spacer, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    public JComponent getRootComponent() {
      return myOptionsPanel;
    }

    /**
     * Strips '&' markers from the label: the first character after a single '&' becomes the
     * mnemonic, and its index in the stripped text is recorded. "E&nable" gives text "Enable" with
     * mnemonic 'n' at index 1. "A&&B" gives "A&B" with no mnemonic, and a trailing '&' is dropped.
     */
    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) {
            break;
          }
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // Non-PHP files, and PHP files without strict types while the flag is off, get the empty
    // visitor, so nothing below runs for them.
    final PhpFile file = ObjectUtils.tryCast(holder.getFile(), PhpFile.class);
    if (file == null || (!ENABLE_WITHOUT_DECLARE_STRICT_DIRECTIVE && !PhpCodeInsightUtil.isStrictTypes(file))) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn statement) {
        PsiElement argument = statement.getArgument();
        // Looks for the nearest enclosing Function without passing a class or namespace boundary;
        // if none is found the return is not checked.
        Condition<PsiElement> stopAt = Conditions.or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        Function parent = PhpPsiUtil.getParentByCondition(statement, true, Function.INSTANCEOF, stopAt);
        if (parent == null) {
          return;
        }
        checkStrictReturnTypeCompatibility(parent, argument, statement);
      }

      @Override
      public void visitPhpFunction(Function function) {
        // Only short arrow closures are handled here: their body expression is returned without a
        // return statement, so visitPhpReturn never sees it.
        if (!function.isClosure()) {
          return;
        }
        if (!FunctionImpl.isShortArrowFunction(function)) {
          return;
        }
        final PsiElement argument = FunctionImpl.getShortArrowFunctionArgument(function);
        if (argument == null) {
          return;
        }
        // The body expression is both the returned value and the element to highlight.
        checkStrictReturnTypeCompatibility(function, argument, argument);
      }

      // Runs only when the declared return type has a scalar part. Each contributing expression
      // gets a type: a typed element uses its global type with unknown parts filtered out, a null
      // entry counts as void, and anything else is skipped. An expression is reported unless
      // canAcceptInner accepts it or its type is exactly null.
      private void checkStrictReturnTypeCompatibility(@NotNull Function function,
                                                      @Nullable PsiElement argument,
                                                      @NotNull final PsiElement elementToHighlight) {
        final Project project = function.getProject();
        if (!PhpLanguageFeature.RETURN_TYPES.isSupported(project)) {
          return;
        }
        final PhpType returnType = function.getDeclaredType();
        if (PhpType.intersects(returnType, PhpType.SCALAR)) {
          final List<PsiElement> wrongReturnedArguments = PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(argument);
          for (PsiElement returnedArgument : wrongReturnedArguments) {
            final PhpType argumentType;
            if (returnedArgument instanceof PhpTypedElement) {
              argumentType = ((PhpTypedElement)returnedArgument).getType().global(project).filterUnknown();
            }
            else if (returnedArgument == null) {
              argumentType = PhpType.VOID;
            }
            else {
              argumentType = null;
            }
            // A returned value typed exactly null is never reported here, even against a
            // non-nullable scalar return type.
            if (argumentType != null && !canAcceptInner(returnType, argumentType) && !PhpType.NULL.equals(argumentType)) {
              // With a single contributing expression, or a null entry, the whole statement or
              // arrow body is highlighted; with several, each wrong one is highlighted on its own
              // so reports don't overlap.
              final PsiElement target = wrongReturnedArguments.size() == 1 || returnedArgument == null ? elementToHighlight : returnedArgument;
              // On-the-fly runs show both types in the message; batch runs use a generic message.
              holder.registerProblem(target, isOnTheFly ? PhpBundle.message("inspection.strict.type.checking.return",
                                                                            returnType,
                                                                            argumentType.toStringRelativized(
                                                                              function.getNamespaceName())) :
                                             PhpBundle.message("inspection.strict.type.checking.return.batch"),
                                     getReturnTypeFix(project, returnType, argumentType));
            }
          }
        }
      }

      // Returns null when no return-type change can be offered. A void argument type gives no fix.
      // So does a type such as int|string when the language level lacks union types. Only the null
      // part is stripped before counting, so int|null with size 1 still gets a fix.
      @Nullable
      private PhpChangeReturnTypeQuickFix getReturnTypeFix(@NotNull Project project,
                                                           @NotNull PhpType returnType,
                                                           @NotNull PhpType argumentType) {
        // Proposed type should exclude `void`
        if (PhpType.VOID.equals(argumentType)) {
          return null;
        }

        // If proposed type is union, it should be supported by PHP language level
        if (argumentType.filterNull().size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
          return null;
        }

        return new PhpChangeReturnTypeQuickFix(project, returnType, argumentType);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        visitFunctionCall(reference, reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        visitFunctionCall(reference, reference);
      }

      // A new expression without a class reference is skipped; otherwise its arguments are checked
      // against whatever the class reference resolves to.
      @Override
      public void visitPhpNewExpression(NewExpression newExpression) {
        final ClassReference classReference = newExpression.getClassReference();
        if (classReference != null) {
          visitFunctionCall(newExpression, classReference);
        }
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        final ClassReference attributeReference = attribute.getClassReference();
        if (attributeReference != null) {
          visitFunctionCall(attribute, attributeReference);
        }
      }

      // Checks only `$obj->field = value` where the field resolves to a real, non-constant,
      // non-doc property whose declared type has a scalar part. The check uses canAcceptInner
      // rather than isTypeCompatible and offers no quick fix.
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        final Project project = assignmentExpression.getProject();
        if (!PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) {
          return;
        }
        final FieldReference fieldReference = ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
        final PhpTypedElement assignedValue = ObjectUtils.tryCast(assignmentExpression.getValue(), PhpTypedElement.class);
        if (fieldReference == null || assignedValue == null) {
          return;
        }

        final Field field = ObjectUtils.tryCast(fieldReference.resolve(), Field.class);
        if (field == null || field.isConstant() || field instanceof PhpDocProperty) {
          return;
        }

        final PhpType fieldType = field.getDeclaredType();
        if (PhpType.intersects(fieldType, PhpType.SCALAR)) {
          final PhpType assignedValueType = assignedValue.getType().global(project).filterUnknown();
          if (!canAcceptInner(fieldType, assignedValueType)) {
            holder.registerProblem(
              assignmentExpression,
              PhpBundle.message("inspection.strict.type.checking.field.assignment", fieldType, assignedValueType)
            );
          }
        }
      }

      // For every valid resolve target that is a Function with 1 to 10 parameters, each argument
      // is mapped to a parameter and checked with isTypeCompatible. With several resolve targets,
      // one argument can be reported once per target.
      private void visitFunctionCall(@NotNull ParameterListOwner parameterListOwner,
                                     @NotNull PhpReference reference) {
        final Project project = parameterListOwner.getProject();
        if (!PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project)) {
          return;
        }

        List<PsiElement> arguments = Arrays.asList(parameterListOwner.getParameters());
        // A call with no arguments has nothing to compare, so resolution is skipped entirely.
        if (arguments.isEmpty()) {
          return;
        }

        ResolveResult[] results = reference.multiResolve(false);
        for (ResolveResult result : results) {
          if (!result.isValidResult()) {
            continue;
          }
          final PsiElement function = result.getElement();
          if (!(function instanceof Function)) {
            continue;
          }
          Parameter[] functionParams = ((Function)function).getParameters();
          FunctionParametersHolder functionParametersHolder = new FunctionParametersHolder(functionParams, arguments);
          if (!functionParametersHolder.isValid()) {
            continue;
          }

          for (int i = 0; i < arguments.size(); i++) {
            PsiElement argument = arguments.get(i);
            // From an unpacked argument onward, argument positions no longer line up with
            // parameters, so the rest of the call is left unchecked.
            if (PhpCodeInsightUtil.isUnpackedArgument(argument)) {
              // stop at the first unpacked argument
              break;
            }
            if (!(argument instanceof PhpTypedElement)) {
              continue;
            }
            final Parameter parameter = functionParametersHolder.getParameter(i);
            PhpType paramType = functionParametersHolder.getDeclaredType(parameter);
            // A null type means the mapper found no parameter for this position, for example an
            // extra argument past a non-variadic list, so later arguments are not checked either.
            if (paramType == null) {
              break; // no parameter mapped to this argument
            }
            if (PhpType.intersects(paramType, PhpType.SCALAR)) {
              PhpType argType = ((PhpTypedElement)argument).getType().global(project).filterUnknown();
              if (!isTypeCompatible(paramType, argType)) {
                holder.registerProblem(
                  argument,
                  isOnTheFly ?
                  PhpBundle.message(
                    "inspection.strict.type.checking.parameter",
                    paramType,
                    argType.toStringRelativized(((Function)function).getNamespaceName())
                  ) :
                  PhpBundle.message("inspection.strict.type.checking.parameter.batch"),
                  getParamFixes(parameter, results, ArrayUtil.indexOf(functionParams, parameter), argument, paramType, argType)
                );
              }
            }
          }
        }
      }

      // Always returns the fixes from PhpParamsInspection. It adds a change-parameter-type fix
      // only when: the inferred type is not void, the call has exactly one resolve result, any
      // union or nullable in the new type is supported by the language level, and the parameter's
      // default value still fits the new type. Example: `int $x = 0` called with a string fails
      // the last test, since isTypeCompatible(string, int) is false.
      @NotNull
      private LocalQuickFix[] getParamFixes(@NotNull Parameter parameter,
                                            @NotNull ResolveResult[] results,
                                            int index,
                                            @NotNull PsiElement argument,
                                            @NotNull PhpType declaredType,
                                            @NotNull PhpType inferredType) {
        final LocalQuickFix[] fixes = PhpParamsInspection.getFixes(argument, inferredType, declaredType);
        final Project project = parameter.getProject();
        if (PhpType.VOID.equals(inferredType)) {
          // Inferred type of argument(s) can't be `void`, this type belongs to something typed as `: void` returning function
          return fixes;
        }

        if (results.length != 1) {
          // Overloaded function cannot be fixed.
          return fixes;
        }

        // multi-type parameters should be supported by PHP language level, except `?Type` which is simple nullable
        if (inferredType.filterNull().size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
          return fixes;
        }

        if (inferredType.isNullable() && !PhpLanguageFeature.NULLABLES.isSupported(project)) {
          return fixes;
        }

        final PhpTypedElement defaultValue = ObjectUtils.tryCast(parameter.getDefaultValue(), PhpTypedElement.class);
        if (defaultValue != null && !isTypeCompatible(inferredType, defaultValue.getType().global(project))) {
          return fixes;
        }

        return ArrayUtil.append(fixes, new PhpChangeParameterTypeQuickFix(project, index, declaredType, inferredType, isOnTheFly));
      }

      // Pairs one resolve target's declared parameters with the call's arguments, so mapping and
      // type lookup share the same lists.
      class FunctionParametersHolder {
        private final List<Parameter> myFunctionParameters;
        private final List<PsiElement> myArguments;

        FunctionParametersHolder(Parameter[] parameters, List<PsiElement> arguments) {
          myFunctionParameters = Arrays.asList(parameters);
          myArguments = arguments;
        }

        /**
         * Targets with no parameters or more than ten parameters are skipped altogether by
         * visitFunctionCall.
         */
        boolean isValid() {
          return myFunctionParameters.size() > 0 && myFunctionParameters.size() <= 10;
        }

        @Nullable
        private PhpType getDeclaredType(Parameter parameter) {
          if (parameter == null) {
            return null;
          }
          // Starts from a new PhpType, so the optional null added below goes into this object.
          final PhpType paramType = new PhpType().add(parameter.getDeclaredType());
          // A `= null` default makes null acceptable: `int $x = null` is treated as int|null.
          if (PhpType.NULL.equals(((ParameterImpl)parameter).getDefaultValueType())) { // optional arg
            paramType.add(PhpType.NULL);
          }
          // For a variadic parameter, each mapped argument is compared with unpluralize() of the
          // type instead of the type itself.
          return parameter.isVariadic() ? paramType.unpluralize() : paramType;
        }

        @Nullable
        private Parameter getParameter(int index) {
          return PhpParamsInspection.getMappedParam(myArguments, myFunctionParameters, index);
        }
      }
    };
  }

  /**
   * Accepts whatever canAcceptInner accepts. When the declared type includes null, it also accepts
   * an argument that is exactly null, or exactly the declared type without null. Example: declared
   * ?int with argument null passes through the second clause.
   */
  public static boolean isTypeCompatible(@NotNull PhpType declaredType, @NotNull PhpType argType) {
    return canAcceptInner(declaredType, argType) ||
           (PhpType.intersects(PhpType.NULL, declaredType) &&
            (PhpType.NULL.equals(argType) || declaredType.filterNull().equals(argType)));
  }

  /**
   * If canAccept fails and the inferred type has no scalar, null, true or false member (an object
   * type, say), it passes unless the declared type is all scalar. So Foo against int is rejected,
   * but Foo against int|Foo is accepted. Otherwise it passes only when neither side is all scalar.
   * Example: string against int fails canAccept, and int is all scalar, so it is rejected.
   */
  private static boolean canAcceptInner(@NotNull PhpType declaredType, @NotNull PhpType inferredType) {
    if (canAccept(declaredType, inferredType)) {
      return true;
    }
    // type is allowed to be `null`, `false` and `true` types
    if (allNonScalar(inferredType)) {
      return !allScalar(declaredType);
    }
    else {
      return !allScalar(declaredType) && !allScalar(inferredType);
    }
  }

  /**
   * Unknown, empty, undefined or mixed inferred types are accepted outright. Overlapping types are
   * accepted. bool, true and false are treated as one family. A float declaration also takes what
   * intersects FLOAT_INT, so int passed to float is accepted.
   */
  static boolean canAccept(@NotNull PhpType declaredType, @NotNull PhpType inferredType) {
    if (inferredType.isEmpty() || PhpType.intersects(inferredType, PhpType.MIXED) || inferredType.isUndefined() || inferredType.hasUnknown()) {
      // check for `null`, `false` and `true` is in {@link allNonScalar}
      return true;
    }

    if (PhpType.intersects(declaredType, inferredType)) {
      return true;
    }

    if (hasBoolean(declaredType) && hasBoolean(inferredType)) {
      return true;
    }

    if (PhpType.intersects(declaredType, PhpType.FLOAT) && PhpType.intersects(inferredType, PhpType.FLOAT_INT)) {
      return true;
    }

    return false;
  }

  /**
   * An empty type is false and exactly null is true. Otherwise every member apart from null must
   * be a scalar, true or false. int|false is all scalar, while int|Foo is not.
   */
  static boolean allScalar(@NotNull PhpType type) {
    if (type.isEmpty()) {
      return false;
    }

    if (PhpType.NULL.equals(type)) {
      return true;
    }

    Set<String> scalarTypes = PhpType.SCALAR.getTypes();
    return type.filterNull().getTypes().stream().allMatch(
      t -> (scalarTypes.contains(t) || "\\false".equals(t) || "\\true".equals(t))
    );
  }

  /**
   * True when no member is scalar, null, true or false; an empty type is therefore true, because
   * noneMatch over nothing succeeds.
   */
  static boolean allNonScalar(@NotNull PhpType type) {
    Set<String> scalarTypes = PhpType.SCALAR.getTypes();
    return type.getTypes().stream().noneMatch(
      t -> (scalarTypes.contains(t) || "\\null".equals(t) || "\\true".equals(t) || "\\false".equals(t))
    );
  }

  /**
   * Any of bool, true or false counts, which lets canAccept treat them as interchangeable.
   */
  private static boolean hasBoolean(@NotNull PhpType type) {
    return type.getTypes().stream().anyMatch(t -> ("\\false".equals(t) || "\\true".equals(t) || "\\bool".equals(t)));
  }

  @Override
  public JComponent createOptionsPanel() {
    // Each call builds a new panel bound to this inspection instance.
    return new OptionsPanel().getComponent();
  }

  /**
   * A single scalar type, optionally nullable, e.g. int or int|null.
   */
  public static boolean isScalar(@NotNull PhpType type) {
    // Counts raw members including null, so int|string|null has size 3 and is not scalar, while
    // int|null has size 2 with null and is.
    int size = type.getTypes().size();
    return PhpType.intersects(type, PhpType.SCALAR) && (size == 1 || size == 2 && PhpType.intersects(PhpType.NULL, type));
  }
}
