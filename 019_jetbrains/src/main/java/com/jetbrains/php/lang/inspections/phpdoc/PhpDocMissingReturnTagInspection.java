/*
 * Reports PHPDoc comments on functions and methods that lack an @return tag while the function's
 * inferred return type is neither empty nor void once unknown parts are dropped. The visitor
 * checks each function, with methods forwarded to the same check. It returns early on a missing
 * doc, on inheritDoc for methods, on a doc holding only a no-inspection tag, on constructors and
 * destructors, and on two user options. Each reported range offers two fixes: one inserts an
 * @return tag built from the inferred type, the other updates the signature from the doc. The
 * option fields are shared with a Swing panel whose checkboxes write them back on every change.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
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
import javax.swing.event.ChangeEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {

  private static final PhpDocMissingReturnTagInspection.AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();
  /**
   * With no return tag, this subclass returns an empty return type text, so the signature fix
   * removes the declared return type instead of taking one from the doc; with a tag, it defers to
   * the parent.
   */
  private static final LocalQuickFix REMOVE_RETURN_TYPE_CHANGE_SIGNATURE = new PhpUpdateSignatureFromPhpDocQuickFix() {
    @Override
    protected @Nullable String getReturnTypeText(Function function, PhpMethodDescriptor originalMethodDescriptor,
                                                 @Nullable PhpDocReturnTag tag) {
      if (tag == null) return "";
      return super.getReturnTypeText(function, originalMethodDescriptor, tag);
    }
  };
  private static final LocalQuickFix[] FIXES = {ADD_RETURN_TAG_QUICK_FIX, REMOVE_RETURN_TYPE_CHANGE_SIGNATURE};
  /**
   * Taken from the single shared fix instance, so the name always matches the fix actually
   * offered.
   */
  public static final String ADD_RETURN_TAG_FIX_NAME = ADD_RETURN_TAG_QUICK_FIX.getFamilyName();

  public boolean SKIP_ON_EMPTY_PHPDOC = true;
  /**
   * When true, functions that already declare a return type are not reported.
   */
  public boolean SKIP_ON_PRESENT_TYPE_HINT = false;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment == null ||
            function instanceof Method && docComment.hasInheritDocTag() ||
            PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }

        PhpDocReturnTag phpDocReturnTag = docComment.getReturnTag();
        // An existing @return tag means there is nothing to report.
        if (phpDocReturnTag != null || (SKIP_ON_EMPTY_PHPDOC && docComment.getParamTags().isEmpty())) {
          return;
        }

        if (function instanceof Method) {
          // Constructors and __destruct are exempt; the destructor name is matched
          // case-insensitively, as PHP method names are.
          if (((Method)function).getMethodType(false) == Method.MethodType.CONSTRUCTOR || "__destruct".equalsIgnoreCase(function.getName())) {
            return;
          }
        }

        if (SKIP_ON_PRESENT_TYPE_HINT && function.getTypeDeclaration() != null) {
          return;
        }

        PhpType functionType = PhpDocUtil.getReturnType(function);
        // filterUnknown drops unresolved parts before the void check, so void mixed with unknown
        // types still counts as void and is skipped, while a type such as int or void|int is
        // reported.
        if (!functionType.isEmpty() && !PhpType.VOID.equals(functionType.filterUnknown())) {
          // One problem is registered per highlight range, and each one carries both fixes.
          for (TextRange range : PhpDocUtil.getRangesToHighlight(docComment)) {
            holder.registerProblem(docComment, range, getMessage(), FIXES);
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Forwards methods to the same check, so they are reported exactly like plain functions.
        visitPhpFunction(method);
      }
    };
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  @InspectionMessage
  private static String getMessage() {
    return PhpBundle.message("inspection.doc.missing.return.tag.problem");
  }

  private final class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox mySkipOnEmpty;
    private JCheckBox mySkipOnPresentTypeHint;

    /**
     * Each checkbox starts from the outer inspection's current value and writes back on every
     * model change, so option edits take effect immediately.
     */
    private OptionsPanel() {
      mySkipOnEmpty.setSelected(SKIP_ON_EMPTY_PHPDOC);
      mySkipOnEmpty.getModel().addChangeListener((ChangeEvent e) -> SKIP_ON_EMPTY_PHPDOC = mySkipOnEmpty.isSelected());
      mySkipOnPresentTypeHint.setSelected(SKIP_ON_PRESENT_TYPE_HINT);
      mySkipOnPresentTypeHint.getModel()
        .addChangeListener((ChangeEvent e) -> SKIP_ON_PRESENT_TYPE_HINT = mySkipOnPresentTypeHint.isSelected());
    }

    private JPanel getComponent() {
      return myOptionsPanel;
    }

  }

  private static class AddReturnTagQuickFix extends PhpAddTagBaseQuickFix<Function> {
    @Override
    protected @NotNull String getTagName() {
      return "@return";
    }

    @NotNull
    @Override
    public Function getOwner(@NotNull PsiElement element) {
      //noinspection ConstantConditions
      return (Function)((PhpDocComment)element).getOwner();
    }

    @NotNull
    @Override
    protected PhpDocComment getDocComment(@NotNull PsiElement element) {
      return (PhpDocComment)element;
    }

    @NotNull
    @Override
    public PsiElement getTag(@NotNull Project project, @NotNull Function owner, @NotNull PsiElement element) {
      String template = "/**\n" +
                        "* @return " + PhpDocUtil.getTypePresentation(project, PhpDocUtil.getReturnType(owner),
                                                                    PhpCodeInsightUtil.findScopeForUseOperator(owner)) +
                        "\n*/";
      return PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, template);
    }
  }
}
