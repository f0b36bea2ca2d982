/*
 * Finds a block of the function that holds the problem element and extracts it into a new method.
 * First, a cancellable modal progress collects candidate blocks, optionally narrowed by the
 * filter, and the first candidate decides whether anything is offered. Outside tests, up to ten
 * candidates go into a popup at the top right of the editor, where the user picks one. In unit
 * test mode, the first candidate is extracted directly. Cancellation, finding no candidates and
 * showing the popup are each logged with the elapsed time since `runFix` began.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.architecture.complexityMetrics.PhpArchitectureBundle;
import com.jetbrains.php.architecture.complexityMetrics.inspections.method.PhpComplexFunctionInspection;
import com.jetbrains.php.architecture.complexityMetrics.ui.PhpExtractFunctionPanel;
import com.jetbrains.php.architecture.complexityMetrics.ui.PhpExtractMethodCandidateWithUsageAdapter;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodQuickfix extends PhpQuickFixBase {
  @NlsSafe
  public static final String EXTRACTED = "extracted";

  /**
   * Passed unchanged to the candidate generator; the no-argument constructor and `INSTANCE` pass
   * null here.
   */
  @Nullable
  private final Condition<? super PhpExtractMethodBlockCodeFragment> myFilter;

  public static final PhpExtractMethodQuickfix INSTANCE = new PhpExtractMethodQuickfix();

  public PhpExtractMethodQuickfix() {
    this(null);
  }

  public PhpExtractMethodQuickfix(@Nullable Condition<? super PhpExtractMethodBlockCodeFragment> filter) {
    myFilter = filter;
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return PhpArchitectureBundle.message("quickfix.php.extract.method");
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The assert expects the inspection to register problems only on elements inside a function.
    Function function = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), Function.class);
    assert function != null;
    runFix(function);
  }

  @Override
  public boolean availableInBatchMode() {
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // No preview is possible: which block gets extracted is only known after the user picks it.
    return IntentionPreviewInfo.EMPTY;
  }
  /**
   * Entry point shared by `applyFix`, and callable on its own with any function. Nothing happens
   * if the function's file is read-only, or if no open editor shows the chosen candidate.
   */
  public void runFix(@NotNull Function function) {
    // Nanosecond start time; every logged duration below is measured from it.
    long startTime = System.nanoTime();
    Project project = function.getProject();
    // True only when the file can be written to; otherwise the whole search is skipped.
    if (CommonRefactoringUtil.checkReadOnlyStatus(function)) {
      Ref<PhpExtractMethodBlockCodeFragment> candidateRef = new Ref<>();
      List<PhpExtractMethodCandidate> candidates = new ArrayList<>();

      // The lambda fills `candidates` and `candidateRef` from a background thread; the call
      // returns false when the user cancels.
      boolean successful = ProgressManager
        .getInstance().runProcessWithProgressSynchronously(() -> {
          // The generator walks PSI, which must be read under a read action.
          ApplicationManager.getApplication().runReadAction(() -> {
            var functionBlockCandidatesGenerator = new PhpFunctionBlockCandidatesGenerator(function);
            candidates.addAll(functionBlockCandidatesGenerator.getCandidates(myFilter));
          });

          // Candidates keep the generator's order, so the first one is treated as the best; on an
          // empty list `candidateRef` stays null.
          var firstCandidate = ContainerUtil.getFirstItem(candidates);
          if (firstCandidate != null) {
            candidateRef.set(firstCandidate.getFragment());
          }
        }, PhpArchitectureBundle.message("progress.title.finding.the.best.candidate"), true,
                             project);

      // A cancellation is logged and returns early, so nothing below is shown.
      if (!successful) {
        PhpExtractFunctionFixLogger.SEARCH_CANCELLED.log(PhpComplexFunctionInspection.getNumberOfLines(function),
                                                         PhpExtractFunctionFixLogger.durationInMillis(startTime));
        return;
      }

      if (!candidateRef.isNull()) {
        // The editor is looked up from the first candidate's start statement; if none is open, the
        // fix ends silently.
        Editor editor = PsiEditorUtil.findEditor(candidateRef.get().getStartStatement());
        if (editor != null) {
          if (!ApplicationManager.getApplication().isUnitTestMode()) {
            // Each of the top candidates is wrapped with a usage adapter on its start statement,
            // for the panel's table.
            var functionCandidates = new ArrayList<>(ContainerUtil.map(getTop10Fragments(candidates),
                                                                       e -> new PhpExtractMethodCandidateWithUsageAdapter(
                                                                         e, new UsageInfo2UsageAdapter(
                                                                         new UsageInfo(e.getStartStatement())))));
            showFragmentSelector(project, function, functionCandidates, editor, startTime);
          }
          else {
            // Tests skip the popup and extract the first candidate with the batch-mode handler.
            var handler = new PhpExtractMethodHandlerForBatchMode(project);
            handler.extractFromBlock(function.getProject(), editor, candidateRef.get(), false, false);
          }
        }
      }
      else {
        // The empty result is logged with its duration, and an error hint is shown anchored on the
        // function.
        PhpExtractFunctionFixLogger.UNABLE_TO_FIND_CANDIDATES.log(PhpExtractFunctionFixLogger.durationInMillis(startTime));
        showErrorMessage(
          project,
          PhpArchitectureBundle.message(
            "quickfix.php.extract.method.hint.text.unable.to.find.extract.method.candidates"),
          function);
      }
    }
  }

  @NotNull
  private static List<PhpExtractMethodCandidate> getTop10Fragments(List<PhpExtractMethodCandidate> filteredFragments) {
    var subList = filteredFragments.size() > 10 ? filteredFragments.subList(0, 10) : filteredFragments;
    return subList;
  }

  private static void showFragmentSelector(@NotNull Project project, @NotNull Function function,
                                           @NotNull ArrayList<PhpExtractMethodCandidateWithUsageAdapter> filteredFragments,
                                           @NotNull Editor editor, long startTime) {
    // The highlighter is shared with the panel through this reference; closing the popup takes it
    // out with `getAndSet(null)` and removes its highlight.
    AtomicReference<ScopeHighlighter> highlighter = new AtomicReference<>(new ScopeHighlighter(editor));
    PhpExtractFunctionPanel functionPanel =
      new PhpExtractFunctionPanel(project, function, editor, filteredFragments, highlighter);

    var functionCandidatePanel = functionPanel.createPanel();
    // The 500 px minimum width matches the 500 px offset used to place the popup.
    functionCandidatePanel.setMinimumSize(new Dimension(500, 130));
    functionCandidatePanel.setBorder(JBUI.Borders.empty());


    final ComponentPopupBuilder componentPopupBuilder =
      JBPopupFactory.getInstance().createComponentPopupBuilder(functionCandidatePanel, functionPanel.getMyExtractFunctionsCandidateTable())
        .setRequestFocus(true)
        .setMovable(true)
        .setTitle(PhpArchitectureBundle.message("extract.class.popup.title.code.to.extract"));

    JComponent contentComponent = editor.getContentComponent();
    final JBPopup popup = componentPopupBuilder.createPopup();
    // Hands the popup to the panel so the panel can work with it after a choice.
    functionPanel.setDelegatePopup(popup);

    popup.addListener(new JBPopupListener() {
      @Override
      public void onClosed(@NotNull LightweightWindowEvent event) {
        highlighter.getAndSet(null).dropHighlight();
      }
    });

    // place the popup at the top right corner of the visible editor area
    final Rectangle visibleRect = contentComponent.getVisibleRect();
    // With a visible area at x=100, width=1200, the popup's left edge lands at 800 and its top at
    // the visible top.
    final Point point = new Point(visibleRect.x + visibleRect.width - 500, visibleRect.y);
    popup.show(new RelativePoint(contentComponent, point));
    // Logs how many candidates were offered and the milliseconds since `startTime`.
    PhpExtractFunctionFixLogger.POPUP_SHOWN.log(filteredFragments.size(), PhpExtractFunctionFixLogger.durationInMillis(startTime));
    functionPanel.getMyExtractFunctionsCandidateTable().requestFocus();
  }

  public static boolean isBlockValid(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    // `validateBlockFragment` reports problems as a non-null value, so null means the fragment can
    // be extracted.
    return PhpExtractMethodHandler.validateBlockFragment(fragment) == null;
  }
}
