/*
 * Flags if, elseif, else, for, foreach, while and do-while statements whose body is a braced group
 * holding one statement, and offers to unwrap it. Each visit method sends the statement and its
 * body through one check, which uses PhpStatementWithoutBracesInspection helpers for the brace
 * test and highlight range and attaches a new fix built from that statement. The fix re-reads the
 * body, replaces the group with its only statement and re-inserts copies of comments that came
 * after it.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpSingleStatementWithBracesInspection extends PhpInspection {
  private static final class PhpRemoveBracesFromSingleGroupStatementQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Computed once in the constructor from the statement's description, which is why each
     * reported statement gets its own fix instance.
     */
    private final @NotNull @Nls String myMessage;

    private PhpRemoveBracesFromSingleGroupStatementQuickFix(@NotNull PsiElement statement) {
      super();
      myMessage = PhpBundle.message("inspection.single.statement.with.braces.fix.name", PhpStatementWithoutBracesInspection.toString(statement));
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return myMessage;
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement startElement,
                            @NotNull ModPsiUpdater updater) {
      // An Else body is read through Else itself; every other element this fix is registered on is
      // treated as a ControlStatement.
      final PsiElement statement = startElement instanceof Else ? 
      ((Else) startElement).getStatement() : ((ControlStatement)startElement).getStatement();
      
      GroupStatement groupStatement = ObjectUtils.tryCast(statement, GroupStatement.class);
      final PsiElement singleStatement = groupStatement != null? groupStatement.getOnlyStatement() : null;
      // Nothing changes when the body is not a group or getOnlyStatement yields null.
      if (singleStatement != null) {
        PsiComment[] commentCopies = null;
        PsiComment[] origComments = PsiTreeUtil.getChildrenOfType(groupStatement, PsiComment.class);
        if (origComments != null) {
          // Only comments starting after the single statement are kept; earlier ones go away with
          // the group. For a do-while whose while keyword is not on a new line, line comments are
          // dropped too, since a line comment runs to the end of its line and would swallow what
          // follows it.
          final int statementOffset = singleStatement.getTextOffset();
          final boolean dropLineComments = startElement instanceof DoWhile && !whileKeywordOnNewLine(groupStatement);
          final PsiComment[] filteredComments = origComments = Arrays.stream(origComments)
            .filter(c -> c.getTextOffset() > statementOffset)
            .filter(c -> !dropLineComments || !isLineComment(c))
            .toArray(PsiComment[]::new);
          if (filteredComments.length > 0) {
            commentCopies = new PsiComment[filteredComments.length];
            for(int i = 0; i < filteredComments.length; ++i) {
              // origComments was reassigned to the filtered array above, so index i matches
              // filteredComments.
              commentCopies[i] = (PsiComment) origComments[i].copy();
            }
          }
        }
        // The copies were made first because the original comments are children of the group being
        // replaced.
        final PsiElement replaced = groupStatement.replace(singleStatement);
        if (commentCopies != null) {
          PsiElement parent = replaced.getParent();
          if (parent == null) {
            return;
          }
          // With a next sibling, each copy is inserted just before it, keeping the original order;
          // otherwise anchor advances past each inserted node so later copies land after earlier
          // ones. Every copy is preceded by a fresh whitespace element.
          final PsiElement nextSibling = replaced.getNextSibling();
          PsiElement anchor = replaced;
          for (PsiComment copy : commentCopies) {
            // add comments either before the next sibling or after the replaced statement
            if (nextSibling != null) {
              parent.addBefore(PhpPsiElementFactory.createWhiteSpace(project), nextSibling);
              parent.addBefore(copy, nextSibling);
            } else {
              anchor = parent.addAfter(PhpPsiElementFactory.createWhiteSpace(project), anchor);
              anchor = parent.addAfter(copy, anchor);
            }
          }
        }
      }
    }

    private static boolean isLineComment(@NotNull PsiComment comment) {
      return PhpTokenTypes.LINE_COMMENT.equals(comment.getTokenType());
    }

    /**
     * Walks the siblings after the group, skipping comments, and returns true once whitespace
     * containing a newline appears before any other element. For "} // c\n while" the space and
     * comment are skipped and the newline gives true; for "} while" the keyword is reached first
     * and gives false.
     */
    private static boolean whileKeywordOnNewLine(@NotNull GroupStatement groupStatement) {
      PsiElement sibling = groupStatement.getNextSibling();
      while (sibling != null) {
        if (sibling instanceof PsiWhiteSpace) {
          if (sibling.getText().indexOf('\n') >= 0) {
            return true;
          }
        } else if (!(sibling instanceof PsiComment)) {
          return false;
        }
        sibling = sibling.getNextSibling();
      }
      return false;
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpIf(If ifStatement) {
        check(ifStatement, ifStatement.getStatement());
      }

      @Override
      public void visitPhpElseIf(ElseIf elseIfStatement) {
        check(elseIfStatement, elseIfStatement.getStatement());
      }

      @Override
      public void visitPhpElse(Else elseStatement) {
        check(elseStatement, elseStatement.getStatement());
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        check(foreach, foreach.getStatement());
      }

      @Override
      public void visitPhpFor(For forStatement) {
        check(forStatement, forStatement.getStatement());
      }

      @Override
      public void visitPhpDoWhile(DoWhile doWhileStatement) {
        check(doWhileStatement, doWhileStatement.getStatement());
      }

      @Override
      public void visitPhpWhile(While whileStatement) {
        check(whileStatement, whileStatement.getStatement());
      }

      // Only a braced group with a single statement is reported; the whole control statement is
      // the problem element, which applyFix later receives as startElement.
      private void check(@NotNull PsiElement controlStatement, PsiElement innerStatement) {
        if (innerStatement instanceof GroupStatement) {
          if (PhpStatementWithoutBracesInspection.groupStatementWithBraces(innerStatement)
            && ((GroupStatement) innerStatement).getOnlyStatement() != null) {
            holder.registerProblem(controlStatement,
                                   PhpStatementWithoutBracesInspection.createRangeToHighlight(innerStatement),
                                   getMessage(),
                                   new PhpRemoveBracesFromSingleGroupStatementQuickFix(controlStatement));
          }
        }
      }
    };
  }

  @InspectionMessage
  static String getMessage() {
    return PhpBundle.message("inspection.single.statement.with.braces");
  }
}
