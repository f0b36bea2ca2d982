/*
 * Editor intention that swaps the branches of an if/else chain and inverts the condition. It is
 * offered when the caret is on an `if`, `elseif` or `else` keyword of a braced statement (not the
 * colon syntax) that has a condition and a body. An `else` keyword acts on the last `elseif`, or
 * on the `if` when there is none. For an `if`, `flipIfElse` rebuilds the then-branch from the
 * elseifs and else, moves the old then-branch into the else, and inverts the condition. For an
 * `elseif`, the text from that branch onward is reparsed as its own `if`, flipped, spliced back,
 * and the whole statement is replaced.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpFlipIfIntention extends PsiElementBaseIntentionAction {
  /**
   * Used both as the displayed text and the family name.
   */
  public static final String TEXT = "Flip if-else";

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    // The caret element must be the keyword token itself, not the statement around it.
    if (!(PhpPsiUtil.isOfType(element, PhpTokenTypes.kwIF) || PhpPsiUtil.isOfType(element, PhpTokenTypes.kwELSEIF) ||
          PhpPsiUtil.isOfType(element, PhpTokenTypes.kwELSE))) {
      return false;
    }

    PsiElement parent = element.getParent();
    if (!(parent instanceof If) && !(parent instanceof ElseIf) && !(parent instanceof Else)) {
      return false;
    }

    ControlStatement controlStatement = getControlStatement(element);

    if (controlStatement.getCondition() == null) {
      return false;
    }

    if (controlStatement.getStatement() == null) {
      return false;
    }

    // Statements written with the colon syntax are rejected.
    if (PhpPsiUtil.getChildOfType(controlStatement, PhpTokenTypes.opCOLON) != null) {
      return false;
    }

    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    ControlStatement controlStatement = getControlStatement(element);
    if (controlStatement instanceof If) {
      flipIfElse(project, (If)controlStatement);
    }
    else if (controlStatement instanceof ElseIf) {
      If ifStatement = (If)controlStatement.getParent();
      ElseIf elseIfBranch = (ElseIf)controlStatement;
      // Offset of the `elseif` inside the whole statement's text.
      int i = elseIfBranch.getTextRange().getStartOffset() - ifStatement.getTextRange().getStartOffset();
      String ifStatementText = ifStatement.getText();
      // Skipping four characters drops the leading "else". For example, "elseif ($b) {B} else {C}"
      // becomes "if ($b) {B} else {C}", which parses as a standalone `if`.
      String targetIfStatementText = ifStatementText.substring(i + 4);

      If targetIfStatement = (If)PhpPsiElementFactory.createStatement(project, targetIfStatementText);
      flipIfElse(project, targetIfStatement);

      // The kept prefix ends with "else", so appending the flipped "if ..." text restores the
      // `elseif` keyword.
      String newIfStatementText = ifStatementText.substring(0, i + 4) + targetIfStatement.getText();

      Statement newIfStatement = PhpPsiElementFactory.createStatement(project, newIfStatementText);
      ifStatement.replace(newIfStatement);
    }
  }

  private static ControlStatement getControlStatement(@NotNull PsiElement element) {
    PsiElement controlStatement = element.getParent();
    if (controlStatement instanceof Else) {
      // Assumes an `else` always hangs directly off an `If`.
      If ifStatement = (If)controlStatement.getParent();
      ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();
      int length = elseIfBranches.length;
      if (length != 0) {
        controlStatement = elseIfBranches[length - 1];
      }
      else {
        controlStatement = ifStatement;
      }
    }

    return (ControlStatement)controlStatement;
  }

  private static void flipIfElse(@NotNull Project project, @NotNull If ifStatement) {
    // The copy keeps the original then and else text. `setupThenBranch` replaces the live
    // then-branch and deletes the live elseifs, so the order then, else, condition must hold.
    If ifStatementCopy = (If)ifStatement.copy();
    setupThenBranch(project, ifStatement.getStatement(), ifStatement.getElseIfBranches(), ifStatementCopy.getElseBranch());
    setupElseBranch(project, ifStatement, ifStatementCopy.getStatement());
    updateCondition(project, ifStatement);
  }

  private static void setupThenBranch(@NotNull Project project, Statement thenBranch, ElseIf[] elseIfBranches, Else elseBranchCopy) {
    StringBuilder newThenBranchText = new StringBuilder(1024);
    boolean elseIf = elseIfBranches.length != 0;

    // wrap with braces if we have elseif statements, no else, or else without braces
    boolean needBraces = elseIf || elseBranchCopy == null || !(elseBranchCopy.getStatement() instanceof GroupStatement);
    if (needBraces) {
      newThenBranchText.append('{');
    }

    // now we got :
    //   1) no elseifs and no else
    //   2) no elseifs but with else
    //   3) with elseifs but no else
    //   4) elseifs and else
    // iterate over elseifs converting every one to if
    for (int i = 0; i < elseIfBranches.length; i++) {
      ElseIf elseIfBranch = elseIfBranches[i];
      String text = elseIfBranch.getText();
      if (i == 0) {
        // This is first elseif, replace text to make it if ( ...
        text = text.substring(4, text.length());
      }

      newThenBranchText.append(text);

      // The elseifs move into the new then-branch, so they are removed from the live statement.
      elseIfBranch.delete();
    }

    if (elseBranchCopy != null) {
      // With elseifs, the whole else (keyword included) ends the chain; without them only its body
      // is used, already a block or wrapped by `needBraces`. For example, "if ($a) {A} elseif ($b)
      // {B} else {C}" yields the then-branch "{if ($b) {B} else {C}}".
      newThenBranchText.append(elseIf ? elseBranchCopy.getText() : elseBranchCopy.getStatement().getText());
    }

    if (needBraces) {
      newThenBranchText.append('}');
    }

    Statement newThenBranch = PhpPsiElementFactory.createStatement(project, newThenBranchText.toString());
    thenBranch.replace(newThenBranch);
  }

  private static void setupElseBranch(@NotNull Project project,
                                      If ifStatement,
                                      Statement thenBranchCopy) {
    Else elseBranch = ifStatement.getElseBranch();

    // `elseBranch` here is still the original else, since `setupThenBranch` did not touch it. An
    // empty original then-branch means the flipped statement needs no else.
    if (isEmpty(thenBranchCopy)) {
      // If there is an else branch, remove it. If no else branch - nothing to do.
      if (elseBranch != null) {
        elseBranch.delete();
      }
    }
    else {
      if (elseBranch != null) {
        // -> replace statement inside existing else
        String newElseStatementText = getNewElseStatementText(thenBranchCopy);
        Statement newElseStatement = PhpPsiElementFactory.createStatement(project, newElseStatementText);
        elseBranch.getStatement().replace(newElseStatement);
      }
      else {
        // -> create new else with empty if and add it into the main if
        String newIfStatementText = "if (true) {} else " + getNewElseStatementText(thenBranchCopy);
        If newIfStatement = (If)PhpPsiElementFactory.createStatement(project, newIfStatementText);
        Else newElseBranch = newIfStatement.getElseBranch();

        assert newElseBranch != null;
        ifStatement.add(newElseBranch);
      }
    }
  }

  private static boolean isEmpty(Statement statement) {
    if (statement instanceof GroupStatement) {
      PsiElement[] statements = ((GroupStatement)statement).getStatements();
      for (PsiElement s : statements) {
        // A block counts as empty only when every child is whitespace or a brace; a comment makes
        // it non-empty. A non-block statement is never empty.
        if (!(s instanceof PsiWhiteSpace) && !PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
          return false;
        }
      }

      return true;
    }
    else {
      return false;
    }
  }

  private static String getNewElseStatementText(@NotNull Statement thenBranchCopy) {
    // Turns a bare statement such as "echo 1;" into "{echo 1;}" so it can serve as an else body.
    return thenBranchCopy instanceof GroupStatement ? thenBranchCopy.getText() : '{' + thenBranchCopy.getText() + '}';
  }

  private static void updateCondition(@NotNull Project project, If ifStatement) {
    PhpPsiElement condition = ifStatement.getCondition();
    assert condition != null;
    // Inversion is delegated to the boolean-simplify intention; its text result is reparsed as an
    // expression before it replaces the old condition.
    String newConditionText = PhpSimplifyBooleanIntention.invertExpression((PhpExpression)condition, 0);

    PhpExpression newCondition = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, newConditionText);

    PhpCodeEditUtil.replace(condition, newCondition);
  }

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return TEXT;
  }
}
