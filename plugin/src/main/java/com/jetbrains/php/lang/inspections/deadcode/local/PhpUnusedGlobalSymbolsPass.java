/*
 * Finds PHP global declarations in the open file that nothing in the project references and
 * highlights them as unused symbols with quick fixes. doCollectInformation takes the file's cached
 * candidate set, and collectUnusedSymbols drops candidates the dead-code tool suppresses.
 * searchForUnusedSymbols then pairs each element to report with the element to search, and
 * UnusedElementsData narrows those pairs in stages: implicit use or cache, then text-index
 * candidate files, then a reference search per file. Whatever remains is reported, and a null
 * reference is saved for it in PhpUnusedSymbolsCache. isSymbolUnused runs the same pipeline for a
 * single symbol.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorBase;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ex.QuickFixWrapper;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationPresentation;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedGlobalSymbolsPass extends TextEditorHighlightingPass {

  /**
   * Fixes offered when the declaration carries no custom doc tags; getFixes returns this shared
   * array as is in that case.
   */
  private static final LocalQuickFix[] FIXES = {PhpUnusedSymbolsInspection.QUICK_FIX};

  @NotNull
  private final PsiFile myFile;

  PhpUnusedGlobalSymbolsPass(@NotNull PsiFile file, @NotNull Document document) {
    super(file.getProject(), document);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    // Returning here skips the setHighlightersToEditor call below, so this pass sets no
    // highlighters for a file that is not inspected.
    if (!HighlightingLevelManager.getInstance(myProject).shouldInspect(myFile)) {
      return;
    }
    // The candidate set is stored on the file under DEFINITIONS_TO_PROCESS_KEY, and the provider
    // from getCachedSet rebuilds it only when the cached value is invalid.
    Set<PsiElement> candidates = CachedValuesManager.getCachedValue(myFile, PhpUnusedSymbolsInspection.DEFINITIONS_TO_PROCESS_KEY,
                                                                    PhpUnusedSymbolsInspection.getCachedSet(myFile));
    Collection<PsiElement> unusedSymbols = collectUnusedSymbols(myProject, myFile, candidates);
    // The whole file is the dirty range, so the highlighters set below cover the full text; the
    // fallback range from 0 to the text length is used when the file reports no range.
    TextRange dirtyScope = myFile.getTextRange();
    if (dirtyScope == null) {
      dirtyScope = new TextRange(0, myFile.getTextLength());
    }

    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(myProject, myFile);
    if (globalInspectionTool == null) {
      // collectUnusedSymbols already returns an empty list without the tool, but this keeps the
      // highlighter update below working on an empty list as well.
      unusedSymbols = Collections.emptyList();
    }

    List<HighlightInfo> infos = new ArrayList<>(unusedSymbols.size());
    HighlightSeverity severity = PhpUnusedSymbolsInspection.getPhpDeadCodeSeverity(myProject, myFile);
    // At INFORMATION severity no infos are built, yet the editor call below still runs with the
    // empty list for the whole file.
    if (severity != HighlightSeverity.INFORMATION) {
      convertUnusedSymbolsToHighlightInfo(unusedSymbols, severity, infos);
    }
    // Highlighters are pushed from this background step, which is why doApplyInformationToEditor
    // has nothing to do.
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument, dirtyScope.getStartOffset(), dirtyScope.getEndOffset(), infos, getId());
  }

  public static boolean isSymbolUnused(@NotNull PhpNamedElement symbol) {
    // The symbol counts as unused only if the full pipeline reports it, so this call also writes
    // found or null references into PhpUnusedSymbolsCache.
    return !collectUnusedSymbols(symbol.getProject(), symbol.getContainingFile(), Collections.singleton(symbol)).isEmpty();
  }

  @NotNull
  private static Collection<PsiElement> collectUnusedSymbols(@NotNull Project project,
                                                             @NotNull PsiFile file,
                                                             @NotNull Collection<? extends PsiElement> candidates) {
    PhpUnusedDeclarationInspection globalInspectionTool = PhpUnusedSymbolsInspection.getPhpDeadCodeGlobalTool(project, file);
    // With dead code disabled or no global tool, nothing is reported and no searching or caching
    // takes place.
    if (globalInspectionTool == null || !PhpUnusedSymbolsInspection.isDeadCodeEnabled(project, file)) {
      return Collections.emptyList();
    }

    // Suppressed candidates are removed before any search, so their references are never looked up
    // or cached.
    Collection<PsiElement> filteredCandidates = ContainerUtil.filter(candidates, candidate ->
      !isCandidateSuppressed(candidate, globalInspectionTool));
    return searchForUnusedSymbols(file, filteredCandidates);
  }

  @Override
  public void doApplyInformationToEditor() {
  }

  private void convertUnusedSymbolsToHighlightInfo(@NotNull Collection<? extends PsiElement> unusedSymbols, @NotNull HighlightSeverity severity,
                                                   @NotNull List<? super HighlightInfo> infos) {
    for (PsiElement unusedSymbol : unusedSymbols) {
      // registerProblem gives null unless the element is a VARIABLE or IDENTIFIER token inside a
      // PhpNamedElement; such elements are skipped without a highlight.
      PhpUnusedSymbolProblemDescriptor unused = registerProblem(unusedSymbol);
      if (unused == null) {
        continue;
      }
      final HighlightInfo.Builder info = HighlightInfo.newHighlightInfo(HighlightInfoType.UNUSED_SYMBOL).
        range(unused.myIdentifier).
        descriptionAndTooltip(unused.myMessage).
        severity(severity);
      // The descriptor exists only so QuickFixWrapper can turn each LocalQuickFix into an
      // IntentionAction bound to the identifier.
      ProblemDescriptor problemDescriptor = new ProblemDescriptorBase(unused.myIdentifier, unused.myIdentifier, unused.myMessage, null,
                                                                      ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false, null, false,
                                                                      false);
      HighlightDisplayKey toolKey = HighlightDisplayKey.find("PhpUnused");
      // Without the "PhpUnused" display key, the symbol gets no highlight at all, not a highlight
      // without fixes.
      if (toolKey == null) {
        continue;
      }
      for (LocalQuickFix quickFix : unused.myFixes) {
        final IntentionAction quickfix = QuickFixWrapper.wrap(problemDescriptor, quickFix);
        info.registerFix(quickfix, null, HighlightDisplayKey.getDisplayNameByKey(toolKey), null, toolKey);
      }
      final HighlightInfo highlightInfo = info.create();
      // The builder may return null, so only created infos are added.
      if (highlightInfo != null) {
        infos.add(highlightInfo);
      }
    }
  }

  @NotNull
  private static Collection<PsiElement> searchForUnusedSymbols(@NotNull PsiFile file,
                                                               @NotNull Collection<? extends PsiElement> candidates) {
    // The calls below must run in this order: each stage removes decided candidates from the
    // shared data, and the last one writes null references only for the candidates left over.
    UnusedElementsData unusedElementsData = new UnusedElementsData(file);
    // The visitor reports pairs of element to search and element to report; pairs with a null
    // report element are dropped in addProcessedCandidate.
    PhpUnusedSymbolsFilterVisitor inspectionVisitor = new PhpUnusedSymbolsFilterVisitor(unusedElementsData::addProcessedCandidate);
    for (PsiElement candidate : candidates) {
      candidate.accept(inspectionVisitor);
    }

    unusedElementsData.searchForCandidateReferencingFiles();
    unusedElementsData.searchInCandidateFiles();
    unusedElementsData.nullizeReferencesForRemainingCandidates();
    return unusedElementsData.getUnusedElementsToReport();
  }

  @Nullable
  private static String getNameToSearch(@NotNull PsiElement elementToSearch) {
    if (elementToSearch instanceof PhpNamedElement) {
      return ((PhpNamedElement)elementToSearch).getName();
    }
    else {
      // Non-named elements are logged as errors and yield a null name, which the caller treats as
      // used, so they are never reported.
      Logger.getInstance(PhpUnusedSymbolsFilterVisitor.class).error("Unknown element passed: " + elementToSearch.getClass().getSimpleName());
    }
    return null;
  }


  @Nullable
  private static GlobalSearchScope getScopeForSearch(@NotNull PsiElement elementToSearch) {
    Project project = elementToSearch.getProject();
    VirtualFile virtualFile = elementToSearch.getContainingFile().getVirtualFile();
    // Symbols without a virtual file, or located in a library or built-in library, get no scope;
    // the caller then counts them as used.
    if (virtualFile == null || ProjectRootManager.getInstance(project).getFileIndex().isInLibrary(virtualFile) ||
        PhpRefScopeUtil.isByBuiltInLibrary(virtualFile)) {
      return null;
    }
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    return PhpRefScopeUtil.getReferencesSearchScope(scope);
  }

  /**
   * Holds the highlighted identifier, the message built from the declaration's name, and the fixes
   * to attach.
   */
  private static class PhpUnusedSymbolProblemDescriptor {
    @NotNull
    public final PsiElement myIdentifier;
    @NotNull
    public final @NlsContexts.DetailedDescription String myMessage;
    public final @NotNull LocalQuickFix @NotNull [] myFixes;

    PhpUnusedSymbolProblemDescriptor(@NotNull PsiElement nameIdentifier,
                                     @NotNull @NlsContexts.DetailedDescription String message,
                                     @NotNull LocalQuickFix @NotNull ... fixes) {
      myIdentifier = nameIdentifier;
      myMessage = message;
      myFixes = fixes;
    }
  }


  @Nullable
  private static PhpUnusedSymbolProblemDescriptor registerProblem(@NotNull PsiElement element) {
    // Only name tokens are highlighted; the reported element has to be the identifier or variable
    // token, not the declaration itself.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER)) {
      return null;
    }

    final PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(element, PhpNamedElement.class);
    if (namedElement == null) {
      return null;
    }
    return new PhpUnusedSymbolProblemDescriptor(element, PhpBundle.message("inspection.group.unused.quickfix.message", namedElement.getName()),
                                                getFixes(namedElement));
  }

  /**
   * Quick fix that adds a doc tag to the project's suppressed annotations, so declarations
   * annotated with it are no longer reported, and then restarts highlighting.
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
      // The cast expects the project instance to be PhpEntryPointsManagerImpl, since only that
      // type exposes getSuppressedAnnotations.
      PhpEntryPointsManagerImpl manager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
      manager.getSuppressedAnnotations().add(myTagName);
      DaemonCodeAnalyzer.getInstance(project).restart(this);
    }

    @Override
    public boolean startInWriteAction() {
      // It changes the entry-points manager rather than the document, so it runs outside a write
      // action.
      return false;
    }

    @NotNull
    @Override
    public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview is plain text naming the tag, because applying the fix leaves the file
      // unchanged.
      return new IntentionPreviewInfo.Html(HtmlChunk.text(PhpBundle.message("suppress.unused.preview", myTagName)));
    }
  }

  private static @NotNull LocalQuickFix @NotNull [] getFixes(PhpNamedElement namedElement) {
    Collection<String> tags = PhpUnusedDeclarationPresentation.getCustomDocTags(namedElement);
    if (tags.isEmpty()) {
      return FIXES;
    }
    // At most 10 tag fixes are kept, and the generic fix is added after them; for example 12 tags
    // give 10 tag fixes plus QUICK_FIX, 11 in all.
    List<LocalQuickFix> fixes = tags.stream().map(PhpSuppressDocTagQuickFix::new).limit(10).collect(Collectors.toList());
    fixes.add(PhpUnusedSymbolsInspection.QUICK_FIX);
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  private static boolean isCandidateSuppressed(@NotNull PsiElement candidate,
                                               @NotNull PhpUnusedDeclarationInspection inspectionTool) {
    // A candidate is skipped if the tool suppresses it, if its visibility is not among the members
    // chosen for reporting, or if one of the tool's patterns accepts it.
    return inspectionTool.isSuppressedFor(candidate) ||
           !PhpUnusedDeclarationPresentation.compareVisibilities(candidate, inspectionTool.getMembersToReportPanel()) ||
           PhpUnusedDeclarationPresentation.acceptedByPatterns(candidate, inspectionTool);
  }

  /**
   * Search scope limited to files that the base scope contains and whose file type name is "Twig".
   */
  public static class TwigScope extends DelegatingGlobalSearchScope {
    public TwigScope(@NotNull GlobalSearchScope baseScope) {
      super(baseScope);
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      if (!super.contains(file)) {
        return false;
      }
      return file.getFileType().getName().equals("Twig");
    }
  }


  @Nullable
  public static String extractTwigShortName(PsiElement element) {
    Method method = ObjectUtils.tryCast(element, Method.class);
    if (method == null) {
      return null;
    }
    String methodName = method.getName();
    if (methodName.length() > 2 && methodName.startsWith("is")) {
      return StringUtil.decapitalize(methodName.substring(2));
    }
    else if (methodName.length() > 3 && (methodName.startsWith("get") || methodName.startsWith("has"))) {
      return StringUtil.decapitalize(methodName.substring(3));
    }
    return null;
  }

  /**
   * Working state for one search run; processedCandidates keeps only the undecided pairs, keyed by
   * element to report and mapped to element to search.
   */
  private static class UnusedElementsData {
    @NotNull
    private final BidirectionalMap<PsiElement, PsiElement> processedCandidates;
    @NotNull
    private final MultiMap<VirtualFile, PsiElement> candidateReferencingFiles;
    @NotNull
    private final Set<PsiElement> definitelyUnusedElementsToReport;

    @NotNull
    private final PsiFile myFile;

    UnusedElementsData(@NotNull PsiFile baseFile) {
      processedCandidates = new BidirectionalMap<>();
      candidateReferencingFiles = MultiMap.create();
      definitelyUnusedElementsToReport = new HashSet<>();
      myFile = baseFile;
    }

    private void addProcessedCandidate(@NotNull PsiElement elementToSearch, @Nullable PsiElement elementToReport) {
      if (elementToReport != null) {
        // A repeated report element replaces the earlier search element for that key.
        processedCandidates.put(elementToReport, elementToSearch);
      }
    }


    private void searchForCandidateReferencingFiles() {
      Set<PsiElement> definitelyUsedElementsToReport = new HashSet<>();
      for (Map.Entry<PsiElement, PsiElement> elementEntry : processedCandidates.entrySet()) {
        PsiElement elementToReport = elementEntry.getKey();
        PsiElement elementToSearch = elementEntry.getValue();
        // YES or NO decides the pair at once; any other state goes on to the text search.
        ThreeState isUsed = PhpUnusedSymbolsCache.isUsedImplicitlyOrFromCache(elementToSearch);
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
        if (scope == null || name == null) {
          // Without a scope or name the symbol cannot be searched, so it is counted as used and
          // never reported.
          definitelyUsedElementsToReport.add(elementToReport);
          continue;
        }
        processCandidatesFilesForText(name, elementToSearch, elementToReport, scope, definitelyUsedElementsToReport);
        // Getter-style methods are also searched by their short name, but only in Twig files,
        // since templates can refer to them that way.
        String twigShortName = extractTwigShortName(elementToSearch);
        if (StringUtil.isNotEmpty(twigShortName)) {
          TwigScope twigScope = new TwigScope(scope);
          processCandidatesFilesForText(twigShortName, elementToSearch, elementToReport, twigScope, definitelyUsedElementsToReport);
        }
      }
      // Removal happens after the loop so processedCandidates is not changed while its entries are
      // being iterated.
      removeCandidateElementsToProcess(definitelyUnusedElementsToReport);
      removeCandidateElementsToProcess(definitelyUsedElementsToReport);
    }

    private void processCandidatesFilesForText(String text,
                                               PsiElement elementToSearch,
                                               PsiElement elementToReport,
                                               GlobalSearchScope scope,
                                               Set<PsiElement> definitelyUsedElementsToReport) {
      PsiSearchHelper helper = PsiSearchHelper.getInstance(myFile.getProject());
      // Names with too many occurrences are counted as used rather than searched, so such symbols
      // are never reported.
      if (helper.isCheapEnoughToSearch(text, scope, myFile) == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
        definitelyUsedElementsToReport.add(elementToReport);
      }
      else {
        // search in every usage context
        helper.processCandidateFilesForText(scope,
                                            UsageSearchContext.ANY,
                                            true, text,
                                            virtualFile -> {
                                              candidateReferencingFiles.putValue(virtualFile, elementToSearch);
                                              return true;
                                            });
      }
    }

    private void removeCandidateElementsToProcess(@Nullable Collection<PsiElement> elementsToReport) {
      if (elementsToReport != null) {
        // Removes by report key; elements already removed leave the map unchanged.
        elementsToReport.forEach(processedCandidates::remove);
      }
    }

    private void searchInCandidateFiles() {
      PsiManager manager = myFile.getManager();
      for (Map.Entry<VirtualFile, Collection<PsiElement>> entry : candidateReferencingFiles.entrySet()) {
        Collection<PsiElement> elementsToSearch = entry.getValue();
        // retainAll drops elements decided earlier, including those resolved in files handled
        // earlier in this loop, because searchAndCacheReferences removes them from
        // processedCandidates.
        elementsToSearch.retainAll(processedCandidates.values());
        if (elementsToSearch.isEmpty()) {
          continue;
        }
        PsiFile candidateReferencingFile = manager.findFile(entry.getKey());
        if (candidateReferencingFile != null) {
          searchAndCacheReferences(elementsToSearch, candidateReferencingFile);
        }
      }
    }

    private void searchAndCacheReferences(@NotNull Collection<? extends PsiElement> elementsToSearch, @NotNull PsiFile psiFile) {
      GlobalSearchScope fileScope = GlobalSearchScope.fileScope(psiFile);
      for (PsiElement elementToSearch : elementsToSearch) {
        // One reference in this file is enough: it is cached, and every report element mapped to
        // this searched element is removed as used.
        PsiReference reference = PhpUnusedSymbolsCache.findAnyReference(elementToSearch, fileScope);
        if (reference != null) {
          PhpUnusedSymbolsCache.saveFoundReference(reference, elementToSearch);
          removeCandidateElementsToProcess(processedCandidates.getKeysByValue(elementToSearch));
        }
      }
    }

    @NotNull
    private Collection<PsiElement> getUnusedElementsToReport() {
      Collection<PsiElement> unusedElements = new ArrayList<>();
      // Elements found unused in the cache come first, followed by the undecided ones for which no
      // file held a reference.
      unusedElements.addAll(definitelyUnusedElementsToReport);
      unusedElements.addAll(processedCandidates.keySet());
      return unusedElements;
    }

    private void nullizeReferencesForRemainingCandidates() {
      for (PsiElement elementToSearch : processedCandidates.values()) {
        // Saves a null reference for each searched element still undecided after all candidate
        // files, so it runs after searchInCandidateFiles.
        PhpUnusedSymbolsCache.saveFoundReference(null, elementToSearch);
      }
    }
  }
}
