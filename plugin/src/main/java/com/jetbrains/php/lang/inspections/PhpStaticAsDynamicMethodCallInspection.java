/*
 * Flags calls written with the arrow operator, such as $obj->foo(), whose target resolves to a
 * static method, and offers a fix that rewrites them as scope-resolution calls. The visitor built
 * in buildVisitor checks each method reference in turn. It skips references inside a trait use
 * rule and requires an arrow token child. It then resolves the reference and reports only when the
 * result is a Method marked static. getQuickFix uses the project's language level to decide
 * whether to attach the shared MakeCallStaticQuickFix instance, which swaps the arrow for a
 * scope-resolution token and turns a $this qualifier into static.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStaticAsDynamicMethodCallInspection extends PhpInspection {

  /**
   * The fix class declares no fields, so one instance is shared by every reported problem;
   * MAKE_CALL_STATIC_FIX_NAME is read from it once, at class initialisation.
   */
  private static final LocalQuickFix MAKE_CALL_STATIC_FIX = new MakeCallStaticQuickFix();
  public static final String MAKE_CALL_STATIC_FIX_NAME = MAKE_CALL_STATIC_FIX.getName();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // skip Traits
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          return;
        }

        String methodName = methodReference.getName();
        if (methodName == null) {
          return;
        }

        // isDynamic looks for an arrow token only among the reference's direct children, so a call
        // already written with :: never reaches resolution.
        if (isDynamic(methodReference)) {
          PsiReference reference = methodReference.getReference();
          if (reference != null) {
            PsiElement element = reference.resolve();
            if (element instanceof Method) {
              final Method method = (Method) element;
              if (method.isStatic()) {
                // On-the-fly highlighting gets a message naming the method, while batch runs get
                // one fixed message. getQuickFix may return null, in which case no fix is offered.
                holder.registerProblem(methodReference,
                                       isOnTheFly ? PhpBundle.message("inspection.static.method.called.as.dynamic.problem", methodName)
                                                  : PhpBundle.message("inspection.static.method.called.as.dynamic.problem.batch"),
                                       getQuickFix(methodReference)
                );
              }
            }
          }
        }
      }

      @Nullable
      private LocalQuickFix getQuickFix(@NotNull MethodReference methodReference) {
        PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(methodReference.getProject()).getLanguageLevel();

        // without uniform variable syntax the fix is offered only when the qualifier is a variable
        if (languageLevel.hasFeature(PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX) || methodReference.getFirstChild() instanceof Variable) {
          return MAKE_CALL_STATIC_FIX;
        }
        return null;
      }

      private boolean isDynamic(@NotNull MethodReference methodReference) {
        return PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.ARROW) != null;
      }
    };

    return visitor;
  }

  public static class MakeCallStaticQuickFix extends PhpQuickFixBase {

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("quickfix.make.call.static.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor's element is the MethodReference registered by the visitor, so the cast
      // holds for this inspection's problems. The assert expects a qualifier before the arrow.
      final MethodReference methodReference = (MethodReference) descriptor.getPsiElement();
      PhpExpression classReference = methodReference.getClassReference();

      assert classReference != null;

      // The arrow is looked up again when the fix is applied; if none is found, an error is shown
      // and the qualifier is left untouched.
      PsiElement elem = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.ARROW);
      if (elem != null) {
        elem.replace(PhpPsiElementFactory.createScopeResolution(project));
      }
      else {
        showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.dynamic.method.reference"), methodReference);
        return;
      }

      // $this->foo() -> static::foo()
      if ("$this".equals(classReference.getText())) {
        PsiElement newClassRef = PhpPsiElementFactory.createClassReference(project, "static");
        // Only the exact text $this is rewritten; any other qualifier stays, so $obj->foo()
        // becomes $obj::foo().
        classReference.replace(newClassRef);
      }
    }
  }
}
