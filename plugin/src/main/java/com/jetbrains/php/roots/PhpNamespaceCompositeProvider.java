/*
 * Singleton provider that merges suggestions from the PSR, file-based and global providers, asking
 * them in that order. Null results are skipped, and each namespace is kept once, at the position
 * where it first appeared. So PSR suggestions lead the list, and the global entry is added only if
 * no earlier provider already returned it.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceCompositeProvider implements PhpNamespaceProvider {

  public final static PhpNamespaceProvider INSTANCE = new PhpNamespaceCompositeProvider();

  private List<PhpNamespaceProvider> myProviders;

  private PhpNamespaceCompositeProvider() {
    myProviders = new ArrayList<PhpNamespaceProvider>();
    myProviders.add(PhpNamespaceByPsrProvider.INSTANCE);
    myProviders.add(PhpNamespaceByFilesProvider.INSTANCE);
    myProviders.add(PhpGlobalNamespaceProvider.INSTANCE);
  }

  @Override
  public List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    List<String> suggestedNamespaces = new ArrayList<String>();
    for (PhpNamespaceProvider provider : myProviders) {
      List<String> providerNamespaces = provider.suggestNamespaces(directory);
      if (providerNamespaces != null) {
        for (String namespace : providerNamespaces) {
          // The first occurrence wins, which keeps the earlier provider's ordering.
          if (!suggestedNamespaces.contains(namespace)){
            suggestedNamespaces.add(namespace);
          }
        }
      }
    }
    return suggestedNamespaces;
  }
}
