package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.Nullable;

/** Finds what a new test is created for. */
final class PhpTestCreator {
  private PhpTestCreator() {
  }

  /** The first class the file declares, or null when it declares none. */
  static @Nullable PhpClass findClass(@Nullable PsiFile file) {
    return file == null ? null : PsiTreeUtil.findChildOfType(file, PhpClass.class);
  }
}
