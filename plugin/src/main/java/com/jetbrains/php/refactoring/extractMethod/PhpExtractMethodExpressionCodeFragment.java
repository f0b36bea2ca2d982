/*
 * Describes an extract-method selection made of a single expression: its text range gives the
 * start and end offsets, and the generated body returns that expression. Method names are
 * suggested from variable names for the expression (by value, by type and by place), each
 * normalized through a generated class field and turned into a getter-style name. The suggestions
 * are then made unique against names already taken in the surrounding scope, which come either
 * from the containing class's own methods or from function declarations found in a control flow.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodExpressionCodeFragment extends PhpExtractMethodCodeFragment {
  private final PhpExpression myExpression;

  PhpExtractMethodExpressionCodeFragment(@NotNull PsiFile file, @NotNull PhpScopeHolder scopeHolder,
                                         @NotNull PhpExpression expression) {
    super(file, scopeHolder);
    myExpression = expression;
  }

  @Override
  public int getStartOffset() {
    return myExpression.getTextRange().getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return myExpression.getTextRange().getEndOffset();
  }

  @Override
  public @NotNull String generateCodeText() {
    // For the expression $a + $b this yields "return $a + $b;".
    return "return " + extractText() + ";";
  }

  public PhpExpression getExpression() {
    return myExpression;
  }

  public @NotNull PsiElement getStartStatement() {
    return getExpression();
  }

  public @NotNull PsiElement getEndStatement() {
    return getExpression();
  }

  public @NotNull Collection<String> suggestMethodNames() {
    Project project = myExpression.getProject();
    List<String> methodNames = getMethodNames(project, myExpression);
    // Clashes are checked case-insensitively, matching PHP's case-insensitive function and method
    // names.
    PhpNameUtil.unique(methodNames, new THashSet<>(getOccupiedNames(), CaseInsensitiveStringHashingStrategy.INSTANCE));
    return methodNames;
  }

  private @NotNull Set<String> getOccupiedNames() {
    PhpScopeHolder scope = getScopeHolder();
    // Inside a class method, only that class's own methods count as taken.
    if (scope instanceof Method) {
      PhpClass containingClass = ((Method)scope).getContainingClass();
      if (containingClass != null) {
        return Arrays.stream(containingClass.getOwnMethods()).map(PhpNamedElement::getName).collect(Collectors.toSet());
      }
    }
    // A function nested in another scope holder checks the declarations of that enclosing holder;
    // the search stops at a class, and then the function's own scope is used.
    if (scope instanceof Function) {
      PhpScopeHolder parentHolder = PsiTreeUtil.getParentOfType(scope, PhpScopeHolder.class, true, PhpClass.class);
      if (parentHolder != null) {
        return getFunctionNamesInScope(parentHolder);
      }
    }
    return getFunctionNamesInScope(scope);
  }

  private static @NotNull Set<String> getFunctionNamesInScope(final @Nullable PhpScopeHolder scope) {
    // With no scope there is nothing to clash with.
    if (scope == null) {
      return Collections.emptySet();
    }
    final Set<String> functionNames = new THashSet<>();
    PhpControlFlowUtil.processFlow(scope.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        // Records the name of every function declaration reached in the flow; returning true keeps
        // the walk going.
        functionNames.add(instruction.getFunctionDeclaration().getName());
        return true;
      }
    });
    return functionNames;
  }

  /**
   * Getter-style names for a method whose result goes to the variable, e.g. $count gives getCount.
   */
  public static @NotNull List<String> getMethodNames(final Project project, final CharSequence variableName) {
    // Always builds a get-prefixed name, since there is no expression type to tell whether the
    // value is boolean.
    return List.of(convertFieldNameToGetterName(createField(project, variableName.toString()).getName(), false));
  }

  private static @NotNull List<String> getMethodNames(final Project project, final PhpExpression expression) {
    List<String> variableNames = new SmartList<>();
    // Suggestions stay in this order (by value, then type, then place), which is the order of the
    // resulting method names.
    variableNames.addAll(PhpNameSuggestionUtil.variableNameByValue(expression));
    variableNames.addAll(PhpNameSuggestionUtil.variableNameByType(expression, project, true));
    variableNames.addAll(PhpNameSuggestionUtil.variableNameByPlace(expression));

    // Boolean expressions get an is prefix instead of get.
    final boolean isBoolean = expression.getType().isBoolean();
    return variableNames.stream()
      .map(name -> createField(project, name))
      .map(field -> field.getName())
      .distinct()
      .map(name -> convertFieldNameToGetterName(name, isBoolean))
      .collect(Collectors.toList());
  }

  /**
   * Builds a throwaway public field with the given name and returns it, so its name comes out in
   * the form a field's getName gives.
   */
  private static Field createField(Project project, String name) {
    return PhpPsiUtil.getChildByCondition(
      PhpPsiElementFactory
        .createClassField(project, PhpModifier.PUBLIC_FINAL_DYNAMIC, name, "", null), Field.INSTANCEOF);
  }

  private static @NotNull String convertFieldNameToGetterName(final String name, final boolean isBoolean) {
    // An existing prefix is stripped before it is added again: "count" becomes getCount,
    // "getItems" stays getItems, and for a boolean "valid" becomes isValid.
    String trimmed = StringUtil.trimStart(name, isBoolean ? "is" : "get");
    return (isBoolean ? "is" : "get") + StringUtil.capitalize(trimmed);
  }
}
