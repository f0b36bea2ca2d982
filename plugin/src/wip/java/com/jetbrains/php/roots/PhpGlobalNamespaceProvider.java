package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Last resort of the composite provider: suggests the global namespace for any directory.
 */
public class PhpGlobalNamespaceProvider implements PhpNamespaceProvider {
  public final static PhpNamespaceProvider INSTANCE = new PhpGlobalNamespaceProvider();

  private PhpGlobalNamespaceProvider() {
  }

  @Override
  public List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    return GLOBAL_NAMESPACE;
  }
}
