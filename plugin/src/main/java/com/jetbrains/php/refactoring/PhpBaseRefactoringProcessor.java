/*
 * Base class for PHP refactorings that runs the subclass's main step, then rewrites text
 * occurrences of the old name outside code, then runs an optional post step. Subclasses fill
 * myNonCodeUsageInfos, and performRefactoring applies the collected entries between the main and
 * post steps. The static search helpers find those occurrences. For a qualified name they also
 * accept short-name hits, but only where the preceding text completes the full name.
 * optimizeImports works in two phases: it computes import changes under a cancellable progress,
 * then applies them all in a single write action.
 */
package com.jetbrains.php.refactoring;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.actions.LastRunReformatCodeOptionsProvider;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.refactoring.util.TextOccurrencesUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpImportOptimizer;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseRefactoringProcessor extends BaseRefactoringProcessor {

  /**
   * Non-code usages that subclasses collect, renamed in bulk by performRefactoring after
   * performMainRefactoring; an empty list skips that step.
   */
  protected List<NonCodeUsageInfo> myNonCodeUsageInfos = new SmartList<>();

  protected PhpBaseRefactoringProcessor(Project project) {
    super(project);
  }

  public static void findNonCodeUsages(@NotNull PsiElement element,
                                       @NotNull String oldText,
                                       @NotNull String newText,
                                       @NotNull Collection<UsageInfo> usages,
                                       boolean searchInStringsAndComments,
                                       boolean searchForTextOccurrences) {
    // For example "\Foo\Bar" gives the short name "Bar", and the two differ, so the qualified-name
    // search is used; a name without a namespace goes straight to the plain text search.
    String oldShortName = PhpLangUtil.toShortName(oldText);
    if (!PhpLangUtil.equalsClassNames(oldShortName, oldText)) {
      findComplexNonCodeUsage(element, oldShortName, oldText, newText, usages, searchInStringsAndComments, searchForTextOccurrences);
    }
    else {
      TextOccurrencesUtil.findNonCodeUsages(element, oldText, searchInStringsAndComments, searchForTextOccurrences, newText, usages);
    }
  }

  /**
   * Searches non-code usages of a qualified name: the plain and the backslash-escaped forms are searched directly,
   * then occurrences of the short name are kept only where the text before them completes the full qualified name.
   */
  private static void findComplexNonCodeUsage(@NotNull PsiElement element,
                                              @NotNull String oldShortName,
                                              @NotNull String oldText,
                                              @NotNull String newText,
                                              @NotNull Collection<UsageInfo> usages,
                                              boolean searchInStringsAndComments,
                                              boolean searchForTextOccurrences) {
    // Text occurrences are turned off for the full-name searches; they are looked for only in the
    // short-name pass below, where each hit is checked against the full name.
    TextOccurrencesUtil.findNonCodeUsages(element, oldText, searchInStringsAndComments, false, newText, usages);

    // Backslashes are doubled, so "A\B\C" also matches "A\\B\\C" as it appears inside string
    // literals, and the replacement is escaped the same way.
    String oldTextEscaped = StringUtil.escapeBackSlashes(oldText);
    String newTextEscaped = StringUtil.escapeBackSlashes(newText);

    TextOccurrencesUtil.findNonCodeUsages(element, oldTextEscaped, searchInStringsAndComments, false, newTextEscaped, usages);

    // Number of characters that must precede a short-name hit to form the full name; for "A\B\C"
    // with short name "C" this is 4, and for the escaped "A\\B\\C" it is 6.
    int prefixLen = oldText.length() - oldShortName.length(),
      prefixEscapedLen = oldTextEscaped.length() - oldShortName.length();
    List<UsageInfo> shortNameUsages = new ArrayList<>();
    // Hits go into a separate list so that only those extended to a full qualified name reach
    // usages; bare short names are dropped.
    TextOccurrencesUtil.findNonCodeUsages(element, oldShortName, false, searchForTextOccurrences, newText, shortNameUsages);

    for (UsageInfo usage : shortNameUsages) {
      Segment segment = usage.getSegment();
      if (segment != null) {
        NonCodeUsageInfo newUsage = createNonCodeUsage(element, segment, usage, oldText, newText, prefixLen);
        if (newUsage != null) {
          usages.add(newUsage);
        }
        else {
          // A hit that is not preceded by the plain prefix is tried again against the escaped form
          // with its own prefix length.
          NonCodeUsageInfo newUsageEscaped =
            createNonCodeUsage(element, segment, usage, oldTextEscaped, newTextEscaped, prefixEscapedLen);
          if (newUsageEscaped != null) {
            usages.add(newUsageEscaped);
          }
        }
      }
    }
  }

  @Nullable
  private static NonCodeUsageInfo createNonCodeUsage(@NotNull PsiElement element,
                                                     @NotNull Segment segment,
                                                     @NotNull UsageInfo usage,
                                                     @NotNull String oldText,
                                                     @NotNull String newText,
                                                     int prefixLen) {
    // Moves the start back over the namespace prefix while keeping the end of the short-name hit,
    // so the usage covers the whole qualified name and newText replaces all of it.
    int startOffset = segment.getStartOffset() - prefixLen;
    // A negative start means the hit is too close to the file start for the prefix to fit, so it
    // cannot be the full name.
    if (startOffset >= 0) {
      PsiFile file = usage.getFile();
      if (file != null) {
        String oldFragment = file.getText().substring(startOffset, segment.getEndOffset());
        // Only an exact match of the extended text is accepted; a hit whose preceding text belongs
        // to another namespace yields null.
        if (StringUtil.equals(oldFragment, oldText)) {
          return NonCodeUsageInfo.create(file, startOffset, segment.getEndOffset(), element, newText);
        }
      }
    }
    return null;
  }

  /**
   * Performs the main refactoring.
   */
  protected abstract void performMainRefactoring(UsageInfo[] usages);

  /**
   * Activities to perform after the main refactoring and the renaming of non-code usages.
   */
  protected void performPostRefactoring(UsageInfo[] usages) {}

  /**
   * Subclasses return true to optimize imports even when the last-run reformat option has optimize
   * imports turned off.
   */
  protected boolean forceOptimizeImports() {
    return false;
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    performMainRefactoring(usages);
    // Runs after the main step and before performPostRefactoring, so the post step sees the
    // non-code text already rewritten.
    if (!myNonCodeUsageInfos.isEmpty()) {
      RenameUtil.renameNonCodeUsages(myProject, ContainerUtil.toArray(myNonCodeUsageInfos, new NonCodeUsageInfo[myNonCodeUsageInfos.size()]));
    }
    performPostRefactoring(usages);
  }

  protected void optimizeImports(@NotNull Collection<PsiFile> files) {
    optimizeImports(ContainerUtil.toArray(files, new PsiFile[files.size()]));
  }

  protected void optimizeImports(@NotNull PsiFile... files) {
    LastRunReformatCodeOptionsProvider settings = new LastRunReformatCodeOptionsProvider(PropertiesComponent.getInstance());
    // Import optimization runs only when forced by the subclass or when it was enabled the last
    // time reformat code was run.
    if (forceOptimizeImports() || settings.getLastOptimizeImports()) {
      List<Runnable> optimizers = new ArrayList<>();
      // First phase: under a cancellable progress, collects one runnable per valid, writable,
      // supported file; files that fail these checks are skipped.
      boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
        PhpImportOptimizer optimizer = new PhpImportOptimizer();
        for (PsiFile file : files) {
          if (file.isValid() && file.isWritable() && optimizer.supports(file)) {
            optimizers.add(optimizer.processFile(file));
          }
        }
      }, CodeInsightBundle.message("process.optimize.imports"), true, myProject);
      // A cancelled progress aborts the whole refactoring through ProcessCanceledException, so no
      // runnable from a partial pass is applied.
      if (!complete) {
        throw new ProcessCanceledException();
      }
      // Second phase: all collected changes are applied inside one write action.
      ApplicationManager.getApplication().runWriteAction(() -> {
        for (Runnable optimizer : optimizers) {
          optimizer.run();
        }
      });
    }
  }
}
