/*
 * Flags static-syntax calls such as Foo::bar() that resolve to a non-static method, and offers a
 * quick fix that rewrites them as instance calls. A call is skipped when it sits directly in a
 * trait use rule or goes through parent, static or self. It is also skipped when it does not
 * resolve to a Method, or when the calling class is the declaring class or the declaring class is
 * its superclass. On-the-fly runs attach the shared fix instance, while batch runs report a
 * different message with no fix.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDynamicAsStaticMethodCallInspection extends PhpInspection {
  /**
   * Must be initialised before the name constant below, because static fields are initialised in
   * textual order.
   */
  private static LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();
  public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PsiElementVisitor result = new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // Only references whose direct parent is a trait use rule are skipped.
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          // skip references inside trait use rules
          return;
        }

        String methodName = methodReference.getName();

        if (methodName == null) {
          return;
        }

        if (methodReference.isStatic()) {
          PhpExpression classReference = methodReference.getClassReference();
          if (null == classReference) {
            return;
          }

          String classReferenceName = classReference.getName();

          // These three keywords are compared exactly against the class reference name, and
          // matching calls are never reported.
          boolean callingStaticMethodDynamically = "parent".equals(classReferenceName) ||
                                                   "static".equals(classReferenceName) ||
                                                   "self".equals(classReferenceName);
          if (callingStaticMethodDynamically) {
            return;
          }

          // An unresolved reference, or one resolving to something other than a Method, produces
          // no report.
          PsiReference reference = methodReference.getReference();
          if (null != reference) {
            PsiElement resolvedElement = reference.resolve();

            if (resolvedElement instanceof Method) {
              Method method = (Method)resolvedElement;

              if (!method.isStatic()) {
                // Null when the call is outside any class; the call is then reported even if the
                // method's class is related.
                PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
                PhpClass declaringClass = method.getContainingClass();

                // Example: inside class B extends A, the call A::foo() to non-static foo is not
                // reported, but C::foo() from an unrelated class is.
                if (null != referringClass &&
                    null != declaringClass &&
                    (declaringClass.equals(referringClass) || PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))) {
                  return;
                }

                // The fix is offered only on the fly; batch results use a message without the
                // method name.
                if (isOnTheFly) {
                  holder.registerProblem(methodReference, PhpBundle.message("inspection.dynamic.method.called.as.static.problem", methodName),
                                         MAKE_CALL_DYNAMIC_FIX);
                }
                else {
                  holder.registerProblem(methodReference, PhpBundle.message("inspection.dynamic.method.called.as.static.problem.batch"));
                }
              }
            }
          }
        }
      }
    };

    return result;
  }

  /**
   * Rewrites the call by turning '::' into '->' and 'self' into '$this'. Other class names become
   * a new instance, so Foo::bar() becomes (new Foo)->bar().
   */
  public static class MakeCallDynamicQuickFix extends PhpQuickFixBase {
    @NotNull
    @Override
    public String getName() {
      return "Make call dynamic";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      // The family name equals the display name, so all instances of this fix group together.
      String name = getName();
      @SuppressWarnings("ConstantConditions")
      @NotNull String returnName = name;
      return returnName;
    }

    @Override
    public void applyFix(@NotNull Project project,
                         @NotNull ProblemDescriptor problemDescriptor) {
      // The cast relies on the problem being registered on the MethodReference itself, as the
      // visitor does.
      MethodReference methodReference = (MethodReference)problemDescriptor.getPsiElement();


      // Captured before any edit, so it still refers to the original class reference node when it
      // is replaced below.
      PhpExpression classReference = methodReference.getClassReference();
      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      // Looks only at direct children for the '::' token; if none is found the user gets an error
      // and the code is left untouched.
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);

      if (scopeResolution == null) {
        showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
        return;
      }
      scopeResolution.replace(arrow);

      if ("self".equals(classReference.getText())) {
        PsiElement thisVariable = PhpPsiElementFactory.createVariable(project, "this", true);
        classReference.replace(thisVariable);
      }
      else {
        // The class text is copied verbatim, so \App\Foo::bar() becomes (new \App\Foo)->bar() with
        // the namespace kept.
        PsiElement newInstance = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION,
                                                                           "(new " + classReference.getText() + ")");
        classReference.replace(newInstance);
      }
    }
  }
}
