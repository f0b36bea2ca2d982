/*
 * Offers a quick fix that proposes extracting part of a PHP function into a new method. runFix
 * collects candidate statement ranges from PhpFunctionBlockCandidatesGenerator under a cancelable
 * progress and a read action, keeps those passing isBlockValid and the optional filter, and sorts
 * them so the preferred candidate comes first. Outside unit tests, the first ten are shown in a
 * popup that highlights each entry as it is selected and hands the chosen one to
 * PhpExtractMethodHandlerWithDialog. In unit test mode, the top candidate is extracted directly
 * through PhpExtractMethodHandlerForBatchMode. Cancelling the popup moves the caret back to the
 * function.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.SlowOperations;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.architecture.complexityMetrics.PhpArchitectureBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodExpressionCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodQuickfix extends PhpQuickFixBase {
  /**
   * Fallback name shown after the arrow in popup rows when no method name can be suggested for the
   * candidate.
   */
  @NlsSafe public static final String EXTRACTED = "extracted";
  /**
   * Optional extra condition combined with isBlockValid; when null, isBlockValid alone decides
   * which candidates are kept.
   */
  @Nullable private final Condition<? super PhpExtractMethodBlockCodeFragment> myFilter;
  /**
   * Shared instance with no extra filter.
   */
  public static final PhpExtractMethodQuickfix INSTANCE = new PhpExtractMethodQuickfix();

  public PhpExtractMethodQuickfix() {
    this(null);
  }


  public PhpExtractMethodQuickfix(@Nullable Condition<? super PhpExtractMethodBlockCodeFragment> filter) {
    myFilter = filter;
  }

  @Override
  @IntentionFamilyName
  @NotNull
  public String getFamilyName() {
    return PhpArchitectureBundle.message("quickfix.php.extract.method");
  }

  @Override
  public boolean startInWriteAction() {
    // The fix shows a modal progress and a popup before anything is edited, so it must not start
    // inside a write action; the change happens only once a fragment is chosen.
    return false;
  }

  @Override
  public boolean availableInBatchMode() {
    // Outside tests, each run needs the user to pick a fragment in a popup, so the fix is not
    // offered in batch mode.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The reported element must sit inside a function; the assert states that precondition.
    Function function = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), Function.INSTANCEOF);
    assert function != null;
    runFix(function);
  }

  public void runFix(@NotNull Function function) {
    Project project = function.getProject();

    // Stops if the function's file cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(function)) return;


    Ref<PhpExtractMethodBlockCodeFragment> candidateRef = new Ref<>();

    List<PhpExtractMethodCandidate> filteredFragments = new ArrayList<>();

    // Returns false when the user cancels the progress, in which case nothing is shown or changed.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      // PSI is read from the progress thread here, so candidate generation, filtering and sorting
      // need a read action.
      ApplicationManager.getApplication().runReadAction(() -> {

        PhpFunctionBlockCandidatesGenerator functionBlockCandidatesGenerator = new PhpFunctionBlockCandidatesGenerator(function);

        filteredFragments.addAll(filterCandidates(functionBlockCandidatesGenerator));

        sortCandidates(filteredFragments);
      });

      // After sorting, the first item is the best candidate, or null when nothing passed the
      // filter.
      candidateRef.set(ContainerUtil.getFirstItem(filteredFragments));
    }, PhpArchitectureBundle.message("progress.title.finding.the.best.candidate"), true, project)) {
      return;
    }


    if (!candidateRef.isNull()) {
      // Nothing happens if the candidate's file has no open editor.
      Editor editor = PsiEditorUtil.findEditor(candidateRef.get().getStartStatement());
      if (editor != null) {
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          showFragmentSelector(project, function, getTop10Fragments(filteredFragments), editor);
        }
        else {
          // Tests cannot drive the popup, so the top candidate is extracted directly.
          PhpExtractMethodHandlerForBatchMode extractHandlerForBatchMode = new PhpExtractMethodHandlerForBatchMode(project);
          extractHandlerForBatchMode.extractFromBlock(function.getProject(), editor, candidateRef.get(), false);
        }
      }
    }
    else {
      showErrorMessage(project, PhpArchitectureBundle.message(
        "quickfix.php.extract.method.hint.text.unable.to.find.extract.method.candidates"), function);
    }
  }

  @NotNull
  private List<PhpExtractMethodCandidate> filterCandidates(PhpFunctionBlockCandidatesGenerator index) {
    return ContainerUtil.filter(index.getCandidates(), getFilterValidBlocks());
  }

  @NotNull
  private Condition<PhpExtractMethodBlockCodeFragment> getFilterValidBlocks() {
    Condition<PhpExtractMethodBlockCodeFragment> filterValidBlocks = myFilter != null
                                                                     ? Conditions.and(myFilter, fragment -> isBlockValid(fragment))
                                                                     : fragment -> isBlockValid(fragment);
    return filterValidBlocks;
  }


  private static void sortCandidates(List<PhpExtractMethodCandidate> filteredFragments) {
    // Orders by fewer output variables, then by longer text span, then by later start offset. For
    // example, with equal outputs, a span of 40 characters sorts before one of 10 because
    // signum(10 - 40) is -1. With equal outputs and spans, a candidate starting at 120 comes
    // before one starting at 80.
    ContainerUtil.sort(filteredFragments, (a, b) -> {
      if (a.equals(b)) {
        return 0;
      }
      int res = a.getOutputVariables().size() - b.getOutputVariables().size();
      if (res == 0) {
        res = Integer.signum((b.getEndOffset() - b.getStartOffset()) - (a.getEndOffset() - a.getStartOffset()));
      }
      if (res == 0) {
        res = b.getStartOffset() - a.getStartOffset();
      }
      return res;
    });
  }

  @NotNull
  private static List<PhpExtractMethodCandidate> getTop10Fragments(List<PhpExtractMethodCandidate> filteredFragments) {
    // Keeps at most the first ten sorted candidates; subList returns a view of the list, not a
    // copy.
    List<PhpExtractMethodCandidate> sortedFragments =
      filteredFragments.size() > 10 ? filteredFragments.subList(0, 10) : filteredFragments;
    return sortedFragments;
  }

  private static void showFragmentSelector(@NotNull Project project,
                                           @NotNull Function function,
                                           @NotNull List<PhpExtractMethodCandidate> filteredFragments,
                                           @NotNull Editor editor) {
    @NlsContexts.PopupTitle String title = PhpBundle.message("extract.method.selector.title");
    // Held in an AtomicReference so onClosed can clear it; the selection callback treats null as a
    // closed popup and stops highlighting.
    AtomicReference<ScopeHighlighter> highlighter = new AtomicReference<>(new ScopeHighlighter(editor));

    @NotNull IPopupChooserBuilder<PhpExtractMethodCandidate> builder =
      JBPopupFactory.getInstance().
        createPopupChooserBuilder(filteredFragments).
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION).
        setSelectedValue(filteredFragments.get(0), true).
        setAccessibleName(title).
        setTitle(title).
        setMovable(false).
        setResizable(false).
        setRequestFocus(true).
        setItemSelectedCallback(fragment -> {
          ScopeHighlighter h = highlighter.get();
          if (h == null) return; // canceled

          // Drops the previous highlight before drawing the new one, so only the selected
          // candidate stays highlighted.
          h.dropHighlight();
          if (fragment == null || !fragment.isValid()) return;
          TextRange textRange = fragment.getTextRange();
          PsiElement startElement = fragment.getStartElement();
          // Scrolls the editor to the candidate's start without taking focus from the popup.
          new OpenFileDescriptor(
            startElement.getProject(),
            startElement.getContainingFile().getVirtualFile(),
            startElement.getTextOffset()).navigate(false);
          h.highlight(Pair.create(textRange, Collections.singletonList(textRange)));
        }).
        setItemChosenCallback(fragment -> {
            // Extraction is started directly from this popup callback, so slow operations are
            // allowed for its duration.
            SlowOperations.allowSlowOperations(() -> {
                if(fragment.isValid()) {
                  Pass.create((PhpExtractMethodBlockCodeFragment codeFragment) -> {
                    // The handler receives the whole shown list along with the chosen fragment.
                    PhpExtractMethodHandlerWithDialog extractMethodHandler = new PhpExtractMethodHandlerWithDialog(project,
                                                                                                                   filteredFragments,
                                                                                                                   codeFragment);
                    extractMethodHandler.extractFromBlock(project, editor, codeFragment, true);
                  }).pass(fragment);
                }
            });
        }).
        addListener(new JBPopupListener() {
          @Override
          public void onClosed(@NotNull LightweightWindowEvent event) {
            // Clears the shared highlighter and drops its highlight, so selection events arriving
            // later do nothing.
            highlighter.getAndSet(null).dropHighlight();
          }
        }).setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

          // Cells hold candidates because the chooser was built from filteredFragments.
          PhpExtractMethodCandidate fragment = (PhpExtractMethodCandidate)value;
          if (fragment.isValid()) {
            String text = fragment.render();
            int i = text.indexOf('\n');
            // The label uses the text up to the first line break, or the first 100 characters when
            // there is no line break; a 250-character single-line fragment shows only its first
            // 100 characters.
            text = text.substring(0, i != -1 ? i : Math.min(100, text.length()));
            // getOnlyItem gives null unless there is exactly one output variable, so a name is
            // suggested only for fragments with a single result.
            CharSequence element = ContainerUtil.getOnlyItem(fragment.getOutputVariables());
            String methodName = element != null
                              ? ContainerUtil.getFirstItem(PhpExtractMethodExpressionCodeFragment.getMethodNames(project, element))
                              : null;

            // The label is the shortened text, then " -> ", then the suggested name or EXTRACTED,
            // then "()".
            String fragmentText = text + " -> " + (methodName != null ? methodName : EXTRACTED) + "()";
            setText(fragmentText);
          }
          else {
            // Candidates whose PSI is no longer valid are shown in red with a generic invalid-node
            // text.
            setForeground(JBColor.RED);
            setText(IdeBundle.message("invalid.node.text"));
          }
          return rendererComponent;
        }
      }).
        setCancelCallback(() -> {
          // Cancelling returns the caret to the function; returning true lets the popup close.
          function.navigate(true);
          return true;
        });

    JBPopup popup = builder.createPopup();
    popup.showInBestPositionFor(editor);
    Project project1 = editor.getProject();
    // Hides the popup if the project enters dumb mode while it is open.
    if (project1 != null && !popup.isDisposed()) NavigationUtil.hidePopupIfDumbModeStarts(popup, project1);
  }

  public static boolean isBlockValid(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    // A fragment is kept only when the extract-method validator reports no error (null) and the
    // fragment is not a lone plain statement.
    return PhpExtractMethodHandler.validateBlockFragment(fragment) == null && !oneStatementCandidate(fragment);
  }

  private static boolean oneStatementCandidate(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    Statement statement = fragment.getStartStatement();
    // A single statement counts as too small unless it is a ControlStatement.
    return !(statement instanceof ControlStatement) && (fragment.getEndStatement() == statement);
  }
}
