package com.jetbrains.php.lang.inspections;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

/**
 * Global constants declared again (by const or define()) after an earlier declaration of the same name in the same file.
 */
public final class PhpConstantRedeclarationUtil {
  private PhpConstantRedeclarationUtil() {
  }

  /**
   * Hands the element that names the constant to the consumer when the file declares a constant of the same fully
   * qualified name before it; nothing otherwise.
   */
  public static void findRedeclaration(@NotNull Constant constant, @NotNull Consumer<? super PsiElement> consumer) {
    String fqn = constant.getFQN();
    if (fqn == null || constant.getContainingFile() == null) return;
    int offset = constant.getTextRange().getStartOffset();
    for (Constant other : PsiTreeUtil.findChildrenOfType(constant.getContainingFile(), Constant.class)) {
      if (other != constant && other.getTextRange().getStartOffset() < offset && fqn.equals(other.getFQN())) {
        PsiElement name = constant.getNameIdentifier();
        consumer.accept(name != null ? name : constant);
        return;
      }
    }
  }
}
