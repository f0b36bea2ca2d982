/*
 * Suggests a directory's namespace by reading its PHP files. Only the first PhpFile found decides
 * the answer: no namespaces or a null FQN gives the shared global-namespace list, and otherwise
 * the result is the first namespace's presentable FQN. A directory with no PHP files yields null,
 * which the composite provider skips.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceByFilesProvider implements PhpNamespaceProvider {
  public final static PhpNamespaceProvider INSTANCE = new PhpNamespaceByFilesProvider();

  private PhpNamespaceByFilesProvider() {
  }

  @Override
  public List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    for(PsiFile file: directory.getFiles()) {
      if (file instanceof PhpFile) {
        List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces((PhpFile) file);
        if (namespaces.isEmpty()) return GLOBAL_NAMESPACE;

        // Any later namespaces in the same file, and all later files, are ignored.
        PhpNamespace namespace = namespaces.get(0);
        String fqn = namespace.getFQN();
        if (fqn == null) return GLOBAL_NAMESPACE;

        return ContainerUtil.newSmartList(PhpLangUtil.toPresentableFQN(fqn));
      }
    }
    return null;
  }
}
