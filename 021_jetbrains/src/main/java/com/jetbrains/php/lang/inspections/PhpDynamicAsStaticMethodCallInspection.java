/*
 * Reports static-style calls (Foo::bar()) that resolve to a non-static method declared outside the
 * calling class and its superclasses, and offers a quick fix that rewrites them as dynamic calls.
 * The visitor skips trait use rules, unnamed references and parent/static/self qualifiers, then
 * resolves the reference and checks the target method and its class. In the editor the problem
 * carries MAKE_CALL_DYNAMIC_FIX and names the method. In batch runs it gets a separate message and
 * no fix. The fix swaps the :: token for an arrow and replaces the class reference.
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDynamicAsStaticMethodCallInspection extends PhpInspection {
  public static LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();
  /**
   * Read once from the shared fix instance when the class is initialized.
   */
  public static String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_GENERAL;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return "Dynamic method called as static";
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        if (methodReference.getParent().getNode().getElementType() == PhpStubElementTypes.TRAIT_USE_RULE) {
          return; // method references inside a trait use rule are not calls
        }
        String methodName = methodReference.getName();
        if (methodName == null) return;
        if (methodReference.isStatic()) {
          PhpExpression classReference = methodReference.getClassReference();
          if (classReference == null) return;
          String classReferenceName = classReference.getName();
          // Calls qualified by parent, static or self return here, so only calls qualified by some
          // other class name are resolved.
          if ("parent".equals(classReferenceName) || "static".equals(classReferenceName) || "self".equals(classReferenceName)) {
            return;
          }
          PsiReference reference = methodReference.getReference();
          if (reference != null) {
            PsiElement resolvedElement = reference.resolve();
            // A reference that does not resolve, or resolves to something other than a method, is
            // not reported.
            if (resolvedElement instanceof Method) {
              Method method = (Method) resolvedElement;
              if (!method.isStatic()) {
                // Nearest class around the call. When the call is outside any class this is null,
                // and a call to a non-static method is then always reported.
                PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
                PhpClass declaringClass = method.getContainingClass();
                // Example: inside class B extends A, A::foo() with a non-static foo is not flagged
                // if isSuperClass reports A as a superclass of B. The same call from an unrelated
                // class C is flagged.
                if (referringClass == null || declaringClass == null ||
                    (!declaringClass.equals(referringClass) && !PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))) {
                  // Only on-the-fly runs attach the fix, since applying it needs an editor
                  // session; batch results carry just the message.
                  if (isOnTheFly) {
                    holder.registerProblem(
                      methodReference,
                      PhpBundle.message("inspection.dynamic.method.called.as.static.problem", methodName),
                      MAKE_CALL_DYNAMIC_FIX
                    );
                  }
                  else {
                    holder.registerProblem(
                      methodReference,
                      PhpBundle.message("inspection.dynamic.method.called.as.static.problem.batch")
                    );
                  }
                }
              }
            }
          }
        }
      }
    };
  }

  /**
   * Rewrites Foo::bar() as (new Foo)->bar(), and self::bar() as $this->bar().
   */
  public static class MakeCallDynamicQuickFix implements LocalQuickFix {
    @NotNull
    @Override
    public String getName() {
      return "Make call dynamic";
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast holds because the problem above is registered on the MethodReference itself.
      MethodReference methodReference = (MethodReference) descriptor.getPsiElement();
      // The class reference is needed later to build the replacement receiver.
      PhpExpression classReference = methodReference.getClassReference();
      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);
      // After this step Foo::bar() reads Foo->bar(); the next step turns Foo into $this or (new
      // Foo).
      scopeResolution.replace(arrow);
      // The class reference is read before the separator is replaced; a literal "self" becomes
      // $this, other class names a new instance of the class.
      if ("self".equals(classReference.getText())) {
        classReference.replace(PhpPsiElementFactory.createVariable(project, "this", true));
      }
      else {
        // Example: Foo::bar() becomes (new Foo)->bar(). The parentheses make new apply to the
        // class name rather than to the following method call.
        classReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION,
                                                                         "(new " + classReference.getText() + ")"));
      }
    }
  }
}
