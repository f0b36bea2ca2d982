/*
 * Finds PHP closures and long-form property hooks whose body comes down to one expression, and
 * offers a quick fix that rewrites each into the short `=>` form. The visitor reports a closure
 * only when arrow-function syntax is supported, the body is a single valued return, and no
 * use-list entry is captured by reference. It reports a non-short get or set hook whose single
 * statement fits its hook type. Each report carries one shared, stateless fix instance, and the
 * get-hook fix reuses the closure fix's return-value copying.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PipeExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClosureCanBeConvertedToShortArrowFunctionInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function closure) {
        // This check comes first, so projects whose language level lacks arrow functions get no
        // reports at all.
        if (!PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(closure.getProject())) {
          return;
        }
        // Named functions and methods fail isClosure, and closures already written with `fn` are
        // skipped.
        if (!closure.isClosure() || FunctionImpl.isShortArrowFunction(closure)) {
          return;
        }
        GroupStatement body = PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
        if (body == null) {
          return;
        }
        // Only a body made of exactly one return statement with a value can become an expression.
        PhpReturn onlyReturn = ObjectUtils.tryCast(body.getOnlyStatement(), PhpReturn.class);
        // A bare `return;` has no value to become the arrow expression.
        if (onlyReturn == null || onlyReturn.getArgument() == null) {
          return;
        }
        if (useByReferenceExists(closure)) {
          return;
        }
        // The whole closure is the problem element, and the fix receives it as `element`.
        holder.registerProblem(closure, PhpBundle.message("inspection.closure.can.be.converted.to.arrow.function"),
                               new LocalQuickFix[]{PhpConvertClosureToArrowFunctionQuickFix.INSTANCE});
      }

      @Override
      public void visitPhpField(Field field) {
        List<PhpPropertyHook> hooksList = field.getPropertyHooksList();
        hooksList.forEach(propertyHook -> {
          // Short hooks already use `=>`, so there is nothing to shorten.
          if (propertyHook.isShort()) return;

          GroupStatement body = PhpPsiUtil.getChildByCondition(propertyHook, GroupStatement.INSTANCEOF);
          if (body == null) return;

          PsiElement onlyStatement = body.getOnlyStatement();
          // Without a single statement there is no one expression to move out, so nothing is
          // reported.
          if (onlyStatement == null) return;

          if (propertyHook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET) {
            if (!(onlyStatement instanceof PhpReturn)) {
              return;
            }
          }

          if (propertyHook.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET) {
            // Either the statement is itself an expression or it wraps one as its first child, as
            // an expression statement around an assignment does.
            if (!(onlyStatement instanceof PhpExpression || onlyStatement.getFirstChild() instanceof PhpExpression)) return;
            // a short set hook is only offered when the property also has a get hook
            if (!ContainerUtil.exists(hooksList, PhpPropertyHook.IS_GET_HOOK)) return;
          }

          holder
            .registerProblem(propertyHook, PhpBundle.message("inspection.property.hook.can.be.can.be.shortened"),
                             new LocalQuickFix[]{PhpShortenPropertyHookQuickFix.INSTANCE});
        });
      }
    };
  }

  /**
   * Reports whether any use-list entry is captured by reference. A closure with no use list
   * captures nothing, so the result is false.
   */
  private static boolean useByReferenceExists(Function closure) {
    PhpUseList useList = PhpPsiUtil.getChildByCondition(closure, PhpUseList.INSTANCEOF);
    if (useList == null) {
      return false;
    }
    // A use-list entry that starts with & is captured by reference. Arrow functions capture only by
    // value, so such closures are not reported.
    return ContainerUtil.exists(useList.getChildren(), PhpWorkaroundUtil::isReadReference);
  }

  /**
   * Rewrites `function (...) use (...) { return E; }` in place as `fn (...) => E`.
   */
  private static class PhpConvertClosureToArrowFunctionQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpConvertClosureToArrowFunctionQuickFix INSTANCE = new PhpConvertClosureToArrowFunctionQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("convert.closure.to.arrow.function");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      Function closure = ObjectUtils.tryCast(element, Function.class);
      if (closure == null) {
        return;
      }
      GroupStatement body = PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
      if (body == null) {
        return;
      }
      // The return value is copied before any edit, because replacing the body removes the
      // original subtree.
      PsiElement returnArgument = copyReturnArgumentWithoutSemicolon(body);
      if (returnArgument == null) {
        return;
      }
      doReplace(project, closure, body, returnArgument);
    }

    private static void doReplace(@NotNull Project project, Function closure, GroupStatement body, PsiElement returnArgument) {
      // Computed before the tree changes. It looks at ancestors up to the enclosing statement, so
      // a closure already wrapped as `(function () {...})` needs no extra parentheses later.
      boolean parenthesised = PhpPsiUtil.getParentByCondition(closure, e -> e instanceof ParenthesizedExpression, Statement.INSTANCEOF)
                              != null;

      // If the `function` keyword is missing, the method returns before any edit, so no comments
      // are duplicated.
      ASTNode functionKeyword = closure.getNode().findChildByType(PhpTokenTypes.kwFUNCTION);
      if (functionKeyword == null) {
        return;
      }

      // Comments are copied out before the body is replaced, since the replacement drops them.
      restoreComments(closure, body);

      // The `fn` keyword token is taken from the parsed text "fn()", and the inserted element is
      // kept as the anchor for a later `(`.
      PsiElement fn = functionKeyword.getPsi().replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwFN, "fn()"));

      // The whole brace body gives way to a single `=>` token taken from parsed text.
      PsiElement arrow = body.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "fn() => 1"));

      // The value goes right after the arrow, and the variable now holds the inserted copy so that
      // a closing parenthesis can follow it.
      returnArgument = arrow.getParent().addAfter(returnArgument, arrow);

      // Arrow functions capture outer variables by value on their own. By-reference lists never
      // reach this fix because they are not reported.
      PsiElement useList = PhpPsiUtil.getChildByCondition(closure, PhpUseList.INSTANCEOF);
      if (useList != null) {
        useList.delete();
      }

      // inside a pipe expression the arrow function has to be wrapped in parentheses
      if (!parenthesised && PhpPsiUtil.getParentByCondition(closure, PipeExpression.INSTANCEOF, Statement.INSTANCEOF) != null) {
        // For example, `$x |> function ($a) { return $a + 1; }` ends as `$x |> (fn ($a) => $a +
        // 1)`.
        fn.getParent().addBefore(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.chLPAREN, "("), fn);
        returnArgument.getParent().addAfter(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.chRPAREN, ")"), returnArgument);
      }
    }

    /**
     * Looks at the first statement and returns a copy of its return value, or null if that
     * statement is not a return or has no value. The `;` belongs to the return statement, so it is
     * left out.
     */
    protected static @Nullable PsiElement copyReturnArgumentWithoutSemicolon(@NotNull GroupStatement body) {
      PhpReturn onlyReturn = ObjectUtils.tryCast(ArrayUtil.getFirstElement(body.getStatements()), PhpReturn.class);
      if (onlyReturn == null) {
        return null;
      }
      PsiElement returnArgument = onlyReturn.getArgument();
      return returnArgument != null ? returnArgument.copy() : null;
    }

    // keeps comments from the removed body by placing them before the function
    private static void restoreComments(Function closure, GroupStatement body) {
      PsiElement parent = closure.getParent();
      // Comments from the whole body subtree are visited in document order, and each is inserted
      // just before the closure, so their order is kept.
      SyntaxTraverser.psiTraverser(body).filter(PsiComment.class).forEach(e -> parent.addBefore(e.copy(), closure));
    }
  }

  /**
   * Rewrites a brace-bodied hook as `=> expression;`. For example, `get { return $this->x; }`
   * becomes `get => $this->x;`.
   */
  private static class PhpShortenPropertyHookQuickFix extends PsiUpdateModCommandQuickFix {
    private static final PhpShortenPropertyHookQuickFix INSTANCE = new PhpShortenPropertyHookQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("shorten.property.hook");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpPropertyHook propertyHook = ObjectUtils.tryCast(element, PhpPropertyHook.class);
      if (propertyHook == null) return;

      GroupStatement body = PhpPsiUtil.getChildByCondition(propertyHook, GroupStatement.INSTANCEOF);
      if (body == null) return;

      // When no expression is found, the hook is left untouched.
      PsiElement onlyStatementArgument = getOnlyStatementArgument(body, propertyHook.getHookType());
      if (onlyStatementArgument == null) return;

      // The element returned by replace is the anchor for the arrow and the semicolon that follow.
      PsiElement newElement = body.replace(onlyStatementArgument);

      PsiElement arrow = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "=>");
      propertyHook.addBefore(arrow, newElement);

      PsiElement semicolon = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opSEMICOLON, ";");
      propertyHook.addAfter(semicolon, newElement);
    }

    /**
     * For a get hook this is a copy of the return value. For a set hook it is the first expression
     * child of the single statement, such as the assignment inside an expression statement. Any
     * other hook type gives null.
     */
    private static @Nullable PsiElement getOnlyStatementArgument(@NotNull GroupStatement body,
                                                                 PhpPropertyHook.PhpPropertyHookType hookType) {
      if (hookType == PhpPropertyHook.PhpPropertyHookType.GET) {
        return PhpConvertClosureToArrowFunctionQuickFix.copyReturnArgumentWithoutSemicolon(body);
      }
      else if (hookType == PhpPropertyHook.PhpPropertyHookType.SET) {
        PsiElement onlyStatement = body.getOnlyStatement();
        if (onlyStatement == null) return null;

        return PhpPsiUtil.getChildByCondition(onlyStatement, PhpExpression.INSTANCEOF);
      }
      return null;
    }
  }
}
