/*
 * Checks PHPDoc tags for a variable name written before its type. For param tags, the visitor
 * walks the children in order and reports, with a quick fix, when a variable child comes before
 * the first type child. For property tags, it reports, without a fix, a non-empty value that has
 * no type child at all. The fix copies the run of type children in front of the variable and then
 * deletes the originals.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpNonCanonicalElementsOrderInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor elementVisitor = new PhpElementVisitor() {
      @Override
      public void visitPhpDocTag(@NotNull PhpDocTag tag) {
        if (tag instanceof PhpDocPropertyTag) {
          PhpDocType type = (PhpDocType)PhpPsiUtil.getChildByCondition(tag, PhpDocType.INSTANCEOF);
          // a non-empty value without a type element is reported without a quick fix
          if (type == null && !tag.getTagValue().isEmpty()) {
            holder.registerProblem(tag, "Probably non-canonical order of variable and type");
          }
        }
        else if (tag instanceof PhpDocParamTag) {
          PhpDocVariable variable = null;
          PsiElement child = tag.getFirstChild();
          // The scan stops at the first type child, so only variables before that child count. A
          // tag with a variable but no type is not reported.
          while (child != null) {
            if (child instanceof PhpDocVariable) {
              variable = (PhpDocVariable)child;
            }
            else if (child instanceof PhpDocType) {
              if (variable != null) {
                holder.registerProblem(tag, "Non-canonical order of variable and type", FIXES);
              }
              break;
            }
            child = child.getNextSibling();
          }
        }
      }
    };

    return elementVisitor;
  }

  /**
   * This is the single shared fix instance, attached to every problem registered for a param tag.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpFlipVariableAndTypeQuickFix.INSTANCE};

  private static class PhpFlipVariableAndTypeQuickFix extends PhpQuickFixBase {
    private static final PhpFlipVariableAndTypeQuickFix INSTANCE = new PhpFlipVariableAndTypeQuickFix();

    @NotNull
    @Override
    public String getFamilyName() {
      return "Flip variable and type";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PhpDocTag element = (PhpDocTag)descriptor.getPsiElement();
      PsiElement variable = PhpPsiUtil.getChildByCondition(element, PhpDocVariable.INSTANCEOF);
      PsiElement type = PhpPsiUtil.getChildByCondition(element, PhpDocType.INSTANCEOF);
      // This runs before the null check below; getLastType returns null when the type is null.
      PhpDocType lastType = getLastType((PhpDocType)type);
      if (variable != null && type != null) {
        // Every sibling from the first to the last type child is copied before the variable, and
        // the originals are then deleted. For example, a value "$x int" becomes "int" followed by
        // "$x".
        element.addRangeBefore(type, lastType, variable);
        element.deleteChildRange(type, lastType);
      }
    }

    /**
     * Returns the last type child among the siblings after the given one. If no type follows, it
     * returns the given type itself.
     */
    private static PhpDocType getLastType(PhpDocType type) {
      PhpDocType item = type;
      PsiElement typeItem = type != null ? type.getNextSibling() : null;
      while (typeItem != null) {
        if (typeItem instanceof PhpDocType) {
          item = (PhpDocType)typeItem;
        }
        typeItem = typeItem.getNextSibling();
      }
      return item;
    }
  }
}
