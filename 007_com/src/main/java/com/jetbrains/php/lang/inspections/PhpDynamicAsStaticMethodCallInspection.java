/*
 * Reports calls written with static syntax, such as Foo::bar(), whose target resolves to a
 * non-static method, and in the editor offers a quick fix that moves the call onto a new instance.
 * The visitor skips trait use rules, unnamed references, calls through parent, self or static, and
 * calls placed inside the declaring class or a class for which PhpClassHierarchyUtils.isSuperClass
 * holds. Editor runs attach the single shared MakeCallDynamicQuickFix, while batch runs register a
 * separate message with no fix.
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
   * One fix instance shared by all reports; it must be declared before MAKE_CALL_DYNAMIC_FIX_NAME,
   * which reads its name during class initialization.
   */
  private static LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();

  public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          // Method references inside trait use rules are not reported.
          return;
        }

        String methodName = methodReference.getName();

        // A reference without a name cannot be put into the message, so nothing is checked.
        if (methodName == null) {
          return;
        }

        if (methodReference.isStatic()) {
          PhpExpression classReference = methodReference.getClassReference();
          // Without a class part there is nothing to resolve against or rewrite.
          if (classReference == null) {
            return;
          }
          String classReferenceName = classReference.getName();
          // Calls through these keywords use the current class context and are never reported; the
          // match is exact and case-sensitive.
          if ("parent".equals(classReferenceName) || "static".equals(classReferenceName) || "self".equals(classReferenceName)) {
            return;
          }
          PsiReference reference = methodReference.getReference();
          // Unresolved references and targets that are not a Method are ignored, since staticness
          // is only known for a resolved Method.
          if (reference != null) {
            PsiElement resolvedElement = reference.resolve();
            if (resolvedElement instanceof Method) {
              Method method = (Method) resolvedElement;
              if (!method.isStatic()) {
                PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
                PhpClass declaringClass = method.getContainingClass();
                // Calls from the declaring class or one of its subclasses are allowed; a call
                // outside any class has a null referringClass, so the condition fails and it is
                // reported.
                if (referringClass != null && declaringClass != null && (declaringClass.equals(referringClass) ||
                                                                         PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))) {
                  return;
                }
                // Only editor runs get the quick fix and the message naming the method; batch runs
                // use a generic message.
                if (isOnTheFly)
                {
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
    return visitor;
  }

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
      // The cast holds because the visitor registers problems only on MethodReference elements.
      MethodReference methodReference = (MethodReference) descriptor.getPsiElement();
      PhpExpression classReference = methodReference.getClassReference();
      // The arrow is created before the check below, so it is simply dropped when no :: token is
      // found.
      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);
      // With no :: token the call cannot be rewritten; the user sees an error and the PSI is left
      // unchanged.
      if (scopeResolution == null) {
        showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
        return;
      }
      // Replacing "::" with "->" turns Foo::bar() into Foo->bar(). The class reference was read
      // before this step and is still valid for the replacement below.
      scopeResolution.replace(arrow);

      // Only calls from outside the class are reported, where $this is not an instance of it,
      // so the class reference becomes a new instance: Foo->bar() turns into (new Foo)->bar().
      if (classReference != null) {
        // The class reference text is used as written, so a qualified name such as \A\Foo stays
        // qualified inside the new expression.
        classReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION,
                                                                         "(new " + classReference.getText() + ")"));
      }
    }
  }
}
