/*
 * Reports a bare return or a bare continue that has no effect because it effectively ends its
 * enclosing function or loop, and offers a quick fix that deletes it. The visitor finds the parent
 * block and passes it to isUnnecessaryStopStatement. A statement counts as last when it is the
 * final non-skipped statement of the block, when it sits in nested ifs that each end their parent,
 * or when it is inside the default case of a switch that ends the block. Reports are suppressed
 * when the statement is the sole body of a control statement, or of an if or elseif that is
 * followed by more branches. A continue is also ignored in loops written with colon syntax.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnnecessaryStopStatementInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // A return with a value yields a result, so only the argument-less form is examined.
        if (returnStatement.getArgument() != null) return;
        Function parentFunction = PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
        doCheck(returnStatement, parentFunction);
      }

      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        if (continueStatement.getArgument() != null) return;
        PsiElement loop = PhpPsiUtil.getParentOfClass(continueStatement, PhpLoop.class);
        // Example: in a loop, `if ($a) { continue; } else { foo(); }` returns here without a
        // report.
        if (loop == null || isAlternativeSyntax(loop) || isSingleContinueInConditionWithFollowingBranches(continueStatement)) return;

        doCheck(continueStatement, loop);
      }

      private void doCheck(PsiElement stopStatement, PsiElement parentBlock) {
        if (!isUnnecessaryStopStatement(stopStatement, parentBlock) ||
            isSingleStatementInsideControlStatementWithFollowingDependencies(stopStatement)) {
          return;
        }

        holder.registerProblem(stopStatement, getMessage(stopStatement, parentBlock), ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                               new PhpDeleteElementQuickFix(stopStatement));
      }

      private @NotNull @Nls String getMessage(PsiElement stopStatement, PsiElement parentBlock) {
        if (stopStatement instanceof PhpContinue) {
          return PhpBundle.message("inspection.php.unnecessary.continue");
        }

        // The return message depends only on whether the enclosing block is a method or another
        // function.
        return parentBlock instanceof Method
               ? PhpBundle.message("inspection.php.unnecessary.return.method")
               : PhpBundle.message("inspection.php.unnecessary.return.function");
      }
    };
  }

  /**
   * True when the statement is the unbraced direct body of a control statement or an else. It is
   * also true when it is the only statement of an if that has elseif or else branches, or of an
   * elseif followed by another elseif or else.
   */
  private static boolean isSingleStatementInsideControlStatementWithFollowingDependencies(PsiElement stopStatement) {
    PsiElement parent = stopStatement.getParent();
    if ((parent instanceof ControlStatement && ((ControlStatement)parent).getStatement() == stopStatement) ||
        (parent instanceof Else && ((Else)parent).getStatement() == stopStatement)) {
      return true;
    }

    // Steps up past the braces so that the checks below see the owning if or elseif.
    if (parent instanceof GroupStatement) {
      parent = parent.getParent();
    }

    if (((parent instanceof If && (((If)parent).getElseIfBranches().length > 0 || ((If)parent).getElseBranch() != null)) ||
        (parent instanceof ElseIf && isElseIfOrElse(PhpPsiUtil.getNextSiblingIgnoreWhitespace(parent, true)))) &&
        PhpInvertIfIntention.getOnlyStatement(((ControlStatement)parent).getStatement()) == stopStatement) {
      return true;
    }

    return false;
  }

  private static boolean isElseIfOrElse(PsiElement element) {
    return element instanceof ElseIf || element instanceof Else;
  }

  public static boolean isUnnecessaryStopStatement(PsiElement stopStatement, PsiElement parentBlock) {
    // last statement of the block, or in the 'default' case of a switch that is the last statement
    return isEffectivelyLastStatement(stopStatement, parentBlock) || insideDefaultCaseInLastSwitch(stopStatement, parentBlock);
  }

  public static boolean isEffectivelyLastStatement(PsiElement stopStatement, PsiElement parentBlock) {
    return isLastStatement(stopStatement, parentBlock) || insideLastStatementIf(stopStatement, parentBlock);
  }

  private static boolean isAlternativeSyntax(PsiElement loop) {
    // Colon syntax such as `while (...): ... endwhile;` places a colon token directly under the
    // loop element.
    return PhpPsiUtil.getChildOfType(loop, PhpTokenTypes.opCOLON) != null;
  }

  private static boolean isSingleContinueInConditionWithFollowingBranches(final PhpContinue continueStatement) {
    // Takes the nearest enclosing if or elseif at any depth, but returns true only when the
    // continue is that branch's only statement.
    ControlStatement controlStatement = (ControlStatement)PhpPsiUtil.getParentByCondition(
      continueStatement, e -> e instanceof If || e instanceof ElseIf);

    if (controlStatement != null) {
      Statement statement = controlStatement.getStatement();
      PsiElement onlyStatement = statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;

      if (onlyStatement == continueStatement && followingBranchExists(controlStatement)) return true;
    }

    return false;
  }

  private static boolean followingBranchExists(ControlStatement statement) {
    if (statement instanceof If) {
      return ((If)statement).getElseIfBranches().length > 0 || ((If)statement).getElseBranch() != null;
    }

    if (statement instanceof ElseIf) {
      // For an elseif, the following branches are its next siblings, with whitespace skipped.
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(statement, true);
      return nextSibling instanceof ElseIf || nextSibling instanceof Else;
    }

    return false;
  }

  private static boolean insideLastStatementIf(PsiElement statement, PsiElement parentBlock) {
    If anIf = getParentIfStatement(statement.getParent());
    if (anIf == null) {
      return false;
    }

    if (isLastStatement(anIf, parentBlock)) {
      return true;
    }

    // Looks past whitespace, comments and PHP tags. If no further PHP statement or HTML follows
    // the if, the check recurses with the if itself as the statement.
    PsiElement sibling = PhpPsiUtil.getNextSibling(anIf, e -> isElementToSkip(e));
    boolean isLastStatement = !(sibling instanceof PhpPsiElement) && !PhpPsiUtil.isOfType(sibling, PhpElementTypes.HTML);

    // Example: in `function f() { if ($a) { if ($b) { return; } } }` the inner if is followed by
    // nothing, and the outer if is the function's last statement, so the return counts.
    return isLastStatement && insideLastStatementIf(anIf, parentBlock);
  }

  private static boolean isElementToSkip(PsiElement e) {
    // Skipping the open, echo-open and close tags means a `?>` after the statement does not count
    // as a following statement.
    return e instanceof PsiWhiteSpace || e instanceof PsiComment ||
           PhpPsiUtil.isOfType(e, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG, PhpTokenTypes.PHP_CLOSING_TAG);
  }

  private static boolean insideDefaultCaseInLastSwitch(PsiElement statement, PsiElement parentFunction) {
    PsiElement parent = statement.getParent();
    if (parent instanceof GroupStatement) {
      PhpCase aCase = ObjectUtils.tryCast(parent.getParent(), PhpCase.class);
      // Only a default case qualifies, and the case's parent must itself be the last statement of
      // the block.
      if (PhpPsiUtil.isOfType(aCase, PhpElementTypes.CASE_DEFAULT)) {
        return isLastStatement(aCase.getParent(), parentFunction);
      }
    }

    return false;
  }

  /**
   * Climbs through the braces. For an else or elseif branch it returns the owning If only when
   * that If is the direct parent, and otherwise null.
   */
  private static If getParentIfStatement(PsiElement parent) {
    if (parent instanceof GroupStatement) {
      return getParentIfStatement(parent.getParent());
    }
    // inside an 'else' or 'elseif' branch
    else if (parent instanceof Else || parent instanceof ElseIf) {
      return ObjectUtils.tryCast(parent.getParent(), If.class);
    }
    // directly inside the 'if' block
    else if (parent instanceof If) {
      return (If)parent;
    }

    return null;
  }

  private static boolean ifWithElseBranch(@Nullable If anIf) {
    Else elseBranch = anIf != null ? anIf.getElseBranch() : null;
    PhpPsiElement elseStatement = elseBranch != null ? elseBranch.getStatement() : null;

    return elseStatement instanceof If ? ifWithElseBranch((If)elseStatement) : elseStatement != null;
  }

  private static boolean isLastStatement(PsiElement statement, PsiElement parentFunction) {
    PsiElement lastStatement = getLastStatement(parentFunction);
    // The null check means a block with no statements never matches.
    return lastStatement != null && statement == lastStatement;
  }

  private static PsiElement getLastStatement(PsiElement function) {
    // For a control statement such as a loop or an if, the body comes from getStatement; for a
    // function it is the first Statement child.
    Statement statement = function instanceof ControlStatement
                          ? ((ControlStatement)function).getStatement()
                          : (Statement)PhpPsiUtil.getChildByCondition(function, Statement.INSTANCEOF);

    if (statement instanceof GroupStatement) {
      // Trailing whitespace, comments and PHP tags are ignored, so a comment after a final return
      // still leaves the return last.
      return ContainerUtil.findLast(Arrays.asList(((GroupStatement)statement).getStatements()), e -> !isElementToSkip(e));
    }

    // An unbraced body is a single statement, and that statement is the last one.
    return statement;
  }
}
