/*
 * Flags PHP closures whose braced body has a single return statement, and offers a quick fix that
 * rewrites them in the short arrow form. The visitor runs its checks in order. It needs
 * arrow-function support at the project's language level, a closure not already in arrow form, a
 * body whose only statement is a return, and no variable imported by reference. The fix finds the
 * body again and copies the returned expression. It then moves the body's comments in front of the
 * function, swaps the keyword, replaces the body with an arrow followed by the copied expression,
 * and deletes any use list.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClosureCanBeConvertedToShortArrowFunctionInspection extends PhpInspection {

  /**
   * Shown as the quick fix's family name.
   */
  @Nls
  public static final String FIX_NAME = PhpBundle.message("convert.closure.to.arrow.function");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function closure) {
        if (!PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(closure.getProject())) {
          return;
        }
        // Named functions and closures already in arrow form are skipped, so a converted closure
        // is not reported again.
        if (!closure.isClosure() || FunctionImpl.isShortArrowFunction(closure)) {
          return;
        }

        GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
        if (body == null) {
          return;
        }

        // Only a body whose sole statement is a return gets past this check; any other statement
        // kind, or a null result, stops here.
        if (!(body.getOnlyStatement() instanceof PhpReturn)) {
          return;
        }

        // Arrow functions capture outer variables by value, so converting a closure with a
        // by-reference import would change what it does.
        if (useByReferenceExists(closure)) {
          return;
        }

        holder.registerProblem(closure, PhpBundle.message("inspection.closure.can.be.converted.to.arrow.function"),
                               PhpConvertClosureToArrowFunctionQuickFix.INSTANCE);
      }
    };
  }

  /**
   * Returns true if any child of the closure's use list is directly preceded by an '&' token; a
   * closure without a use list gives false.
   */
  private static boolean useByReferenceExists(Function closure) {
    PhpUseList useList = (PhpUseList)PhpPsiUtil.getChildByCondition(closure, PhpUseList.INSTANCEOF);
    if (useList == null) {
      return false;
    }
    // a variable imported by reference is preceded by '&'
    return Arrays.stream(useList.getChildren()).anyMatch(r -> PhpPsiUtil.isOfType(r.getPrevSibling(), PhpTokenTypes.opBIT_AND));
  }

  /**
   * Holds no state, so one shared instance serves every reported problem.
   */
  private static class PhpConvertClosureToArrowFunctionQuickFix implements LocalQuickFix {
    private static final PhpConvertClosureToArrowFunctionQuickFix INSTANCE = new PhpConvertClosureToArrowFunctionQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return FIX_NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Function function = ObjectUtils.tryCast(descriptor.getStartElement(), Function.class);
      if (function == null) {
        return;
      }

      GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
      if (body == null) {
        return;
      }

      // The expression is copied before doReplace swaps out the body, which takes the original out
      // of the tree.
      PsiElement returnArgument = copyReturnArgumentWithoutSemicolon(body);
      // A bare `return;` has no argument, so the fix leaves the closure untouched.
      if (returnArgument == null) {
        return;
      }

      doReplace(project, function, body, returnArgument);
    }

    private static void doReplace(@NotNull Project project, Function function, GroupStatement body, PsiElement returnArgument) {
      // This is checked before any edit, so a closure without the keyword is not left half
      // converted.
      ASTNode functionKeyword = function.getNode().findChildByType(PhpTokenTypes.kwFUNCTION);
      if (functionKeyword == null) {
        return;
      }

      // Must run before the body is replaced, or the comments inside it would be lost.
      restoreComments(function, body);

      // The factory parses "fn()" and takes its fn token, which replaces the function keyword.
      functionKeyword.getPsi().replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFN, "fn()"));

      // the body becomes a '=>' token followed by the returned expression
      PsiElement arrow = body.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "fn() => 1"));
      // The arrow's parent is the function, so the expression lands right after '=>'; for example,
      // function($x) use ($y) { return $x + $y; } ends as fn($x) => $x + $y.
      arrow.getParent().addAfter(returnArgument, arrow);

      // Arrow functions capture outer variables implicitly, so the use list is removed rather than
      // converted.
      PsiElement useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
      if (useList != null) {
        useList.delete();
      }
    }

    private static @Nullable PsiElement copyReturnArgumentWithoutSemicolon(@NotNull GroupStatement body) {
      // Reads only the first statement; if that is not a return, the result is null and the fix
      // does nothing.
      PhpReturn onlyReturn = ObjectUtils.tryCast(ArrayUtil.getFirstElement(body.getStatements()), PhpReturn.class);
      if (onlyReturn == null) {
        return null;
      }

      PsiElement returnArgument = onlyReturn.getArgument();
      return returnArgument != null ? returnArgument.copy() : null;
    }

    // moves comments from the removed body in front of the function
    private static void restoreComments(Function function, GroupStatement body) {
      // Each copy is inserted directly before the function, so the comments keep their order from
      // the body.
      PsiElement parent = function.getParent();
      PsiTreeUtil.findChildrenOfType(body, PsiComment.class)
        .forEach(comment -> parent.addBefore(comment.copy(), function));
    }
  }
}
