/*
 * Flags `define()` calls whose constant-name argument starts with a string literal beginning with
 * a backslash, and offers a quick fix that rewrites that literal without the slash. The visitor
 * and the quick fix both use `getLeadingSlashRangeLength`, so the highlighted range and the
 * removed prefix always have the same length.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDefineConstantNameStartsWithLeadingSlashInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstant(Constant constant) {
        if (constant instanceof PhpDefineImpl) {
          // The first `define()` parameter is the constant name; with no parameters this is null
          // and nothing is checked.
          PsiElement nameExpression = ArrayUtil.getFirstElement(((PhpDefineImpl)constant).getParameters());
          // Only the first operand collected from the name expression is examined, so a name made
          // of several parts is judged by its first part alone.
          PsiElement nameOperand = nameExpression != null ? ContainerUtil.getFirstItem(PhpDefineImpl.collectOperands(nameExpression)) : null;
          if (nameOperand instanceof StringLiteralExpression) {
            String stringContents = ((StringLiteralExpression)nameOperand).getContents();
            int leadingSlashRangeLength = getLeadingSlashRangeLength(stringContents);
            if (leadingSlashRangeLength > 0) {
              // The value range starts after the opening quote, so the problem range covers just
              // the slashes; for contents `\\Foo` the length is 2 and the range is value start to
              // value start plus 2.
              TextRange prefixValueRange = ((StringLiteralExpression)nameOperand).getValueRange();
              holder.registerProblem(
                nameOperand,
                TextRange.create(prefixValueRange.getStartOffset(), prefixValueRange.getStartOffset() + leadingSlashRangeLength),
                PhpBundle.message("inspection.message.leading.slash.in.constant.fqn.will.not.be.trimmed.by.php"),
                PhpRemoveLeadingSlashQuickFix.INSTANCE
              );
            }
          }
        }
      }
    };
  }

  // Counts a leading backslash, plus a second one when the first is escaped ("\\").
  private static int getLeadingSlashRangeLength(String str) {
    int slashLength = 0;
    // An empty name yields 0, so the visitor registers no problem.
    if (!str.isEmpty() && str.charAt(0) == '\\') {
      slashLength++;
      // At most two characters are counted, so contents starting with three or more backslashes
      // still report a length of 2.
      if (str.length() > 1 && str.charAt(1) == '\\') {
        slashLength++;
      }
    }

    return slashLength;
  }

  private static class PhpRemoveLeadingSlashQuickFix implements LocalQuickFix {
    /**
     * The fix keeps no state, so one shared instance serves every reported problem.
     */
    static final LocalQuickFix INSTANCE = new PhpRemoveLeadingSlashQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.leading");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the string literal passed to `registerProblem`, so this cast holds
      // for problems raised by this inspection.
      StringLiteralExpression prefixExpression = (StringLiteralExpression)descriptor.getStartElement();
      String contents = prefixExpression.getContents();
      // The same count is cut off the contents, and the original quote style is kept, so `'\Foo'`
      // becomes `'Foo'`.
      StringLiteralExpression newExpression = PhpPsiElementFactory.createStringLiteralExpression(
        project, contents.substring(getLeadingSlashRangeLength(contents)), prefixExpression.isSingleQuote()
      );
      prefixExpression.replace(newExpression);
    }
  }
}
