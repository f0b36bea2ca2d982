/*
 * Rewrites a PHP short arrow function into a traditional closure whose body is a braced return
 * statement, with a use list for the outer variables it reads. isAvailable offers the intention
 * only on a short arrow closure in a project whose language level supports arrow-function syntax.
 * invoke finds the enclosing function and passes it to the static convertArrowFunctionToClosure,
 * which returns the rewritten function or null.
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
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertShortArrowFunctionToClosureIntention extends BaseElementAtCaretIntentionAction {

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (PhpWorkaroundUtil.isIntentionAvailable(element)) {
      if (PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(project)) {
        // The nearest enclosing Function is tested, so a caret inside a regular closure nested in
        // an arrow function does not offer the intention.
        Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
        return function != null && function.isClosure() && FunctionImpl.isShortArrowFunction(function);
      }
    }
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // This may be null; convertArrowFunctionToClosure returns null for it without editing.
    final Function originalFunction = PhpPsiUtil.getParentOfClass(element, false, Function.class);

    convertArrowFunctionToClosure(project, originalFunction);
  }

  @Nullable
  public static Function convertArrowFunctionToClosure(@NotNull Project project, Function originalFunction) {
    if (originalFunction == null) {
      return null;
    }

    PsiElement kwFn = findNode(originalFunction, PhpTokenTypes.kwFN);
    if (null == kwFn) return null;

    // Names of parameters of closures enclosing a variable, up to this scope holder, are kept out
    // of the use list.
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(originalFunction);

    // Collected before any edit. Names are de-duplicated after filtering, so a variable read twice
    // yields one use entry and a skipped one of the same name does not hide it.
    Variable[] externalVariables = StreamEx
      .of(PsiTreeUtil.findChildrenOfType(originalFunction, Variable.class))
      .filter(o -> shouldBeAddedToUseList(o, scopeHolder))
      .distinct(PhpNamedElement::getName)
      .toArray(Variable.class);

    // Only direct AST children of the function are searched, so an opHASH_ARRAY token inside the
    // body expression is not picked.
    PsiElement callOperator = findNode(originalFunction, PhpTokenTypes.opHASH_ARRAY);
    if (null == callOperator) return null;

    PsiElement returnArgument = FunctionImpl.getShortArrowFunctionArgument(originalFunction);

    if (null == returnArgument) return null;

    // The function keyword token is taken from a parsed template, since the factory builds tokens
    // from text.
    kwFn.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFUNCTION, "function () {}"));
    callOperator.delete();

    // The expression is replaced by a return statement rebuilt from its text, e.g. $a + 1 becomes
    // return $a + 1; which is then wrapped in braces.
    Statement returnStmt = (Statement)returnArgument
      .replace(PhpPsiElementFactory.createReturnStatement(project, returnArgument.getText()));
    // Reassigned because the statement inside the new braces is the one still in the tree.
    returnStmt = PhpRefactoringUtil.wrapWithBraces(project, returnStmt);

    // A use list is added only when at least one variable qualified.
    if (externalVariables.length > 0) {
      PhpUndefinedVariableInspection.addUseListWithVariables(project, originalFunction, externalVariables);
    }
    // The resulting function is located from the new statement rather than taken from the
    // argument.
    return PhpPsiUtil.getParentOfClass(returnStmt, Function.class);
  }

  private static boolean shouldBeAddedToUseList(@NotNull Variable e, PhpScopeHolder scopeHolder) {
    // A variable qualifies only when it has a non-empty name, passes the lexical-variable check
    // and is not a parameter of an enclosing closure.
    return StringUtil.isNotEmpty(e.getName()) &&
           PhpAnnotatorVisitor.canBeUsedAsLexicalVariable(e) &&
           !PhpControlFlowBuilder.getParentClosuresParameterNames(e, scopeHolder).contains(e.getName());
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("convert.the.arrow.function.to.a.traditional.closure");
  }

  @Nullable
  private static PsiElement findNode(PsiElement psiElement, IElementType elementType) {
    // findChildByType looks only at direct children and returns the first match, or null.
    ASTNode node = psiElement.getNode().findChildByType(elementType);
    return node != null ? node.getPsi() : null;
  }

  @NotNull
  public String getText() {
    return getFamilyName();
  }
}
