/*
 * Contract for suggesting namespaces for a directory. GLOBAL_NAMESPACE is a shared one-element
 * list holding the empty string, which is used for the global namespace.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PhpNamespaceProvider {
  public final static List<String> GLOBAL_NAMESPACE = ContainerUtil.newSmartList("");

  public List<String> suggestNamespaces(@NotNull PsiDirectory directory);
}
