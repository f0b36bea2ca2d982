/*
 * Runs the PHP "introduce" refactorings from an editor. It turns the caret or selection into a
 * PhpIntroduceContext; when only a caret is given and several enclosing expressions qualify, it
 * lets the user pick one. It then highlights the expression and its equivalent occurrences, shows
 * a subclass presenter, and runs the subclass's doRefactoring inside a command and write action.
 * Subclasses supply the name, presenter, scope and context checks and the occurrence search, for
 * which OccurrencesCollector is a shared visitor base. A partial selection inside a binary
 * expression, string literal or heredoc is reparsed into a synthetic "logical" element while the
 * real node stays the "physical" one, and the static insertInto helpers rebuild such containers
 * around a reference text.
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
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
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
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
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
 * Base handler parameterized by the settings type S that the presenter P produces; failures while
 * locating or validating the expression travel as RefactoringErrorException and end as an editor
 * error hint titled with getRefactoringName.
 */
public abstract class PhpIntroduceBaseHandler<S extends PhpIntroduceBaseSettings, P extends PhpIntroduceBasePresenter<?, S,?>> implements RefactoringActionHandler  , PhpIntroduceRefactoringHandler<S>{
    protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceBaseHandler");

    /**
     * The element-array entry point always throws; only the editor-based invoke below performs the
     * refactoring.
     */
    public void invoke(@NotNull Project project, @NotNull final PsiElement[] elements, DataContext dataContext) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Editor entry point: delegates to the private invoke and turns any RefactoringErrorException
     * thrown there into an error hint instead of letting it propagate.
     */
    public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file, DataContext dataContext) {
        try {
            invoke(project, editor, file);
        } catch (RefactoringErrorException e) {
            showErrorHint(project, editor, e.getMessage());
        }
    }

    /**
     * Checked exception used to abort the lookup from any depth with a user-facing message; it is
     * caught in the public invoke and in the chooser callback, which runs after the private invoke
     * has already returned.
     */
    private static class RefactoringErrorException extends Exception {
        public RefactoringErrorException (String errorHint) {
            super(errorHint);
        }
    }

    /**
     * Resolves what to refactor. Without a selection it tries the caret first; if that finds
     * nothing, it selects the caret's line and falls through to selection handling. A context
     * found from a selection narrows the editor selection to that context's range. A remaining
     * selection means the context is used as is, while a caret-only context leads to collecting
     * enclosing candidates.
     */
    private void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file)
            throws RefactoringErrorException {
        // A read-only file ends the action with a hint directly, without going through the
        // exception path.
        if (!CommonRefactoringUtil.checkReadOnlyStatus(project, file)) {
            showErrorHint(project, editor, PhpBundle.message("refactoring.common.file.read.only"));
            return;
        }

        PhpIntroduceContext introduceContext = null;
        if (!editor.getSelectionModel().hasSelection()) {
            // The caret lookup can itself throw when it finds an expression whose scope or context
            // is unsupported; then the line fallback is never reached.
            introduceContext = findIntroduceContextByCaret(editor, file, editor.getCaretModel().getOffset());
            if (introduceContext == null) {
                // Selecting the whole line makes the next block treat it as a selection; leading
                // whitespace and a trailing whitespace or semicolon element are trimmed there
                // before matching.
                editor.getSelectionModel().selectLineAtCaret();
            }
        }
        if (editor.getSelectionModel().hasSelection()) {
            introduceContext = findIntroduceContextBySelection(editor, file, editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd());
            if (introduceContext != null) {
                TextRange selectionRange;
                // The selection is reset to the element the context reports, so the editor shows
                // exactly the text the context was built for rather than the raw, possibly
                // trimmed, user selection.
                if (introduceContext.isPhysical()) {
                    selectionRange = introduceContext.getPhysicalElementRange();
                } else {
                    selectionRange = introduceContext.getLogicalElementRange();
                }
                editor.getSelectionModel().setSelection(selectionRange.getStartOffset(), selectionRange.getEndOffset());
            }
        }
        if (introduceContext == null) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.no.expression.selected"));
        }

        // Still having a selection here means the context came from a selection or from the line
        // fallback; only when the caret lookup succeeded is there no selection and are outer
        // candidates offered.
        if (editor.getSelectionModel().hasSelection()) {
            if (!isSupported(introduceContext.getPhysicalElement())) {
                throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.not.supported.expression", getRefactoringName()));
            }
            invoke(introduceContext);
            return;
        }

        // Candidates run innermost first, starting with the caret's own expression. One candidate
        // is used directly, none is an error, and several open a chooser whose callback reports
        // its own errors.
        List<PsiElement> collectedExpressions = collectIntroducedElements(introduceContext);
        if (collectedExpressions.size() == 1) {
            // The context is rebuilt for the chosen element, so scope, context and occurrences are
            // recomputed for it rather than reused from the caret's expression.
            invoke(getIntroduceContext(editor, collectedExpressions.get(0)));
        } else if (collectedExpressions.size() == 0) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.not.supported.expression", getRefactoringName()));
        } else {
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

    /**
     * Interactive part of the refactoring. It records feature usage if an id is given and commits
     * documents so PSI ranges match the text. Occurrences stay highlighted only while
     * presenter.show() runs. Cancelling or returning null settings stops without changes;
     * otherwise the refactoring runnable runs as a named command inside a write action.
     */
    private void invoke(@NotNull final PhpIntroduceContext introduceContext) {
        String featureId = getFeatureId();
        if (featureId != null) {
            FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId);
        }
        // Committing first keeps the PSI text ranges used for highlighting and replacement in step
        // with any pending document edits.
        PsiDocumentManager.getInstance(introduceContext.getProject()).commitAllDocuments();

        ArrayList<RangeHighlighter> highlighters = highlightOccurrences(introduceContext);
        final P presenter = getPresenter(introduceContext);
        presenter.show();
        for (RangeHighlighter highlighter : highlighters) {
            HighlightManager.getInstance(introduceContext.getProject()).removeSegmentHighlighter(introduceContext.getEditor(), highlighter);
        }

        if (!presenter.isOkExit()) {
            return;
        }
        final S settings = presenter.getSettings();
        if (settings == null) {
            return;
        }

        // Wrapping the write action in a command groups all edits made by doRefactoring into a
        // single undoable step named after the refactoring.
        CommandProcessor.getInstance().executeCommand(introduceContext.getProject(), new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(getRefactoringRunnable(introduceContext, settings));
            }
        }, getRefactoringName(), null);
    }

    /**
     * The default null means no feature usage is recorded; a subclass returns its id to have
     * invoke report it.
     */
    @Nullable
    protected String getFeatureId() {
        return null;
    }

    protected abstract String getRefactoringName();

    @NotNull
    protected abstract P getPresenter(PhpIntroduceContext context);

    /**
     * Rejects an element that is the declared return type of its parent Function, a PhpDoc type,
     * or the child of a PhpDoc method type, before asking the subclass through
     * isSupportedExpression.
     */
    private boolean isSupported(@NotNull PsiElement expression) {
        final PsiElement parent = expression.getParent();
        if (parent instanceof Function && (((Function) parent).getReturnType() == expression)) {
            return false;
        }
        return !(expression instanceof PhpDocType) && !PhpPsiUtil.isOfType(expression.getParent(), PhpDocElementTypes.phpDocMethodType)
                    && isSupportedExpression(expression);
    }

    /**
     * Subclass check of the element kind, applied to the selected element and to every outer
     * candidate in collectIntroducedElements.
     */
    protected abstract boolean isSupportedExpression(@NotNull PsiElement expression);
    /**
     * Called with the scope from findScope and the logical element; in collectIntroducedElements
     * it is called with the original context's scope for each outer candidate.
     */
    protected abstract boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement logicalElement);
    /**
     * Called once for the chosen element and again by OccurrencesCollector for each equivalent
     * match, with the innermost enclosing context as the first argument.
     */
    protected abstract boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement expression, PsiElement physicalExpression);

    /**
     * The base step only clears the editor selection; an override that calls it drops the
     * selection before or after its own edits.
     */
    protected void doRefactoring(final PhpIntroduceContext context, final S settings) {
        if (context.getEditor().getSelectionModel().hasSelection()) {
            context.getEditor().getSelectionModel().removeSelection();
        }
    }

    /**
     * Defers doRefactoring until the runnable executes, capturing the context and settings so
     * invoke can hand it to the write action.
     */
    @NotNull
    public final Runnable getRefactoringRunnable(final PhpIntroduceContext context, final S settings) {
        return new Runnable() {
            public void run() {
                doRefactoring(context, settings);
            }
        };
    }

    /**
     * Returning null makes getIntroduceContext fail with the "not supported scope" message before
     * any other check.
     */
    @Nullable
    protected abstract PsiElement findScope(@NotNull PsiElement expression);

    /**
     * Climbs from the parent, never the expression itself, to the nearest ancestor accepted by
     * isContext, for example the enclosing Function for code in a function body. The expression is
     * expected to lie below such an ancestor, for instance the PhpFile that holds it.
     */
    @NotNull
    protected static PsiElement findContext(PsiElement expression) {
        PsiElement context = expression.getParent();
        while (!isContext(context)) {
            context = context.getParent();
        }
        return context;
    }

    /**
     * Constants, parameters, functions, fields and the PHP file count as contexts; these are the
     * boundaries OccurrencesCollector pushes on and pops off its context stack.
     */
    protected static boolean isContext(PsiElement element) {
        if (element instanceof Constant) {
            return true;
        }
        return element instanceof Parameter || element instanceof Function || element instanceof PhpFile || element instanceof Field;
    }

    @NotNull
    private PhpIntroduceContext getIntroduceContext(Editor editor, PsiElement physicalElement) throws RefactoringErrorException {
        if (physicalElement instanceof ParenthesizedExpression) {
            PhpPsiElement unparanthesized = ((ParenthesizedExpression) physicalElement).unparenthesize();
            PhpIntroduceContext theReturn = getIntroduceContext(editor, physicalElement, unparanthesized, unparanthesized.getTextRange());
            assert theReturn != null;
            return theReturn;
        }

        PhpIntroduceContext theReturn = getIntroduceContext(editor, physicalElement, physicalElement, physicalElement.getTextRange()); 
        assert theReturn != null;
        return theReturn;
    }

    @NotNull
    private PhpIntroduceContext getIntroduceContext(@NotNull Editor editor, @NotNull PsiElement physicalElement, @NotNull PsiElement logicalElement, @NotNull TextRange replacementRange) throws RefactoringErrorException {
        PsiElement scope = findScope(physicalElement);
        if (scope == null) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.introduce.base.handler.not.supported.scope", getRefactoringName()));
        }
        if (!isSupportedScope(scope, logicalElement)) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
        }
        PsiElement context = findContext(physicalElement);
        if (!isSupportedContext(context, logicalElement, physicalElement)) {
            throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
        }
        PhpIntroduceContext introduceContext = new PhpIntroduceContext(editor, physicalElement, logicalElement,
                replacementRange, scope, context, physicalElement.getContainingFile(), replaceSourceElementIfPossible());
        // Occurrences are computed after construction because getOccurrences receives the new
        // context itself and whether it is physical.
        MultiMap<PsiElement, PsiElement> occurrences = getOccurrences(scope, logicalElement, introduceContext.isPhysical(), context, replacementRange , introduceContext);
        introduceContext.setOccurrences(occurrences);
        return introduceContext;
    }

    /**
     * The default false is passed into every new PhpIntroduceContext; a subclass overrides it to
     * change that flag for all its contexts.
     */
    protected boolean replaceSourceElementIfPossible() {
        return false;
    }

    /**
     * Returns equivalent expressions within the scope, grouped by the context element that
     * encloses each one.
     */
    protected abstract MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean physical, @NotNull PsiElement sampleContext, @NotNull TextRange replacementRange, @NotNull PhpIntroduceContext introduceContext);

    /**
     * Recursive visitor that walks the scope and keeps track of the enclosing contexts.
     *
     * It visits all contexts to collect occurrences. When a context is entered and after it is visited,
     * {@link #processContext} is called, so you can collect result in stack or somewhere like this.
     *
     * Collected occurrences can be get by {@link #getOccurrences} method.
     */
    public abstract class OccurrencesCollector extends PhpRecursiveElementVisitor {

        protected PsiElement myScope;
        protected PsiElement mySample;
        protected PsiElement mySampleContext;
        /**
         * When false, matches whose ranges intersect myRange are ignored by isEquivalent.
         */
        protected boolean isPhysical;
        /**
         * Range being replaced, in file offsets; only consulted for non-physical samples.
         */
        protected TextRange myRange;

        /**
         * contexts enclosing the currently visited element
         */
        protected Stack<PsiElement> contextStack;

        /**
         * Matches keyed by the context on top of contextStack when each one was found.
         */
        protected MultiMap<PsiElement, PsiElement> myOccurrences;

        /**
         * While true, equivalent elements are not collected, but contexts are still pushed,
         * processed and descended into; nothing in this class sets it, so a subclass can toggle
         * it, typically from processContext.
         */
        protected boolean skip = false;

        /**
         * Pushes the scope as the bottom context so peek() always has a key for matches found
         * directly in the scope. The walk starts at the scope's children and runs inside this
         * constructor. A subclass's own constructor body has therefore not run when its callbacks
         * fire; anything they need must be set up in init().
         */
        protected OccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean physical, @NotNull PsiElement sampleContext, @NotNull TextRange replacementRange) {
            super();
            myScope = scope;
            mySample = sample;
            mySampleContext = sampleContext;
            isPhysical = physical;
            myRange = replacementRange;
            myOccurrences = new MultiMap<PsiElement, PsiElement>();
            contextStack = new Stack<PsiElement>();
            contextStack.push(scope);
            init();
            scope.acceptChildren(this);
        }

        /**
         * Hook run after the fields above are set and before the walk starts.
         */
        protected void init() {
        }

        /**
         * when context is entered or left, you can process it
         * @param context the context to process
         * @return whether to visit the context's children
         */
        protected abstract boolean processContext(PsiElement context);
        
        /**
         * Context elements are pushed and passed to processContext; false pops them and skips
         * their children. A non-context element equivalent to the sample is recorded under the
         * current context if that context passes isSupportedContext, and it is never descended
         * into, so a match nested in a match is not counted. After a context's children are
         * walked, the context is popped and processContext is called again with the enclosing one.
         * For a function in the file scope, the stack goes [scope, f], then back to [scope] with
         * processContext(scope).
         */
        public final void visitPhpElement(PhpPsiElement element) {
            boolean contextPushed = false;
            if (isContext(element)) {
                contextStack.push(element);
                contextPushed = true;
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
            if (contextPushed) {
                contextStack.pop();
                processContext(contextStack.peek());
            }

        }

        /**
         * The sample itself never matches, and a match must be an expression that PhpCodeEditUtil
         * considers equivalent. For a physical sample that is enough. Otherwise the sample is not
         * part of the tree, so any match intersecting the replaced range is dropped. With myRange
         * [10,15), for example, a match at [12,20) is dropped while one at [30,35) counts.
         */
        protected final boolean isEquivalent(@NotNull PsiElement element) {
            if (element == mySample) {
                return false;
            }
            if (!PhpRefactoringUtil.isExpression(element)) {
                return false;
            }
            if (!PhpCodeEditUtil.isEquivalent(mySample, element)) {
                return false;
            }

            if (isPhysical) {
                return true;
            }
            if (!myRange.intersects(element.getTextRange())) {
                return true;
            }
            return false;
        }
        
        public final MultiMap<PsiElement, PsiElement> getOccurrences() {
            return myOccurrences;
        }
    }

    @NotNull
    protected List<PsiElement> collectIntroducedElements(PhpIntroduceContext introduceContext) {
        List<PsiElement> res = new ArrayList<PsiElement>();

        PsiElement element;

        element = introduceContext.getPhysicalElement();
        if (isSupported(element)) {
            res.add(element);
        }
        
        element = getParentIntroducableElement(element, true);
        for (; element != null; ) {
            if (isSupportedScope(introduceContext.getScope(), element)) {
                if (isSupported(element)) {
                    res.add(element);
                }
            }
            element = getParentIntroducableElement(element, true);
        }
        assert res != null;
        return res;
    }

    @Nullable
    protected PhpPsiElement getParentIntroducableElement(@NotNull PsiElement element, boolean strict) {
        PsiElement theReturn = null;

        PsiElement parent;
        
        if (strict) {
            parent = element.getParent();
        } else {
            parent = element;
        }

        boolean statementPassed = false;
        while (parent != null) {
            if (parent instanceof Statement) {
                statementPassed = true;
            } else if (!statementPassed && parent instanceof PhpExpression) {
                if (PhpRefactoringUtil.canBeAssignmentValue(parent)) {
                    theReturn = parent;
                    if (strict) {
                        if (theReturn instanceof ParenthesizedExpression) {
                            return PhpPsiUtil.getOuterParentOfType((ParenthesizedExpression) theReturn, ParenthesizedExpression.class);
                        }
                    }
                    break;
                }
            }
            if (parent instanceof Function) {
                if (PhpRefactoringUtil.canBeAssignmentValue(parent)) {
                    theReturn = parent;
                    break;
                }
            }
            parent = parent.getParent();
        }

        return (PhpPsiElement) theReturn;
    }

    @Nullable
    protected PhpIntroduceContext findIntroduceContextByCaret(Editor editor, PsiFile file, int caretOffset) throws RefactoringErrorException {
        PsiElement element = file.findElementAt(caretOffset);
        if (element == null) {
            return null;
        }
        PhpPsiElement expression = getParentIntroducableElement(element, false);
        if (expression == null) {
            return null;
        }
        return getIntroduceContext(editor, expression);
    }

    @Nullable
    protected PhpIntroduceContext findIntroduceContextBySelection(Editor editor, PsiFile file, int selectionBegin, int selectionEnd) throws RefactoringErrorException {
        PsiElement startElement = file.findElementAt(selectionBegin);
        // The end offset is exclusive, so the element at selectionEnd - 1 holds the last selected
        // character.
        PsiElement endElement = file.findElementAt(selectionEnd - 1);
        if (isSkipStartElement(startElement)) {
            assert startElement != null;
            // Only one element is skipped at each end; for example, selecting "foo();" moves the
            // end before the semicolon, but a second whitespace element would stay in the range.
            selectionBegin = startElement.getTextRange().getEndOffset();
            startElement = file.findElementAt(selectionBegin);
        }
        if (isSkipEndElement(endElement)) {
            assert endElement != null;
            selectionEnd = endElement.getTextRange().getStartOffset();
            endElement = file.findElementAt(selectionEnd - 1);
        }

        // An existing node exactly covering the trimmed range is preferred over any reparsed
        // fragment.
        PhpPsiElement expressionAsIs = findIntroducableElementAtRange(file, selectionBegin, selectionEnd);
        if (expressionAsIs != null) {
            return getIntroduceContext(editor, expressionAsIs);
        }

        if (startElement != null && endElement != null) {
            final int startElementBegin = startElement.getTextRange().getStartOffset();
            final IElementType startElementType = startElement.getNode().getElementType();

            final int endElementEnd = endElement.getTextRange().getEndOffset();
            final IElementType endElementType = endElement.getNode().getElementType();

            // The selection lies within a single leaf, such as part of a string's text; only
            // heredoc and string parents are handled, everything else yields null.
            if (startElement == endElement) {
                final PsiElement context = startElement.getParent();
                final IElementType contextType = context.getNode().getElementType();

                PhpPsiElement expressionToExtract = null;
                if (PhpElementTypes.HEREDOC.equals(contextType)) {
                    expressionToExtract = extractFromHeredoc(file, selectionBegin, selectionEnd);
                } else if (PhpElementTypes.STRING.equals(contextType)) {
                    // The literal's first character decides which quoting rules are used to
                    // reparse the fragment.
                    if (context.getText().charAt(0) == '"') {
                        expressionToExtract = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, selectionBegin, selectionEnd);
                    } else {
                        expressionToExtract = extractFromSingleQuotedString(file, (StringLiteralExpression) context, selectionBegin, selectionEnd);
                    }
                }
                if (expressionToExtract != null) {
                    // The physical element is the whole containing literal, the logical one is the
                    // reparsed fragment, and the replacement range is the trimmed selection.
                    return getIntroduceContext(editor, context, expressionToExtract, new TextRange(selectionBegin, selectionEnd));
                } else {
                    return null;
                }
            } else {

                // For a selection spanning several leaves, the deepest common ancestor must be an
                // expression; that node decides how the fragment is rebuilt.
                PsiElement context = PsiTreeUtil.findCommonParent(startElement, endElement);
                if (!(context instanceof PhpExpression)) {
                    return null;
                }
                final IElementType contextType = context.getNode().getElementType();

                PhpPsiElement expressionToExtract = null;
                if (context instanceof NewExpression) {
                    final TextRange range = context.getTextRange();
                    // Accepted only when the selection starts one character after the new
                    // expression's start and ends one character before its end. With a range of
                    // [10,20) and a selection of [11,19), for example, the text minus its first
                    // and last characters is reparsed as a new expression.
                    if (range.getStartOffset() == selectionBegin - 1 && range.getEndOffset() == selectionEnd + 1) {
                        final String newExpressionFullText = context.getText();
                        final String newExpressionText = newExpressionFullText.substring(1, newExpressionFullText.length() - 1);
                        expressionToExtract = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.NEW_EXPRESSION, newExpressionText);
                    }
                } else if (PhpElementTypes.BINARY_EXPRESSIONS.contains(contextType)) {
                    // The selection must start and end on token boundaries and must not begin or
                    // end with an operator. Selecting "$b + $c" in "$a + $b + $c", which parses as
                    // ($a + $b) + $c, has the outer expression as common parent and is reparsed
                    // into its own binary expression.
                    if (startElementBegin == selectionBegin && endElementEnd == selectionEnd) {
                        if (!(PhpTokenTypes.tsBINARY_OPS.contains(startElementType) || PhpTokenTypes.tsBINARY_OPS.contains(endElementType))) {
                            expressionToExtract = extractFromBinaryExpression(file, selectionBegin, selectionEnd);
                        }
                    }
                } else if (PhpElementTypes.HEREDOC.equals(contextType)) {
                    // Both boundary tokens must be heredoc text or escape sequences, so a
                    // selection ending in a delimiter or embedded part yields null.
                    if ((PhpTokenTypes.HEREDOC_CONTENTS.equals(startElementType) || PhpTokenTypes.ESCAPE_SEQUENCE.equals(startElementType))
                            && (PhpTokenTypes.HEREDOC_CONTENTS.equals(endElementType) || PhpTokenTypes.ESCAPE_SEQUENCE.equals(endElementType))) {
                        expressionToExtract = extractFromHeredoc(file, selectionBegin, selectionEnd);
                    }
                } else if (PhpElementTypes.STRING.equals(contextType)) {
                    // The token types at both ends pick the quoting style; a mix of the two styles
                    // matches neither branch and yields null.
                    if (isDoubleQuotedString(startElementType, endElementType)) {
                        expressionToExtract = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, selectionBegin, selectionEnd);
                    } else if (isSingleQuotedString(startElementType, endElementType)) {
                        expressionToExtract = extractFromSingleQuotedString(file, (StringLiteralExpression) context, selectionBegin, selectionEnd);
                    }
                }

                if (expressionToExtract != null) {
                    return getIntroduceContext(editor, context, expressionToExtract, new TextRange(selectionBegin, selectionEnd));
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * True when the start is an opening single quote or single-quoted text and the end is a
     * closing single quote or such text; null types compare unequal and give false.
     */
    private static boolean isSingleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType) {
        return (PhpTokenTypes.chLSINGLE_QUOTE.equals(startElementType) || PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE.equals(startElementType))
                && (PhpTokenTypes.chRSINGLE_QUOTE.equals(endElementType) || PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE.equals(endElementType));
    }

    /**
     * Same check for double-quoted literals, using the double-quote delimiter and literal token
     * types.
     */
    private static boolean isDoubleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType) {
        return (PhpTokenTypes.chLDOUBLE_QUOTE.equals(startElementType) || PhpTokenTypes.STRING_LITERAL.equals(startElementType))
                && (PhpTokenTypes.chRDOUBLE_QUOTE.equals(endElementType) || PhpTokenTypes.STRING_LITERAL.equals(endElementType));
    }

    private static boolean isSkipStartElement(@Nullable final PsiElement startElement) {
        return startElement instanceof PsiWhiteSpace;
    }

    /**
     * Unlike the start, the end also skips a semicolon, so selecting a whole statement finds the
     * expression it holds.
     */
    private static boolean isSkipEndElement(@Nullable final PsiElement endElement) {
        return endElement instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(endElement, PhpTokenTypes.opSEMICOLON);
    }

    @Nullable
    private static PhpPsiElement findIntroducableElementAtRange(final PsiFile file, int selectionBegin, int selectionEnd) {
        PhpPsiElement theReturn = PhpPsiUtil.findElementOfClassAtRange(file, selectionBegin, selectionEnd, PhpExpression.class, true, true);
        if (theReturn == null) {
            theReturn = PhpPsiUtil.findElementOfClassAtRange(file, selectionBegin, selectionEnd, Function.class, true, true);
        }
        if (theReturn != null) {
            if (theReturn.getTextRange().getEndOffset() != selectionEnd || !PhpRefactoringUtil.canBeAssignmentValue(theReturn)) {
                theReturn = null;
            }
        }
        return theReturn;
    }

    @Nullable
    private static PhpPsiElement extractFromBinaryExpression(final PsiFile file, int selectionBegin, int selectionEnd) {
        String selectedText = file.getText().substring(selectionBegin, selectionEnd);
        BinaryExpression selectedExpression = (BinaryExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.BINARY_EXPRESSIONS, selectedText);

        if (selectedExpression == null) {
            return null;
        }
        if (selectedExpression.getTextLength() != selectionEnd - selectionBegin) {
            return null;
        }
        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromDoubleQuotedString(final PsiFile file, StringLiteralExpression context, int selectionBegin, int selectionEnd) {
        final TextRange fullRange = context.getTextRange();
        String selectedText = file.getText().substring(selectionBegin, selectionEnd);

        if (fullRange.getStartOffset() != selectionBegin) {
            selectedText = "\"" + selectedText;
        }
        if (fullRange.getEndOffset() != selectionEnd) {
            selectedText = selectedText + "\"";
        }

        PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.STRING, selectedText);

        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromSingleQuotedString(final PsiFile file, final StringLiteralExpression context, int selectionBegin, int selectionEnd) {
        final TextRange fullRange = context.getTextRange();
        String selectedText = file.getText().substring(selectionBegin, selectionEnd);

        if (fullRange.getStartOffset() != selectionBegin) {
            selectedText = "'" + selectedText;
        }
        if (fullRange.getEndOffset() != selectionEnd) {
            selectedText = selectedText + "'";
        }

        final StringLiteralExpression selectedExpression = (StringLiteralExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.STRING, selectedText);

        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    @Nullable
    private static PhpPsiElement extractFromHeredoc(final PsiFile file, int selectionBegin, int selectionEnd) {
        final String selectedText = file.getText().substring(selectionBegin, selectionEnd);

        final PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), PhpElementTypes.STRING, "\"" + StringUtil.escapeQuotes(selectedText) + "\"");

        if (PsiTreeUtil.hasErrorElements(selectedExpression)) {
            return null;
        }

        return selectedExpression;
    }

    /**
     * Shows the candidates in a list popup, each rendered as trimmed text. Moving the list
     * selection highlights that element in the editor, closing the popup drops the highlight, and
     * choosing an item passes it to the callback.
     */
    protected void showChooser(final Editor editor, final List<PsiElement> expressions, final Pass<PsiElement> callback) {
        final ScopeHighlighter highlighter = new ScopeHighlighter(editor);

        final DefaultListModel model = new DefaultListModel();
        for (PsiElement expression : expressions) {
            model.addElement(expression);
        }

        final JList list = new JBList(model);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                PsiElement element = (PsiElement) value;
                // An element invalidated since the list was built keeps the default renderer's
                // text instead of being visited.
                if (element.isValid()) {
                    PhpElementVisitor renderVisitor = new PhpTrimRendererVisitor(80, 4);
                    element.accept(renderVisitor);
                    setText(renderVisitor.toString());
                }
                return rendererComponent;
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                highlighter.dropHighlight();
                int index = list.getSelectedIndex();
                // The index is -1 when the list selection is cleared; the highlight has already
                // been dropped.
                if (index < 0) {
                    return;
                }
                PsiElement element = (PsiElement) model.get(index);
                final ArrayList<PsiElement> toExtract = new ArrayList<PsiElement>();
                toExtract.add(element);
                highlighter.highlight(element, toExtract);
            }
        });

        JBPopupFactory.getInstance().createListPopupBuilder(list)
                .setTitle("Expressions")
                .setMovable(false)
                .setResizable(false)
                .setRequestFocus(true)
                .setItemChoosenCallback(new Runnable() {
                    public void run() {
                        // The cast holds for the elements collectIntroducedElements returns, which
                        // come from the physical element or getParentIntroducableElement.
                        callback.pass((PhpPsiElement) list.getSelectedValue());
                    }
                })
                .addListener(new JBPopupAdapter() {
                    public void onClosed(LightweightWindowEvent event) {
                        highlighter.dropHighlight();
                    }
                })
                .createPopup()
                .showInBestPositionFor(editor);
    }

    /**
     * All error hints share the refactoring name as title so the message shows which refactoring
     * failed.
     */
    protected void showErrorHint(Project project, Editor editor, String errorHint) {
        CommonRefactoringUtil.showErrorHint(project, editor, errorHint, getRefactoringName(), null);
    }

    /**
     * Shows the conflicts dialog and returns 4 when the user asked to see the conflicts, otherwise
     * the dialog's exit code.
     */
    public int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project) {
        ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts);
        conflictsDialog.show();
        return conflictsDialog.isShowConflicts() ? 4 : conflictsDialog.getExitCode();
    }

    @NotNull
    protected static ArrayList<RangeHighlighter> highlightOccurrences(PhpIntroduceContext introduceContext) {

        final Project project = introduceContext.getProject();
        HighlightManager highlightManager = HighlightManager.getInstance(project);
        EditorColorsManager colorsManager = EditorColorsManager.getInstance();
        TextAttributes attributes = colorsManager.getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
        ArrayList<RangeHighlighter> result = new ArrayList<RangeHighlighter>();

        if (introduceContext.isPhysical()) {
            highlightManager.addOccurrenceHighlights(introduceContext.getEditor(),
                    new PsiElement[]{introduceContext.getPhysicalElement()}, attributes, true, result);
        } else {
            highlightManager.addRangeHighlight(introduceContext.getEditor(),
                    introduceContext.getLogicalElementRange().getStartOffset(),
                    introduceContext.getLogicalElementRange().getEndOffset(),
                    attributes, true, result);
        }
        if (introduceContext.getOccurrences().length > 0) {
            highlightManager.addOccurrenceHighlights(introduceContext.getEditor(), introduceContext.getOccurrences(),
                    attributes, true, result);
        }

        StatusBar bar = WindowManager.getInstance().getStatusBar(project);
        if (bar != null) {
            bar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
        }

        assert result != null;
        return result;
    }

    /** @noinspection UnusedDeclaration*/
    protected static PhpPsiElement insertIntoBinaryExpression(BinaryExpression binaryExpression, TextRange referenceRange, String referenceText) {
        TextRange range = binaryExpression.getTextRange();
        String text = binaryExpression.getText();

        int relStart = referenceRange.getStartOffset() - range.getStartOffset();
        int relEnd = referenceRange.getEndOffset() - range.getStartOffset();

        StringBuilder newExpressionText = new StringBuilder();
        newExpressionText.append(text.substring(0, relStart));
        newExpressionText.append(referenceText);
        newExpressionText.append(text.substring(relEnd));

        return PhpPsiElementFactory.createPhpPsiFromText(binaryExpression.getProject(), PhpElementTypes.BINARY_EXPRESSIONS, newExpressionText.toString());
    }

    /** @noinspection UnusedDeclaration*/
    protected static PhpPsiElement insertIntoHeredoc(StringLiteralExpression heredoc, TextRange referenceRange, String referenceText) {
        TextRange range = heredoc.getTextRange();
        String text = heredoc.getText();

        int relStart = referenceRange.getStartOffset() - range.getStartOffset();
        int relEnd = referenceRange.getEndOffset() - range.getStartOffset();

        StringBuilder newExpressionText = new StringBuilder();
        newExpressionText.append(text.substring(0, relStart));
        newExpressionText.append("{");
        newExpressionText.append(referenceText);
        newExpressionText.append("}");
        newExpressionText.append(text.substring(relEnd));

        return (PhpPsiElement) PhpPsiElementFactory.createFromText(heredoc.getProject(), PhpElementTypes.HEREDOC, newExpressionText.toString());
    }
 
    /** @noinspection UnusedDeclaration*/
    protected static PhpPsiElement insertIntoStringByConcatenation(StringLiteralExpression element, TextRange referenceRange, String referenceText) {
        TextRange range = element.getTextRange();
        String text = element.getText();

        int relStart = referenceRange.getStartOffset() - range.getStartOffset();
        int relEnd = referenceRange.getEndOffset() - range.getStartOffset();

        StringBuilder newExpressionText = new StringBuilder();
        // Reusing the literal's own first character keeps the split parts in the same quoting
        // style as the original.
        char qote = element.getText().charAt(0);
        if (relStart > 1) {
            newExpressionText.append(text.substring(0, relStart)).append(qote).append(".");
        }
        newExpressionText.append(referenceText);
        if (text.length() - relEnd > 1) {
            newExpressionText.append(".").append(qote).append(text.substring(relEnd));
        }

        return PhpPsiElementFactory.createPhpPsiFromText(element.getProject(), PhpElementTypes.CONCATENATION_EXPRESSION, newExpressionText.toString());
    }

   /** @noinspection UnusedDeclaration*/
    protected static PhpPsiElement insertIntoStringByEmbeding(StringLiteralExpression element, TextRange referenceRange, String referenceText) {
        TextRange range = element.getTextRange();
        String text = element.getText();

        int relStart = referenceRange.getStartOffset() - range.getStartOffset();
        int relEnd = referenceRange.getEndOffset() - range.getStartOffset();

        StringBuilder newExpressionText = new StringBuilder();
        if (relStart > 1) {
            newExpressionText.append(text.substring(0, relStart));
        } else {
            newExpressionText.append("\"");
        }
        newExpressionText.append("{");
        newExpressionText.append(referenceText);
        newExpressionText.append("}");
        if (text.length() - relEnd > 1) {
            newExpressionText.append(text.substring(relEnd));
        } else {
            newExpressionText.append("\"");
        }

        return PhpPsiElementFactory.createPhpPsiFromText(element.getProject(), PhpElementTypes.STRING, newExpressionText.toString());
    }
}
