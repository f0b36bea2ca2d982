package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Whether an instance method could be declared static, and the fix that declares it so. A method
 * may be static when it has a body that uses neither {@code $this} nor {@code parent}, and it is
 * no magic method (constructors and the like must stay instance methods).
 */
public final class PhpMethodMayBeStaticInspection {
  public static final LocalQuickFix MAKE_METHOD_STATIC_FIX = new LocalQuickFix() {
    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.make.method.static.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
      if (method != null && !method.isStatic()) {
        PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.State.STATIC));
      }
    }
  };

  private PhpMethodMayBeStaticInspection() {
  }

  public static boolean methodMayBeStatic(@NotNull Method method) {
    if (method.isStatic() || method.isAbstract() || method.getName().startsWith("__")) return false;
    // a method closed by a semicolon (as in an interface) has no body
    if (PhpPsiUtil.isOfType(method.getLastChild(), PhpTokenTypes.opSEMICOLON)) return false;
    for (Variable variable : PsiTreeUtil.findChildrenOfType(method, Variable.class)) {
      if ("this".equals(variable.getName())) return false;
    }
    for (ClassReference reference : PsiTreeUtil.findChildrenOfType(method, ClassReference.class)) {
      if ("parent".equalsIgnoreCase(reference.getText())) return false;
    }
    return true;
  }
}
