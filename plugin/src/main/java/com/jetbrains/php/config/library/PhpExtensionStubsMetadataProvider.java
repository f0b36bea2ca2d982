package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Which runtime extension's stubs declare a class, function or constant: the stubs of an extension
 * switched off in the PHP runtime configuration are not indexed, so its declarations are read here
 * from the extension's module folder.
 */
public final class PhpExtensionStubsMetadataProvider {
  private PhpExtensionStubsMetadataProvider() {
  }

  /**
   * @param signedFqn the FQN signed with its kind (PhpTypeSignatureKey CLASS, FUNCTION or CONSTANT)
   * @return the name of a disabled extension whose stubs declare it, or null
   */
  public static @Nullable String findDisabledExtension(@NotNull Project project, @NotNull String signedFqn) {
    Map<String, Boolean> extensions = PhpRuntimeConfiguration.getInstance(project).getExtensions();
    for (VirtualFile module : PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project)) {
      if (Boolean.FALSE.equals(extensions.get(module.getName())) && declares(project, module, signedFqn)) {
        return module.getName();
      }
    }
    return null;
  }

  private static boolean declares(@NotNull Project project, @NotNull VirtualFile module, @NotNull String signedFqn) {
    boolean[] found = {false};
    VfsUtilCore.iterateChildrenRecursively(module, null, file -> {
      if (!file.isDirectory() && "php".equalsIgnoreCase(file.getExtension())) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof PhpFile) {
          for (PhpNamedElement element : ((PhpFile)psiFile).getTopLevelDefs().values()) {
            PhpTypeSignatureKey key = element instanceof PhpClass ? PhpTypeSignatureKey.CLASS
                                      : element instanceof Function ? PhpTypeSignatureKey.FUNCTION
                                      : element instanceof Constant ? PhpTypeSignatureKey.CONSTANT : null;
            if (key != null && key.sign(element.getFQN()).equals(signedFqn)) {
              found[0] = true;
            }
          }
        }
      }
      return !found[0];
    });
    return found[0];
  }
}
