/*
 * Turns the editor's caret position or selection into a PhpIntroduceContext, shows a presenter
 * supplied by a subclass, and applies doRefactoring inside one undoable command and write action.
 * While the context is built, abstract hooks check the expression kind, its scope and its
 * enclosing context, in that order. A failed check throws RefactoringErrorException, and the
 * public entry point turns it into an error hint. A selection inside a string, heredoc or binary
 * expression is parsed from text into a standalone element, so the logical element can differ from
 * the physical one in the file. The nested OccurrencesCollector walks the scope and groups
 * equivalent expressions by context, and static helpers rebuild binary expressions and strings
 * with new text spliced in.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.components.JBList;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This abstract class present an entry point for introduce refactoring (variable, field, constant, parameter).
 * The presentation layer is separated and implemented by concrete presenter for each refactoring.
 * This class runs the presentation layer and calls refactoring action performed by abstract method doRefactoring()
 * The presentation layer returns a PhpIntroduceBasePresenter#Settings class that have all user's
 * variation options. These settings are passed to doRefactoring() method.
 */
abstract public class PhpIntroduceBaseHandler<S extends PhpIntroduceBaseSettings, P extends PhpIntroduceBasePresenter<?,S,?>>
        implements RefactoringActionHandler, PhpIntroduceRefactoringHandler<S> {


    /**
     * Protected, so subclasses log under the same category.
     */
    protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceBaseHandler");


    /**
     * Element-array invocation always throws, so the handler works only through the editor-based
     * entry point below.
     */
    public void invoke(@NotNull final Project project, @NotNull final PsiElement[] elements, final DataContext dataContext) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Any RefactoringErrorException raised while locating or validating the expression ends here
     * as an error hint titled with the refactoring name, instead of propagating to the caller.
     */
    public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file, final DataContext dataContext) {
        try {
            invoke(project, editor, file);
        } catch (RefactoringErrorException e) {
            showErrorHint(project, editor, e.getMessage());
        }
    }

    /**
     * Resolves the target in stages: the caret lookup runs only when nothing is selected, the
     * selection lookup then handles an existing selection or a freshly made line selection, and
     * the result is introduced directly or through a chooser of enclosing expressions.
     */
    private void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) throws RefactoringErrorException {
        // A read-only file is rejected before any lookup; this hint is shown directly rather than
        // through an exception.
        if (!CommonRefactoringUtil.checkReadOnlyStatus(project, file)) {
            showErrorHint(project, editor, PhpBundle.message("refactoring.common.file.read.only"));
            return;
        }
        PhpIntroduceContext context = null;
        // With no selection the caret lookup runs first. If it finds nothing, the caret line is
        // selected so the selection lookup below gets a second chance. If it succeeds, no
        // selection is made and the next block is skipped.
        if (!editor.getSelectionModel().hasSelection()) {
            context = findIntroduceContextByCaret(editor, file, editor.getCaretModel().getOffset());
            if (context == null) {
                editor.getSelectionModel().selectLineAtCaret();
            }
        }

        if (editor.getSelectionModel().hasSelection()) {
            context = findIntroduceContextBySelection(editor, file, editor.getSelectionModel().getSelectionStart(),
                    editor.getSelectionModel().getSelectionEnd());
            if (context != null) {
                // The selection is snapped to the found element: the physical element's range when
                // the context reports itself physical, otherwise the logical range the context was
                // built with, such as the whitespace-trimmed span inside a string.
                TextRange selectionRange;
                if (context.isPhysical()) {
                    selectionRange = context.getPhysicalElementRange();
                } else {
                    selectionRange = context.getLogicalElementRange();
                }

                editor.getSelectionModel().setSelection(selectionRange.getStartOffset(), selectionRange.getEndOffset());
            }
        }

        // Reached when neither the caret nor the selection yielded a context; the exception
        // becomes the "no expression selected" hint in the public entry point.
        if (context == null) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.no.expression.selected"));
        }

        // With a selection the target is already fixed. After a caret hit, every enclosing
        // introducible expression is a candidate, and the chooser appears only when there is more
        // than the hit itself, which is always first in the list.
        if (editor.getSelectionModel().hasSelection()) {
            invoke(context);
        } else {
            List<PsiElement> collectedExpressions = collectIntroducedElements(context);
            if (collectedExpressions.size() == 1) {
                invoke(context);
            } else {
                // The popup calls this later, outside the surrounding try block, so the callback
                // catches its own RefactoringErrorException and builds a fresh context for the
                // picked element.
                showChooser(editor, collectedExpressions, new Pass<PsiElement>() {
                    public void pass(PsiElement phpExpression) {
                        try {
                            invoke(getIntroduceContext(editor, phpExpression));
                        } catch (RefactoringErrorException e) {
                            showErrorHint(project, editor, e.getMessage());
                        }
                    }
                });
            }
        }

    }

    /**
     * This method prepares presentation, commands represents and settings and finally calls
     * doRefactoring method.
     *
     * @param context
     */
    private void invoke(@NotNull final PhpIntroduceContext context) {
        // Feature usage is recorded only when a subclass supplies an id; the default getFeatureId
        // returns null.
        String featureId = getFeatureId();
        if (featureId != null) {
            FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId);
        }

        // Committing every document first makes the PSI tree match the editor text before the
        // highlighter, presenter and refactoring read it.
        PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();

        // Highlighting occurrences
        ArrayList<RangeHighlighter> highlighters = highlightOccurrences(context);

        // The presenter comes from the subclass and receives the fully built context, occurrences
        // included.
        P presenter = getPresenter(context);

        presenter.show();

        // Highlighters are removed as soon as show returns and before the exit check, so they
        // disappear whether the user confirmed or cancelled.
        for (RangeHighlighter highlighter : highlighters) {
            HighlightManager.getInstance(context.getProject()).removeSegmentHighlighter(context.getEditor(), highlighter);
        }

        // Nothing changes when the presenter closes without OK or hands back no settings.
        if (!presenter.isOkExit()) {
            return;
        }

        final S settings = presenter.getSettings();
        if (settings == null) {
            return;
        }

        // The command, named after the refactoring, groups the change into one undoable step, and
        // the write action is needed because doRefactoring modifies PSI.
        CommandProcessor.getInstance().executeCommand(context.getProject(),
                new Runnable() {
                    public void run() {
                        ApplicationManager.getApplication()
                                .runWriteAction(getRefactoringRunnable(context, settings));
                    }
                }, getRefactoringName(), null);
    }

    /**
     * This method may be overriden in descendants to log feature usage
     * @return
     */
    @Nullable
    protected String getFeatureId() {
        // Returning null turns off usage tracking in invoke.
        return null;
    }

    /**
     * Used as the command name, as the title of error hints, and as the argument of the error
     * messages built while locating the expression.
     */
    protected abstract String getRefactoringName();

    /**
     * Returns presenter responding for refactoring presentation
     *
     * @param context
     * @return
     */
    @NotNull
    protected abstract P getPresenter(PhpIntroduceContext context);

    /**
     * This method checks if this handler supports selected expression
     *
     * @return
     */
    protected abstract boolean isSupportedExpression(@NotNull PsiElement physicalElement);

    /**
     * This method check if expression is supported in selected scope
     *
     * @param scope element leading the scope, e.g. function, global scope
     * @return <b>true</b> expression may be introduced in this scope
     */
    protected abstract boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression);

    /**
     * This method checks whether expression valid in supplied context
     *
     * @param context
     * @param expression
     * @param physicalExpression
     * @return
     */
    protected abstract boolean isSupportedContext(@NotNull PsiElement context,
                                                  @NotNull PsiElement expression,
                                                  PsiElement physicalExpression);

    /**
     * This method performs actual refactor operation
     *
     * @param context
     * @param settings
     */
    protected void doRefactoring(PhpIntroduceContext context, S settings) {
        // The base version only drops the editor selection that invoke snapped onto the
        // expression; it runs inside the write action opened by invoke.
        if (context.getEditor().getSelectionModel().hasSelection()) {
            context.getEditor().getSelectionModel().removeSelection();
        }
    }

    @NotNull
    public final Runnable getRefactoringRunnable(final PhpIntroduceContext context, final S settings) {
        // Wraps doRefactoring so invoke can pass it to runWriteAction; the method is final, so
        // overrides belong in doRefactoring.
        Runnable runnable = new Runnable() {
            public void run() {
                doRefactoring(context, settings);
            }
        };
        if (runnable == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.getRefactoringRunnable must not return null");
        }
        return runnable;
    }

    /**
     * This method do search from selection up until isScope() match
     * @return scope that should be used for occriences search.
     */
    @Nullable
    protected abstract PsiElement findScope(@NotNull PsiElement expression);

    /**
     * This method do search from selection up until isContext() match
     * @return the nearest ancestor for which isContext() holds
     */
    @NotNull
    protected static PsiElement findContext(PsiElement expression) {
        // The climb starts at the parent, so a function, field or constant is never its own
        // context; the nearest ancestor accepted by isContext is returned.
        PsiElement context = expression.getParent();
        while (!isContext(context)) {
            context = context.getParent();
        }

        PsiElement psiElement = context;
        if (psiElement == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.findContext must not return null");
        }
        return psiElement;
    }

    /**
     * Constants, parameters, functions, PHP files and fields are the context boundaries for both
     * findContext and the collector's context stack.
     */
    protected static boolean isContext(PsiElement element) {
        if (element instanceof Constant) {
            return true;
        } else {
            return element instanceof Parameter
                    || element instanceof Function
                    || element instanceof PhpFile
                    || element instanceof Field;
        }
    }

    @NotNull
    private PhpIntroduceContext getIntroduceContext(Editor editor, final PsiElement node) throws RefactoringErrorException {
        // For a parenthesized node the physical element stays the parenthesized expression, while
        // the logical element and its range come from ParenthesizedExpression.unparenthesize, so
        // checks and occurrence matching use the inner expression.
        if (node instanceof ParenthesizedExpression) {
            final PhpPsiElement unparanthesized = ParenthesizedExpression.unparenthesize((ParenthesizedExpression) node);
            final PhpIntroduceContext context = getIntroduceContext(editor, node, unparanthesized, unparanthesized.getTextRange());
            if (context != null) {
                return context;
            }
        } else {
            final PhpIntroduceContext context = getIntroduceContext(editor, node, node, node.getTextRange());
            if (context != null) {
                return context;
            }
        }

        throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.getIntroduceContext must not return null");
    }

    @NotNull
    private PhpIntroduceContext getIntroduceContext(@NotNull Editor editor, @NotNull PsiElement physicalElement,
                                                    @NotNull PsiElement logicalElement,
                                                    @NotNull TextRange elementRange)
            throws RefactoringErrorException {

        // The expression kind is checked on the logical element, because for a string or binary
        // selection it is the parsed fragment that would be introduced.
        if (!isSupportedExpression(logicalElement)) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.not.supported.expression", getRefactoringName()));
        }

        // Scope and context are searched from the physical element, since a logical element parsed
        // from text need not have a parent in the file.
        final PsiElement scope = findScope(physicalElement);
        if (scope == null) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.not.supported.scope", getRefactoringName()));
        }

        if (!isSupportedScope(scope, logicalElement)) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
        }

        final PsiElement context = findContext(physicalElement);

        if (!isSupportedContext(context,
                logicalElement,
                physicalElement)) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
        }

        // isPhysical is true when the logical element lies inside the physical one, counting the
        // element itself. Elements parsed from selected text are not in that subtree, so the
        // collector then also drops matches that overlap the selection.
        MultiMap<PsiElement, PsiElement> occurrences = getOccurrencesCollector(scope, logicalElement,
                PsiTreeUtil.isAncestor(physicalElement, logicalElement, false), context, elementRange).getOccurrences();

        // The file is taken from the physical element, because it is the one guaranteed to be in
        // the edited file.
        PhpIntroduceContext result = new PhpIntroduceContext(editor, physicalElement, logicalElement,
                elementRange, occurrences, scope, context, physicalElement.getContainingFile());

        if (result == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.getIntroduceContext must not return null");
        }
        return result;
    }


    /**
     * Each subclass builds its own collector; the handler reads only its getOccurrences result.
     */
    protected abstract OccurrencesCollector getOccurrencesCollector(@NotNull final PsiElement scope,
                                                                    @NotNull final PsiElement sample,
                                                                    boolean isPhysical,
                                                                    @NotNull PsiElement sampleContext,
                                                                    @NotNull TextRange elementRange
    );

    /**
     * Default occurrences collector. Collects expressions equivalent to sample.
     * Subclasses may override any methods of this class to collect all desired sorts of expressions
     */
    public abstract class OccurrencesCollector extends PhpRecursiveElementVisitor {

        /**
         * Root of the walk and the bottom entry of contextStack.
         */
        protected PsiElement myScope;

        /**
         * The logical element occurrences are compared against; it may be a fragment parsed from
         * text rather than part of the file.
         */
        protected PsiElement mySample;

        /**
         * Context found for the sample, kept for subclasses.
         */
        protected PsiElement mySampleContext;

        /**
         * When false, isEquivalent also rejects candidates whose range intersects myRange.
         */
        protected boolean isPhysical;

        /**
         * The selection or element range; it matters only for a non-physical sample.
         */
        protected TextRange myRange;

        /**
         * The scope sits at the bottom and the top is the innermost context around the element
         * being visited; new occurrences are filed under the top entry.
         */
        protected Stack<PsiElement> contextStack;

        /**
         * Occurrences keyed by their context; one context can hold several.
         */
        protected MultiMap<PsiElement, PsiElement> myOccurrences;

        /**
         * While true, expressions are not matched, but contexts are still pushed and children
         * still visited; subclasses set it.
         */
        protected boolean skip = false;

        protected OccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample,
                                       boolean isPhysical,
                                       @NotNull PsiElement sampleContext,
                                       @NotNull TextRange elementRange) {
            // The walk runs inside this constructor, so subclass field initializers have not run
            // when init and processContext are first called, and a field that has an initializer
            // is reset after the walk.
            myScope = scope;
            mySample = sample;
            mySampleContext = sampleContext;
            this.isPhysical = isPhysical;
            myRange = elementRange;
            myOccurrences = new MultiMap<PsiElement, PsiElement>();
            contextStack = new Stack<PsiElement>();
            contextStack.push(scope);
            init();
            // Only the scope's children are visited, so the scope element itself is never tested
            // for equivalence.
            scope.acceptChildren(this);
        }

        /**
         * This method is automatically called before collecting values
         */
        protected void init() {

        }

        /**
         * This method is called while iterating context
         *
         * @param context
         * @return SHOULD return true for iterator to go deeper in element
         */
        protected abstract boolean processContext(PsiElement context);

        /**
         * A context element is pushed and offered to processContext, and a false result prunes its
         * subtree and pops it again. Any other element is tested against the sample. A match is
         * filed under the innermost context if isSupportedContext accepts it, and it is never
         * descended into, so matches nested inside a match are not collected.
         */
        public final void visitPhpElement(PhpPsiElement element) {
            boolean addedToStack = false;
            if (isContext(element)) {
                contextStack.push(element);
                addedToStack = true;
                if (!processContext(element)) {
                    contextStack.pop();
                    return;
                }
            } else if (!skip && isEquivalent(element)) {
                if (isSupportedContext(contextStack.peek(), element, element)) {
                    myOccurrences.putValue(contextStack.peek(), element);
                }
                return;
            }

            element.acceptChildren(this);

            // After a context's subtree is done it is popped, and processContext is called again
            // with the now-current outer context; that result is ignored, which tells subclasses
            // the walk has returned to the outer context.
            if (addedToStack) {
                contextStack.pop();
                processContext(contextStack.peek());
            }
        }

        /**
         * The sample itself is excluded by identity, and candidates must be expressions that
         * PhpCodeEditUtil finds equivalent. With a non-physical sample, overlapping matches are
         * dropped. For example, selecting $a + $b in $a + $b + $c builds a standalone sample, and
         * if the file holds $a + $b as the left operand, that operand overlaps the selection and
         * is not reported as a second occurrence.
         */
        protected final boolean isEquivalent(@NotNull PsiElement expression) {
            if (expression != mySample && PhpRefactoringUtil.isExpression(expression) && PhpCodeEditUtil.isEquivalent(mySample, expression)) {
                if (isPhysical) {
                    return true;
                } else if (!myRange.intersects(expression.getTextRange())) {
                    return true;
                }
            }
            return false;
        }

        public final MultiMap<PsiElement, PsiElement> getOccurrences() {
            return myOccurrences;
        }

    }


    /**
     * This method finds all elements that may be introduced.
     * <p/>
     * Returned list is a Hierarchy of introducing expressions where with the lowest node first.
     *
     * @param context Element that was selected when handler was invoked.
     * @return Hierarchy of introducing expressions.
     */
    @NotNull
    protected List<PsiElement> collectIntroducedElements(PhpIntroduceContext context) {
        // The list starts with the physical element and climbs through strict parent lookups.
        // Ancestors whose scope is unsupported are skipped, but the climb goes on, so the list
        // runs from the innermost expression outward.
        List<PsiElement> collectedElements = new ArrayList<PsiElement>();
        collectedElements.add(context.getPhysicalElement());
        PhpPsiElement curExpr = getParentIntroducableElement(context.getPhysicalElement(), true);
        while (curExpr != null) {
            if (isSupportedScope(context.getScope(), curExpr)) {
                collectedElements.add(curExpr);
            }
            curExpr = getParentIntroducableElement(curExpr, true);
        }
        if (collectedElements == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.collectIntroducedElements must not return null");
        }
        return collectedElements;
    }


    /**
     * Seeks for the parent expression for supplied element that may be introduced.
     *
     * @param element Element to seek
     * @param strict  Start the search from the element's parent instead of the element itself
     * @return Outer expression
     */
    @Nullable
    private static PhpPsiElement getParentIntroducableElement(@NotNull PsiElement element, boolean strict) {
        // Walks up from the element, or from its parent when strict. After a Statement has been
        // passed, expressions are no longer returned, which keeps expression candidates inside the
        // nearest statement. A Function that can be an assignment value is still returned at any
        // height.
        boolean parentPassed = false;
        PsiElement curElement;
        if (strict) {
            curElement = element.getParent();
        } else {
            curElement = element;
        }
        while (curElement != null) {
            // A Statement at the starting point counts as passed as well, so from there only
            // functions can be returned.
            if (curElement instanceof Statement) {
                parentPassed = true;
            } else if (!parentPassed && curElement instanceof PhpExpression && PhpRefactoringUtil.canBeAssignmentValue(curElement)) {
                // In strict mode a parenthesized candidate is passed to
                // PhpPsiUtil.getOuterParentOfType with the ParenthesizedExpression type, and that
                // result is returned instead of the candidate itself.
                if (strict && curElement instanceof ParenthesizedExpression) {
                    return PhpPsiUtil.getOuterParentOfType((ParenthesizedExpression) curElement, ParenthesizedExpression.class);
                }
                return (PhpPsiElement) curElement;
            }
            if (curElement instanceof Function && PhpRefactoringUtil.canBeAssignmentValue(curElement)) {
                return (PhpPsiElement) curElement;
            }
            curElement = curElement.getParent();
        }
        return null;
    }

    /**
     * @param editor
     * @param file
     * @param offset
     * @return Context if found supported expression and scope, otherwise - null
     * @throws RefactoringErrorException
     */
    @Nullable
    protected PhpIntroduceContext findIntroduceContextByCaret(Editor editor, PsiFile file, int offset)
            throws RefactoringErrorException {
        // Null when the offset has no leaf, for example past the end of the file.
        final PsiElement elementAtOffset = file.findElementAt(offset);
        if (elementAtOffset == null) {
            return null;
        }
        // The non-strict lookup lets the leaf under the caret be chosen itself, before any of its
        // ancestors.
        final PhpPsiElement element = getParentIntroducableElement(elementAtOffset, false);
        if (element == null) {
            return null;
        }

        return getIntroduceContext(editor, element);
    }

    @Nullable
    protected PhpIntroduceContext findIntroduceContextBySelection(Editor editor, PsiFile file, int startOffset, int endOffset)
            throws RefactoringErrorException {
        // The selection end is exclusive, so endOffset - 1 finds the last selected character.
        PsiElement startElement = file.findElementAt(startOffset);
        PsiElement endElement = file.findElementAt(endOffset - 1);
        // At most one whitespace element is trimmed at each end: a selection starting on a space
        // before $a moves its start to where that space ends, and the end moves back in the same
        // way.
        if (startElement instanceof PsiWhiteSpace) {
            startOffset = startElement.getTextRange().getEndOffset();
            startElement = file.findElementAt(startOffset);
        }
        if (endElement instanceof PsiWhiteSpace) {
            endOffset = endElement.getTextRange().getStartOffset();
            endElement = file.findElementAt(endOffset - 1);
        }

        // If selection exactly matches any introducable expression then return it immediatly
        PhpPsiElement element = findIntroducableElementAtRange(file, startOffset, endOffset);
        if (element != null) {
            return getIntroduceContext(editor, element);
        }

        // Or seek parent of such element that selection belong to.
        int startElementStartOffset = startElement.getTextRange().getStartOffset();
        // The offsets and types of the boundary tokens let the binary case reject selections that
        // cut a token or begin or end on an operator.
        IElementType startElementType = startElement.getNode().getElementType();
        int endElementEndOffset = endElement.getTextRange().getEndOffset();
        IElementType endElementType = endElement.getNode().getElementType();

        // Both ends lie in one leaf, which is the case for a fragment of string or heredoc text; a
        // leaf under any other parent yields null.
        if (startElement == endElement) {
            //Particular cases:
            // - string inner content if ( "aaa[xxx]bbb" or <<<EOT [xxx] EOT );
            PsiElement context = startElement.getParent();
            IElementType contextType = context.getNode().getElementType();
            PhpPsiElement extractedExpression = null;

            if (PhpElementTypes.HEREDOC.equals(contextType)) {
                extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
            } else if (PhpElementTypes.STRING.equals(contextType)) {
                // The literal's first character picks the quoting style, so the fragment is
                // rewrapped in the same kind of quotes.
                if (context.getText().charAt(0) == '"') {
                    extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
                } else {
                    extractedExpression = extractFromSingleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
                }
            }

            if (extractedExpression != null) {
                // The enclosing string or heredoc is the physical element, the parsed fragment is
                // the logical one, and the trimmed selection becomes the element range.
                return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
            }

            return null;
        }

        // Particular cases:
        // - binary expression [xxx];
        // - string inner content [xxx];
        // - heredoc [xxx] (but case like <<<EOT some [xxx] text EOT should be handled by letting refactoring handler choose between parent);
        PsiElement context = PsiTreeUtil.findCommonParent(startElement, endElement);
        // A common parent that is not an expression means the selection spans unrelated code, so
        // there is nothing to extract.
        if (!(context instanceof PhpExpression)) {
            return null;
        }
        IElementType contextType = context.getNode().getElementType();
        PhpPsiElement extractedExpression = null;
        if (PhpElementTypes.BINARY_EXPRESSIONS.contains(contextType)) {
            // Only whole operands are accepted: the selection must not cut a token or start/end with an operator
            if (startElementStartOffset == startOffset && endElementEndOffset == endOffset
                    && !PhpTokenTypes.tsBINARY_OPS.contains(startElementType)
                    && !PhpTokenTypes.tsBINARY_OPS.contains(endElementType)) {
                // For $a + $b + $c, selecting "$b + $c" passes these checks and is parsed on its
                // own, while "+ $c" fails because it starts with an operator token.
                extractedExpression = extractFromBinaryExpression(file, startOffset, endOffset);
            }

        } else if (PhpElementTypes.HEREDOC.equals(contextType)
                && PhpTokenTypes.HEREDOC_CONTENTS.equals(startElementType)
                && PhpTokenTypes.HEREDOC_CONTENTS.equals(endElementType)) {
            // A heredoc selection over several tokens is accepted only when both ends fall on
            // heredoc content tokens.
            extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
        } else if (PhpElementTypes.STRING.equals(contextType)
                && (PhpTokenTypes.chLDOUBLE_QUOTE.equals(startElementType) || PhpTokenTypes.STRING_LITERAL.equals(startElementType))
                && (PhpTokenTypes.chRDOUBLE_QUOTE.equals(endElementType) || PhpTokenTypes.STRING_LITERAL.equals(endElementType))
                ) {
            // A string selection over several tokens must start on the opening double quote or
            // literal text and end on literal text or the closing double quote; it is then
            // rewrapped as a double-quoted string.
            extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
        }
        if (extractedExpression != null) {
            return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
        }

        return null;
    }

    @Nullable
    private static PhpPsiElement findIntroducableElementAtRange(PsiFile file, int startOffset, int endOffset) {
        // An expression spanning the range is tried first, then a function. The candidate is kept
        // only if it ends exactly at endOffset and can be an assignment value.
        PhpPsiElement element = PhpPsiUtil.findElementOfClassAtRange(file,
                startOffset,
                endOffset,
                PhpExpression.class, true, true);
        if (element == null) {
            element = PhpPsiUtil.findElementOfClassAtRange(file,
                    startOffset,
                    endOffset,
                    Function.class, true, true);
        }
        if (element != null) {
            if (element.getTextRange().getEndOffset() != endOffset) {
                element = null;
            } else if (!PhpRefactoringUtil.canBeAssignmentValue(element)) {
                element = null;
            }
        }
        return element;
    }

    @Nullable
    private static PhpPsiElement extractFromBinaryExpression(PsiFile file, int startOffset, int endOffset) {
        // The selected text is parsed on its own as a binary expression. It is rejected when the
        // parse yields null, covers a different number of characters than the selection, or
        // contains error elements.
        String selectedText = file.getText().substring(startOffset, endOffset);
        BinaryExpression selectedExpression = (BinaryExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                PhpElementTypes.BINARY_EXPRESSIONS, selectedText);
        if (selectedExpression == null) {
            return null;
        }

        if (selectedExpression.getTextLength() != endOffset - startOffset) {
            return null;
        }

        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromDoubleQuotedString(PsiFile file, StringLiteralExpression context, int startOffset, int endOffset) {
        // A quote is added on each side where the selection stops short of the literal's edge. For
        // "hello world" at offsets 10..23, selecting world at 17..22 adds both quotes and yields
        // "world", while a selection starting at 10 keeps the original opening quote.
        TextRange fullRange = context.getTextRange();
        String selectedText = file.getText().substring(startOffset, endOffset);
        if (fullRange.getStartOffset() != startOffset) {
            selectedText = "\"" + selectedText;
        }
        if (fullRange.getEndOffset() != endOffset) {
            selectedText = selectedText + "\"";
        }

        PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                PhpElementTypes.STRING, selectedText);

        // A fragment that does not parse cleanly on its own yields null, and the caller then finds
        // no context.
        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromSingleQuotedString(PsiFile file, StringLiteralExpression context, int startOffset, int endOffset) {
        // Same wrapping as the double-quoted case, but with single quotes to match the source
        // literal.
        TextRange fullRange = context.getTextRange();
        String selectedText = file.getText().substring(startOffset, endOffset);
        if (fullRange.getStartOffset() != startOffset) {
            selectedText = "'" + selectedText;
        }
        if (fullRange.getEndOffset() != endOffset) {
            selectedText = selectedText + "'";
        }
        StringLiteralExpression selectedExpression = (StringLiteralExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                PhpElementTypes.STRING, selectedText);
        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }
        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromHeredoc(PsiFile file, int startOffset, int endOffset) {
        // Heredoc text becomes a double-quoted string: StringUtil.escapeQuotes escapes its quotes,
        // the result is wrapped in double quotes and parsed, and any error element gives null.
        String selectedText = file.getText().substring(startOffset, endOffset);

        PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(),
                PhpElementTypes.STRING, "\"" + StringUtil.escapeQuotes(selectedText) + "\"");

        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }


    protected void showChooser(final Editor editor, final List<PsiElement> expressions, final Pass<PsiElement> callback) {
        // The ScopeHighlighter marks the list's current item in the editor; its highlight is
        // dropped on every selection change and when the popup closes.
        final ScopeHighlighter highlighter = new ScopeHighlighter(editor);
        final DefaultListModel model = new DefaultListModel();
        for (PsiElement expression : expressions) {
            model.addElement(expression);
        }
        final JList list = new JBList(model);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                Component rendererComponent = super.getListCellRendererComponent(list,
                        value,
                        index,
                        isSelected,
                        cellHasFocus);
                // A valid element is rendered through PhpTrimRendererVisitor; an invalidated one
                // keeps the default renderer text.
                PsiElement element = (PsiElement) value;
                if (element.isValid()) {
                    PhpElementVisitor trimRenderVisitor = new PhpTrimRendererVisitor(80, 4);
                    element.accept(trimRenderVisitor);
                    setText(trimRenderVisitor.toString());
                }
                return rendererComponent;
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                highlighter.dropHighlight();
                int index = list.getSelectedIndex();
                // A negative index means no item is selected, so only the old highlight is
                // dropped.
                if (index < 0) {
                    return;
                }
                PsiElement element = (PsiElement) model.get(index);
                ArrayList<PsiElement> toExtract = new ArrayList<PsiElement>();
                toExtract.add(element);
                highlighter.highlight(element, toExtract);
            }
        });

        JBPopupFactory.getInstance().createListPopupBuilder(list).setTitle("Expressions").setMovable(false).setResizable(false)
                .setRequestFocus(true).setItemChoosenCallback(new Runnable() {
            public void run() {
                // The chosen item goes to the callback, which builds the introduce context for it.
                callback.pass((PhpPsiElement) list.getSelectedValue());
            }
        })
                .addListener(new JBPopupAdapter() {
                    public void onClosed(LightweightWindowEvent event) {
                        highlighter.dropHighlight();
                    }
                }).createPopup().showInBestPositionFor(editor);

    }

    /**
     * The hint is titled with the refactoring name so the user sees which refactoring failed.
     */
    protected void showErrorHint(Project project, Editor editor, String errorHint) {
        CommonRefactoringUtil.showErrorHint(project, editor, errorHint,
                getRefactoringName(), null);
    }

    /**
     * Returns the fixed value 4 when the dialog reports isShowConflicts, and otherwise the
     * dialog's own exit code.
     */
    public int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project) {
        final ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts);
        conflictsDialog.show();
        if (conflictsDialog.isShowConflicts()) {
            return 4;
        }
        return conflictsDialog.getExitCode();
    }

    @NotNull
    protected static ArrayList<RangeHighlighter> highlightOccurrences(PhpIntroduceContext context) {
        // A physical context highlights its physical element; otherwise only the logical element's
        // text range is marked. Occurrences get the same search-result attributes. Every
        // highlighter created is added to result, which invoke uses to remove them once the
        // presenter closes.
        Project project = context.getProject();

        HighlightManager highlightManager = HighlightManager.getInstance(project);
        EditorColorsManager colorsManager = EditorColorsManager.getInstance();

        TextAttributes attributes = colorsManager.getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
        ArrayList<RangeHighlighter> result = new ArrayList();
        if (context.isPhysical()) {
            highlightManager.addOccurrenceHighlights(context.getEditor(), new PsiElement[]{context.getPhysicalElement()},
                    attributes, true, result);
        } else {
            highlightManager.addRangeHighlight(context.getEditor(), context.getLogicalElementRange().getStartOffset(), context.getLogicalElementRange().getEndOffset(),
                    attributes, true, result);
        }
        // The occurrence highlighting call is skipped when no occurrences were found.
        if (context.getOccurrences().length > 0) {
            highlightManager.addOccurrenceHighlights(context.getEditor(), context.getOccurrences(), attributes, true, result);
        }
        // The status bar can be null, in which case the escape hint is simply not shown.
        StatusBar bar = WindowManager.getInstance().getStatusBar(project);
        if (bar != null) {
            bar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
        }

        if (result == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/refactoring/introduce/PhpIntroduceBaseHandler.highlightOccurrences must not return null");
        }
        return result;
    }

    /**
     * Checked exception whose message is the user-facing hint text; it is private, so only this
     * class throws and catches it.
     */
    private static class RefactoringErrorException extends Exception {
        public RefactoringErrorException(String s) {
            super(s);
        }
    }

    /**
     * Converts the absolute range to offsets inside the expression and splices in the new text.
     * For $a + $b + $c at 100..112, the range 100..107 with $x gives relative 0..7 and the text
     * "$x + $c", reparsed as a binary expression. A range outside the expression makes substring
     * throw.
     */
    protected static PhpPsiElement insertIntoBinaryExpression(BinaryExpression binaryExpression, TextRange insertionRange, String insertionText) {
        final TextRange referencePointRange = binaryExpression.getTextRange();
        final String referencePointText = binaryExpression.getText();
        int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
        int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();
        StringBuilder expressionBuilder = new StringBuilder();
        expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
        expressionBuilder.append(insertionText);
        expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
        return PhpPsiElementFactory.createPhpPsiFromText(binaryExpression.getProject(), PhpElementTypes.BINARY_EXPRESSIONS, expressionBuilder.toString());
    }

    /**
     * Same splicing as for binary expressions, but the new text is wrapped in braces, PHP's {…}
     * interpolation syntax, and the whole text is reparsed as a heredoc.
     */
    protected static PhpPsiElement insertIntoHeredoc(StringLiteralExpression heredocExpression, TextRange emdedingRange, String embedingText) {
        final TextRange referencePointRange = heredocExpression.getTextRange();
        final String referencePointText = heredocExpression.getText();
        int expressionRelativeStart = emdedingRange.getStartOffset() - referencePointRange.getStartOffset();
        int expressionRelativeEnd = emdedingRange.getEndOffset() - referencePointRange.getStartOffset();
        StringBuilder expressionBuilder = new StringBuilder();
        expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
        expressionBuilder.append("{");
        expressionBuilder.append(embedingText);
        expressionBuilder.append("}");
        expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
        return (PhpPsiElement)PhpPsiElementFactory.createFromText(heredocExpression.getProject(), PhpElementTypes.HEREDOC, expressionBuilder.toString());
    }

    protected static PhpPsiElement insertIntoStringByConcatenation(StringLiteralExpression stringExpression, TextRange insertionRange, String insertionText) {
        final TextRange referencePointRange = stringExpression.getTextRange();
        final String referencePointText = stringExpression.getText();
        int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
        int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();
        StringBuilder expressionBuilder = new StringBuilder();
        // The literal is split around the range and rejoined with concatenation, using its own
        // quote character. For example, in "abc def" the range 5..8 relative to the literal
        // replaced by $x gives "abc ".$x. Sides with no literal text before or after the range
        // get no concatenation.
        char quote = stringExpression.getText().charAt(0);
        if (expressionRelativeStart > 1) {
            expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart)).append(quote).append(".");
        }
        expressionBuilder.append(insertionText);
        if (referencePointText.length() - expressionRelativeEnd > 1) {
            expressionBuilder.append(".").append(quote).append(referencePointText.substring(expressionRelativeEnd));
        }
        // The rebuilt text is parsed as a concatenation expression, not as a string literal.
        return PhpPsiElementFactory.createPhpPsiFromText(stringExpression.getProject(), PhpElementTypes.CONCATENATION_EXPRESSION, expressionBuilder.toString());
    }

    /**
     * For the literal "abc def" at offset 0, the range 5..8 with $x gives "abc {$x}": the prefix
     * keeps its opening quote, and the suffix, which is only the closing quote, becomes a double
     * quote. With nothing before the range the result also starts with a double quote, so the
     * braces land in double-quoted text.
     */
    protected static PhpPsiElement insertIntoStringByEmbeding(StringLiteralExpression stringExpression, TextRange emdedingRange, String embedingText) {
        final TextRange referencePointRange = stringExpression.getTextRange();
        final String referencePointText = stringExpression.getText();
        int expressionRelativeStart = emdedingRange.getStartOffset() - referencePointRange.getStartOffset();
        int expressionRelativeEnd = emdedingRange.getEndOffset() - referencePointRange.getStartOffset();
        StringBuilder expressionBuilder = new StringBuilder();
        if (expressionRelativeStart > 1) {
            expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
        } else {
            expressionBuilder.append("\"");
        }
        expressionBuilder.append("{");
        expressionBuilder.append(embedingText);
        expressionBuilder.append("}");
        if (referencePointText.length() - expressionRelativeEnd > 1) {
            expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
        } else {
            expressionBuilder.append("\"");
        }
        return PhpPsiElementFactory.createPhpPsiFromText(stringExpression.getProject(), PhpElementTypes.STRING, expressionBuilder.toString());
    }
}
