/*
 * Reports control statements whose body holds nothing: if chains, foreach, for, while, do-while,
 * switch, try and finally. Each visitor hook picks the body to test and hands it, together with
 * its statement, to processStatement, which asks isEmpty and marks the statement's first child.
 * Three public flags, bound to options-panel checkboxes by field name, tune the test: whether
 * comments count as content, and whether for and while loops with no body are ignored.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.JComponent;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStatementHasEmptyBodyInspection extends PhpInspection {
  /**
   * When true, a comment inside an otherwise empty body, or right next to it, makes the body count
   * as non-empty.
   */
  public boolean myCommentsCountAsContent = false;
  public boolean myIgnoreWhileWithoutBody = false;
  public boolean myIgnoreForWithoutBody = false;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If x) {
        // Only the last branch of a chain is tested: the else body if there is one, otherwise the
        // last elseif, otherwise the if body. So in if (a) {} else { f(); } the empty if body is
        // not reported.
        final Else elseBranch = x.getElseBranch();
        if (elseBranch != null) {
          processStatement(elseBranch, elseBranch.getStatement());
        } else {
          final ElseIf lastElseIf = ArrayUtil.getLastElement(x.getElseIfBranches());
          if (lastElseIf != null) {
            processStatement(lastElseIf, lastElseIf.getStatement());
          } else {
            processStatement(x, x.getStatement());
          }
        }
      }

      @Override
      public void visitPhpForeach(ForeachStatement x) {
        processStatement(x, x.getStatement());
      }

      @Override
      public void visitPhpFor(For x) {
        Statement statement = x.getStatement();

        // With the flag on, a body that starts with a semicolon, as in for (...);, is skipped
        // entirely. A null body still reaches processStatement, where isEmpty returns false.
        if (myIgnoreForWithoutBody && statement != null && PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.opSEMICOLON)) {
          return;
        }

        processStatement(x, statement);
      }

      @Override
      public void visitPhpWhile(While x) {
        Statement statement = x.getStatement();

        if (myIgnoreWhileWithoutBody && statement != null && PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.opSEMICOLON)) {
          return;
        }

        processStatement(x, statement);
      }

      @Override
      public void visitPhpDoWhile(DoWhile x) {
        processStatement(x, x.getStatement());
      }

      @Override
      public void visitPhpSwitch(PhpSwitch x) {
        // The switch itself is passed as the body, because isEmpty judges a switch by its case
        // count: a switch with no cases is empty.
        processStatement(x, x);
      }

      @Override
      public void visitPhpTry(Try x) {
        processStatement(x, x.getStatement());
      }

      @Override
      public void visitPhpFinally(final Finally x) {
        processStatement(x, x.getStatement());
      }

      private void processStatement(@NotNull PsiElement parent, @Nullable PsiElement statement) {
        if (isEmpty(statement)) {
          // The problem is attached to the parent's first child; a parent with no children gets no
          // report.
          final PsiElement firstChild = parent.getFirstChild();
          if (firstChild != null) {
            holder.registerProblem(firstChild, "Statement has empty body");
          }
        }
      }
    };
  }

  /**
   * Returns false for null and for any element kind not listed below, so such bodies are never
   * reported.
   */
  @Contract("null -> false")
  private boolean isEmpty(@Nullable final PsiElement statement) {
    if (statement instanceof PhpSwitch) {
      return ((PhpSwitch) statement).getAllCases().length == 0;
    }
    if (statement instanceof PsiWhiteSpace) {
      return true;
    }
    if (statement instanceof PsiComment) {
      return !myCommentsCountAsContent;
    }
    if (statement instanceof Statement) {
      final PsiElement firstChild = statement.getFirstChild();
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.opSEMICOLON)) {
        return !myCommentsCountAsContent || !(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(statement, true) instanceof PsiComment);
      }
      if (statement instanceof GroupStatement) {
        return isEmpty((GroupStatement) statement);
      }
    }
    return false;
  }

  private boolean isEmpty(@NotNull GroupStatement statement) {
    for (PsiElement s = statement.getFirstChild(); s != null; s = s.getNextSibling()) {
      if (!PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE) && !isEmpty(s)) {
        return false;
      }
    }
    // A group with nothing inside is still excused when comments count and a comment sits just
    // before or just after it.
    return !myCommentsCountAsContent || (!(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(statement, true) instanceof PsiComment) &&
        !(PhpPsiUtil.getNextSiblingIgnoreWhitespace(statement, true) instanceof PsiComment));
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    final MultipleCheckboxOptionsPanel optionsPanel = new MultipleCheckboxOptionsPanel(this);

    // The last argument names the field as a string, so renaming a field without updating this
    // string breaks the checkbox binding.
    optionsPanel.addCheckbox(PhpBundle.message("inspection.statement.has.empty.body.comments.count.as.content"), "myCommentsCountAsContent");
    optionsPanel.addCheckbox(PhpBundle.message("inspection.statement.has.empty.body.ignore.empty.while"), "myIgnoreWhileWithoutBody");
    optionsPanel.addCheckbox(PhpBundle.message("inspection.statement.has.empty.body.ignore.empty.for"), "myIgnoreForWithoutBody");

    return optionsPanel;
  }
}
