/*
 * Flags PHP closures whose body is a single `return` with an expression and that capture nothing
 * by reference, but only when the project's language supports arrow function syntax, and offers a
 * fix that rewrites them as `fn() => expr`. The visitor does all the checks, while the quick fix
 * finds the body and return expression again from the reported closure. The fix's steps must run
 * in order: copy the expression, hoist body comments in front of the closure, swap `function` for
 * `fn`, replace the body with `=>`, append the copied expression, then delete the `use` list.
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
  @Nls public static final String FIX_NAME = PhpBundle.message("convert.closure.to.arrow.function");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Skip the check entirely unless the project's language supports arrow functions, so no
        // fix is offered for code that could not parse the result.
        if (!PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(function.getProject())) return;
        // Closures already written with `fn` are left alone, as are named functions.
        if (!function.isClosure() || FunctionImpl.isShortArrowFunction(function)) return;

        GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
        if (body == null) return;

        // `return;` with no expression is rejected too, because an arrow function needs an
        // expression after `=>`.
        if (!(body.getOnlyStatement() instanceof PhpReturn) || ((PhpReturn)body.getOnlyStatement()).getArgument() == null) {
          return;
        }

        // Arrow functions capture outer variables by value, so converting a closure with `use
        // (&$x)` would change its behaviour.
        if (useByReferenceExists(function)) return;

        holder.registerProblem(function, PhpBundle.message("inspection.closure.can.be.converted.to.arrow.function"),
                               PhpConvertClosureToArrowFunctionQuickFix.INSTANCE);
      }
    };
  }

  private static boolean useByReferenceExists(Function function) {
    PhpUseList useList = (PhpUseList)PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
    if (useList == null) return false;

    // A captured variable counts as by-reference when the token right before it is `&`; for `use
    // ($a, &$b)` the `$b` entry matches and the result is true.
    return Arrays.stream(useList.getChildren())
                 .anyMatch(r -> PhpPsiUtil.isOfType(r.getPrevSibling(), PhpTokenTypes.opBIT_AND));
  }

  private static class PhpConvertClosureToArrowFunctionQuickFix implements LocalQuickFix {
    private static final PhpConvertClosureToArrowFunctionQuickFix INSTANCE = new PhpConvertClosureToArrowFunctionQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return FIX_NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Function function = ObjectUtils.tryCast(descriptor.getStartElement(), Function.class);
      if (function == null) return;

      GroupStatement body = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
      if (body == null) return;

      // The copy must be taken before the body is replaced, since the replacement removes the
      // original expression from the tree.
      PsiElement returnArgument = copyReturnArgumentWithoutSemicolon(body);
      if (returnArgument == null) return;

      doReplace(project, function, body, returnArgument);
    }

    private static void doReplace(@NotNull Project project, Function function, GroupStatement body, PsiElement returnArgument) {
      ASTNode functionKeyword = function.getNode().findChildByType(PhpTokenTypes.kwFUNCTION);
      if (functionKeyword == null) return;

      // Comments inside the body would vanish with it, so they are copied out before the body is
      // replaced.
      restoreComments(function, body);

      // The new `fn` token is taken from a parsed snippet because a single keyword cannot be
      // created on its own.
      functionKeyword.getPsi().replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFN, "fn()"));

      // The body is replaced by the `=>` token taken from a parsed arrow function, and `replace`
      // returns the inserted token, which anchors the next step.
      PsiElement arrow = body.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "fn() => 1"));

      // Inserting the copied expression right after `=>` in the closure gives `fn(...) => expr`.
      arrow.getParent().addAfter(returnArgument, arrow);

      // Arrow functions do not allow a `use` clause, so any left after conversion is removed.
      PsiElement useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
      if (useList != null) {
        useList.delete();
      }
    }

    @Nullable
    private static PsiElement copyReturnArgumentWithoutSemicolon(@NotNull GroupStatement body) {
      PhpReturn onlyReturn = ObjectUtils.tryCast(ArrayUtil.getFirstElement(body.getStatements()), PhpReturn.class);
      if (onlyReturn == null) return null;

      PsiElement returnArgument = onlyReturn.getArgument();

      return returnArgument != null ? returnArgument.copy() : null;
    }

    private static void restoreComments(Function function, GroupStatement body) {
      PsiElement parent = function.getParent();

      // Each copy is inserted directly before the closure in its parent, so the comments keep
      // their original order.
      PsiTreeUtil.<PsiComment>findChildrenOfType(body, PsiComment.class)
        .forEach(comment -> parent.addBefore(comment.copy(), function));
    }
  }
}
