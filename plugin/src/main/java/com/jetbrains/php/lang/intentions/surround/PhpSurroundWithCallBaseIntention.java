/*
 * Offers an editor intention that wraps the statement holding a PHP variable, array access or
 * field reference in an if whose condition calls a subclass-supplied callee on that expression.
 * isAvailable and invoke both locate the expression through getExpressionToSurround, so they agree
 * on the target. isAvailable also rejects written expressions and statements flagged by
 * isShortEchoTagStatement, and sets the label from a trimmed rendering. invoke builds an if around
 * a placeholder echo, swaps it in for the enclosing statement, then puts a copy of the original
 * statement in place of the echo.
 */
package com.jetbrains.php.lang.intentions.surround;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSurroundWithCallBaseIntention extends PsiElementBaseIntentionAction {
  private static final Logger LOG = Logger.getInstance(PhpSurroundWithCallBaseIntention.class);

  @NotNull
  protected abstract String getCalleeName();

  @NotNull
  public String getFamilyName() {
    // The family name shows only the callee name, for example "Surround with 'isset'".
    return "Surround with '" + getCalleeName() + "'";
  }

  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    Statement statement = PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF);
    if (PhpLangUtil.isShortEchoTagStatement(statement)) return false;

    final PsiElement expressionToSurround = getExpressionToSurround(element);
    if (expressionToSurround != null) {
      // The rendered text is used only for the action label; 15 and 5 are limits passed to the
      // trimming visitor.
      PhpTrimRendererVisitor rendererVisitor = new PhpTrimRendererVisitor(15, 5);
      expressionToSurround.accept(rendererVisitor);
      // An expression being written, such as the left side of an assignment, is not offered.
      if (expressionToSurround instanceof RWAccess && ((RWAccess)expressionToSurround).isWriteAccess()) return false;

      setText(createText(getCalleeName(), rendererVisitor.toString()));
      return true;
    }
    return false;
  }

  @NotNull
  private static String createText(@NotNull String calleeName, @NotNull String text) {
    // For callee "isset" and text "$a" this yields "Surround with 'if(isset($a)){...}'".
    return "Surround with 'if(" + calleeName + "(" + text + ")){...}'";
  }

  @Nullable
  protected PsiElement getExpressionToSurround(@NotNull PsiElement element) {
    // Types are tried in order Variable, array access, field reference, so for $a['k'] with the
    // caret on $a the bare variable wins over the array access.
    final Variable variable = findCleanElementAt(element, Variable.class);
    if (variable != null) {
      PsiElement[] children = variable.getChildren();
      // Inside a string literal, a Variable whose only child is a FieldReference yields that field
      // reference instead.
      if (isFieldReference(variable, children)) return children[0];
      return variable;
    }

    final ArrayAccessExpression arrayExpression = findCleanElementAt(element, ArrayAccessExpression.class);
    if (arrayExpression != null) return arrayExpression;

    final FieldReference fieldReference = findCleanElementAt(element, FieldReference.class);
    if (fieldReference != null) return fieldReference;

    return null;
  }

  @Nullable
  public static <T extends PsiElement> T findCleanElementAt(@NotNull PsiElement element, @NotNull Class<T> aClass) {
    // The lookup is non-strict, so the element itself can match; a match containing error elements
    // gives null rather than trying an outer ancestor.
    T parent = PsiTreeUtil.getParentOfType(element, aClass, false);
    if (parent != null && !PsiTreeUtil.hasErrorElements(parent)) {
      return parent;
    }
    return null;
  }

  private static boolean isFieldReference(@NotNull Variable variable, @NotNull PsiElement[] children) {
    return variable.getParent() instanceof StringLiteralExpression && children.length == 1
           && children[0] instanceof FieldReference;
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiElement element1 = getExpressionToSurround(element);
    // Relies on isAvailable having found an expression for the same element.
    assert element1 != null;

    final String calleeName1 = getCalleeName();
    final String text = getExpressionText(element1);
    // the echo statement is a placeholder that is replaced by the surrounded statement
    String statement = "if(" + calleeName1 + "(" + text + ")){\necho 1;\n}\n";

    PsiElement ifStmt = PhpPsiElementFactory.createStatement(project, statement);

    // If no enclosing statement exists the file is left untouched and only an error is shown.
    final Statement statementToSurround = PsiTreeUtil.getParentOfType(element1, Statement.class);
    if (statementToSurround == null) {
      showErrorMessage(project, editor, PhpBundle.message("intention.can.not.find.statement.to.surround"));
      return;
    }

    // The copy must be taken before replace detaches the original; replace returns the inserted
    // if, which is the live node used afterwards.
    PsiElement toSurround = statementToSurround.copy();
    ifStmt = statementToSurround.replace(ifStmt);

    final PhpEchoStatement echoToInsert = PsiTreeUtil.findChildOfType(ifStmt, PhpEchoStatement.class);
    // Without the placeholder the copied original is put back, so the code is restored before the
    // error is shown and logged.
    if (echoToInsert == null) {
      ifStmt.replace(toSurround);
      final String statementToSurroundFailedMsg = PhpBundle.message("intention.statement.to.surround.failed.message", getCalleeName());
      showErrorMessage(project, editor, statementToSurroundFailedMsg);
      LOG.error("Can not find place to insert code in if statement: '" + statement + "'");
      return;
    }
    echoToInsert.replace(toSurround);
  }

  private static String getExpressionText(@NotNull PsiElement element) {
    // Variables are rebuilt as '$' plus name; other elements keep their source text.
    return element instanceof Variable ? '$' + ((Variable)element).getName() : element.getText();
  }

  private static void showErrorMessage(@NotNull final Project project, @NotNull final Editor editor, @NotNull final String message) {
    // Display is deferred to the UI thread; an editor component with no root pane gets a modal
    // dialog instead of an inline hint.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (editor.getComponent().getRootPane() == null) {
        Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
      }
      else {
        final HintManager hintManager = HintManager.getInstance();
        hintManager.showErrorHint(editor, message);
      }
    });
  }
}
