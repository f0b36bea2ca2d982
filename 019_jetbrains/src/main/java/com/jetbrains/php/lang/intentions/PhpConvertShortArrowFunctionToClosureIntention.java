/*
 * Converts a PHP short arrow function (`fn(...) => expr`) into a traditional closure.
 * `isAvailable` offers it only when the language level supports arrow functions and the caret is
 * inside a closure that is a short arrow function. `invoke` finds the enclosing function and
 * passes it to the static converter. The converter swaps `fn` for `function`, deletes the `=>`
 * token, turns the expression into a braced return statement, and adds a use list for captured
 * outer variables.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertShortArrowFunctionToClosureIntention extends BaseElementAtCaretIntentionAction {
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    if (!PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(project)) {
      return false;
    }
    // Passing false includes the caret element itself in the search, and the nearest enclosing
    // Function wins, so a caret inside an arrow function nested in another function targets the
    // inner one.
    Function function = PhpPsiUtil.getParentByCondition(element, false, Function.INSTANCEOF);
    return function != null && function.isClosure() && FunctionImpl.isShortArrowFunction(function);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    Function function = PhpPsiUtil.getParentByCondition(element, false, Function.INSTANCEOF);
    convertArrowFunctionToClosure(project, function);
  }

  /**
   * Every lookup is done before the first edit, so a missing token or expression returns early and
   * leaves the function unchanged.
   */
  public static void convertArrowFunctionToClosure(@NotNull Project project, Function function) {
    if (function == null) {
      return;
    }

    PsiElement kwFN = findNode(function, PhpTokenTypes.kwFN);
    if (kwFN == null) {
      return;
    }

    Parameter[] parameters = function.getParameters();
    // Captured variables are gathered from the untouched arrow function, because the later
    // replacements rebuild its body. For `fn($x) => $x + $y`, `$x` resolves to a parameter and is
    // dropped, while `$y` is kept.
    Variable[] externalVariables = StreamEx.of(PsiTreeUtil.findChildrenOfType(function, Variable.class))
      .filter(e -> shouldBeAddedToUseList(e, parameters))
      .toArray(Variable.class);

    PsiElement opHash = findNode(function, PhpTokenTypes.opHASH_ARRAY);
    if (opHash == null) {
      return;
    }

    PsiElement returnArgument = FunctionImpl.getShortArrowFunctionArgument(function);
    if (returnArgument == null) {
      return;
    }

    // The `function` keyword token is taken from a parsed snippet, so only the keyword is swapped
    // and the parameter list stays as written.
    kwFN.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFUNCTION, "function () {}"));
    opHash.delete();

    // replace returns the inserted element, so the cast gives the new return statement, whose
    // expression is a text copy of the old one; wrapWithBraces then places it inside a body block.
    PhpReturn returnStatement = (PhpReturn)returnArgument.replace(PhpPsiElementFactory.createReturnStatement(project, returnArgument.getText()));
    PhpRefactoringUtil.wrapWithBraces(project, returnStatement);

    // When nothing is captured, this step is skipped and no use list is added.
    if (externalVariables.length > 0) {
      PhpUndefinedVariableInspection.addUseListWithVariables(project, function, externalVariables);
    }
  }

  /**
   * A variable qualifies only if it has a non-empty name, the annotator allows it as a lexical
   * variable, and its resolve target is not one of the function's own parameters.
   */
  private static boolean shouldBeAddedToUseList(@NotNull Variable e, Parameter[] parameters) {
    return StringUtil.isNotEmpty(e.getName()) && PhpAnnotatorVisitor.canBeUsedAsLexicalVariable(e) && !ArrayUtil.contains(e.resolve(),
                                                                                                                         parameters);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("convert.the.arrow.function.to.a.traditional.closure");
  }

  @Nullable
  private static PsiElement findNode(PsiElement element, IElementType elementType) {
    // Only the direct children of the function's AST node are searched, and the first node of the
    // given type is returned.
    ASTNode fnNode = element.getNode().findChildByType(elementType);
    return fnNode != null ? fnNode.getPsi() : null;
  }

  @NotNull
  @Override
  public String getText() {
    // Shown text and family name are the same string.
    return getFamilyName();
  }
}
