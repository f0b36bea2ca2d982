package com.jetbrains.php.phar;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Extends "Find Usages" for Phar archives with text occurrences of the archive name:
 *
 * - for a root directory in the phar file system, the occurrences are attached to that directory
 * - for a local phar file, the occurrences are attached to its root directory in the phar file system.
 */
public class PharSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  /**
   * Passing true makes the query run inside a read action.
   */
  public PharSearcher() {
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement search = parameters.getElementToSearch();
    patchRealPharUsagesText(parameters, search);
    patchLocalPharUsages(parameters, search);
  }

  private static void patchLocalPharUsages(ReferencesSearch.SearchParameters parameters, PsiElement search) {
    // direct phars
    if (search instanceof PsiFile) {
      VirtualFile file = ((PsiFile)search).getVirtualFile();
      // Only local files are handled; words found there are attached to the matching directory in
      // the phar filesystem.
      if (file != null && "file".equals(file.getFileSystem().getProtocol())) {
        if (file.getFileType() == PharFileType.INSTANCE) {
          VirtualFile realPhar = PharFileSystem.getInstance().findFileByPath(file.getPath());
          if (realPhar != null) {
            PsiDirectory realPharPsi = search.getManager().findDirectory(realPhar);
            if (realPharPsi != null) {
              // The mask 0xFF searches every context kind, and false makes the search
              // case-insensitive.
              parameters.getOptimizer().searchWord(file.getName(), parameters.getEffectiveSearchScope(), UsageSearchContext.ANY, false, realPharPsi);
            }
          }
        }
      }
    }
  }

  private static void patchRealPharUsagesText(ReferencesSearch.SearchParameters parameters, PsiElement search) {
    // real phars
    if (search instanceof PsiDirectory) {
      VirtualFile file = ((PsiDirectory)search).getVirtualFile();
      if ("phar".equals(file.getFileSystem().getProtocol())) {
        String text = FileUtil.toSystemIndependentName(file.getName());
        // Keeps only the part after the last slash, so the search word is the archive's short
        // name.
        int slashIndex = text.lastIndexOf("/");
        if (slashIndex != -1) {
          text = text.substring(slashIndex + 1);
        }
        parameters.getOptimizer().searchWord(text, parameters.getEffectiveSearchScope(), UsageSearchContext.ANY, false, search);
      }
    }
  }
}
