/*
 * Inspects PHP functions and methods that have a PHPDoc comment but no @return tag, and reports
 * the comment when the resolved return type is non-empty and not void. The visitor returns early
 * on a chain of exclusions, two of them controlled by the public option fields, which the options
 * panel rewrites directly through checkbox listeners. Each reported range carries the same two
 * fixes: one inserts an @return tag built from the resolved return type, the other updates the
 * signature and passes an empty return type when no tag exists.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddTagBaseQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {
  private static final AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();
  private static final LocalQuickFix REMOVE_RETURN_TYPE_CHANGE_SIGNATURE = new PhpUpdateSignatureFromPhpDocQuickFix() {
    @Override
    protected @Nullable String getReturnTypeText(Function function, PhpMethodDescriptor originalMethodDescriptor, @Nullable PhpDocReturnTag tag) {
      if (tag == null) {
        return "";
      }
      return super.getReturnTypeText(function, originalMethodDescriptor, tag);
    }
  };

  private static final LocalQuickFix[] FIXES = {ADD_RETURN_TAG_QUICK_FIX, REMOVE_RETURN_TYPE_CHANGE_SIGNATURE};

  /**
   * Reads the family name of the fix declared above; static fields initialise in textual order, so
   * this line must stay after that declaration.
   */
  public static final String ADD_RETURN_TAG_FIX_NAME = ADD_RETURN_TAG_QUICK_FIX.getFamilyName();

  private static class AddReturnTagQuickFix extends PhpAddTagBaseQuickFix<Function> {
    @Override
    protected @NotNull String getTagName() {
      return "@return";
    }

    @Override
    public @NotNull Function getOwner(@NotNull PsiElement element) {
      // The problem is registered on a function's doc comment, so the element is a PhpDocComment
      // whose owner is a Function.
      return (Function)(((PhpDocComment)element).getOwner());
    }

    @Override
    protected @NotNull PhpDocComment getDocComment(@NotNull PsiElement element) {
      return (PhpDocComment)element;
    }

    @Override
    public @NotNull PsiElement getTag(@NotNull Project project, @NotNull Function owner, @NotNull PsiElement element) {
      // Builds a throwaway doc comment holding only the tag and lets the factory extract the
      // PhpDocReturnTag from it; the type is rendered relative to the owner's scope for use
      // statements.
      String commentText = "/**\n* @return " +
                           PhpDocUtil.getTypePresentation(project, PhpDocUtil.getReturnType(owner),
                                                          PhpCodeInsightUtil.findScopeForUseOperator(owner)) + "\n*/";
      return PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, commentText);
    }
  }

  public boolean SKIP_ON_EMPTY_PHPDOC = true;
  public boolean SKIP_ON_PRESENT_TYPE_HINT = false;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment == null || function instanceof Method && docComment.hasInheritDocTag() || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }
        PhpDocReturnTag returnTag = docComment.getReturnTag();
        // With SKIP_ON_EMPTY_PHPDOC set, a comment with no @param tags is skipped as well.
        if (returnTag != null || (SKIP_ON_EMPTY_PHPDOC && docComment.getParamTags().isEmpty())) {
          return;
        }

        // Constructors and destructors are skipped; the destructor check compares the name
        // case-insensitively, as PHP method names are.
        if (function instanceof Method &&
            (((Method)function).getMethodType(false) == Method.MethodType.CONSTRUCTOR || "__destruct".equalsIgnoreCase(function.getName()))) {
          return;
        }
        if (SKIP_ON_PRESENT_TYPE_HINT && function.getTypeDeclaration() != null) {
          return;
        }
        PhpType functionType = PhpDocUtil.getReturnType(function);
        // A type that is empty, or that is exactly void after dropping its unknown parts, needs no
        // @return tag.
        if (functionType.isEmpty() || PhpType.VOID.equals(functionType.filterUnknown())) {
          return;
        }

        // One problem is registered per range from getRangesToHighlight, all sharing the same fix
        // array.
        for (TextRange range : PhpDocUtil.getRangesToHighlight(docComment)) {
          holder.registerProblem(docComment, range, getMessage(), FIXES);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Routes methods through the same checks; the method-only checks rely on instanceof
        // Method.
        visitPhpFunction(method);
      }
    };
  }

  private static String getMessage() {
    return PhpBundle.message("inspection.doc.missing.return.tag.problem");
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  private class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox mySkipOnEmpty;
    private JCheckBox mySkipOnPresentTypeHint;

    private OptionsPanel() {
      mySkipOnEmpty.setSelected(SKIP_ON_EMPTY_PHPDOC);
      // The listener writes the outer inspection's field directly, and the visitor reads these
      // fields on each visit, so later visits see the new value.
      mySkipOnEmpty.getModel().addChangeListener(e -> SKIP_ON_EMPTY_PHPDOC = mySkipOnEmpty.isSelected());
      mySkipOnPresentTypeHint.setSelected(SKIP_ON_PRESENT_TYPE_HINT);
      mySkipOnPresentTypeHint.getModel().addChangeListener(e -> SKIP_ON_PRESENT_TYPE_HINT = mySkipOnPresentTypeHint.isSelected());
    }

    private JPanel getComponent() { return myOptionsPanel; }
  }
}
