// Stand-in for the IDE platform's PsiSearchHelper: word searches over the project. The stand-in
// host has no word index, so each search reads the text of the project's files in the scope afresh.
package com.intellij.psi.search;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.regex.Pattern;

public class PsiSearchHelper {
  public static final Service SERVICE = new Service();

  private final Project myProject;

  private PsiSearchHelper(Project project) {
    myProject = project;
  }

  public static PsiSearchHelper getInstance(Project project) {
    return new PsiSearchHelper(project);
  }

  public SearchCostResult isCheapEnoughToSearch(String name, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn) {
    return isCheapEnoughToSearch(name, scope, fileToIgnoreOccurrencesIn, null);
  }

  /** Whether the name occurs as a word in the scope's files but the one to ignore: the project is small, so any occurrences are few. */
  public SearchCostResult isCheapEnoughToSearch(String name, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn,
                                                ProgressIndicator progress) {
    VirtualFile ignored = fileToIgnoreOccurrencesIn == null ? null : fileToIgnoreOccurrencesIn.getVirtualFile();
    boolean found = !processCandidateFilesForText(scope, (short)0, true, name, file -> file.equals(ignored));
    return found ? SearchCostResult.FEW_OCCURRENCES : SearchCostResult.ZERO_OCCURRENCES;
  }

  public enum SearchCostResult {
    ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES
  }

  public static final class Service {
    private Service() {
    }

    public PsiSearchHelper getInstance(Project project) {
      return PsiSearchHelper.getInstance(project);
    }
  }

  /** Feeds the processor each file of the project in the scope whose text holds the text as a word (any context). */
  public boolean processCandidateFilesForText(GlobalSearchScope scope, short searchContext, boolean caseSensitively, String text,
                                              com.intellij.util.Processor<? super com.intellij.openapi.vfs.VirtualFile> processor) {
    if (!(myProject instanceof HostProject project)) return true;
    Pattern word = Pattern.compile("(?<!\\w)" + Pattern.quote(text) + "(?!\\w)", caseSensitively ? 0 : Pattern.CASE_INSENSITIVE);
    for (VirtualFile file : project.getFiles()) {
      if (!scope.contains(file)) continue;
      try {
        if (word.matcher(new String(file.contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8)).find() && !processor.process(file)) return false;
      }
      catch (java.io.IOException e) {
        // a file that can't be read holds no words
      }
    }
    return true;
  }
}
