/*
 * Creates the view provider for Smarty files by always returning a new SmartyFileViewProvider for
 * the given manager, file and physical flag.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class SmartyFileViewProviderFactory implements FileViewProviderFactory {
  public FileViewProvider createFileViewProvider(@NotNull final VirtualFile file,
                                                 final Language language,
                                                 @NotNull final PsiManager manager,
                                                 boolean physical) {
    // The language argument is not passed on, so the same provider type is built whatever language
    // is requested.
    return new SmartyFileViewProvider(manager, file, physical);
  }
}
