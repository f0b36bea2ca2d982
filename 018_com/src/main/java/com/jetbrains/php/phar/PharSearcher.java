/*
 * Extends reference searches for phar archives by registering extra word searches with the search
 * optimizer instead of reporting references itself, so the consumer is never called here.
 * processQuery runs two independent checks on the searched element. A directory from the "phar"
 * file system has its last name segment searched in the effective scope. A local .phar file whose
 * archive root resolves in the phar file system has its file name searched, with that archive
 * directory as the target element.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class PharSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public PharSearcher() {
    // Passing true makes the base class run processQuery inside a read action.
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<PsiReference> consumer) {
    PsiElement search = parameters.getElementToSearch();

    patchRealPharUsagesText(parameters, search);

    patchLocalPharUsages(parameters, search);
  }

  private static void patchLocalPharUsages(ReferencesSearch.SearchParameters parameters, PsiElement search) {
    if (search instanceof PsiFile) {
      VirtualFile file = ((PsiFile)search).getVirtualFile();
      if (file != null &&
          LocalFileSystem.PROTOCOL.equals(file.getFileSystem().getProtocol()) &&
          file.getFileType() == PharFileType.INSTANCE)
      {
        // The same local path, looked up in the phar file system, yields the archive viewed as a
        // directory.
        VirtualFile realPhar = PharFileSystem.getInstance().findFileByPath(file.getPath());
        if (realPhar != null) {
          PsiDirectory realPharPsi = search.getManager().findDirectory(realPhar);
          if (realPharPsi != null) {

            // The false argument makes the word match case-insensitive.
            parameters.getOptimizer().searchWord(file.getName(), parameters.getEffectiveSearchScope(), (short)255, false, realPharPsi);
          }
        }
      }
    }
  }

  private static void patchRealPharUsagesText(ReferencesSearch.SearchParameters parameters, PsiElement search) {
    if (search instanceof PsiDirectory) {
      VirtualFile file = ((PsiDirectory)search).getVirtualFile();
      if ("phar".equals(file.getFileSystem().getProtocol())) {
        String text = FileUtil.toSystemIndependentName(file.getName());
        // Only the segment after the last slash is searched, so a name "lib/a.phar" becomes
        // "a.phar".
        int slashIndex = text.lastIndexOf("/");
        if (slashIndex != -1) {
          text = text.substring(slashIndex + 1);
        }
        parameters.getOptimizer().searchWord(text, parameters.getEffectiveSearchScope(), (short)255, false, search);
      }
    }
  }
}
