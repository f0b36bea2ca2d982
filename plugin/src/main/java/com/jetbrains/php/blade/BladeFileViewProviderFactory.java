package com.jetbrains.php.blade;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the view provider for Blade files. The language argument is ignored: the provider reads the
 * file's template data language itself.
 */
public class BladeFileViewProviderFactory implements FileViewProviderFactory {
  public FileViewProvider createFileViewProvider(@NotNull VirtualFile file, Language language, @NotNull PsiManager manager, boolean physical) {
    return new BladeFileViewProvider(manager, file, physical);
  }
}
