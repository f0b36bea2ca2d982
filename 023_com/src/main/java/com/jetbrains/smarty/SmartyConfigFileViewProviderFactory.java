/*
 * Builds the view provider for Smarty config files: each call returns a new
 * SmartyConfigFileViewProvider, and the requested language is ignored.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigFileViewProviderFactory implements FileViewProviderFactory {
  @NotNull
  public FileViewProvider createFileViewProvider(@NotNull final VirtualFile file, final Language language, @NotNull final PsiManager manager, boolean eventSystemEnabled) {
    // The event-system flag is passed through as given.
    return new SmartyConfigFileViewProvider(manager, file, eventSystemEnabled);
  }
}
