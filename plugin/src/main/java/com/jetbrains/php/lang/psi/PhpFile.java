package com.jetbrains.php.lang.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.BasicPhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A PHP file: the root of its tree.
 */
public interface PhpFile extends PsiFile, BasicPhpFile, PhpPsiElement, PhpScopeHolder {
  @Override
  @NotNull String getName();

  /**
   * The declarations at the top level of the file (classes, functions, constants, ...) by name.
   */
  @NotNull MultiMap<String, PhpNamedElement> getTopLevelDefs();

  /**
   * The namespace that most of the file stands in.
   */
  @NotNull String getMainNamespaceName();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpFile;
}
