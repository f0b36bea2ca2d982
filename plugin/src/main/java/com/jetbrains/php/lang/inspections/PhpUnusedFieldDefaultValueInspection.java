/*
 * Marks a field's default value as redundant when
 * PhpTypeAnalyserVisitor.fieldAssignmentAlwaysReachable reports that an assignment to the field is
 * always reached. It offers a quick fix that drops the initializer. The highlight spans from the
 * end of the field name to the end of the default value. The fix climbs from the problem's start
 * element to the enclosing Field. It replaces that Field with a new one built from the same
 * modifier and name, with null for the factory's remaining two arguments.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnusedFieldDefaultValueInspection extends PhpInspection {
  /**
   * Resolved once when the class loads and returned as the quick fix's family name.
   */
  @Nls
  public static final String FIX_NAME = PhpBundle.message("remove.redundant.initializer");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        PsiElement defaultValue = field.getDefaultValue();

        // Fields without a default value have nothing to remove, so the reachability analysis is
        // run only when one exists.
        if (defaultValue != null && PhpTypeAnalyserVisitor.fieldAssignmentAlwaysReachable(field)) {
          PsiElement identifier = field.getNameIdentifier();
          if (identifier == null) return;

          // Both offsets are relative to each element's parent, and the range is applied to the
          // field. For "$count = 0" the name ends at 6 and the value at 10, so the range 6..10
          // covers " = 0".
          TextRange range = TextRange.create(identifier.getTextRangeInParent().getEndOffset(), defaultValue.getTextRangeInParent().getEndOffset());

          holder.registerProblem(field, PhpBundle.message("inspection.php.unused.field.default.value.description"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL, range, PhpRemoveFieldDefaultValueQuickFix.INSTANCE);
        }
      }
    };
  }

  public static class PhpRemoveFieldDefaultValueQuickFix implements LocalQuickFix {
    /**
     * The fix keeps no state, so one shared instance serves every reported problem.
     */
    private static final LocalQuickFix INSTANCE = new PhpRemoveFieldDefaultValueQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return FIX_NAME;
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      // If no enclosing Field is found, for example because the tree changed after reporting, the
      // fix does nothing.
      Field field = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, Field.INSTANCEOF);
      if (field == null) {
        return;
      }

      field.replace(createFieldWithoutDefaultValue(project, field));
    }

    @NotNull
    public static PsiElement createFieldWithoutDefaultValue(@NotNull Project project, Field field) {
      // The factory returns an enclosing element, so its CLASS_FIELD child is taken as the
      // replacement declaration.
      final PhpPsiElement classFields = PhpPsiElementFactory.createClassField(project, field.getModifier(), field.getName(), null, null);
      final PsiElement fieldWithoutDefaultValue = PhpPsiUtil.getChildOfType(classFields, PhpStubElementTypes.CLASS_FIELD);

      assert fieldWithoutDefaultValue != null;
      return fieldWithoutDefaultValue;
    }
  }
}
