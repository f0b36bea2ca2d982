/*
 * Finds global PHP declarations in the edited file that nothing references, and highlights them as
 * an editor highlighting pass. doCollectInformation takes a cached per-file set of candidate
 * declarations and drops suppressed, hidden-visibility and pattern-matched ones.
 * UnusedElementsData then narrows the rest in three stages: cached or implicit-use verdicts, a
 * text search for files mentioning each name, and a reference search inside only those files.
 * Survivors get a cached null reference and are stored in myUnusedSymbols, which
 * doCollectInformation fills and doApplyInformationToEditor later reads. That second step turns
 * them into highlights with quick fixes and replaces this pass's highlighters in the dirty range.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager;
import com.intellij.codeInsight.daemon.impl.quickfix.QuickFixAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAsIntentionAdapter;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsContexts.DetailedDescription;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.LocalQuickFix.EMPTY_ARRAY;
import static com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation.acceptedByPatterns;
import static com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation.compareVisibilities;
import static com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsCache.saveFoundReference;
import static com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsInspection.DEFINITIONS_TO_PROCESS_KEY;
import static com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsInspection.getCachedSet;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.VARIABLE;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public class PhpUnusedGlobalSymbolsPass extends TextEditorHighlightingPass {
  /**
   * Fix set used when a declaration carries no custom doc tags, so those elements share one array
   * instead of building a new one.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpUnusedSymbolsInspection.QUICK_FIX};
  private final @NotNull PsiFile myFile;
  /**
   * Elements to highlight, expected to be identifier or variable tokens; filled during collection
   * and read when highlights are applied.
   */
  private final @NotNull List<PsiElement> myUnusedSymbols = new SmartList<>();

  PhpUnusedGlobalSymbolsPass(@NotNull PsiFile file, @NotNull Document document) {
    super(file.getProject(), document);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Returning here leaves myUnusedSymbols empty, so the apply step has no highlights to add for
    // this file.
    if (!HighlightingLevelManager.getInstance(myProject).shouldInspect(myFile)) return;

    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(myProject, myFile);
    // Both the global dead-code tool and the enabled flag are required; if either is missing, no
    // search is done.
    if (globalInspectionTool == null || !PhpUnusedSymbolsInspection.isDeadCodeEnabled(myProject, myFile)) {
      return;
    }

    searchForUnusedSymbols(myFile, myUnusedSymbols, globalInspectionTool);
  }

  @Override
  public void doApplyInformationToEditor() {
    TextRange dirtyScope = getDirtyScope();
    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(myProject, myFile);
    // A null dirty scope means no part of the document is marked dirty for this pass, so no
    // highlighters are updated.
    if (globalInspectionTool == null || dirtyScope == null) {
      return;
    }
    List<HighlightInfo> infos = new ArrayList<>(myUnusedSymbols.size());
    HighlightSeverity severity = PhpUnusedSymbolsInspection.getPhpDeadCodeSeverity(myProject, myFile);
    // At INFORMATION severity no infos are built, but the call below still runs with an empty
    // list, which removes this pass's earlier highlights in the dirty range.
    if (severity != HighlightSeverity.INFORMATION) {
      convertUnusedSymbolsToHighlightInfo(severity, infos);
    }
    // Only highlighters tagged with this pass id inside the dirty range are replaced, so other
    // passes' highlights stay put.
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, dirtyScope.getStartOffset(), dirtyScope.getEndOffset(),
                                                   infos, getColorsScheme(), getId());
  }

  /**
   * An element is dropped silently when registerProblem rejects it, when no HighlightInfo is
   * created, or when a ProblemDescriptor or the PhpUnused display key can't be found. Fixes are
   * attached only after all of these succeed, so every added info has its fixes.
   */
  private void convertUnusedSymbolsToHighlightInfo(@NotNull HighlightSeverity severity, @NotNull List<? super HighlightInfo> infos) {
    for (PsiElement unusedSymbol : myUnusedSymbols) {
      PhpUnusedSymbolProblemDescriptor unused = registerProblem(unusedSymbol);
      if (unused == null) continue;
      HighlightInfo info = HighlightInfo.newHighlightInfo(HighlightInfoType.UNUSED_SYMBOL)
        .range(unused.myIdentifier)
        .descriptionAndTooltip(unused.myMessage)
        .severity(severity).create();
      if (info == null) continue;
      ProblemDescriptor problemDescriptor = ProblemDescriptorUtil.toProblemDescriptor(myFile, info);
      final HighlightDisplayKey toolKey = HighlightDisplayKey.find("PhpUnused");
      if (problemDescriptor == null || toolKey == null) continue;
      for (LocalQuickFix quickFix : unused.myFixes) {
        QuickFixAction.registerQuickFixAction(info, new LocalQuickFixAsIntentionAdapter(quickFix, problemDescriptor), toolKey);
      }
      infos.add(info);
    }
  }

  private @Nullable TextRange getDirtyScope() {
    // Asks the daemon's file status map for the range of this document still dirty for this pass
    // id.
    return DaemonCodeAnalyzerEx.getInstanceEx(myProject).getFileStatusMap().getFileDirtyScope(myDocument, getId());
  }

  private static void searchForUnusedSymbols(@NotNull PsiFile file, @NotNull List<PsiElement> outUnusedSymbols,
                                             @NotNull PhpUnusedDeclarationInspection inspectionTool) {

    // Candidates come from a value cached on the file under DEFINITIONS_TO_PROCESS_KEY;
    // getCachedSet supplies the provider used when it has to be computed.
    Set<PsiElement> candidates = CachedValuesManager.getCachedValue(file, DEFINITIONS_TO_PROCESS_KEY, getCachedSet(file));
    UnusedElementsData unusedElementsData = new UnusedElementsData(file);
    // The visitor calls addProcessedCandidate with the element whose name is searched and the
    // element to highlight, which may differ.
    PhpUnusedSymbolsFilterVisitor inspectionVisitor =
      new PhpUnusedSymbolsFilterVisitor(unusedElementsData::addProcessedCandidate);

    for (PsiElement candidate : candidates) {
      // Skipped candidates are suppressed, have a visibility not selected in the tool's members
      // panel, or match the tool's exclusion patterns; none of them is ever reported.
      if (inspectionTool.isSuppressedFor(candidate) ||
          !compareVisibilities(candidate, inspectionTool.getMembersToReportPanel()) ||
          acceptedByPatterns(candidate, inspectionTool)) continue;
      candidate.accept(inspectionVisitor);
    }

    // Order matters: the first step settles cached verdicts and gathers files, the second removes
    // candidates with a found reference, the third caches null for the rest, and only then are the
    // rest reported.
    unusedElementsData.searchForCandidateReferencingFiles();
    unusedElementsData.searchInCandidateFiles();
    unusedElementsData.nullizeReferencesForRemainingCandidates();
    unusedElementsData.fillElementsToReport(outUnusedSymbols);
  }

  /**
   * A null result makes the caller treat the candidate as used, so an unexpected element type is
   * logged but never reported.
   */
  private static @Nullable String getNameToSearch(@NotNull PsiElement elementToSearch) {
    if (elementToSearch instanceof PhpNamedElement namedElement) {
      return namedElement.getName();
    }
    else {
      Logger.getInstance(PhpUnusedSymbolsFilterVisitor.class).error("Unknown element passed: " + elementToSearch.getClass().getSimpleName());
      return null;
    }
  }

  private static @Nullable GlobalSearchScope getScopeForSearch(@NotNull PsiElement elementToSearch) {
    final Project project = elementToSearch.getProject();

    VirtualFile virtualFile = elementToSearch.getContainingFile().getVirtualFile();
    // Declarations in library or built-in library files, or without a virtual file, get no scope
    // and so are treated as used.
    boolean canProcess = virtualFile != null &&
                         !ProjectRootManager.getInstance(project).getFileIndex().isInLibrary(virtualFile) &&
                         !PhpRefScopeUtil.isByBuiltInLibrary(virtualFile);

    if (!canProcess) {
      return null;
    }

    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    // Starts from the whole project plus libraries and lets PhpRefScopeUtil narrow it to the scope
    // used for reference searches.
    return PhpRefScopeUtil.getReferencesSearchScope(scope);
  }

  private static @Nullable PhpUnusedSymbolProblemDescriptor registerProblem(@NotNull PsiElement element) {
    // Only VARIABLE or IDENTIFIER tokens get a descriptor; the nearest PhpNamedElement ancestor
    // supplies the name shown in the message and the doc tags for the fixes.
    if (!isOfType(element, VARIABLE, IDENTIFIER)) return null;

    PhpNamedElement namedElement = getParentByCondition(element, PhpNamedElement.INSTANCEOF);
    if (namedElement == null) return null;

    return new PhpUnusedSymbolProblemDescriptor(element, PhpBundle.message("inspection.group.unused.quickfix.message",
                                                                           PhpPresentationUtil.getPresentation(namedElement)
                                                                             .getPresentableText()), getFixes(namedElement));
  }

  /**
   * Each custom doc tag yields a fix that suppresses reports for that tag, capped at 10, and the
   * generic fix is always appended last. For example, three tags give four fixes and fifteen tags
   * give eleven.
   */
  private static LocalQuickFix @NotNull [] getFixes(PhpNamedElement namedElement) {
    Collection<String> tags = PhpUnusedDeclarationPresentation.getCustomDocTags(namedElement);
    if (tags.isEmpty()) {
      return FIXES;
    }
    List<LocalQuickFix> fixes = tags.stream()
      .map(PhpSuppressDocTagQuickFix::new)
      .limit(10)
      .collect(Collectors.toList());
    fixes.add(PhpUnusedSymbolsInspection.QUICK_FIX);
    return fixes.toArray(EMPTY_ARRAY);
  }

  /**
   * Carries what one highlight needs: the token whose range is marked, the message, and the fixes
   * to register.
   */
  private static class PhpUnusedSymbolProblemDescriptor {
    @NotNull
    public final PsiElement myIdentifier;
    @NotNull
    public final @DetailedDescription String myMessage;
    public final LocalQuickFix @NotNull [] myFixes;

    PhpUnusedSymbolProblemDescriptor(@NotNull PsiElement nameIdentifier,
                                     @NotNull @DetailedDescription String message,
                                     LocalQuickFix @NotNull ... fixes) {

      myIdentifier = nameIdentifier;
      myMessage = message;
      myFixes = fixes;
    }
  }

  private static class UnusedElementsData {
    /**
     * Maps element to report → element to search. The reverse lookup lets one found reference
     * remove every report element tied to the same searched element. Entries are removed as they
     * are decided, so whatever is left at the end is unused.
     */
    @NotNull
    private final BidirectionalMap<PsiElement, PsiElement> processedCandidates;
    /**
     * Each file whose text contains a candidate's name, mapped to the searched elements with that
     * name.
     */
    @NotNull
    private final MultiMap<VirtualFile, PsiElement> candidateReferencingFiles;
    /**
     * Elements the cache or implicit-use check already marked unused; they skip the search and are
     * reported directly.
     */
    @NotNull
    private final Set<PsiElement> definitelyUnusedElementsToReport;
    private final @NotNull PsiFile myFile;

    UnusedElementsData(@NotNull PsiFile baseFile) {
      processedCandidates = new BidirectionalMap<>();
      candidateReferencingFiles = MultiMap.create();
      definitelyUnusedElementsToReport = new HashSet<>();
      myFile = baseFile;
    }

    /**
     * A null report element means there is nothing to highlight, so the candidate is never
     * tracked; a repeated report element replaces its earlier searched element.
     */
    private void addProcessedCandidate(@NotNull PsiElement elementToSearch, @Nullable PsiElement elementToReport) {
      if (elementToReport != null) {
        processedCandidates.put(elementToReport, elementToSearch);
      }
    }

    // Optimization - searches for files containing text occurrences of names of target elements
    private void searchForCandidateReferencingFiles() {
      // Used elements are removed only after the loop, so processedCandidates is not changed while
      // its entries are being iterated.
      Set<PsiElement> definitelyUsedElementsToReport = new HashSet<>();

      PsiSearchHelper helper = PsiSearchHelper.getInstance(myFile.getProject());
      for (Entry<PsiElement, PsiElement> elementEntry : processedCandidates.entrySet()) {
        PsiElement elementToReport = elementEntry.getKey();
        PsiElement elementToSearch = elementEntry.getValue();

        ThreeState isUsed = PhpUnusedSymbolsCache.isUsedImplicitlyOrFromCache(elementToSearch);
        // YES and NO settle the element without searching; any other state falls through to the
        // text search.
        if (isUsed == ThreeState.YES || isUsed == ThreeState.NO) {
          if (isUsed == ThreeState.YES) {
            definitelyUsedElementsToReport.add(elementToReport);
          }
          else {
            definitelyUnusedElementsToReport.add(elementToReport);
          }
          continue;
        }

        GlobalSearchScope scope = getScopeForSearch(elementToSearch);
        String name = getNameToSearch(elementToSearch);
        // Without a scope or a name, or when the name occurs too often to search cheaply, the
        // element is treated as used, so nothing is reported on doubt.
        if (scope == null ||
            name == null ||
            helper.isCheapEnoughToSearch(name, scope, myFile, null) == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
          definitelyUsedElementsToReport.add(elementToReport);
          continue;
        }

        // Every file whose text contains the name in any context, case-sensitively, records this
        // element; returning true keeps the enumeration going.
        helper.processCandidateFilesForText(scope, UsageSearchContext.ANY, true, name,
                                            file -> {
                                              candidateReferencingFiles.putValue(file, elementToSearch);
                                              return true;
                                            });
      }

      // After both removals, processedCandidates holds only the elements still waiting on a
      // reference search.
      removeCandidateElementsToProcess(definitelyUnusedElementsToReport);
      removeCandidateElementsToProcess(definitelyUsedElementsToReport);
    }

    private void removeCandidateElementsToProcess(@Nullable Collection<PsiElement> elementsToReport) {
      if (elementsToReport != null) {
        // Removes by key, that is, by report element.
        elementsToReport.forEach(processedCandidates::remove);
      }
    }

    private void searchInCandidateFiles() {
      PsiManager manager = myFile.getManager();
      for (Entry<VirtualFile, Collection<PsiElement>> entry : candidateReferencingFiles.entrySet()) {
        Collection<PsiElement> elementsToSearch = entry.getValue();
        // Drops elements already resolved by a reference found in an earlier file, so each element
        // is searched only until one reference turns up.
        elementsToSearch.retainAll(processedCandidates.values());
        if (elementsToSearch.isEmpty()) continue;

        // If a file has no PSI, its elements stay unresolved and end up reported unless another
        // file resolves them.
        PsiFile candidateReferencingFile = manager.findFile(entry.getKey());
        if (candidateReferencingFile == null) continue;
        searchAndCacheReferences(elementsToSearch, candidateReferencingFile);
      }
    }

    private void searchAndCacheReferences(@NotNull Collection<PsiElement> elementsToSearch, @NotNull PsiFile psiFile) {
      GlobalSearchScope fileScope = GlobalSearchScope.fileScope(psiFile);

      for (PsiElement elementToSearch : elementsToSearch) {
        // One reference is enough to prove use; it is cached, and every report element mapped to
        // this searched element stops being a candidate.
        PsiReference reference = PhpUnusedSymbolsCache.findAnyReference(elementToSearch, fileScope);
        if (reference != null) {
          saveFoundReference(reference, elementToSearch);
          removeCandidateElementsToProcess(processedCandidates.getKeysByValue(elementToSearch));
        }
      }
    }

    /**
     * The report is the union of cache-decided unused elements and candidates whose search found
     * no reference.
     */
    private void fillElementsToReport(@NotNull Collection<PsiElement> outElementsToReport) {
      outElementsToReport.addAll(definitelyUnusedElementsToReport);
      outElementsToReport.addAll(processedCandidates.keySet());
    }

    // Those references were not found, so we definitely can cache NULL reference for them
    private void nullizeReferencesForRemainingCandidates() {
      // Elements settled from the cache were removed earlier, so only freshly searched ones get
      // their null written here.
      for (PsiElement elementToSearch : processedCandidates.values()) {
        saveFoundReference(null, elementToSearch);
      }
    }
  }

  /**
   * Lets the user stop reporting declarations annotated with a given doc tag by adding that tag to
   * the project's suppressed annotations.
   */
  private static final class PhpSuppressDocTagQuickFix implements LocalQuickFix {
    private final String myTagName;

    private PhpSuppressDocTagQuickFix(String tagName) {
      myTagName = tagName;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("suppress.if.annotated.by.tag", myTagName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast to the implementation class is what gives access to the mutable
      // suppressed-annotation set.
      PhpEntryPointsManagerImpl manager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
      manager.getSuppressedAnnotations().add(myTagName);
      // Restarting the daemon reruns highlighting, so the new suppression takes effect in open
      // files.
      DaemonCodeAnalyzer.getInstance(project).restart();
    }

    @Override
    public boolean startInWriteAction() {
      // The fix changes project settings rather than PSI, and returning false means it does not
      // start in a write action.
      return false;
    }
  }
}
