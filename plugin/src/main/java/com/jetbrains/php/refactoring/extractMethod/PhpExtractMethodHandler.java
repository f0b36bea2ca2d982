/*
 * Performs the PHP extract-method refactoring from an editor selection. _invoke trims the
 * selection to token boundaries and tries to read it as whole statements of one block; it falls
 * back to a single expression when the statement bounds cannot be found. The public
 * extractFromBlock overload starts instead from a ready-made block fragment. Block fragments are
 * checked by validateBlockFragment. Both paths gather input and output variable names from the
 * scope holder's control flow and ask for settings through getSettings and confirm. Then, inside
 * one command and write action, the new function or method is inserted, the selection is replaced
 * by a call, the caret is moved, and replacing duplicates is offered.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.extractMethod.ExtractMethodHelper;
import com.intellij.refactoring.extractMethod.SimpleDuplicatesFinder;
import com.intellij.refactoring.extractMethod.SimpleMatch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.util.AbstractVariableData;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.validation.PhpFunctionInScopeConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpMethodConflictDetector;
import com.jetbrains.php.ui.PhpUiUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodHandler implements RefactoringActionHandler {
    private final static Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler");

    /**
     * Resolved once when the class is initialised. Used as the command name and as the title of
     * error hints.
     */
    public static final String REFACTORING_NAME = PhpBundle.message("refactoring.extract.method.name");
    private static final String HELP_ID = "refactoring.extractMethod";

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
        invoke(project, editor, file);
    }

    /**
     * Extraction works only from an editor selection, so this entry point does nothing.
     */
    @Override
    public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    }

    /**
     * Errors raised while extracting become a RefactoringErrorHintException in unit-test mode, and
     * an error hint with the cannot-refactor prefix otherwise. Other exceptions pass through.
     */
    public final void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
        try {
            _invoke(editor, file);
        }
        catch (PhpRefactoringErrorException e) {
            String errorMessage = e.getMessage();
            if (ApplicationManager.getApplication().isUnitTestMode()) {
                throw new CommonRefactoringUtil.RefactoringErrorHintException(errorMessage);
            }
            final String message = RefactoringBundle.getCannotRefactorMessage(errorMessage);
            CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, HELP_ID);
        }
    }

    /**
     * Read-only files are rejected first. With no selection the caret line is used, and one
     * whitespace token is cut off at each end. For example, offsets 10 to 21 with two leading
     * whitespace characters and one trailing newline become 12 to 20. The trimmed ends must match
     * token boundaries. The statement reading is tried first; control reaches the expression
     * reading only when one of its four bounds cannot be found.
     */
    private void _invoke(@NotNull Editor editor, @NotNull PsiFile file) throws PhpRefactoringErrorException {
        if (!file.isWritable()) {
            throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.file.read.only"));
        }

        editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

        SelectionModel selectionModel = editor.getSelectionModel();

        if (!selectionModel.hasSelection()) {
            // selectLineAtCaret changes the same selection model, so the offsets read next cover
            // the caret line.
            editor.getSelectionModel().selectLineAtCaret();
        }

        int startOffset = selectionModel.getSelectionStart();
        int endOffset = selectionModel.getSelectionEnd();

        PsiElement startElement = file.findElementAt(startOffset);
        // The selection end is exclusive, so the last selected token is the one at endOffset - 1.
        PsiElement endElement = file.findElementAt(endOffset - 1);
        if (startElement instanceof PsiWhiteSpace) {
            startOffset = startElement.getTextRange().getEndOffset();
            startElement = file.findElementAt(startOffset);
        }
        if (endElement instanceof PsiWhiteSpace) {
            endOffset = endElement.getTextRange().getStartOffset();
            endElement = file.findElementAt(endOffset - 1);
        }

        // A token starting before the trimmed start, or ending after the trimmed end, means the
        // selection splits it, such as half of an identifier.
        if (startElement == null || startElement.getTextRange().getStartOffset() != startOffset ||
                endElement == null || endElement.getTextRange().getEndOffset() != endOffset) {
            throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
        }

        {
            PsiElement blockStartElement; // first element of the code block to extract
            Statement startStatement; // first statement of the code block to extract

            PsiComment startComment = PsiTreeUtil.getParentOfType(startElement, PsiComment.class, false);
            if (startComment != null) {
                blockStartElement = startComment;
                // A selection beginning inside a comment keeps the comment as the block start and
                // takes its statement from the next sibling that is neither a comment nor
                // whitespace.
                startStatement = findStartStatement(PhpPsiUtil.getNextSibling(blockStartElement,
                        PhpPsiUtil.PSI_COMMENT_INSTANCEOF, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
            }
            else {
                startStatement = findStartStatement(startElement);
                blockStartElement = startStatement;
            }

            PsiElement blockEndElement; // last element of the code block to extract
            Statement endStatement; // last statement of the code block to extract

            PsiComment endComment = PsiTreeUtil.getParentOfType(endElement, PsiComment.class, false);
            if (endComment != null) {
                blockEndElement = endComment;
                // Ending inside a comment mirrors this with the previous sibling. The search is
                // bounded by the block start, so the end statement cannot strictly enclose it.
                endStatement = findEndStatement(blockStartElement,
                        PhpPsiUtil.getPrevSibling(blockEndElement, PhpPsiUtil.PSI_COMMENT_INSTANCEOF,
                                PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
            }
            else {
                endStatement = findEndStatement(blockStartElement, endElement);
                blockEndElement = endStatement;
            }

            if (blockStartElement == null || blockEndElement == null || startStatement == null || endStatement == null) {
                // The code is not suitable for any extract refactoring
                // but it can be suitable for expression extraction refactoring.
                // See below.
            }
            else {
                // The outer bounds and the statements must each be siblings. A selection from
                // inside a loop body to a statement after the loop is rejected here.
                if (blockStartElement.getParent() != blockEndElement.getParent() ||
                        startStatement.getParent() != endStatement.getParent()) {
                    throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block"));
                }

                PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(startStatement, PhpScopeHolder.class, false);
                assert scopeHolder != null;

                PhpExtractMethodBlockCodeFragment codeFragment = new PhpExtractMethodBlockCodeFragment(file, scopeHolder,
                        blockStartElement, blockEndElement, startStatement, endStatement);
                {
                    // A non-empty validation message is logged, and the user sees the generic
                    // statement failure text.
                    String error = codeFragment.validate();
                    if (StringUtil.isNotEmpty(error)) {
                        LOG.error(error);
                        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.can.not.extract.statements"));
                    }
                }

                // A start offset of 40 and an end offset of 30 give -10; both boundary texts are
                // logged and the extraction fails.
                int length = codeFragment.getEndOffset() - codeFragment.getStartOffset();
                if (length < 0) {
                    LOG.error("Can not extract text from: \'" + blockStartElement.getText() + "\', to: \'" + blockEndElement.getText() + "\'");
                    throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.can.not.extract.statements"));
                }

                extractFromBlock(editor, codeFragment);
                return;
            }
        }

        {
            // An expression must start at the trimmed start and end exactly at the trimmed end. A
            // selection of $a + that misses the right operand is rejected.
            PhpExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, PhpExpression.class);

            if (expression == null || expression.getTextRange().getEndOffset() != endOffset) {
                throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
            }

            // The search stops at a PhpClass, so an expression directly in a class body has no
            // scope holder and is not supported.
            PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);
            if (scopeHolder == null) {
                throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", REFACTORING_NAME));
            }

            if (!PhpRefactoringUtil.isExtractableExpression(expression)) {
                throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.extractable.expression"));
            }
            else if (expression instanceof RWAccess && ((RWAccess) expression).isWriteAccess()) {
                throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.extractable.expression"));
            }

            PhpExtractMethodExpressionCodeFragment fragment = new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);
            {
                String error = fragment.validate();
                if (StringUtil.isNotEmpty(error)) {
                    LOG.error(error);
                    throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.fail.to.extract.expression"));
                }
            }

            extractFromExpression(editor, fragment);
        }
    }

    /**
     * Climbs from the innermost statement containing the token while each statement still starts
     * at the token's offset, and keeps the outermost non-group one. For an if keyword at 100 whose
     * if statement starts at 100, inside a block starting at 95, the if is returned. Group
     * statements are climbed through but never returned.
     */
    @Nullable
    private static Statement findStartStatement(@Nullable PsiElement startElement) {
        if (startElement == null) {
            return null;
        }

        final Statement[] statement = {null};
        int startOffset = startElement.getTextRange().getStartOffset();
        Statement cur = PsiTreeUtil.getParentOfType(startElement, Statement.class, false);
        while (cur != null && cur.getTextRange().getStartOffset() == startOffset) {
            if (!(cur instanceof GroupStatement)) {
                statement[0] = cur;
            }

            cur = PsiTreeUtil.getParentOfType(cur, Statement.class);
        }
        return statement[0];
    }

    /**
     * Mirrors findStartStatement on end offsets, and it also stops at a statement that strictly
     * contains the start element's range. Selecting only $y = 2; in if ($c) $y = 2; keeps $y = 2;,
     * because the if ends at the same offset but strictly encloses the start. With a null start
     * element, only the end offsets limit the climb.
     */
    @Nullable
    private static Statement findEndStatement(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
        if (endElement == null) {
            return null;
        }

        final Statement[] statement = {null};
        int endOffset = endElement.getTextRange().getEndOffset();
        Statement cur = PsiTreeUtil.getParentOfType(endElement, Statement.class, false);
        TextRange startElementRange = startElement == null ? null : startElement.getTextRange();
        while (cur != null && cur.getTextRange().getEndOffset() == endOffset && !strictContains(cur, startElementRange)) {
            if (!(cur instanceof GroupStatement)) {
                statement[0] = cur;
            }

            cur = PsiTreeUtil.getParentOfType(cur, Statement.class);
        }
        return statement[0];
    }

    /**
     * True only for a non-null range lying inside the element's range without being equal to it.
     * An element with exactly the start's range does not stop the climb.
     */
    private static boolean strictContains(@NotNull PsiElement element, @Nullable TextRange textRange) {
        TextRange elementTextRange = element.getTextRange();
        return textRange != null &&
               !elementTextRange.equalsToRange(textRange.getStartOffset(), textRange.getEndOffset()) &&
                elementTextRange.contains(textRange);
    }

    /**
     * The statement strictly enclosing the expression is the anchor used when placing the
     * definition. Settings come first because they involve a modal dialog; cancelling leaves the
     * file untouched. The call expression is built and the definition inserted before the
     * expression is replaced. The element returned by replace is the one used for the caret and
     * for the duplicate search.
     */
    private void extractFromExpression(final @NotNull Editor editor, final @NotNull PhpExtractMethodExpressionCodeFragment fragment)
            throws PhpRefactoringErrorException {
        final Statement anchorStatement = PsiTreeUtil.getParentOfType(fragment.getExpression(), Statement.class);
        assert anchorStatement != null;

        final Project project = fragment.getScopeHolder().getProject();

        final PhpExtractMethodSettings settings = _getSettings(fragment);
        if (settings == null) {
            return;
        }

        CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
            editor.getSelectionModel().removeSelection();

            PhpExpression callExpression = createCallExpression(fragment, settings);
            PsiElement functionDefinition = addFunctionDefinition(fragment, settings, anchorStatement);

            PhpExpression fragmentExpression = fragment.getExpression();
            PsiElement callElement = fragmentExpression.replace(callExpression);

            setSelectionAndCaret(editor, callElement);

            // The finder uses the expression that was just replaced as both start and end of the
            // pattern, together with the fragment's input and output names.
            SimpleDuplicatesFinder finder = new PhpSimpleDuplicatesFinder(fragmentExpression, fragmentExpression,
                    transform(getInputVariables(fragment)), castOutput(getOutputVariables(fragment)));
            finder.setReplacement(callElement);

            processDuplicates(functionDefinition, callElement, finder, editor);
        }), REFACTORING_NAME, HELP_ID);
    }

    /**
     * Extracts a block found by other means than the selection (the complexity fixes); an error is
     * shown as a hint when showErrorHint is set, otherwise thrown as a refactoring error.
     */
    public void extractFromBlock(@NotNull Project project, @NotNull Editor editor,
                                 @NotNull PhpExtractMethodBlockCodeFragment fragment, boolean showErrorHint) {
        // A cancelled dialog returns quietly. A validation failure is shown as a hint or thrown as
        // a RefactoringErrorHintException, depending on showErrorHint.
        try {
            extractFromBlock(editor, fragment);
        }
        catch (PhpRefactoringErrorException e) {
            if (!showErrorHint) {
                throw new CommonRefactoringUtil.RefactoringErrorHintException(e.getMessage());
            }
            CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(e.getMessage()), REFACTORING_NAME, HELP_ID);
        }
    }

    private void extractFromBlock(final @NotNull Editor editor, final @NotNull PhpExtractMethodBlockCodeFragment fragment)
            throws PhpRefactoringErrorException {
        // The editor selection is set to the fragment's exact range before validation and the
        // dialog.
        editor.getSelectionModel().setSelection(fragment.getStartOffset(), fragment.getEndOffset());

        PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        Project project = scopeHolder.getProject();
        // A non-null message from validateBlockFragment is thrown as it stands, so it reaches the
        // user unchanged.
        String error = validateBlockFragment(fragment);
        if (error != null) {
            throw new PhpRefactoringErrorException(error);
        }

        final PhpExtractMethodSettings settings = _getSettings(fragment);
        if (settings == null) {
            return;
        }
        extractFromBlock(project, editor, fragment, settings);
    }

    /**
     * Why the statements can't be extracted (a message for the user), or null when they can.
     */
    @Nullable
    public static String validateBlockFragment(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
        // Two walks over the scope holder's control flow, both starting at the fragment's first
        // statement. The first rejects a break or continue whose target lies outside the fragment,
        // such as a selected break without its loop. The second rejects a fragment from which one
        // path leaves through an ordinary statement and another reaches a return. Boundary
        // statements without a control-flow instruction are reported as not coming from one block.
        PhpControlFlow controlFlow = fragment.getScopeHolder().getControlFlow();

        PhpStatementInstruction startInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getStartStatement());
        PhpStatementInstruction endInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getEndStatement());

        if (startInstruction == null || endInstruction == null) {
            return PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block");
        }

        final Ref<Boolean> isBreakContinueOutExistsRef = new Ref<>(false);
        PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                // Returning whether the statement lies inside the fragment keeps this walk to
                // paths within the selection.
                return fragment.contains(instruction.getStatement().getTextRange());
            }

            @Override
            public boolean processBreakContinueInstruction(PhpBreakContinueInstruction gotoInstruction) {
                Statement targetStatement = gotoInstruction.getTargetStatement();
                // A null target is ignored; only a known target outside the fragment counts.
                if (targetStatement != null && !fragment.contains(targetStatement.getTextRange())) {
                    isBreakContinueOutExistsRef.set(true);
                }
                return true;
            }
        });
        if (isBreakContinueOutExistsRef.get()) {
            return PhpBundle.message("refactoring.extract.method.error.there.are.break.continue.operators.which.can.interrupt.execution");
        }

        final Ref<Boolean> isOutStatementReachableRef = new Ref<>(false);
        final Ref<Boolean> isReturnReachableRef = new Ref<>(false);
        PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                // The first statement outside the fragment on a path is recorded, and that path
                // ends there.
                if (!fragment.contains(instruction.getStatement().getTextRange())) {
                    isOutStatementReachableRef.set(true);
                    return false;
                }
                return true;
            }

            @Override
            public boolean processThrowInstruction(PhpThrowInstruction instruction) {
                // A throw ends its path without setting either flag.
                return false;
            }

            @Override
            public boolean processReturnInstruction(PhpReturnInstruction instruction) {
                isReturnReachableRef.set(true);
                return false;
            }
        });
        // A selection of if ($x) { return 1; } $y = 2; with statements after it sets both flags:
        // one path returns, and another continues past $y = 2;.
        if (isOutStatementReachableRef.get() && isReturnReachableRef.get()) {
            return PhpBundle.message("refactoring.extract.method.error.inconsistent.return.points.in.selected.code.fragment");
        }
        return null;
    }

    /**
     * The order is fixed. The call statement is built while the selected statements still exist,
     * because its prefix scans them for value returns. The definition is then inserted next to the
     * fragment's first element, and only after that are the statements replaced by the call.
     */
    private void extractFromBlock(@NotNull Project project, @NotNull Editor editor, @NotNull PhpExtractMethodBlockCodeFragment fragment,
                                  @NotNull PhpExtractMethodSettings settings) {
        CommandProcessor.getInstance().executeCommand(project,
                () -> ApplicationManager.getApplication().runWriteAction(
                        () -> {
                            editor.getSelectionModel().removeSelection();

                            Statement callStatement = createCallStatement(fragment, settings);

                            PsiElement startElement = fragment.getStartElement();
                            PsiElement functionDefinition = addFunctionDefinition(fragment, settings, startElement);

                            PsiElement callElement = replaceWithCall(callStatement, startElement, fragment);

                            setSelectionAndCaret(editor, callElement);

                            // The finder matches the fragment's start and end statements, with
                            // input names as parameters and output names as results, recomputed
                            // here from the control flow.
                            SimpleDuplicatesFinder finder = new PhpSimpleDuplicatesFinder(fragment.getStartStatement(), fragment.getEndStatement(),
                                    transform(getInputVariables(fragment)), castOutput(getOutputVariables(fragment)));
                            finder.setReplacement(callElement);

                            processDuplicates(functionDefinition, callElement, finder, editor);
                        }), REFACTORING_NAME, HELP_ID);
    }

    /**
     * Searches the scope holder of the call and, when the definition lies in a class, every other
     * method of that class; the definition and the holder are not added twice.
     * forcePsiPostprocessAndRestoreElement applies pending post-processing and returns the element
     * now standing for the call. Each accepted match is replaced by a fresh copy of that call.
     */
    private static void processDuplicates(PsiElement functionDefinition,
                                          PsiElement callElement,
                                          SimpleDuplicatesFinder finder,
                                          @NotNull final Editor editor) {
        final PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(callElement);
        List<PsiElement> elements = new ArrayList<>();
        elements.add(holder);
        final PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(functionDefinition, PhpClass.INSTANCEOF);
        if (phpClass != null) {
            for (Method it : phpClass.getMethods()) {
                if (!it.equals(functionDefinition) && !it.equals(holder)) {
                    elements.add(it);
                }
            }
        }
        callElement = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(callElement);
        ExtractMethodHelper.processDuplicates(callElement, functionDefinition, elements, finder, editor,
                eachCallElement -> replaceElements(eachCallElement.first, eachCallElement.second.copy()));
    }

    /**
     * Collects the elements from the match's first element to its last and replaces them as one
     * range.
     */
    private static void replaceElements(@NotNull SimpleMatch match, @NotNull PsiElement callElement) {
        List<PsiElement> elementsRange = PsiTreeUtil.getElementsOfRange(match.getStartElement(), match.getEndElement());
        replaceElements(elementsRange, callElement);
    }

    /**
     * For a match of s1, s2 and s3, s1 is replaced by the call and s2 through s3 are deleted as
     * one child range of the call's parent. Replacing first keeps the rest as siblings of the new
     * call. The list must not be empty.
     */
    private static @NotNull PsiElement replaceElements(@NotNull List<PsiElement> elementsRange, @NotNull PsiElement callElement) {
        callElement = elementsRange.get(0).replace(callElement);
        if (elementsRange.size() > 1) {
            callElement.getParent().deleteChildRange(elementsRange.get(1), elementsRange.get(elementsRange.size() - 1));
        }
        return callElement;
    }

    /**
     * Each name is cast to String. This holds for the sets built by getInputVariables and
     * getOutputVariables, which store toString() results; another CharSequence type would raise
     * ClassCastException.
     */
    public static List<String> castOutput(Set<CharSequence> variables) {
        List<String> ans = new ArrayList<>();
        for (CharSequence it : variables) {
            ans.add((String)it);
        }

        return ans;
    }

    /**
     * One entry per name, in set order, each passed as a parameter and keeping its name. The same
     * String requirement as castOutput applies to the set's members.
     */
    public static AbstractVariableData[] transform(Set<CharSequence> inputVarSet) {
        AbstractVariableData[] answer = new AbstractVariableData[inputVarSet.size()];

        int i = 0;
        for (CharSequence it : inputVarSet) {
            answer[i] = new AbstractVariableData();
            answer[i].name = (String)it;
            answer[i].originalName = (String)it;
            answer[i].passAsParameter = true;

            i++;
        }

        return answer;
    }

    /**
     * The call is inserted before the first extracted element, and the range up to the fragment's
     * end element is then deleted. Deleting first would leave the start element without a parent
     * to add to. The inserted copy is returned.
     */
    public static PsiElement replaceWithCall(Statement callStatement, PsiElement startElement, @NotNull PhpExtractMethodBlockCodeFragment fragment) {
        PsiElement callElement = startElement.getParent().addBefore(callStatement, startElement);
        startElement.getParent().deleteChildRange(startElement, fragment.getEndElement());

        return callElement;
    }

    /**
     * Clears the selection and puts the caret at the call's text offset.
     */
    private static void setSelectionAndCaret(@NotNull Editor editor, @NotNull PsiElement callElement) {
        editor.getSelectionModel().removeSelection();
        editor.getCaretModel().moveToOffset(callElement.getTextOffset());
    }

    /**
     * Inserts the definition and applies the parameter renames from the dialog. When PhpDoc
     * generation is on, the comment is added only if it has a param or return tag. Finally a
     * return type is added when the language level supports return types and the inferred type can
     * be declared. The inserted element is returned.
     */
    private static PsiElement addFunctionDefinition(@NotNull PhpExtractMethodCodeFragment fragment,
                                                    @NotNull PhpExtractMethodSettings settings,
                                                    @NotNull PsiElement startElement) {

        PsiElement function = insertDefinition(fragment, settings, startElement);
        renameParametersInFunction(function, settings.getParameters());

        if (settings.generatePhpDoc()) {
            PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(startElement.getProject(), function, false);
            PsiElement parent = function.getParent();
            if (parent != null) {
                if (!isEmptyComment(comment)) {
                    parent.addBefore(comment, function);
                }
            }
        }

        if (function instanceof Function) {
            if (PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.RETURN_TYPES)) {
                Function func = (Function)function;
                PhpType localType = func.getLocalType(true);
                PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(function);
                // The type presentation is built relative to the scope in which use statements
                // apply. In a method, $this is then replaced by the containing class name.
                String retType = PhpDocUtil.getTypePresentation(function.getProject(), localType, scopeForUseOperator);
                if (retType.equals("$this") && function instanceof Method) {
                    PhpClass containingClass = ((Method) function).getContainingClass();
                    retType = (containingClass != null) ? containingClass.getName() : retType;
                }
                // The type is inserted only when it is non-empty, not left as $this for lack of a
                // class, not a union, not mixed, and not void unless void return types are
                // supported. An inferred int gives : int, while int|string gets no declared type.
                if (!retType.isEmpty() &&
                    !retType.equals("$this") &&
                    !retType.contains("|") &&
                    !localType.equals(PhpType.MIXED) &&
                    (!localType.equals(PhpType.VOID) ||
                            PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.RETURN_VOID))) {
                    insertReturnType(function, retType);
                }
            }
        }

        return function;
    }

    /**
     * Only functions whose last child is the body block get a type; the colon and the type are
     * both placed before the body, giving function f(): int { ... }.
     */
    private static void insertReturnType(final PsiElement function, String retType) {
        PsiElement lastChild = function.getLastChild();
        if (lastChild instanceof GroupStatement) {
            function.addBefore(PhpPsiElementFactory.createFromText(function.getProject(), PhpTokenTypes.opCOLON, ":"), lastChild);
            function.addBefore(PhpPsiElementFactory.createReturnType(function.getProject(), retType), lastChild);
        }
    }

    /**
     * A missing comment, or one with neither param nor return tags, counts as empty and is not
     * inserted.
     */
    private static boolean isEmptyComment(@Nullable PhpDocComment comment) {
        return comment == null || comment.getParamTags().size() == 0 && comment.getReturnTag() == null;
    }

    /**
     * In a method, the generated text is parsed as a method and added as a class member. In a
     * named function, the new function is added right after it. In any other holder, such as a
     * closure or the file, it goes into the holder's first group statement, before the direct
     * child that contains the anchor. patchDefinition runs before insertion, so the inserted copy
     * already holds its return statements.
     */
    private static PsiElement insertDefinition(@NotNull PhpExtractMethodCodeFragment fragment,
                                               @NotNull PhpExtractMethodSettings settings,
                                               @NotNull PsiElement anchorElement) {
        PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        Project project = scopeHolder.getProject();

        if (scopeHolder instanceof Method) {
            Method method = PhpPsiElementFactory.createMethod(project, generateFunctionText(settings));
            patchDefinition(settings, method);

            PhpClass clazz = ((Method)scopeHolder).getContainingClass();
            assert clazz != null;

            return PhpCodeEditUtil.insertClassMember(clazz, method);
        }
        else {
            Function function = PhpPsiElementFactory.createFunction(project, generateFunctionText(settings));
            patchDefinition(settings, function);

            if (scopeHolder instanceof Function && !((Function)scopeHolder).isClosure()) {
                return scopeHolder.getParent().addAfter(function, scopeHolder);
            }
            else {
                GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
                assert groupStatement != null;

                PsiElement curChild = groupStatement.getFirstChild();
                // Finds the direct child of the group statement that is or contains the anchor, so
                // the definition lands just before the statement holding the fragment.
                while (curChild != null && !PsiTreeUtil.isAncestor(curChild, anchorElement, false)) {
                    curChild = curChild.getNextSibling();
                }
                assert curChild != null;
                return groupStatement.addBefore(function, curChild);
            }
        }
    }

    /**
     * Without break and continue replacement, a trailing return is added when there is a return
     * argument. With replacement, the walk goes backwards from the exit point, ignoring back
     * edges; each path stops at its first statement, and breaks found there become returns with
     * the same argument. If there are fewer breaks than exit-point predecessors, some path reaches
     * the end otherwise, so a trailing return is added too: three predecessors with two breaks
     * gives one more return at the end.
     */
    private static void patchDefinition(@NotNull PhpExtractMethodSettings settings, @NotNull PhpScopeHolder function) {
        final String returnArgument = generateReturnArgument(settings);

        if (!settings.isReplaceBreakContinueWithReturn()) {
            addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
        }
        else {
            Collection<Statement> breakStatements = new HashSet<Statement>();

            PhpExitPointInstruction exitPoint = function.getControlFlow().getExitPoint();
            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(exitPoint, false, new PhpInstructionProcessor() {
                @Override
                public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                    Statement statement = instruction.getStatement();
                    if (statement instanceof PhpBreak) {
                        breakStatements.add(statement);
                    }
                    return false;
                }
            });

            PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);
            for (Statement breakStatement : breakStatements) {
                breakStatement.replace(returnStatement);
            }

            if (breakStatements.size() < exitPoint.getPredecessors().size()) {
                addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
            }
        }
    }

    /**
     * Returns null when outputs are passed by reference or there are none. The set holds bare
     * names, so one output a gives $a, and outputs a and b give array($a,$b), in the same order
     * appendCallStatementPrefix uses for list($a,$b).
     */
    @Nullable
    private static String generateReturnArgument(@NotNull PhpExtractMethodSettings settings) {
        if (settings.isPassOutputByReference()) {
            return null;
        }

        StringBuilder returnArgumentBuilder = new StringBuilder();
        Set<CharSequence> outputVariables = settings.getOutputVariables();
        if (outputVariables.size() == 0) {
            return null;
        }
        else if (outputVariables.size() == 1) {
            returnArgumentBuilder.append("$");
            returnArgumentBuilder.append(outputVariables.iterator().next());
        }
        else {
            returnArgumentBuilder.append("array(");
            Iterator<CharSequence> iterator = outputVariables.iterator();
            while (iterator.hasNext()) {
                returnArgumentBuilder.append("$").append(iterator.next());
                if (iterator.hasNext()) {
                    returnArgumentBuilder.append(",");
                }
            }
            returnArgumentBuilder.append(")");
        }

        return returnArgumentBuilder.toString();
    }

    /**
     * Does nothing without a return argument. Otherwise it finds the body group statement and,
     * looking backwards from its last child, the nearest sibling that is not a PhpDoc element. If
     * that sibling is not already a return, return with the argument is added after it.
     */
    private static void addReturnStatementToEndOfFunctionIfNeeded(String returnArgument, @NotNull PhpScopeHolder function) {
        if (returnArgument != null) {
            GroupStatement groupStatement = (GroupStatement) PhpPsiUtil.getChildOfType(function, PhpElementTypes.ANY_GROUP_STATEMENT);
            assert groupStatement != null;

            PsiElement child = PhpPsiUtil.getPrevSiblingByCondition(groupStatement.getLastChild(),
                    element -> !(element instanceof PhpDocPsiElement));
            if (child != null && !(child instanceof PhpReturn)) {
                PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);
                groupStatement.addAfter(returnStatement, child);
            }
        }
    }

    /**
     * The choice depends on the fragment's own scope holder: a method gets a $this-> or self::
     * call, anything else gets a plain function call. A fragment inside a closure therefore gets a
     * plain call. The prefix from appendCallStatementPrefix gives forms such as $a=$this->foo($b).
     */
    private static Statement createCallStatement(@NotNull PhpExtractMethodBlockCodeFragment fragment,
                                                 @NotNull PhpExtractMethodSettings settings) {
        Statement callStatement;

        PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        Project project = scopeHolder.getProject();

        if (scopeHolder instanceof Method) {
            String methodCallStatementText = generateMethodCallStatementText(settings, fragment);
            callStatement = PhpPsiElementFactory.createStatement(project, methodCallStatementText);
        }
        else {
            String functionCallStatementText = generateFunctionCallStatementText(settings, fragment);
            callStatement = PhpPsiElementFactory.createStatement(project, functionCallStatementText);
        }

        return callStatement;
    }

    /**
     * Same choice of call form as createCallStatement, but built as an expression without any
     * return or assignment prefix, since it replaces a single expression.
     */
    private static PhpExpression createCallExpression(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpExtractMethodSettings settings) {
        PhpExpression callExpression;

        PhpScopeHolder scopeHolder = fragment.getScopeHolder();

        if (scopeHolder instanceof Method) {
            callExpression = PhpPsiElementFactory.createMethodReference(scopeHolder.getProject(), generateMethodCallText(settings));
        }
        else {
            callExpression = PhpPsiElementFactory.createFunctionReference(scopeHolder.getProject(), generateFunctionCallText(settings));
        }

        return callExpression;
    }

    /**
     * Computes the input and output names, logs them at debug level, and returns the result of
     * getSettings. Null means the user cancelled.
     */
    @Nullable
    private PhpExtractMethodSettings _getSettings(@NotNull PhpExtractMethodCodeFragment fragment) {
        Set<CharSequence> inputVariables = getInputVariables(fragment);
        Set<CharSequence> outputVariables = getOutputVariables(fragment);

        if (LOG.isDebugEnabled()) {
            LOG.debug("input variables:" + inputVariables);
            LOG.debug("output variables:" + outputVariables);
        }

        return getSettings(fragment, inputVariables, outputVariables);
    }

    /**
     * Parameters and dialog entries are matched by index, so their counts must agree. For each
     * entry renamed to a non-empty name, the references to the parameter in its use scope are
     * collected, excluding the parameter itself. They are then passed to the parameter's rename
     * processor, which updates the body's usages.
     */
    private static void renameParametersInFunction(@Nullable PsiElement element,
                                                   @Nullable List<PhpExtractMethodParameterInfo> newParameters) {
        if (element == null || newParameters == null) return;

        Function function = (Function)element;
        Parameter[] parameters = function.getParameters();
        assert parameters.length == newParameters.size();

        for (int i = 0; i < parameters.length; i++) {
            PhpExtractMethodParameterInfo newParameter = newParameters.get(i);
            if (newParameter.nameWasChanged()) {
                Parameter parameter = parameters[i];
                final CharSequence newName = newParameter.getNewName();
                if (!StringUtil.isEmpty(newName)) {
                    List<UsageInfo> list = new ArrayList<>();
                    for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
                        if (reference.getElement() != parameter) {
                            list.add(new UsageInfo(reference));
                        }
                    }
                    renameParameter(parameter, newName.toString(), list.toArray(UsageInfo.EMPTY_ARRAY));
                }
            }
        }
    }

    /**
     * Renames through the processor registered for the parameter element, with no listener.
     */
    private static void renameParameter(Parameter parameter, final String newName, final UsageInfo[] infos) {
        RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
        processor.renameElement(parameter, newName, infos, null);
    }

    /**
     * Wraps the fragment alone in a parsed throw-away function, so that its own control flow can
     * be examined. If a break or continue on a path reaches that function's exit, the dialog
     * offers to replace break and continue with return. In a static method the new method must be
     * static; in an instance method, static is offered only without $this. A method dialog checks
     * names against the class, and a function dialog checks them against the namespace or file.
     * The accepted dialog serves as the settings.
     */
    @Nullable
    protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                                   @NotNull Set<CharSequence> inputVariables,
                                                   @NotNull Set<CharSequence> outputVariables) {
        PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        Project project = scopeHolder.getProject();

        String dummyFunctionText = generateDummyFunction(fragment);
        Function dummyFunction = PhpPsiElementFactory.createFunction(project, dummyFunctionText);

        final Ref<Statement> breakContinueTarget = new Ref<>();
        // Ordinary statements and script interrupts end their paths. Only a break or continue that
        // directly precedes the exit records its target.
        PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(dummyFunction.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
            @Override
            public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                return false;
            }

            @Override
            public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
                return false;
            }

            @Override
            public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
                breakContinueTarget.set(instruction.getTargetStatement());
                return false;
            }
        });
        Statement breakContinueTargetStatement = breakContinueTarget.get();

        // A non-null target means some break or continue in the fragment leaves the throw-away
        // function.
        boolean isReplacedBreakContinueWithReturnEnabled = breakContinueTargetStatement != null;
        // The replacement option starts unchecked; the dialog only enables it when the flag above
        // is set.
        boolean isReplacedBreakContinueWithReturn = false;

        PhpExtractMethodDialog dialog;

        if (scopeHolder instanceof Method) {
            Method method = (Method) scopeHolder;

            boolean isDeclareStaticEnabled;
            boolean isDeclareStatic;

            // A static method has no $this, so the new method is forced static and the option is
            // locked.
            if (method.isStatic()) {
                isDeclareStaticEnabled = false;
                isDeclareStatic = true;
            }
            else {
                final Ref<Boolean> isDynamicContext = new Ref<>(false); // whether there is usages of $this variable in the code fragment.
                PhpControlFlowUtil.processFlow(dummyFunction.getControlFlow(), new PhpInstructionProcessor() {
                    @Override
                    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                        if (PhpLangUtil.equalsVariableNames("this", instruction.getVariableName())) {
                            isDynamicContext.set(true);
                            return false;
                        }
                        return true;
                    }
                });
                isDeclareStaticEnabled = !isDynamicContext.get(); // if ($this) is used, then only dynamic context is possible
                isDeclareStatic = false;
            }

            PhpClass containingClass = method.getContainingClass();
            assert containingClass != null;
            dialog = PhpExtractMethodDialog.createExtractMethodDialog(project, fragment, inputVariables, outputVariables,
                    new PhpMethodConflictDetector(containingClass), isReplacedBreakContinueWithReturnEnabled, isReplacedBreakContinueWithReturn,
                    isDeclareStaticEnabled, isDeclareStatic, method.getAccess());
        }
        else {
            // Function names are checked for conflicts in the enclosing namespace, or in the file
            // when there is no namespace.
            PhpScopeHolder externalScope = getExternalScopeHolder(scopeHolder);
            dialog = PhpExtractMethodDialog.createExtractFunctionDialog(project, fragment, inputVariables, outputVariables,
                    new PhpFunctionInScopeConflictDetector(externalScope),
                    isReplacedBreakContinueWithReturnEnabled, isReplacedBreakContinueWithReturn);
        }

        if (!confirm(dialog)) return null;

        return dialog;
    }

    /**
     * Shows the settings dialog; true when the user accepts it.
     */
    protected boolean confirm(@NotNull PhpExtractMethodDialog dialog) {
        // The dialog is shown modally and its OK state decides. An override can answer without
        // showing it; getSettings then still returns the dialog as the settings.
        PhpUiUtil.show(dialog);
        return dialog.isOK();
    }

    @Nullable
    private static PhpScopeHolder getExternalScopeHolder(@NotNull PhpScopeHolder scopeHolder) {
        PsiElement namespace = PhpPsiUtil.getParentByCondition(scopeHolder, false, PhpNamespace.INSTANCEOF);
        if (namespace != null) {
            return (PhpNamespace)namespace;
        }
        PsiFile file = scopeHolder.getContainingFile();
        return file instanceof PhpFile ? (PhpFile)file : null;
    }

    /**
     * Collects the names of variables read inside the fragment (by read, light read or read-write)
     * that no write inside the fragment precedes. Parameters of the fragment's own function remain
     * inputs even when written. For $b = $a + 1; echo $b; only a is an input, since b is written
     * inside before its read. Superglobals and predefined variables are ignored. Names are kept in
     * the order of their first read in the flow.
     */
    private static @NotNull Set<CharSequence> getInputVariables(@NotNull final PhpExtractMethodCodeFragment fragment) {
        final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        final Set<CharSequence> predefinedVariables = scopeHolder.getPredefinedVariables();
        final Set<CharSequence> scopeParameters;
        if (scopeHolder instanceof Function) {
            Parameter[] parameters = ((Function) scopeHolder).getParameters();
            scopeParameters = new THashSet<>();
            for (Parameter parameter : parameters) {
                String parameterName = parameter.getName();
                if (!StringUtil.isEmptyOrSpaces(parameterName)) {
                    scopeParameters.add(parameterName);
                }
            }
        }
        else {
            scopeParameters = Collections.emptySet();
        }

        final Set<CharSequence> set = new LinkedHashSet<>();

        PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                // Every variable access in the scope holder's flow is visited, but only those
                // whose anchor lies inside the fragment are considered.
                if (fragment.contains(instruction.getAnchor().getTextRange())) {
                    PhpAccessInstruction.Access access = instruction.getAccess();
                    if (access.isRead() || access.isLightRead() || access.isReadWrite()) {
                        final CharSequence variableName = instruction.getVariableName();

                        if (!isIgnoredVariables(variableName, predefinedVariables)) {
                            boolean hasWriteAccess = false;

                            // check if variable is written to prior to reading
                            final Ref<Boolean> hasWriteAccessRef = new Ref<>(false);
                            // Only writes to the same name inside the fragment count; a write
                            // before the selection still leaves the variable an input.
                            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
                                @Override
                                public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                                    if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())
                                            && fragment.contains(curInstruction.getAnchor().getTextRange())) {
                                        PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                                        if (curAccess.isWrite() || curAccess.isReadWrite()) {
                                            hasWriteAccessRef.set(true);
                                        }
                                    }
                                    return true;
                                }
                            });
                            hasWriteAccess = hasWriteAccessRef.get();
                            // A parameter of the fragment's own function stays an input even when
                            // the fragment also writes it.
                            if (!hasWriteAccess || scopeParameters.contains(variableName)) {
                                set.add(variableName.toString());
                            }
                        }
                    }
                }
                return true;
            }
        });

        return set;
    }

    /**
     * Collects the names of variables written inside the fragment and needed after it. A write can
     * be a plain write, write by reference, read-write, by-reference read, or array write access.
     * A name counts when a later access outside the fragment reads it, or when isReferenced
     * reports the access as referenced in the scope holder. For $sum = $a + $b; followed by echo
     * $sum;, sum is an output. Superglobals and predefined variables are ignored.
     */
    public static @NotNull Set<CharSequence> getOutputVariables(@NotNull final PhpExtractMethodCodeFragment fragment) {
        final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
        final Set<CharSequence> predefinedVariables = scopeHolder.getPredefinedVariables();

        final Set<CharSequence> set = new LinkedHashSet<>();
        PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                if (fragment.contains(instruction.getAnchor().getTextRange())) {
                    PhpAccessInstruction.Access access = instruction.getAccess();
                    if (access.isWrite() || access.isWriteRef() || access.isReadWrite() || access.isReadRef() ||
                            PhpWorkaroundUtil.isArrayWriteAccess(instruction)) {
                        final CharSequence variableName = instruction.getVariableName();

                        if (!isIgnoredVariables(variableName, predefinedVariables)) {
                            boolean hasReadAccess = false;

                            // check if variable is read after writing
                            final Ref<Boolean> hasReadAccessRef = new Ref<>(false);
                            PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
                                @Override
                                public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                                    if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())
                                            && !fragment.contains(curInstruction.getAnchor().getTextRange())) {
                                        // After a by-reference read inside the fragment, any later
                                        // access to the name outside counts, whatever its kind.
                                        if (access.isReadRef()) {
                                            hasReadAccessRef.set(true);
                                        }
                                        else {
                                            PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                                            // Otherwise only a later read, by-reference read,
                                            // light read or read-write outside makes the value
                                            // needed after the call.
                                            if (curAccess.isRead() || curAccess.isReadRef() || curAccess.isLightRead() || curAccess.isReadWrite()) {
                                                hasReadAccessRef.set(true);
                                            }
                                        }
                                    }
                                    return true;
                                }
                            });
                            hasReadAccess = hasReadAccessRef.get();
                            if (hasReadAccess || PhpControlFlowUtil.isReferenced(scopeHolder, instruction)) {
                                set.add(variableName.toString());
                            }
                        }
                    }
                }
                return true;
            }
        });

        return set;
    }

    /**
     * Superglobals such as $_POST, and variables the scope holder predefines, are never inputs or
     * outputs.
     */
    private static boolean isIgnoredVariables(@NotNull CharSequence variableName, @NotNull Set<CharSequence> predefinedVariables) {
        return PhpLangUtil.isSuperGlobal(variableName) || predefinedVariables.contains(variableName);
    }

    private static String generateDummyFunction(@NotNull PhpExtractMethodCodeFragment fragment) {
        // The fragment text goes straight into the body, so for $a = 1; the parsed text is public
        // function dummyFunction() {$a = 1;}.
        StringBuilder functionBuilder = new StringBuilder();

        functionBuilder.append("public function dummyFunction() {");
        functionBuilder.append(fragment.generateCodeText());
        functionBuilder.append("}");

        return functionBuilder.toString();
    }

    @NotNull
    private static String generateFunctionText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
        // The generated text has no return type here; addFunctionDefinition inserts one afterwards
        // when it can be declared.
        String functionText = PhpFunctionCodeGenerator.IMPLEMENTATION.generate(extractMethodSettings);

        if (LOG.isDebugEnabled()) {
            LOG.debug("function: " + functionText);
        }

        return functionText;
    }

    private static void appendCallStatementPrefix(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodBlockCodeFragment fragment,
                                                  @NotNull StringBuilder builder) {
        // A fragment that returns a value makes the call a return statement, so the value still
        // leaves the enclosing function. Otherwise, outputs passed by value are assigned from the
        // call. One output x gives $x=, and several give list($x,$y)=, matching the array($x,$y)
        // from generateReturnArgument in the same order. Outputs passed by reference, or no
        // outputs, give no prefix.
        if (isReturnValueInside(fragment)) {
            builder.append("return ");
        }
        else {
            Set<CharSequence> outputVariables = settings.getOutputVariables();
            if (outputVariables.size() > 0 && !settings.isPassOutputByReference()) {
                if (outputVariables.size() == 1) {
                    Iterator<CharSequence> iterator = outputVariables.iterator();

                    builder.append("$").append(iterator.next());
                }
                else {
                    builder.append("list(");
                    Iterator<CharSequence> iterator = outputVariables.iterator();
                    while (iterator.hasNext()) {
                        builder.append("$").append(iterator.next());
                        if (iterator.hasNext()) {
                            builder.append(",");
                        }

                    }
                    builder.append(")");
                }
                builder.append("=");
            }
        }
    }

    @NotNull
    private static String generateMethodCallStatementText(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodBlockCodeFragment fragment) {
        // Combines the prefix, then the $this-> or self:: call text, then a semicolon.
        StringBuilder methodCallStatementBuilder = new StringBuilder();

        appendCallStatementPrefix(settings, fragment, methodCallStatementBuilder);
        methodCallStatementBuilder.append(generateMethodCallText(settings)).append(";");

        if (LOG.isDebugEnabled()) {
            LOG.debug("method call statement: " + methodCallStatementBuilder.toString());
        }
        return methodCallStatementBuilder.toString();
    }

    @NotNull
    private static String generateMethodCallText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
        StringBuilder methodCallBuilder = new StringBuilder();

        // The static choice comes from the dialog. A static method is called through self::, any
        // other through $this->.
        if (extractMethodSettings.isDeclareStatic()) {
            methodCallBuilder.append("self::");
        }
        else {
            methodCallBuilder.append("$this->");
        }
        methodCallBuilder.append(PhpFunctionCodeGenerator.CALL.generate(extractMethodSettings));

        if (LOG.isDebugEnabled()) {
            LOG.debug("method call: " + methodCallBuilder.toString());
        }

        return methodCallBuilder.toString();
    }

    @NotNull
    private static String generateFunctionCallStatementText(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodBlockCodeFragment fragment) {
        // Same as the method form without a receiver: prefix, plain call, semicolon.
        StringBuilder functionCallStatementBuilder = new StringBuilder();

        appendCallStatementPrefix(settings, fragment, functionCallStatementBuilder);
        functionCallStatementBuilder.append(generateFunctionCallText(settings)).append(";");

        if (LOG.isDebugEnabled()) {
            LOG.debug("function call statement: " + functionCallStatementBuilder.toString());
        }

        return functionCallStatementBuilder.toString();
    }

    private static boolean isReturnValueInside(@NotNull final PhpExtractMethodCodeFragment fragment) {
        // Scans the fragment's elements for a return that carries a value; a bare return; does not
        // count. Returns inside functions or closures nested in the fragment are skipped by the
        // visitor.
        final Ref<Boolean> isReturn = new Ref<>(false);

        fragment.getScopeHolder().acceptChildren(new PhpExtractMethodCodeFragmentRecursiveElementVisitor(fragment, new PhpElementVisitor() {
            @Override
            public void visitPhpReturn(PhpReturn returnStatement) {
                if (returnStatement.getArgument() != null) {
                    isReturn.set(true);
                }
            }
        }));

        if (LOG.isDebugEnabled()) {
            LOG.debug("return value inside: " + isReturn.get());
        }

        return isReturn.get();
    }

    @NotNull
    private static String generateFunctionCallText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
        // The call text comes entirely from the shared CALL generator, built from the settings.
        StringBuilder functionCallBuilder = new StringBuilder();

        functionCallBuilder.append(PhpFunctionCodeGenerator.CALL.generate(extractMethodSettings));

        if (LOG.isDebugEnabled()) {
            LOG.debug("function call: " + functionCallBuilder.toString());
        }

        return functionCallBuilder.toString();
    }

    /**
     * Recursive visitor that hands each element inside the fragment's text range to the wrapped
     * visitor, while still recursing through every other element. Functions and methods other than
     * the fragment's own scope holder are not entered.
     */
    private static final class PhpExtractMethodCodeFragmentRecursiveElementVisitor extends PhpRecursiveElementVisitor {
        private final PhpExtractMethodCodeFragment myFragment;
        private final PhpElementVisitor myVisitor;

        private PhpExtractMethodCodeFragmentRecursiveElementVisitor(@NotNull PhpExtractMethodCodeFragment fragment,
                                                                    @NotNull PhpElementVisitor visitor) {
            myFragment = fragment;
            myVisitor = visitor;
        }

        @Override
        public void visitElement(PsiElement element) {
            // Elements outside the range are still recursed into, because the fragment's elements
            // can lie anywhere below them.
            if (myFragment.contains(element.getTextRange())) {
                element.accept(myVisitor);
            }
            super.visitElement(element);
        }

        @Override
        public void visitPhpFunction(Function function) {
            checkIsInTheSameScope(function);
        }

        @Override
        public void visitPhpMethod(Method method) {
            checkIsInTheSameScope(method);
        }

        private void checkIsInTheSameScope(PhpScopeHolder holder) {
            // nested functions and methods are skipped; only the fragment's own scope is descended into
            if (holder == myFragment.getScopeHolder()) {
                super.visitElement(holder);
            }
        }
    }
}
