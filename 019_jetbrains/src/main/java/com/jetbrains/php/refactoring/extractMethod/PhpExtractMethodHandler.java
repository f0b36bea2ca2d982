/*
 * Drives the PHP extract-method refactoring from an editor selection. _invoke trims the selection
 * to token boundaries and first tries to read it as a run of whole statements in one block
 * (tryToDetectBlockRangeElements, extractFromCodeBlock, extractFromBlock). If that fails, it reads
 * the selection as a single expression (tryExtractFromExpression, extractFromExpression). Both
 * paths call _getSettings, which derives input and output variables from the scope holder's
 * control flow and shows the settings dialog. All edits then run inside one command and write
 * action: insert the definition, replace the selection with a call, move the caret, and optionally
 * replace duplicates. When the fragment sits in a closure, the definition's placement, the call
 * form and the kind of dialog are decided by the nearest enclosing scope holder that is not a
 * closure.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.core.CoreBundle;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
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
import com.intellij.util.containers.ContainerUtil;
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
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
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

  /**
   * Generator whose appendReturnTypePart adds nothing, so the generated function text carries no
   * return type. addFunctionDefinition inserts one afterwards, from the inferred type of the
   * inserted function; generateFunctionText always uses this instance.
   */
  private static final PhpFunctionCodeGenerator IMPLEMENTATION = new PhpFunctionCodeGenerator.PhpFunctionImplementationGenerator() {
    @Override
    protected void appendReturnTypePart(StringBuilder sb, String retValue) {
    }
  };
  private static final Logger LOG = Logger.getInstance(PhpExtractMethodHandler.class);
  /**
   * Help topic passed along with error hints and with the refactoring command.
   */
  private static final String HELP_ID = "refactoring.extractMethod";

  /**
   * Editor entry point. The DataContext is not used; the editor and file go straight to the
   * three-argument invoke.
   */
  @Override
  public void invoke(@NotNull final Project project, final Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, editor, file);
  }

  /**
   * Extraction works only from an editor selection, so the element-array entry point does nothing.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
  }

  /**
   * Runs _invoke and turns a PhpRefactoringErrorException into feedback. In unit-test mode the
   * message is rethrown as a RefactoringErrorHintException instead of being shown. Otherwise it is
   * prefixed with the standard cannot-refactor text and shown as an error hint in the editor,
   * titled with the refactoring name. Any other exception passes through unchanged.
   */
  public final void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file) {
    try {
      _invoke(editor, file);
    }
    catch (PhpRefactoringErrorException e) {
      final String errorMessage = e.getMessage();
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        throw new CommonRefactoringUtil.RefactoringErrorHintException(errorMessage);
      }
      else {
        final String message = RefactoringBundle.getCannotRefactorMessage(errorMessage);
        CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringName(), HELP_ID);
      }
    }
  }

  /**
   * Read-only files are rejected before anything else. The selection is then normalised: with no
   * selection the caret line is used, and one whitespace token at each end is cut off. For
   * example, a selection over offsets 10 to 21 whose first two characters and last character are
   * whitespace tokens ends up as 12 to 20. Both ends must then fall exactly on token boundaries.
   * The statement reading is tried before the expression reading.
   */
  private void _invoke(@NotNull Editor editor, @NotNull PsiFile file) throws PhpRefactoringErrorException {
    if (!file.isWritable()) {
      throw new PhpRefactoringErrorException(CoreBundle.message("editing.read.only.file.hint"));
    }
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    final SelectionModel selectionModel = editor.getSelectionModel();

    // selectLineAtCaret changes the same selection model, so the offsets read next already cover
    // the whole caret line.
    if (!selectionModel.hasSelection()) {
      editor.getSelectionModel().selectLineAtCaret();
    }

    int startOffset = selectionModel.getSelectionStart();
    int endOffset = selectionModel.getSelectionEnd();

    PsiElement startElement = file.findElementAt(startOffset);
    // The selection end is exclusive, so the last selected token is the one at endOffset - 1.
    PsiElement endElement = file.findElementAt(endOffset - 1);
    // Only the single first or last token is skipped, and the offset moves with it, so the
    // boundary check below compares against the trimmed range.
    if (startElement instanceof PsiWhiteSpace) {
      startOffset = startElement.getTextRange().getEndOffset();
      startElement = file.findElementAt(startOffset);
    }
    if (endElement instanceof PsiWhiteSpace) {
      endOffset = endElement.getTextRange().getStartOffset();
      endElement = file.findElementAt(endOffset - 1);
    }

    // findElementAt returns the token containing the offset. A token that starts before
    // startOffset or ends after endOffset means the selection splits it, for instance by covering
    // half of a variable name. A null token means nothing was found at that offset.
    if (startElement == null ||
      startElement.getTextRange().getStartOffset() != startOffset ||
      endElement == null ||
      endElement.getTextRange().getEndOffset() != endOffset) {

      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }

    // A null result means no statement range could be formed, and the same trimmed offsets are
    // then tried as an expression.
    final PhpExtractMethodBlockCodeFragment codeFragment = tryToDetectBlockRangeElements(file, startElement, endElement);

    // selection range could be the only expression or a statement list
    if (codeFragment != null) {
      // Both the outer bounds, which may be comments, and the statements themselves must be
      // siblings. A selection running from inside an if body to a statement after the if fails
      // here.
      if (codeFragment.getStartElement().getParent() != codeFragment.getEndElement().getParent() ||
        codeFragment.getStartStatement().getParent() != codeFragment.getEndStatement().getParent()) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block"));
      }

      extractFromCodeBlock(editor, codeFragment);

    }
    else if (!tryExtractFromExpression(editor, file, startOffset, endOffset)) {
      // Reached only when tryExtractFromExpression finds no expression that starts at the trimmed
      // start and ends exactly at the trimmed end. Its other rejections throw their own messages.
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }
  }

  /**
   * Widens the selection ends to whole statements. A selection that starts inside a comment keeps
   * the comment as the block start and looks for the statement from the next sibling that is
   * neither a comment nor whitespace; otherwise the start statement doubles as the block start.
   * The end side mirrors this with the previous sibling, and findEndStatement is bounded by the
   * block start so the end statement never strictly encloses it. Returns null when no scope
   * holder, end statement or block end is found.
   */
  @Nullable
  private static PhpExtractMethodBlockCodeFragment tryToDetectBlockRangeElements(@NotNull PsiFile file, PsiElement startElement, PsiElement endElement) {
    //Expand Start Element
    final PsiElement blockStartElement;
    Statement startStatement;
    final PsiComment startComment = PsiTreeUtil.getParentOfType(startElement, PsiComment.class, false);
    if (startComment != null) {
      blockStartElement = startComment;
      startStatement = findEndStatement(null, PhpPsiUtil.getNextSibling(blockStartElement, PhpPsiUtil.PSI_COMMENT_INSTANCEOF,
                                                                        PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
    }
    else {
      startStatement = findStartStatement(startElement);
      blockStartElement = startStatement;
    }

    //Expand End Element
    final PsiElement blockEndElement;
    Statement endStatement;
    final PsiComment endComment = PsiTreeUtil.getParentOfType(endElement, PsiComment.class, false);
    if (endComment != null) {
      blockEndElement = endComment;
      endStatement = findEndStatement(blockStartElement, PhpPsiUtil.getPrevSibling(blockEndElement, PhpPsiUtil.PSI_COMMENT_INSTANCEOF,
                                                                                   PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF));
    }
    else {
      endStatement = findEndStatement(blockStartElement, endElement);
      blockEndElement = endStatement;
    }

    // The scope holder search includes the start statement itself. A null start statement gives
    // null here and therefore a null result.
    PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(startStatement, PhpScopeHolder.class, false);

    if (scopeHolder == null || blockEndElement == null || endStatement == null) return null;

    return new PhpExtractMethodBlockCodeFragment(file, scopeHolder, blockStartElement, blockEndElement, startStatement, endStatement);
  }

  /**
   * Returns false only when no expression starts at startOffset and ends exactly at endOffset;
   * every other rejection throws. The scope holder search stops at a PhpClass, so an expression
   * directly in a class body finds none and is rejected, as is one inside a short arrow function.
   * The expression must also be extractable. It must not be the target of a write: the $a in $a =
   * 1 cannot become a call. It must not sit inside an attribute.
   */
  private boolean tryExtractFromExpression(@NotNull Editor editor, @NotNull PsiFile file, int startOffset, int endOffset)
    throws PhpRefactoringErrorException {
    final PhpExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, PhpExpression.class);
    if (expression == null || expression.getTextRange().getEndOffset() != endOffset) return false;

    PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);

    if (scopeHolder == null ||
        (scopeHolder instanceof Function && FunctionImpl.isShortArrowFunction((Function)scopeHolder))) {

      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
    }
    if (!PhpRefactoringUtil.isExtractableExpression(expression)) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.extractable.expression"));
    }
    if (expression instanceof RWAccess && ((RWAccess)expression).isWriteAccess()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.extractable.expression"));
    }
    if (PhpPsiUtil.getParentByCondition(expression, PhpAttribute.class::isInstance) != null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
    }

    PhpExtractMethodExpressionCodeFragment fragment = new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);

    // A non-empty validation message is logged as an error, and the user gets the generic failure
    // text instead.
    String error = fragment.validate();
    if (StringUtil.isNotEmpty(error)) {
      LOG.error(error);
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.fail.to.extract.expression"));
    }

    extractFromExpression(editor, fragment);
    return true;
  }

  /**
   * Validates the fragment, then checks that its end offset is not before its start. A start of 40
   * and an end of 30 give a length of -10; this is logged with both boundary texts and reported as
   * a failure before any control-flow check runs.
   */
  private void extractFromCodeBlock(@NotNull Editor editor, @NotNull PhpExtractMethodBlockCodeFragment blockCodeFragment)
    throws PhpRefactoringErrorException {
    String error = blockCodeFragment.validate();

    if (StringUtil.isNotEmpty(error)) {
      LOG.error(error);
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.can.not.extract.statements"));
    }

    int length = blockCodeFragment.getEndOffset() - blockCodeFragment.getStartOffset();

    if (length < 0) {
      LOG.error(
        "Can not extract text from: '" + blockCodeFragment.getStartElement().getText() + "', to: '" + blockCodeFragment.getEndElement()
          .getText() + "'");
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.can.not.extract.statements"));
    }

    extractFromBlock(editor, blockCodeFragment);
  }

  /**
   * Climbs from the innermost statement containing the token outward while each statement still
   * starts at the token's offset, and returns the outermost non-group one. Take an if keyword at
   * offset 100 whose if statement starts at 100, inside a block starting at 95: the if is kept and
   * the climb stops at the block. Group statements are passed through but never returned, so
   * braces are never chosen as the start.
   */
  @Nullable
  private static Statement findStartStatement(@Nullable PsiElement startElement) {
    if (startElement == null) {
      return null;
    }

    int startOffset = startElement.getTextRange().getStartOffset();
    Statement prevStatement = null;

    for (Statement curStatement = PsiTreeUtil.getParentOfType(startElement, Statement.class, false);
         curStatement != null;
         curStatement = PsiTreeUtil.getParentOfType(curStatement, Statement.class)) {

      if (curStatement.getTextRange().getStartOffset() != startOffset) {
        break;
      }

      if (!(curStatement instanceof GroupStatement)) {
        prevStatement = curStatement;
      }
    }
    return prevStatement;
  }

  /**
   * Works like findStartStatement but compares end offsets, and it also stops at a statement that
   * strictly contains the start element's range. Selecting only $y = 2; in if ($c) $y = 2; keeps
   * $y = 2; as the end statement. The if ends at the same offset but strictly contains the start,
   * so it is not taken. With a null start element, nothing stops the climb on that ground.
   */
  @Nullable
  private static Statement findEndStatement(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
    if (endElement == null) {
      return null;
    }

    int endOffset = endElement.getTextRange().getEndOffset();
    Statement prevElement = null;
    Statement curStatement = PsiTreeUtil.getParentOfType(endElement, Statement.class, false);
    TextRange startElementRange = startElement == null ? null : startElement.getTextRange();

    while (curStatement != null) {
      if (curStatement.getTextRange().getEndOffset() != endOffset || strictContains(curStatement, startElementRange)) {
        break;
      }

      if (!(curStatement instanceof GroupStatement)) {
        prevElement = curStatement;
      }
      curStatement = PsiTreeUtil.getParentOfType(curStatement, Statement.class);
    }
    return prevElement;
  }

  /**
   * True only for a non-null range that lies inside the element's range without being equal to it.
   * An equal range gives false, so a statement can still end a block whose start element is that
   * same statement.
   */
  private static boolean strictContains(@NotNull PsiElement element, @Nullable TextRange textRange) {
    TextRange elementTextRange = element.getTextRange();
    return textRange != null &&
      !elementTextRange.equalsToRange(textRange.getStartOffset(), textRange.getEndOffset()) &&
      elementTextRange.contains(textRange);
  }

  /**
   * The statement strictly enclosing the expression is the anchor used to place the new
   * definition. Settings are gathered before the write action because they involve a modal dialog;
   * a cancelled dialog gives null and nothing changes. Inside one command the call expression is
   * built, the definition is inserted, and the expression is replaced. replace returns the element
   * actually placed in the tree, which is then used for the caret and for the duplicate search.
   */
  private void extractFromExpression(@NotNull final Editor editor,
                                     @NotNull final PhpExtractMethodExpressionCodeFragment fragment) {
    Statement anchorStatement = PsiTreeUtil.getParentOfType(fragment.getExpression(), Statement.class);
    assert anchorStatement != null;
    Project project = fragment.getScopeHolder().getProject();
    final PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) return;
    CommandProcessor.getInstance().executeCommand(project, () ->
          ApplicationManager.getApplication().runWriteAction(() -> {
            editor.getSelectionModel().removeSelection();
            PhpExpression callExpression = createCallExpression(fragment, settings);
            PsiElement functionDefinition = addFunctionDefinition(fragment, settings, anchorStatement);
            final PhpExpression fragmentExpression = fragment.getExpression();
            PsiElement callElement = fragmentExpression.replace(callExpression);

            setSelectionAndCaret(editor, callElement);

            if (settings.processDuplicates()) {
              processDuplicates(functionDefinition, callElement, fragment, editor);
            }
          }
          ), getRefactoringName(), HELP_ID);
  }

  /**
   * The finder matches the fragment's start and end statements. Input variable names are passed as
   * parameters and output names as results; both sets are recomputed from the scope holder's
   * control flow on every call.
   */
  @NotNull
  public static PhpSimpleDuplicatesFinder createDuplicatesFinder(@NotNull PhpExtractMethodCodeFragment fragment) {
    final PhpSimpleDuplicatesFinder finder =
      new com.jetbrains.php.refactoring.extractMethod.PhpSimpleDuplicatesFinder(fragment.getStartStatement(),
                        fragment.getEndStatement(),
                        transform(getInputVariables(fragment)),
                        castOutput(getOutputVariables(fragment)));
    return finder;
  }

  /**
   * Before asking for settings, the block must pass two walks over the scope holder's control
   * flow, both starting at the fragment's first statement. The first walk looks for a break or
   * continue whose target lies outside the fragment, such as a selected break without its loop.
   * The second walk records whether a path leaves the fragment through an ordinary statement and
   * whether a path reaches a return; having both is rejected. Only then are settings asked for and
   * the edits made in a single command.
   */
  private void extractFromBlock(@NotNull final Editor editor, @NotNull final PhpExtractMethodBlockCodeFragment fragment)
    throws PhpRefactoringErrorException {

    editor.getSelectionModel().setSelection(fragment.getStartOffset(), fragment.getEndOffset());// to track selection
    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    final Project project = scopeHolder.getProject();

    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    final PhpStatementInstruction startInstruction =
      PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getStartStatement());
    final PhpStatementInstruction endInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getEndStatement());

    // Both boundary statements need an instruction in the scope holder's control flow. If either
    // has none, the fragment is reported as not coming from one code block.
    if (startInstruction == null || endInstruction == null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block"));
    }

    // check Break/Continue Outside the Block
    final Ref<Boolean> isBreakContinueOutExistsRef = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {

      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // Returning whether the statement lies inside the fragment keeps this walk to paths within
        // the selection.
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
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.there.are.break.continue.operators.which.can.interrupt.execution"));
    }

    // check Inconsistent Return Points
    final Ref<Boolean> isOutStatementReachableRef = new Ref<>(false);
    final Ref<Boolean> isReturnReachableRef = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // The first statement outside the fragment on a path is recorded, and that path ends
        // there.
        if (!fragment.contains(instruction.getStatement().getTextRange())) {
          isOutStatementReachableRef.set(true);
          return false;
        }
        return true;
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        // A throw ends its path without setting either flag, so code that may throw does not count
        // as an inconsistent exit.
        return false;
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        isReturnReachableRef.set(true);
        return false;
      }
    });

    // For a selection of if ($x) { return 1; } $y = 2; followed by more statements, one path
    // reaches the return and another falls through past $y = 2; so both flags are set.
    if (isOutStatementReachableRef.get() && isReturnReachableRef.get()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.extract.method.error.inconsistent.return.points.in.selected.code.fragment"));
    }

    // get settings
    final PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) return;

    CommandProcessor.getInstance().executeCommand(project, () ->
          ApplicationManager.getApplication().runWriteAction(
            () -> {
              editor.getSelectionModel().removeSelection();
              // The call statement is built while the selected statements are still in the tree.
              // Its prefix depends on scanning them for a return with a value, and replaceWithCall
              // deletes them afterwards.
              Statement callStatement = createCallStatement(fragment, settings);

              PsiElement anchor = findAnchor(fragment);
              PsiElement functionDefinition = addFunctionDefinition(fragment, settings, anchor);
              PsiElement callElement = replaceWithCall(callStatement, fragment.getStartElement(), fragment);

              setSelectionAndCaret(editor, callElement);

              if (settings.processDuplicates()) {
                processDuplicates(functionDefinition, callElement, fragment, editor);
              }
            }
          ), getRefactoringName(), HELP_ID);
  }

  /**
   * Starts from the fragment's first element. When its nearest enclosing scope holder is a closure
   * and the nearest non-closure holder is a function, that function becomes the anchor; otherwise
   * the first element itself is returned.
   */
  @NotNull
  private static PsiElement findAnchor(@NotNull PhpExtractMethodBlockCodeFragment fragment) {
    PsiElement anchor = fragment.getStartElement();
    PhpScopeHolder externalScopeHolder = takeExternalScopeHolder(anchor);
    if (externalScopeHolder instanceof Function && ((Function)externalScopeHolder).isClosure()) {
      PsiElement nonClosureScopeHolder = getNearestNonClosureScopeHolder(externalScopeHolder);
      if (nonClosureScopeHolder instanceof Function) {
        return nonClosureScopeHolder;
      }
    }
    return anchor;
  }

  /**
   * Searches strictly above the anchor, so an anchor that is itself a scope holder is not
   * returned.
   */
  private static PhpScopeHolder takeExternalScopeHolder(PsiElement anchor) {
    return (PhpScopeHolder)PhpPsiUtil.getParentByCondition(anchor, true, element -> element instanceof PhpScopeHolder);
  }

  /**
   * Builds the finder, sets the new call as the replacement, and searches the scope holder of the
   * call. When the definition lies in a class, the class's other methods are searched too.
   * forcePsiPostprocessAndRestoreElement applies pending post-processing and returns the element
   * that stands for the call afterwards, so the local reference is reassigned before being passed
   * on. Each accepted match is replaced by a fresh copy of the call, which leaves the original
   * call element untouched.
   */
  private static void processDuplicates(@NotNull PsiElement functionDefinition,
                                        @NotNull PsiElement callElement,
                                        @NotNull PhpExtractMethodCodeFragment fragment,
                                        @NotNull Editor editor) {
    final SimpleDuplicatesFinder finder = createDuplicatesFinder(fragment);
    finder.setReplacement(callElement);
    PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(callElement);
    List<PsiElement> elements = collectDuplicateScopes(holder, functionDefinition);
    callElement = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(callElement);
    ExtractMethodHelper.processDuplicates(callElement, functionDefinition, elements, finder, editor,
                                          pair -> replaceElements(pair.first, pair.second.copy()));
  }

  /**
   * The list always starts with the holder, even when that holder is null. Take a class with
   * methods a and b, and a new method c extracted from a: the result is [a, b]. The definition is
   * left out so its body does not match itself, and the holder is left out of the loop so it is
   * not searched twice.
   */
  @NotNull
  static List<PsiElement> collectDuplicateScopes(@Nullable PhpScopeHolder holder, @NotNull PsiElement functionDefinition) {
    final List<PsiElement> elements = new ArrayList<>();
    elements.add(holder);
    final PhpClass phpClass = PhpPsiUtil.getParentByCondition(functionDefinition, PhpClass.INSTANCEOF);
    if (phpClass != null) {
      for (Method method : phpClass.getMethods()) {
        if (!method.equals(functionDefinition) && !method.equals(holder)) {
          elements.add(method);
        }
      }
    }
    return elements;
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
   * The first element is replaced by the call and the rest are deleted as one child range. For a
   * match of statements s1, s2 and s3, s1 becomes the call and s2 through s3 are removed.
   * Replacing first keeps s2 and s3 as siblings of the new call, which deleteChildRange on its
   * parent needs. The list must not be empty.
   */
  @NotNull
  private static PsiElement replaceElements(@NotNull List<? extends PsiElement> elementsRange, @NotNull PsiElement callElement) {
    callElement = elementsRange.get(0).replace(callElement);

    if (elementsRange.size() > 1) {
      callElement.getParent().deleteChildRange(elementsRange.get(1), elementsRange.get(elementsRange.size() - 1));
    }

    return callElement;
  }

  /**
   * Maps each output element to its name, keeping the set's iteration order.
   */
  @NotNull
  private static List<String> castOutput(Set<PhpPsiElement> arg) {
    return ContainerUtil.map(arg, PhpPsiElement::getName);
  }

  /**
   * Turns input elements into variable data entries, one per distinct name. Each entry is passed
   * as a parameter and keeps its name unchanged. Two elements both named a give a single entry, so
   * the array length equals the number of distinct names.
   */
  private static AbstractVariableData[] transform(Set<PhpPsiElement> inputVars) {
    Set<String> inputVarSet = ContainerUtil.map2Set(inputVars, NavigationItem::getName);
    final AbstractVariableData[] answer = new AbstractVariableData[inputVarSet.size()];
    int i = 0;
    for (String it : inputVarSet) {
      answer[i] = new AbstractVariableData();
      answer[i].name = it;
      answer[i].originalName = it;
      answer[i].passAsParameter = true;
      i++;
    }
    return answer;
  }

  /**
   * The call is inserted before the first extracted element, then the range up to the fragment's
   * end element is deleted. The order matters: once the range is deleted, the start element no
   * longer has a parent to add to. The inserted copy is returned, not callStatement.
   */
  private static PsiElement replaceWithCall(Statement callStatement,
                                            PsiElement startElement,
                                            @NotNull PhpExtractMethodBlockCodeFragment fragment) {
    PsiElement callElement = startElement.getParent().addBefore(callStatement, startElement);
    // remove extracted elements from the original place
    startElement.getParent().deleteChildRange(startElement, fragment.getEndElement());
    return callElement;
  }

  /**
   * Clears any selection and puts the caret at the call's text offset.
   */
  private static void setSelectionAndCaret(@NotNull Editor editor, @NotNull PsiElement callElement) {
    editor.getSelectionModel().removeSelection();
    editor.getCaretModel().moveToOffset(callElement.getTextOffset());
  }

  /**
   * Inserts the definition, applies the parameter renames made in the dialog, and folds parameter
   * usages in the body where the settings require it. When PhpDoc generation is on, the generated
   * comment is added only if it has a param or return tag. Finally a return type is derived from
   * the inserted function's own inferred type and inserted if one can be declared. The inserted
   * element is returned, not the template built from text.
   */
  private static PsiElement addFunctionDefinition(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpExtractMethodSettings settings, @NotNull PsiElement anchorElement) {
    // insert function definition
    PsiElement function = insertDefinition(fragment, settings, anchorElement);

    renameParametersInFunction(function, settings.getParameters());
    settings.getParameterFolder().foldParameterUsagesInBodyIfNeeded(function, settings.getInputVariables());

    // generate Doc Comment
    if (settings.generatePhpDoc()) {
      PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(anchorElement.getProject(), function, false);
      PsiElement parent = function.getParent();
      if (parent != null && !isEmptyComment(comment)) {
        parent.addBefore(comment, function);
      }
    }

    if (function instanceof Function) {
      // The inferred local type is made global before checking. Any array type, such as string[],
      // is collapsed to plain array so that the declared type is array.
      PhpType retType = ((Function)function).getLocalType(true).global(function.getProject());
      if(PhpType.isArray(retType)) {
        retType = PhpType.ARRAY;
      }
      // The type presentation is built relative to the scope in which use statements apply.
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(function);
      String retTypePresentation = getReturnTypePresentation(function.getProject(), retType, scope, ((Function)function));
      if(retTypePresentation != null) {
        insertReturnType(function, retTypePresentation);
      }
    }

    return function;
  }

  /**
   * Builds the return type presentation for a function or method.
   *
   * @param localType  local type of the function.
   * @return String with return type, or null if return types are not supported or the type can't be declared.
   */
  @Nullable
  public static String getReturnTypePresentation(Project project, @NotNull PhpType localType, PhpPsiElement scope, Function function) {
    // Nullability is read before null is filtered out and is added back by withNullability. When
    // the project does not support return types, the presentation stays null and null comes back.
    // In a method, $this becomes the containing class name. No type is declared for an empty
    // presentation, a union without union-type support, mixed, or void when void is unsupported or
    // part of a union. Under nullable support, int|null gives ?int; with union support,
    // int|string|null gives int|string|null.
    String retTypePresentation = null;
    boolean nullability = localType.isNullable();
    boolean unionType = false;
    if(PhpLanguageFeature.RETURN_TYPES.isSupported(project)) {
      localType = localType.filterNull();

      // replaceFalseWithBoolean turns a false member into bool before the presentation is built.
      retTypePresentation = PhpDocUtil.getTypePresentation(project, ParameterImpl.replaceFalseWithBoolean(localType), scope);
      if(retTypePresentation.equals("$this") && function instanceof Method) {
        PhpClass containingClass = ((Method)function).getContainingClass();
        retTypePresentation = containingClass != null ? containingClass.getName() : retTypePresentation;
      }
      unionType = retTypePresentation.contains("|");
      if(retTypePresentation.isEmpty() ||
        unionType && !PhpLanguageFeature.UNION_TYPES.isSupported(project) ||
        localType.getTypes().contains("\\mixed") ||
        localType.getTypes().contains("\\void") && (!PhpLanguageFeature.RETURN_VOID.isSupported(project) || unionType)) {
        return null;
      }
    }
    return nullability ? withNullability(project, unionType, retTypePresentation) : retTypePresentation;
  }

  @Nullable
  private static String withNullability(@NotNull Project project, boolean unionType, @Nullable String type) {
    if (type == null) return type;
    if (PhpLanguageFeature.UNION_TYPES.isSupported(project) && unionType) {
      return type + "|null";
    }
    if (PhpLanguageFeature.NULLABLES.isSupported(project)) {
      return "?" + type;
    }
    return null;
  }

  /**
   * Inserts the return type declaration before the function body.
   */
  private static void insertReturnType(PsiElement function, String retType) {
    // Only functions whose last child is the body block receive a type. The colon token and the
    // return type node are both added before the body, giving function f(): int { ... }.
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
    return comment == null ||
      comment.getParamTags().size() == 0 &&
        comment.getReturnTag() == null;
  }

  /**
   * A closure holder is first replaced by the nearest enclosing non-closure holder. In a method,
   * the new code is created as a method and added as a class member. After a named function, it
   * becomes that function's next sibling. Otherwise it goes into the holder's first group
   * statement, before the direct child that contains the anchor. patchDefinition runs before
   * insertion, so the inserted copy, which is what is returned, already holds its return
   * statements.
   */
  private static PsiElement insertDefinition(@NotNull PhpExtractMethodCodeFragment fragment,
                                             @NotNull PhpExtractMethodSettings settings,
                                             @NotNull PsiElement anchorElement) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {

      scopeHolder = (PhpScopeHolder)getNearestNonClosureScopeHolder(scopeHolder);
    }
    //noinspection ConstantConditions
    Function definition = createDefinition(scopeHolder.getProject(), settings, scopeHolder instanceof Method);

    patchDefinition(settings, definition);

    if (scopeHolder instanceof Method) {
      PhpClass clazz = ((Method)scopeHolder).getContainingClass();
      assert clazz != null;
      return PhpCodeEditUtil.insertClassMember(clazz, definition);
    }
    else if (scopeHolder instanceof Function && !((Function)scopeHolder).isClosure()) {
      // A named, non-closure function gets the new function right after it, in the same parent.
      return scopeHolder.getParent().addAfter(definition, scopeHolder);
    }
    else {
      GroupStatement groupStatement = (GroupStatement)PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
      assert groupStatement != null;
      PsiElement children;
      // Finds the direct child of the group statement that is or contains the anchor, so the
      // definition lands just before the statement holding the fragment.
      for (children = groupStatement.getFirstChild(); children != null; children = children.getNextSibling()) {
        if (PsiTreeUtil.isAncestor(children, anchorElement, false)) {
          break;
        }
      }

      assert children != null;
      return groupStatement.addBefore(definition, children);
    }
  }

  @NotNull
  public static Function createDefinition(@NotNull Project project, @NotNull PhpExtractMethodSettings settings, boolean method) {
    if (method) {
      return PhpPsiElementFactory.createMethod(project, generateFunctionText(settings));
    }
    return PhpPsiElementFactory.createFunction(project, generateFunctionText(settings));
  }

  /**
   * Without break and continue replacement, a trailing return is added when there is a return
   * argument. With replacement, the walk goes backwards from the exit point, ignoring back edges,
   * and each path stops at its first statement. Any break among those statements becomes a return
   * with the same argument. If fewer breaks are found than the exit point has predecessors,
   * another path reaches the end, so a trailing return is added as well. For example, three
   * predecessors with two breaks means one more return at the end.
   */
  private static void patchDefinition(@NotNull PhpExtractMethodSettings settings, @NotNull PhpScopeHolder function) {

    final String returnArgument = generateReturnArgument(settings);

    if (!settings.isReplaceBreakContinueWithReturn()) { // return should be the last statement of the function declaration
      addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
    }
    else {

      final Collection<Statement> breakStatements = new HashSet<>();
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
      final PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);

      for (Statement breakStatement : breakStatements) {
        breakStatement.replace(returnStatement);
      }
      if (breakStatements.size() < exitPoint.getPredecessors().size()) {
        addReturnStatementToEndOfFunctionIfNeeded(returnArgument, function);
      }
    }
  }

  @Nullable
  public static String generateReturnArgument(@NotNull PhpExtractMethodSettings settings) {
    if (settings.isPassOutputByReference()) return null;

    StringBuilder returnArgumentBuilder = new StringBuilder();
    Set<PhpPsiElement> outputVariables = settings.getOutputVariables();
    if (outputVariables.size() == 0) return null;
    if (outputVariables.size() == 1) {
      returnArgumentBuilder.append("$").append(outputVariables.iterator().next().getName());
    }
    else {
      returnArgumentBuilder.append("array(");
      for (final Iterator<PhpPsiElement> iterator = outputVariables.iterator(); iterator.hasNext(); ) {
        final PhpPsiElement parameter = iterator.next();
        returnArgumentBuilder.append("$").append(parameter.getName());
        if (iterator.hasNext()) {
          returnArgumentBuilder.append(",");
        }
      }
      returnArgumentBuilder.append(")");
    }
    return returnArgumentBuilder.toString();
  }

  /**
   * Does nothing without a return argument. Otherwise it looks backwards from the body's last
   * child for the nearest PHP element that is not a PhpDoc element. If that element is not already
   * a return, a return with the argument is added after it. When no such element exists, nothing
   * is added.
   */
  private static void addReturnStatementToEndOfFunctionIfNeeded(String returnArgument, @NotNull PhpScopeHolder function) {
    if (returnArgument != null) {
      GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildOfType(function, PhpElementTypes.ANY_GROUP_STATEMENT);
      assert groupStatement != null;
      PsiElement child = PhpPsiUtil.getPrevSiblingByCondition(groupStatement.getLastChild(), element -> !(element instanceof PhpDocPsiElement) && element instanceof PhpPsiElement);
      if (child != null && !(child instanceof PhpReturn)) {
        PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(function.getProject(), returnArgument);
        groupStatement.addAfter(returnStatement, child);
      }
    }
  }

  /**
   * The call form follows the nearest non-closure holder: a method gets a $this-> or self:: call,
   * anything else gets a plain function call. Both forms are prefixed by
   * appendCallStatementPrefix, giving for instance $a=$this->foo($b).
   */
  private static Statement createCallStatement(@NotNull PhpExtractMethodBlockCodeFragment fragment, @NotNull PhpExtractMethodSettings settings) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {

      scopeHolder = (PhpScopeHolder)getNearestNonClosureScopeHolder(scopeHolder);
    }

    final Project project = scopeHolder.getProject();

    Statement callStatement;
    if (scopeHolder instanceof Method) {
      final String methodCallStatementText = generateMethodCallStatementText(settings, fragment);
      callStatement = PhpPsiElementFactory.createStatement(project, methodCallStatementText);
    }
    else {
      final String functionCallStatementText = generateFunctionCallStatementText(settings, fragment);
      callStatement = PhpPsiElementFactory.createStatement(project, functionCallStatementText);
    }
    return callStatement;
  }

  /**
   * Chooses the call form the same way as createCallStatement, but builds an expression without
   * any return or assignment prefix, since it replaces a single expression in place.
   */
  private static PhpExpression createCallExpression(@NotNull PhpExtractMethodCodeFragment fragment,
                                                    @NotNull PhpExtractMethodSettings settings) {
    PsiElement scopeHolder = getNearestNonClosureScopeHolder(fragment.getScopeHolder());

    PhpExpression callExpression;
    if (scopeHolder instanceof Method) {
      callExpression = PhpPsiElementFactory.createMethodReference(scopeHolder.getProject(), generateMethodCallText(settings));
    }
    else {
      callExpression = PhpPsiElementFactory.createFunctionReference(scopeHolder.getProject(), generateFunctionCallText(settings));
    }
    return callExpression;
  }

  @Nullable
  private PhpExtractMethodSettings _getSettings(@NotNull PhpExtractMethodCodeFragment fragment) {
    // get input and output variables
    final Set<PhpPsiElement> inputVariables = getInputVariables(fragment);
    final Set<PhpPsiElement> outputVariables = getOutputVariables(fragment);

    if (LOG.isDebugEnabled()) {
      LOG.debug("input variables:" + inputVariables);
      LOG.debug("output variables:" + outputVariables);
    }

    // get settings
    return getSettings(fragment, inputVariables, outputVariables);
  }

  /**
   * Parameters and dialog entries are matched by index, so their counts must agree. For each entry
   * renamed to a non-empty name, the references to the parameter in its use scope are collected,
   * excluding the parameter itself. They are then passed to the parameter's rename processor,
   * which updates the body's usages as well.
   */
  private static void renameParametersInFunction(@Nullable PsiElement element, @Nullable List<? extends PhpExtractMethodParameterInfo> newParameters) {
    if (element == null || newParameters == null) {
      return;
    }
    final Parameter[] parameters = ((Function)element).getParameters();

    assert parameters.length == newParameters.size();

    for (int i = 0; i < parameters.length; i++) {
      final PhpExtractMethodParameterInfo newParameter = newParameters.get(i);
      if (newParameter.nameWasChanged()) {
        Parameter parameter = parameters[i];
        CharSequence newName = newParameter.getNewName();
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
  private static void renameParameter(final Parameter parameter, final String newName, UsageInfo[] usages) {
    final RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
    processor.renameElement(parameter, newName, usages, null);
  }

  @Nullable
  protected PhpExtractMethodSettings getSettings(@NotNull final PhpExtractMethodCodeFragment fragment,
                                                 @NotNull final Set<PhpPsiElement> inputVariables,
                                                 @NotNull final Set<PhpPsiElement> outputVariables) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Project project = scopeHolder.getProject();
    String dummyFunctionText = generateDummyFunction(fragment);
    final Function dummyFunction = PhpPsiElementFactory.createFunction(project, dummyFunctionText);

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
    // function, so the replacement option is enabled.
    boolean isReplacedBreakContinueWithReturnEnabled = breakContinueTargetStatement != null;
    final boolean isReplacedBreakContinueWithReturn = false;

    // From here on, a closure is replaced by the nearest non-closure holder, so a fragment in a
    // closure inside a method gets a method dialog.
    scopeHolder = (PhpScopeHolder)getNearestNonClosureScopeHolder(scopeHolder);

    PhpExtractMethodDialog dialog;
    if (scopeHolder instanceof Method) {
      final Method method = (Method)scopeHolder;
      final boolean isDeclareStaticEnabled;
      final boolean isDeclareStatic;
      //Check if the refactoring is called inside the static method.
      //If true, then disable the possibility to change staticity and use staticity of the current method.
      if (method.isStatic()) {
        isDeclareStaticEnabled = false;
        isDeclareStatic = true;
      }
      else {
        final Ref<Boolean> isDynamicContext = new Ref<>(false);
        // The walk stops at the first access to $this in the fragment.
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
        isDeclareStaticEnabled = !isDynamicContext.get();
        isDeclareStatic = false;
      }
      final PhpClass containingClass = method.getContainingClass();
      assert containingClass != null;

      dialog = PhpExtractMethodDialog.createExtractMethodDialog(project,
                                                                fragment,
                                                                inputVariables,
                                                                outputVariables,
                                                                new PhpMethodConflictDetector(containingClass),
                                                                isReplacedBreakContinueWithReturnEnabled,
                                                                false,
                                                                isDeclareStaticEnabled,
                                                                isDeclareStatic,
                                                                method.getAccess());
    }
    else {
      // Function names are checked for conflicts in the enclosing namespace, or in the file when
      // there is no namespace.
      PhpScopeHolder externalScope = getExternalScopeHolder(scopeHolder);
      dialog = PhpExtractMethodDialog.createExtractFunctionDialog(project,
                                                                  fragment,
                                                                  inputVariables,
                                                                  outputVariables,
                                                                  new PhpFunctionInScopeConflictDetector(externalScope),
                                                                  isReplacedBreakContinueWithReturnEnabled,
                                                                  false);
    }

    PhpUiUtil.show(dialog);

    if (!dialog.isOK()) return null;

    return dialog;
  }

  public static PsiElement getNearestNonClosureScopeHolder(PsiElement holder) {
    // For a closure, climbs strictly upwards to the first scope holder that is not a closure, so
    // nested closures are skipped: a closure inside a closure inside a method yields the method.
    // Any other element is returned as is. A closure with no such ancestor yields null.
    if ((holder instanceof Function && ((Function)holder).isClosure())) {
      return PhpPsiUtil.getParentByCondition(holder, true, (element) -> (element instanceof PhpScopeHolder) && !(element instanceof Function && ((Function)element).isClosure()));
    }
    return holder;
  }

  @Nullable
  private static PhpScopeHolder getExternalScopeHolder(@NotNull PhpScopeHolder scopeHolder) {
    final PsiElement namespace = PhpPsiUtil.getParentByCondition(scopeHolder, false, PhpNamespace.INSTANCEOF);
    if (namespace != null) {
      return (PhpNamespace)namespace;
    }

    PsiFile file = scopeHolder.getContainingFile();
    return file instanceof PhpFile ? (PhpFile)file : null;
  }

  @NotNull
  private static Set<PhpPsiElement> getInputVariables(@NotNull final PhpExtractMethodCodeFragment fragment) {
    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    PhpScopeHolder externalScopeHolder = scopeHolder;
    if (scopeHolder instanceof Function && ((Function)scopeHolder).isClosure()) {

      externalScopeHolder = (PhpScopeHolder)getNearestNonClosureScopeHolder(scopeHolder);
    }
    final Set<CharSequence> predefinedVariables = externalScopeHolder.getPredefinedVariables();

    Set<CharSequence> scopeParameters;
    if (scopeHolder instanceof Function) {
      Parameter[] parameters = ((Function)scopeHolder).getParameters();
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

    // get input variables
    final Set<PhpPsiElement> inputVariables = new LinkedHashSet<>();
    final Set<String> names = new THashSet<>();
    // Every variable access in the scope holder's flow is visited, but only those whose anchor
    // lies inside the fragment are considered.
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        if (fragment.contains(anchor.getTextRange())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isRead() || access.isLightRead() || access.isReadWrite() || access.isReadRef()) {
            final CharSequence variableName = instruction.getVariableName();
            if (!isIgnoredVariables(variableName, predefinedVariables)) {
              final Ref<Boolean> hasWriteAccessRef = new Ref<>(false);
              // The backward walk looks only for writes to the same name that are themselves
              // inside the fragment; a write before the selection still leaves the variable an
              // input.
              PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
                public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
                  PhpAccessInstruction.Access access = instruction.getAccess();
                  if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
                    if (fragment.contains(instruction.getAnchor().getTextRange())) {
                      if (access.isWrite() || access.isWriteRef() || access.isReadWrite()) {
                        hasWriteAccessRef.set(true);
                      }
                    }
                  }
                  return true;
                }
              });

              // A parameter of the fragment's own function stays an input even when the fragment
              // also writes it.
              if (!hasWriteAccessRef.get() || scopeParameters.contains(variableName)) { // In param can be duplicated
                // Only the first anchor for a name is kept; later accesses to the same name add
                // nothing.
                if (names.add(variableName.toString())) {
                  inputVariables.add(anchor);
                }
              }
            }
          }
        }
        return true;
      }
    });
    return inputVariables;
  }

  @NotNull
  private static Set<PhpPsiElement> getOutputVariables(@NotNull final PhpExtractMethodCodeFragment fragment) {
    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    final Set<CharSequence> predefinedVariables = scopeHolder.getPredefinedVariables();
    // get output variables
    final Set<PhpPsiElement> set = new LinkedHashSet<>();
    final Set<String> names = new THashSet<>();
    PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        if (fragment.contains(anchor.getTextRange())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (access.isWrite() ||
            access.isWriteRef() ||
            access.isReadWrite() ||
            access.isReadRef() ||
            access.isUnset() ||
            !PhpWorkaroundUtil.getArrayAccess(instruction).isRead()) {
            final CharSequence variableName = instruction.getVariableName();
            if (!isIgnoredVariables(variableName, predefinedVariables)) {
              final Ref<Boolean> hasReadAccessRef = new Ref<>(false);
              // The forward walk looks only at accesses to the same name outside the fragment.
              PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
                public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction curInstruction) {
                  if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
                    if (!fragment.contains(curInstruction.getAnchor().getTextRange())) {
                      // After a by-reference read inside the fragment, any later access to the
                      // name outside counts, whatever its kind.
                      if (access.isReadRef()) {
                        hasReadAccessRef.set(true);
                      }
                      else {
                        PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                        // Otherwise only a later read, light read, by-reference read or read-write
                        // outside makes the value needed after the call.
                        if (curAccess.isRead() || curAccess.isReadRef() || curAccess.isLightRead() || curAccess.isReadWrite()) {
                          hasReadAccessRef.set(true);
                        }
                      }
                    }
                  }
                  return true;
                }
              });

              if (hasReadAccessRef.get() || PhpControlFlowUtil.isReferenced(scopeHolder, instruction)) {
                if (names.add(variableName.toString())) {
                  set.add(anchor);
                }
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
   * Superglobals such as $_POST, and variables the scope holder predefines, are never treated as
   * inputs or outputs.
   */
  private static boolean isIgnoredVariables(@NotNull CharSequence variableName, @NotNull Set<CharSequence> predefinedVariables) {
    return PhpLangUtil.isSuperGlobal(variableName) || predefinedVariables.contains(variableName);
  }

  private static String generateDummyFunction(@NotNull PhpExtractMethodCodeFragment fragment) {
    // The fragment text goes straight into the body, so for $a = 1; the parsed text is public
    // function dummyFunction() {$a = 1;}.
    return "public function dummyFunction() {" + fragment.generateCodeText() + "}";
  }

  @NotNull
  private static String generateFunctionText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Uses the generator without a return type; addFunctionDefinition adds one later when it can
    // be declared.
    String functionText = IMPLEMENTATION.generate(extractMethodSettings);
    if (LOG.isDebugEnabled()) {
      LOG.debug("function: " + functionText);
    }
    return functionText;
  }

  private static void appendCallStatementPrefix(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodBlockCodeFragment fragment, @NotNull StringBuilder builder) {
    // A fragment that returns a value turns the call into a return statement, so the value still
    // leaves the enclosing function. Otherwise, outputs passed by value are assigned from the
    // call. One output x gives $x=, and several give list($x,$y)=, matching the array($x,$y) that
    // generateReturnArgument builds in the same order. With outputs passed by reference, or no
    // outputs, there is no prefix.
    if (isReturnValueInside(fragment)) {
      builder.append("return ");
    }
    else {
      final Set<PhpPsiElement> outputVariables = settings.getOutputVariables();
      if (outputVariables.size() > 0 && !settings.isPassOutputByReference()) {
        if (outputVariables.size() == 1) {
          final Iterator<PhpPsiElement> iterator = outputVariables.iterator();
          builder.append("$").append(iterator.next().getName());
        }
        else {
          builder.append("list(");
          for (final Iterator<PhpPsiElement> iterator = outputVariables.iterator(); iterator.hasNext(); ) {
            final PhpPsiElement parameter = iterator.next();
            builder.append("$").append(parameter.getName());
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
      LOG.debug("method call statement: " + methodCallStatementBuilder);
    }
    return methodCallStatementBuilder.toString();
  }


  /**
   * Generate text for method invoking (with $this->/self:: prefix)
   */
  @NotNull
  private static String generateMethodCallText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    StringBuilder methodCallBuilder = new StringBuilder();
    // The static choice comes from the dialog settings. A static method is called through self::,
    // any other through $this->.
    if (extractMethodSettings.isDeclareStatic()) {
      methodCallBuilder.append("self::");
    }
    else {
      methodCallBuilder.append("$this->");
    }
    methodCallBuilder.append(generateCall(extractMethodSettings));
    if (LOG.isDebugEnabled()) {
      LOG.debug("method call: " + methodCallBuilder);
    }
    return methodCallBuilder.toString();
  }

  private static String generateCall(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Builds the name, then the arguments from the parameter folder joined by a comma and a space,
    // in parentheses, then a semicolon. Name foo with arguments $a and $b gives foo($a, $b);.
    PhpParametersFolder folder = extractMethodSettings.getParameterFolder();
    return extractMethodSettings.getName() + "(" +
      String.join(", ", folder.generateCallArguments(extractMethodSettings.getParameters())) +
      ");";
  }

  @NotNull
  private static String generateFunctionCallStatementText(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodBlockCodeFragment fragment) {

    // Same as the method form without a receiver: prefix, plain call, semicolon.
    StringBuilder functionCallStatementBuilder = new StringBuilder();
    appendCallStatementPrefix(settings, fragment, functionCallStatementBuilder);
    functionCallStatementBuilder.append(generateFunctionCallText(settings)).append(";");
    if (LOG.isDebugEnabled()) {
      LOG.debug("function call statement: " + functionCallStatementBuilder);
    }
    return functionCallStatementBuilder.toString();

  }

  static private boolean isReturnValueInside(@NotNull PhpExtractMethodCodeFragment fragment) {
    // Scans the fragment's elements for a return that carries a value; a bare return; does not
    // count. Returns inside functions or closures nested in the fragment are skipped by the
    // visitor.
    final Ref<Boolean> isReturn = new Ref<>(false);
    fragment.getScopeHolder().acceptChildren(new PhpExtractMethodCodeFragmentRecursiveElementVisitor(fragment, new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(final PhpReturn returnStatement) {
        if (returnStatement.getArgument() != null) { // return with a value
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
    StringBuilder functionCallBuilder = new StringBuilder();
    functionCallBuilder.append(generateCall(extractMethodSettings));
    if (LOG.isDebugEnabled()) {
      LOG.debug("function call: " + functionCallBuilder);
    }
    return functionCallBuilder.toString();
  }

  @NlsContexts.Command @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.method.name");
  }

  /**
   * Recursive visitor that hands each element inside the fragment's text range to the wrapped
   * visitor, while still recursing through all other elements. Functions and methods other than
   * the fragment's own scope holder are not entered.
   */
  private static final class PhpExtractMethodCodeFragmentRecursiveElementVisitor extends PhpRecursiveElementVisitor {
    private final PhpExtractMethodCodeFragment myFragment;
    private final PhpElementVisitor myVisitor;

    private PhpExtractMethodCodeFragmentRecursiveElementVisitor(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpElementVisitor visitor) {
      myFragment = fragment;
      myVisitor = visitor;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Elements outside the range are still recursed into, because the fragment's elements can
      // lie anywhere below them.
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

    /**
     * Only the fragment's own holder is descended into; any other function or method is skipped
     * together with everything inside it.
     */
    private void checkIsInTheSameScope(PhpScopeHolder holder) {
      if (holder == myFragment.getScopeHolder()) {
        super.visitElement(holder);
      }
    }
  }
}
