/*
 * Reports static-style calls such as Class::m() to methods that are not declared static, and
 * offers a quick fix that rewrites them as instance calls. The visitor drops calls inside trait
 * use rules and calls through parent, static or self. It also drops unresolved calls and calls to
 * static methods. Calls are dropped too when made from the declaring class, or from a class for
 * which isSuperClass reports the declaring class. What remains is registered, with the fix
 * attached only in on-the-fly mode.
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
   * Single shared fix instance; it must be assigned before the next field calls getName on it,
   * which holds because static fields initialize in textual order.
   */
  public static LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();
  public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // Skips method references whose direct parent is a trait use rule.
        if (methodReference.getParent().getNode().getElementType() == PhpStubElementTypes.TRAIT_USE_RULE) {
          return;
        }

        String methodName = methodReference.getName();
        if (methodName == null) return;
        if (methodReference.isStatic()) {
          PhpExpression classReference = methodReference.getClassReference();
          if (classReference == null) return;

          String classReferenceName = classReference.getName();
          // These three keywords are matched by name only, so they exempt the call whatever class
          // they denote.
          if ("parent".equals(classReferenceName) || "static".equals(classReferenceName) || "self".equals(classReferenceName)) return;

          PsiReference reference = methodReference.getReference();
          if (reference == null) return;

          PsiElement resolvedElement = reference.resolve();
          if (resolvedElement instanceof Method) {
            Method method = (Method) resolvedElement;
            // Only resolved non-static Method targets go on; unresolved references or other kinds
            // of target end the visit without a report.
            if (method.isStatic()) return;

            PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
            PhpClass declaringClass = method.getContainingClass();

            // If either class is unknown, for example for a call outside any class, this exemption
            // does not apply and the call is reported.
            if (referringClass != null && declaringClass != null)
              if (declaringClass.equals(referringClass) || PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))
                return;

            // Batch runs get a message without the method name and no fix.
            if (isOnTheFly)  {
              holder.registerProblem(
                      methodReference,
                      PhpBundle.message("inspection.dynamic.method.called.as.static.problem", methodName),
                      MAKE_CALL_DYNAMIC_FIX
              );
            } else  {
              holder.registerProblem(
                      methodReference,
                      PhpBundle.message("inspection.dynamic.method.called.as.static.problem.batch")
              );
            }
          }
        }
      }
    };
  }

  /**
   * Turns Class::m() into (new Class)->m(), and self::m() into $this->m().
   */
  public static class MakeCallDynamicQuickFix extends PhpQuickFixBase {
    @Override
    @NotNull
    public String getName() {
      return "Make call dynamic";
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Assumes the descriptor's element is the MethodReference that the visitor registered.
      MethodReference methodReference = (MethodReference) descriptor.getPsiElement();
      PhpExpression classReference = methodReference.getClassReference();
      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      // Looks for the :: token among the reference's direct children; without it the fix shows an
      // error and changes nothing.
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);
      if (scopeResolution == null) {
        showErrorMessage(project,
                PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
        return;
      }
      // The token is swapped first, then the qualifier: Foo::bar() becomes Foo->bar() and then
      // (new Foo)->bar().
      scopeResolution.replace(arrow);
      // A self qualifier becomes $this; any other qualifier text is wrapped in a parenthesized new
      // expression.
      if ("self".equals(classReference.getText())) {
        classReference.replace(PhpPsiElementFactory.createVariable(project, "this", true));
      }
      else {
        classReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION,
                                                                         "(new " + classReference.getText() + ")"));
      }
    }
  }
}
