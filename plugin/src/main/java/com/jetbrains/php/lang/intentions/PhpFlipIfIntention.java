/*
 * Swaps the branches of a PHP if statement and inverts its condition, starting from the if, elseif
 * or else keyword. isAvailable accepts only brace or single-statement forms whose resolved branch
 * has both a condition and a body. flipIfElse works on a live If in three ordered steps: it
 * rebuilds the then branch from the elseif and else branches, puts the old then body into the
 * else, and inverts the condition. For an elseif, invoke parses the tail starting at that elseif
 * as a standalone if, flips it and splices it back into the whole statement.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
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

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    // Only a caret on one of the three keywords qualifies, and the parent check below confirms
    // that the keyword belongs to a branch node.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.kwIF) && !PhpPsiUtil.isOfType(element, PhpTokenTypes.kwELSEIF)
        && !PhpPsiUtil.isOfType(element, PhpTokenTypes.kwELSE)) {
      return false;
    }
    final PsiElement parent = element.getParent();
    if (!(parent instanceof If) && !(parent instanceof ElseIf) && !(parent instanceof Else)) {
      return false;
    }
    // An else keyword is mapped to the branch whose condition will be inverted, so the condition
    // and body checks apply to that branch.
    final ControlStatement controlStatement = getControlStatement(element);
    if (controlStatement.getCondition() == null) {
      return false;
    }
    if (controlStatement.getStatement() == null) {
      return false;
    }
    // A colon child marks the colon-and-endif form, and flipping is offered only for the brace or
    // single-statement form.
    if (PhpPsiUtil.getChildOfType(controlStatement, PhpTokenTypes.opCOLON) != null) {
      return false; // alternative statement
    }
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    final ControlStatement controlStatement = getControlStatement(element);
    if (controlStatement instanceof If) {
      flipIfElse(project, (If)controlStatement);
    }
    else if (controlStatement instanceof ElseIf) {
      final If ifStatement = (If)controlStatement.getParent();
      final ElseIf elseIfBranch = (ElseIf)controlStatement;
      // This offset splits the statement text in two. The prefix runs up to and including the
      // 'else' of 'elseif', and the tail starts at its 'if'.
      final int i = elseIfBranch.getTextRange().getStartOffset() - ifStatement.getTextRange().getStartOffset();

      final String ifStatementText = ifStatement.getText();
      final String targetIfStatementText = ifStatementText.substring(i + "else".length());
      // The elseif and every branch after it are flipped as if they formed their own if statement,
      // while the earlier part stays unchanged.
      final If targetIfStatement = (If)PhpPsiElementFactory.createStatement(project, targetIfStatementText);

      flipIfElse(project, targetIfStatement);

      // Example: for 'if (a) {A} elseif (b) {B} else {C}' the tail is 'if (b) {B} else {C}', which
      // flips to 'if (<inverted b>) {C} else {B}'. Prefixing 'if (a) {A} else' joins the keyword
      // back into 'elseif', and the rebuilt statement is parsed and replaces the original.
      final String newIfStatementText = ifStatementText.substring(0, i + "else".length()) + targetIfStatement.getText();
      final Statement newIfStatement = PhpPsiElementFactory.createStatement(project, newIfStatementText);

      ifStatement.replace(newIfStatement);
    }
  }

  @Override
  @NotNull
  public String getText() {
    return PhpBundle.message("intention.family.name.flip.if.else");
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.flip.if.else");
  }

  /**
   * For an if or elseif keyword the branch itself is returned. An else has no condition of its
   * own, so the last elseif is used, or the if when there are none. The cast relies on the parent
   * type check in isAvailable.
   */
  private static ControlStatement getControlStatement(@NotNull final PsiElement element) {
    PsiElement controlStatement = element.getParent();
    // if this is else branch - find interesting elseif-branch not else-branch
    if (controlStatement instanceof Else) {
      final If ifStatement = (If)controlStatement.getParent();
      final ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();
      final int length = elseIfBranches.length;
      if (length != 0) {
        controlStatement = elseIfBranches[length - 1];
      }
      else {
        controlStatement = ifStatement;
      }
    }
    return (ControlStatement)controlStatement;
  }

  private static void flipIfElse(@NotNull final Project project, @NotNull final If ifStatement) {
    // The copy keeps the original then and else text. This is needed because setupThenBranch
    // deletes the elseif branches and replaces the live then body before setupElseBranch needs the
    // old then body. The live else branch survives, since only elseifs are deleted, and is
    // rewritten in place afterwards.
    final If ifStatementCopy = (If)ifStatement.copy();

    // if
    setupThenBranch(project, ifStatement.getStatement(), ifStatement.getElseIfBranches(), ifStatementCopy.getElseBranch());

    // else
    setupElseBranch(project, ifStatement, ifStatementCopy.getStatement());

    // negate the condition
    updateCondition(project, ifStatement);
  }

  /**
   * Builds the new then body as text. Braces are added unless there are no elseifs and the else
   * body is already a group, which is then reused as is. With elseifs, 'if (a) {A} elseif (b) {B}
   * else {C}' gets the then body '{if (b) {B} else {C}}'. Without elseifs only the else body is
   * taken, and with no else at all the body becomes '{}'.
   */
  private static void setupThenBranch(@NotNull final Project project, final Statement thenBranch, final ElseIf[] elseIfBranches,
                                      final Else elseBranchCopy) {
    final StringBuilder newThenBranchText = new StringBuilder(1024);
    final boolean elseIf = elseIfBranches.length != 0;
    final boolean needBraces = elseIf || elseBranchCopy == null || !(elseBranchCopy.getStatement() instanceof GroupStatement);
    if (needBraces) newThenBranchText.append('{');

    for (int i = 0; i < elseIfBranches.length; i++) {
      final ElseIf elseIfBranch = elseIfBranches[i];
      String text = elseIfBranch.getText();
      if (i == 0) {
        text = text.substring("else".length()); // omit 'else' prefix: 'else if (' -> 'if ('
      }
      newThenBranchText.append(text);
      // Each elseif is deleted from the live statement once its text is captured, leaving the if
      // with only its then and else branches.
      elseIfBranch.delete();
    }

    if (elseBranchCopy != null) {
      if (elseIf) {
        newThenBranchText.append(elseBranchCopy.getText());
      }
      else {
        final PhpPsiElement elseBranchCopyStatement = elseBranchCopy.getStatement();
        if (elseBranchCopyStatement != null) {
          newThenBranchText.append(elseBranchCopyStatement.getText());
        }
      }
    }

    if (needBraces) newThenBranchText.append('}');

    // if
    final Statement newThenBranch = PhpPsiElementFactory.createStatement(project, newThenBranchText.toString());
    thenBranch.replace(newThenBranch);
  }

  private static void setupElseBranch(@NotNull final Project project, final If ifStatement, final Statement thenBranchCopy) {
    final Else elseBranch = ifStatement.getElseBranch();
    // An old then body holding only braces and whitespace would produce an empty else, so the else
    // is dropped instead: 'if (a) {} else {B}' becomes 'if (<inverted a>) {B}'.
    if (isEmpty(thenBranchCopy)) {
      // delete else-branch
      if (elseBranch != null) {
        elseBranch.delete();
      }
    }
    else {
      if (elseBranch != null) {
        // change statement of else-branch
        final String newElseStatementText = getNewElseStatementText(thenBranchCopy);
        final Statement newElseStatement = PhpPsiElementFactory.createStatement(project, newElseStatementText);
        final PhpPsiElement elseBranchStatement = elseBranch.getStatement();
        if (elseBranchStatement != null) {
          elseBranchStatement.replace(newElseStatement);
        }
        else {
          // An else branch without a statement receives the new block as a child.
          elseBranch.add(newElseStatement);
        }
      }
      else {
        // create else-branch
        final String newIfStatementText = "if (true) {} else " + getNewElseStatementText(thenBranchCopy);
        final If newIfStatement = (If)PhpPsiElementFactory.createStatement(project, newIfStatementText);
        final Else newElseBranch = newIfStatement.getElseBranch();
        assert newElseBranch != null;
        ifStatement.add(newElseBranch);
      }
    }
  }

  /**
   * Only a GroupStatement can count as empty, so a single statement without braces is never empty.
   */
  private static boolean isEmpty(final Statement statement) {
    if (statement instanceof GroupStatement) {
      final PsiElement[] statements = statement.getChildren();
      for (final PsiElement s : statements) {
        if (!(s instanceof PsiWhiteSpace) && !PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private static String getNewElseStatementText(@NotNull final Statement thenBranchCopy) {
    // Wraps a single statement without braces so that the else body is always a block.
    return thenBranchCopy instanceof GroupStatement ? thenBranchCopy.getText() : "{" + thenBranchCopy.getText() + "}";
  }

  private static void updateCondition(@NotNull final Project project, final If ifStatement) {
    final PhpPsiElement condition = ifStatement.getCondition();
    // isAvailable rejects branches without a condition, and on the elseif path the parsed tail
    // keeps that elseif's condition.
    assert condition != null;
    // The inverted text from PhpSimplifyBooleanIntention is parsed back into an expression and put
    // in place of the old condition.
    final String newConditionText = PhpSimplifyBooleanIntention.invertExpression((PhpExpression)condition);
    final PhpExpression newCondition = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, newConditionText);
    PhpCodeEditUtil.replace(condition, newCondition);
  }
}
