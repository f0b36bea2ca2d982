/*
 * Flags array literals written with the array keyword when the project's configured PHP level
 * supports short [] syntax. Only the outermost long-form array in a nest is reported, and the
 * problem sits on the keyword token. The single shared fix hands the flagged element and the
 * selected editor to the existing short-syntax conversion intention.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.intentions.array.PhpConvertToShortArraySyntaxIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpTraditionalSyntaxArrayLiteralInspection extends PhpInspection {

  /**
   * The message is looked up once, when the class loads.
   */
  private static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.traditional.syntax.array.literal.detected");
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression array) {
        // With array(1, array(2)) only the outer literal is reported, because the inner one has a
        // long-syntax ancestor.
        if (array.isShortSyntax() || !isTopMost(array)) {
          return;
        }
        final PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(array.getProject()).getLanguageLevel();
        // The check follows the project's language level, not the syntax already used in the file.
        if (!preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX)) {
          return;
        }

        // The first child must be the array keyword, since it becomes the highlighted element and
        // the input to the fix.
        PsiElement arrayKw = array.getFirstChild();
        if (!PhpPsiUtil.isOfType(arrayKw, PhpTokenTypes.kwARRAY)) {
          return;
        }

        holder.registerProblem(arrayKw, PROBLEM_DESCRIPTION, FIXES);
      }
    };
  }


  /**
   * Short-syntax ancestors are ignored: in [array(2)] the inner literal still counts as topmost.
   */
  private static boolean isTopMost(ArrayCreationExpression array) {
    return PhpPsiUtil.getParentByCondition(array, element ->
      element instanceof ArrayCreationExpression && !((ArrayCreationExpression)element).isShortSyntax()
    ) == null;
  }

  static class PhpConvertToShortArrayQuickFix implements LocalQuickFix {

    private final PhpConvertToShortArraySyntaxIntention converter = new PhpConvertToShortArraySyntaxIntention();

    @NotNull
    @Override
    public String getName() {
      return "Convert Array Syntax To Short";
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return converter.getFamilyName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The selected editor may be null when none is open, and it is passed to the intention as it
      // is.
      final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      final PsiElement element = descriptor.getPsiElement();
      if (element != null) {
        converter.invoke(project, editor, element);
      }
    }
  }

  /**
   * One fix instance, holding one converter, is shared by every reported problem.
   */
  public static final LocalQuickFix[] FIXES = new LocalQuickFix[] {new PhpConvertToShortArrayQuickFix()};
}
