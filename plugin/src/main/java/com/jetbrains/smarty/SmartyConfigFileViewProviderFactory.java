/*
 * Creates the view provider the platform uses for Smarty config files.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigFileViewProviderFactory implements FileViewProviderFactory {

  public FileViewProvider createFileViewProvider(@NotNull final VirtualFile file,
                                                 final Language language,
                                                 @NotNull final PsiManager manager,
                                                 final boolean eventSystemEnabled) {
    // Each call yields a new SmartyConfigFileViewProvider, and the eventSystemEnabled flag becomes
    // the provider's physical flag.
    return new SmartyConfigFileViewProvider(manager, file, eventSystemEnabled);
  }
}
