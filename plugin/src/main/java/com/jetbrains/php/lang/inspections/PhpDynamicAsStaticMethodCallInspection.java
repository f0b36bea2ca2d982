/*
 * Reports calls written with static syntax (Class::method()) whose target resolves to a non-static
 * method, and offers MakeCallDynamicQuickFix to turn them into instance calls. Inside a non-static
 * context or at top level, a call is exempt if it goes through parent, static or self, or if it
 * names the declaring class or a subclass of it. If the class type has a __callStatic magic
 * method, a separate message is used. Whether and how that magic case is shown is left to
 * isShowForMagic and getMagicHighlightType. The quick fix swaps "::" for "->" and, when the class
 * resolves, replaces the class name with a "(new Name)" expression.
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
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDynamicAsStaticMethodCallInspection extends PhpStaticVsDynamicInspectionBase {
  /**
   * A single fix instance is shared by both kinds of problem. Its name is exposed through the
   * constant below.
   */
  private static final LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();

  public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        // Method references inside a trait use rule are not calls, so they are ignored.
        if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
          return;
        }

        String methodName = methodReference.getName();
        if (methodName == null) return;
        if (methodReference.isStatic()) {
          PsiReference reference = methodReference.getReference();
          if (reference != null) {
            PsiElement resolvedElement = reference.resolve();
            if (resolvedElement instanceof Method) {
              Method method = (Method) resolvedElement;
              if (!method.isStatic()) {
                // The search stops at a class boundary, so a call outside any method gives null
                // and the exemptions below still apply.
                Method containingMethod = PhpPsiUtil.getParentByCondition(methodReference, true, Method.INSTANCEOF, PhpClass.INSTANCEOF);
                if (containingMethod == null || !containingMethod.isStatic()) {
                  PhpExpression classReference = methodReference.getClassReference();
                  if (classReference == null) return;
                  String classReferenceName = classReference.getName();
                  // parent::, static:: and self:: calls from an instance context are left alone.
                  if ("parent".equals(classReferenceName) || "static".equals(classReferenceName) || "self".equals(classReferenceName)) {
                    return;
                  }

                  // A call from the declaring class itself, or from a class that isSuperClass
                  // reports as a subclass of it, is also exempt.
                  PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
                  PhpClass declaringClass = method.getContainingClass();
                  if (referringClass != null && declaringClass != null &&
                      (declaringClass.equals(referringClass) || PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))) {
                    return;
                  }
                }

                Project project = methodReference.getProject();
                // Runs for any non-static target called statically outside the exemptions above,
                // including from static methods; a static containing method skips the inner path,
                // so the class reference is checked for null here as well.
                PhpExpression classReference = methodReference.getClassReference();
                if (classReference == null) return;
                // The type is made global through the project so that hasMagicMethod can look the
                // class up in the PhpIndex for __callStatic.
                PhpType type = classReference.getType().global(project);
                boolean hasMagic = PhpCodeInsightUtil.hasMagicMethod(type, PhpIndex.getInstance(project), "__callStatic");
                if (hasMagic) {
                  // The magic case returns here without reporting unless the base class allows
                  // showing it. When shown, it uses the configurable highlight type.
                  if (!isShowForMagic()) return;

                  holder.registerProblem(methodReference.getNameNode().getPsi(),
                                         PhpBundle.message("inspection.dynamic.method.called.as.static.problem.magic"),
                                         getMagicHighlightType(), MAKE_CALL_DYNAMIC_FIX);
                } else {
                  // Without a __callStatic fallback, the problem is registered with the default
                  // highlight type.
                  holder.registerProblem(methodReference.getNameNode().getPsi(),
                                         PhpBundle.message("inspection.dynamic.method.called.as.static.problem"), MAKE_CALL_DYNAMIC_FIX);
                }
              }
            }
          }
        }
      }
    };
  }

  /**
   * Rewrites a static-syntax call into an instance call on a newly constructed object.
   */
  public static class MakeCallDynamicQuickFix extends PhpQuickFixBase {
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("make.call.dynamic.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {

      // The search walks up from the highlighted method name to the enclosing MemberReference and
      // does not go past the enclosing statement.
      MemberReference methodReference = PhpPsiUtil.getParentByCondition(descriptor.getPsiElement(), false, MemberReference.INSTANCEOF, Statement.INSTANCEOF);
      if (methodReference == null) {
        showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
      } else {
        doFix(project, methodReference);
      }
    }

    /**
     * Returns false only when no "::" token is found. It returns true even if the class reference
     * is left unchanged, which leaves Foo->bar().
     */
    public static boolean doFix(@NotNull Project project, @NotNull MemberReference methodReference) {
      PhpExpression classReference = methodReference.getClassReference();
      PsiElement arrow = PhpPsiElementFactory.createArrow(project);
      PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);

      if (scopeResolution == null) {
        showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
        return false;
      }

      // The operator is swapped first. The class part is replaced afterwards only when it resolves
      // to a PhpClass.
      scopeResolution.replace(arrow);
      if (classReference instanceof ClassReference) {
        PsiElement resolve = ((ClassReference)classReference).resolve();
        if (resolve instanceof PhpClass) {
          // The class name is rendered relative to the reference's namespace name rather than
          // fully qualified.
          String name = new PhpType().add(resolve).toStringRelativized(methodReference.getNamespaceName());
          // The parentheses make the new expression the receiver of "->", so Foo::bar() becomes
          // (new Foo)->bar().
          PhpPsiElement expression = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION, "(new " + name + ")");
          classReference.replace(expression);
        }
      }
      return true;
    }
  }
}
