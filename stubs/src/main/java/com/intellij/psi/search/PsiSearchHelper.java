// Stand-in for the IDE platform's PsiSearchHelper: word searches over the project. The stand-in
// host has no word index, so every search is cheap and finds nothing.
package com.intellij.psi.search;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class PsiSearchHelper {
  private static final PsiSearchHelper INSTANCE = new PsiSearchHelper();

  public static final Service SERVICE = new Service();

  public static PsiSearchHelper getInstance(Project project) {
    return INSTANCE;
  }

  public SearchCostResult isCheapEnoughToSearch(String name, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn) {
    return SearchCostResult.ZERO_OCCURRENCES;
  }

  public SearchCostResult isCheapEnoughToSearch(String name, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn,
                                                ProgressIndicator progress) {
    return SearchCostResult.ZERO_OCCURRENCES;
  }

  public enum SearchCostResult {
    ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES
  }

  public static final class Service {
    private Service() {
    }

    public PsiSearchHelper getInstance(Project project) {
      return INSTANCE;
    }
  }

  /** Feeds the processor the files of the scope that may hold the text; there is no word index here, so none. */
  public boolean processCandidateFilesForText(GlobalSearchScope scope, short searchContext, boolean caseSensitively, String text,
                                              com.intellij.util.Processor<? super com.intellij.openapi.vfs.VirtualFile> processor) {
    return true;
  }
}
