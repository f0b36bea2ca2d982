/*
 * Adds extra word searches to reference searches so that text mentioning a PHAR archive by name is
 * found, whichever form of the archive is searched. A directory inside the phar file system
 * triggers a search for its last name segment. A local file of PharFileType triggers a search for
 * its name, targeted at the directory the phar file system opens at the same path. Nothing is
 * handed to the consumer directly: both steps only register requests on the search optimizer.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.io.FileUtil;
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
    // Passing true makes the platform run processQuery inside a read action, which the PSI and VFS
    // lookups below need.
    super(true);
  }

  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<PsiReference> consumer) {
    PsiElement search = parameters.getElementToSearch();
    patchRealPharUsagesText(parameters, search);
    patchLocalPharUsages(parameters, search);
  }

  private static void patchLocalPharUsages(ReferencesSearch.SearchParameters parameters, PsiElement search) {
    if (search instanceof PsiFile) {
      VirtualFile file = ((PsiFile)search).getVirtualFile();
      // Applies only to files on the local file system whose file type is PharFileType.
      if (file != null && "file".equals(file.getFileSystem().getProtocol()) && file.getFileType() == PharFileType.INSTANCE) {
        // Looks up the same path in the phar file system, where the archive appears as a
        // directory, and uses that directory's PSI as the search target.
        VirtualFile realPhar = PharFileSystem.getInstance().findFileByPath(file.getPath());
        if (realPhar != null) {
          PsiDirectory realPharPsi = search.getManager().findDirectory(realPhar);
          if (realPharPsi != null) {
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
        // The name is normalised to forward slashes and only the part after the last slash is kept
        // as the search word.
        String text = FileUtil.toSystemIndependentName(file.getName());
        int slashIndex = text.lastIndexOf("/");
        if (slashIndex != -1) {
          text = text.substring(slashIndex + 1);
        }
        parameters.getOptimizer().searchWord(text, parameters.getEffectiveSearchScope(), (short)255, false, search);
      }
    }
  }
}
