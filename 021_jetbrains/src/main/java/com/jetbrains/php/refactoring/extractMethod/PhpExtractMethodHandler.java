/*
 * Implements the PHP extract-method refactoring: the editor selection is normalized and classified
 * as either a run of sibling statements or a single expression, and a fragment object is built for
 * it. Block fragments are checked against the scope's control flow for break/continue leaving the
 * fragment and for mixed exit paths. Input and output variables are then derived from the flow,
 * and getSettings shows a dialog to choose name, parameters and options. One undoable write
 * command then generates, parses, patches and inserts the new definition, and replaces the
 * selection with a call. Failures travel as PhpRefactoringErrorException up to invoke.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.ui.PhpUiUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler registered for the refactoring action; getSettings is the only protected hook, so a
 * subclass can replace the dialog while keeping all analysis and code generation.
 */
public class PhpExtractMethodHandler implements RefactoringActionHandler {
  /**
   * Debug output of the computed variables and each generated text; every use is guarded by
   * isDebugEnabled so the strings are only concatenated when debugging is on.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler");

  /**
   * Used both as the undoable command name and as the title of error hints.
   */
  public static final String REFACTORING_NAME = PhpBundle.message("refactoring.extract.method.name");

  private static final String HELP_ID = "refactoring.extractMethod"; // NON-NLS

  /**
   * Holds no state, so one instance serves every invocation; the method validator needs the target
   * class and is therefore created per call in getSettings.
   */
  private static final ExtractFunctionNameValidator EXTRACT_FUNCTION_NAME_VALIDATOR = new ExtractFunctionNameValidator();
  /**
   * Settings with a fixed name, no parameters and no outputs, used only by getSettings to parse a
   * throwaway function from the fragment text so its control flow can be analyzed before the user
   * picks real settings; with the empty list the signature becomes "function dummyFunction ()".
   */
  private static final PhpExtractMethodSettings DUMMY_EXTRACT_METHOD_SETTINGS = new PhpExtractMethodSettings() {
    @NotNull
    @Override
    public String getName() {
      return "dummyFunction"; // NON-NLS
    }

    @NotNull
    @Override
    public List<PhpExtractMethodParameterInfo> getParameters() {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    public Set<String> getOutputVariables() {
      //noinspection unchecked
      return Collections.emptySet();
    }

    @Override
    public boolean isPassOutputByReference() {
      return false;
    }

    @NotNull
    @Override
    public PhpModifier.Access getVisibility() {
      return PhpModifier.Access.PUBLIC;
    }

    @Override
    public boolean isDeclareStatic() {
      return false;
    }

    @Override
    public boolean isReplaceBreakContinueWithReturn() {
      return false;
    }
  };


  /**
   * Editor-based entry; the DataContext is not consulted.
   */
  @Override
  public void invoke(@NotNull final Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, editor, file);
  }

  /**
   * Invocation on a bare element array is a no-op; extraction only proceeds from an editor
   * selection.
   */
  @Override
  public void invoke(@NotNull final Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

  /**
   * Runs the extraction and turns refactoring errors into UI. In unit-test mode the message is
   * rethrown as a RefactoringErrorHintException so tests can assert it; otherwise it is wrapped in
   * the standard cannot-refactor text and shown as an error hint with the help id.
   */
  public final void invoke(@NotNull final Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    try {
      _invoke(editor, file);
    }
    catch (PhpRefactoringErrorException e) {
      String message = e.getMessage();

      if (ApplicationManager.getApplication().isUnitTestMode()) {
        throw new CommonRefactoringUtil.RefactoringErrorHintException(message);
      }

      message = RefactoringBundle.getCannotRefactorMessage(message);
      CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, HELP_ID);
    }
  }

  /**
   * Normalizes the selection and decides which extraction applies. The block case is tried first
   * and returns; the expression case runs only when one of the four block anchors (start/end
   * element and start/end statement) is null.
   */
  private void _invoke(@NotNull Editor editor, @NotNull PsiFile file) throws PhpRefactoringErrorException {
    // Brings the caret into view before any dialog or error hint appears.
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    SelectionModel selectionModel = editor.getSelectionModel();

    // With no selection the caret line is selected; the offsets below are read afterwards, so they
    // describe that line.
    if (!selectionModel.hasSelection()) {
      editor.getSelectionModel().selectLineAtCaret();
    }

    int start = selectionModel.getSelectionStart();
    int end = selectionModel.getSelectionEnd();

    PsiElement startElement = file.findElementAt(start);
    // The selection end is exclusive, so end - 1 addresses the last selected character.
    PsiElement endElement = file.findElementAt(end - 1);

    // check if selection start and end element is white space

    if (startElement instanceof PsiWhiteSpace) {
      start = startElement.getTextRange().getEndOffset();
      startElement = file.findElementAt(start);
    }
    if (endElement instanceof PsiWhiteSpace) {
      end = endElement.getTextRange().getStartOffset();
      endElement = file.findElementAt(end - 1);
    }

    // check if selection is correct

    if (startElement == null || startElement.getTextRange().getStartOffset() != start ||
        endElement == null || endElement.getTextRange().getEndOffset() != end) {
      throw new PhpRefactoringErrorException(
        PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }

    // obtain code fragment utilized into execute method
    // case a: block of statements

    PsiComment startComment = PsiTreeUtil.getParentOfType(startElement, PsiComment.class, false);
    PsiElement blockStartElement;
    Statement startStatement;

    if (startComment != null) {
      blockStartElement = startComment;
      startStatement = findStartStatement(PhpPsiUtil.getNextSibling(blockStartElement, PsiComment.class, PsiWhiteSpace.class));
    }
    else {
      startStatement = findStartStatement(startElement);
      blockStartElement = startStatement;
    }

    // Mirror of the start handling: a trailing comment ends the removed range and the last
    // statement is searched before it.
    PsiComment endComment = PsiTreeUtil.getParentOfType(endElement, PsiComment.class, false);
    PsiElement blockEndElement;
    Statement endStatement;

    if (endComment != null) {
      blockEndElement = endComment;
      endStatement = findEndStatement(PhpPsiUtil.getPrevSibling(blockEndElement, PsiComment.class, PsiWhiteSpace.class));
    }
    else {
      endStatement = findEndStatement(endElement);
      blockEndElement = endStatement;
    }

    // All four anchors present means a statement block. Both the boundary elements and the
    // statements must share a parent, so the selection is a contiguous run of siblings within one
    // block.
    if (blockStartElement != null && blockEndElement != null && startStatement != null && endStatement != null) {
      if (blockStartElement.getParent() != blockEndElement.getParent() ||
          startStatement.getParent() != endStatement.getParent()) {
        throw new PhpRefactoringErrorException(
          PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block"));
      }

      // The false argument lets the start statement itself be the scope holder; the assert
      // requires every statement to lie inside one.
      PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(startStatement, PhpScopeHolder.class, false);
      assert scopeHolder != null;

      PhpExtractMethodCodeFragment fragment =
        new PhpExtractMethodBlockCodeFragment(file, scopeHolder, blockStartElement, blockEndElement, startStatement, endStatement);

      // Returning here keeps the expression case from running on a valid block selection.
      extractFromBlock(editor, (PhpExtractMethodBlockCodeFragment) fragment);
      return;
    }

    // case b: single expression

    PhpExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, start, end, PhpExpression.class);

    if (expression == null || expression.getTextRange().getEndOffset() != end) {
      throw new PhpRefactoringErrorException(
        PhpBundle.message("refactoring.extract.method.error.selected.block.should.represent.a.set.of.statement.or.an.expression"));
    }

    // PhpClass is a stop class, so the upward search ends at a class boundary; an expression that
    // sits directly in a class body (not inside a method) gets no scope holder and is reported as
    // an unsupported context.
    PhpScopeHolder scopeHolder = PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);
    if (scopeHolder == null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", REFACTORING_NAME));
    }

    PhpExtractMethodCodeFragment fragment = new PhpExtractMethodExpressionCodeFragment(file, scopeHolder, expression);

    extractFromExpression(editor, (PhpExtractMethodExpressionCodeFragment) fragment);
  }

  /**
   * Climbs Statement ancestors for as long as they begin at the same offset as the element and
   * keeps the outermost non-group one. Example: a selection beginning at the "if" keyword yields
   * the whole if statement. Group statements are never returned, so the result is an ordinary
   * statement whose siblings can be extracted; null means no statement begins at the element.
   */
  @Nullable
  private static Statement findStartStatement(@Nullable PsiElement startElement) {
    if (startElement == null) {
      return null;
    }

    Statement startStatement = null;
    int startElementOffset = startElement.getTextRange().getStartOffset();
    // The first lookup is non-strict so the element itself can qualify; the lookup inside the loop
    // is strict so it always climbs.
    Statement curStatement = PsiTreeUtil.getParentOfType(startElement, Statement.class, false);

    while (curStatement != null && curStatement.getTextRange().getStartOffset() == startElementOffset) {
      if (!(curStatement instanceof GroupStatement)) {
        startStatement = curStatement;
      }
      curStatement = PsiTreeUtil.getParentOfType(curStatement, Statement.class);
    }

    return startStatement;
  }

  /**
   * Mirror of findStartStatement using end offsets. Example: the final ";" of "$a = 1;" ends that
   * statement; if it is also the unbraced body of an if, the if ends at the same offset and, being
   * outermost, is returned instead.
   */
  @Nullable
  private static Statement findEndStatement(@Nullable PsiElement endElement) {
    if (endElement == null) {
      return null;
    }

    Statement endStatement = null;
    int endElementOffset = endElement.getTextRange().getEndOffset();
    Statement curStatement = PsiTreeUtil.getParentOfType(endElement, Statement.class, false);

    while (curStatement != null && curStatement.getTextRange().getEndOffset() == endElementOffset) {
      if (!(curStatement instanceof GroupStatement)) {
        endStatement = curStatement;
      }
      curStatement = PsiTreeUtil.getParentOfType(curStatement, Statement.class);
    }

    return endStatement;
  }

  private void extractFromExpression(@NotNull final Editor editor, @NotNull final PhpExtractMethodExpressionCodeFragment fragment)
    throws PhpRefactoringErrorException {
    // The statement enclosing the expression; insertDefinition uses it to place a nested function
    // ahead of the statement that will contain the call.
    final Statement anchorStatement = PsiTreeUtil.getParentOfType(fragment.getExpression(), Statement.class);
    assert anchorStatement != null;

    Project project = fragment.getScopeHolder().getProject();
    // Settings (and the dialog) are obtained before the write command starts; null means the user
    // cancelled and nothing is changed.
    final PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) {
      return; // cancelled by user
    }

    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            // Selection is cleared inside the command so the edit and the selection change belong
            // to one undo step.
            editor.getSelectionModel().removeSelection();

            // The definition is generated and inserted while the original expression is still in
            // the tree; only afterwards is the expression replaced by the parsed call.
            PhpExpression callExpression = createCallExpression(fragment, settings);
            insertDefinition(fragment, settings, anchorStatement);

            // replace returns the element actually placed in the tree, which is what the caret is
            // then moved to.
            PsiElement callElement = fragment.getExpression().replace(callExpression);

            setSelectionAndCaret(editor, callElement);
          }
        });
      }
    }, REFACTORING_NAME, HELP_ID);
  }

  private void extractFromBlock(@NotNull final Editor editor, @NotNull final PhpExtractMethodBlockCodeFragment fragment)
    throws PhpRefactoringErrorException {
    // Shows the normalized fragment range, which may differ from the raw selection after
    // whitespace and comment handling, while the checks and dialog run.
    editor.getSelectionModel().setSelection(fragment.getStartOffset(), fragment.getEndOffset());

    final PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Project project = scopeHolder.getProject();
    PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    // Instructions for the first and last selected statements in the scope's control flow; either
    // may be null when a statement has no own instruction, which is reported like a cross-block
    // selection.
    final PhpStatementInstruction startInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getStartStatement());
    final PhpStatementInstruction endInstruction = PhpControlFlowUtil.getStatementInstruction(controlFlow, fragment.getEndStatement());

    if (startInstruction == null || endInstruction == null) {
      throw new PhpRefactoringErrorException(
        PhpBundle.message("refactoring.extract.method.error.a.set.of.statements.should.be.from.the.same.code.block"));
    }

    // check if there are break/continue statements inside the fragment that jump outside of it

    final Ref<Boolean> isBreakContinueOutExistsRef = new Ref<Boolean>(false);
    // First pass walks successors from the start instruction; a statement outside the fragment
    // returns false and ends that path, so only flow inside the fragment is explored. Example:
    // selecting just a loop body that contains "break;" makes the break target, the loop, lie
    // outside, which sets the flag.
    PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        return fragment.contains(instruction.getStatement().getTextRange());
      }

      @Override
      public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
        Statement targetStatement = instruction.getTargetStatement();
        if (targetStatement != null && !fragment.contains(targetStatement.getTextRange())) {
          isBreakContinueOutExistsRef.set(true);
        }
        return true;
      }
    });

    if (isBreakContinueOutExistsRef.get()) {
      throw new PhpRefactoringErrorException(
        PhpBundle.message("refactoring.extract.method.error.there.are.break.continue.operators.which.can.interrupt.execution"));
    }

    // check if there no complex return situation (return statement if there're some outer part of code execution)

    final Ref<Boolean> isOutStatementReachableRef = new Ref<Boolean>(false);
    final Ref<Boolean> isReturnReachableRef = new Ref<Boolean>(false);
    // Second pass records whether any path leaves the fragment into an outside statement and
    // whether any path reaches a return; throws and returns end a path. If both happen, some
    // executions would return from the enclosing function and others continue after the call,
    // which one call statement cannot express.
    PhpControlFlowUtil.processSuccessors(startInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        if (!fragment.contains(instruction.getStatement().getTextRange())) {
          isOutStatementReachableRef.set(true);
          return false;
        }

        return true;
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false;
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        isReturnReachableRef.set(true);
        return false;
      }
    });

    if (isOutStatementReachableRef.get() && isReturnReachableRef.get()) {
      throw new PhpRefactoringErrorException(
        PhpBundle.message("refactoring.extract.method.error.inconsistent.return.points.in.selected.code.fragment"));
    }


    // Settings are requested only after both checks pass, so the dialog never appears for a
    // fragment that would be rejected.
    final PhpExtractMethodSettings settings = _getSettings(fragment);
    if (settings == null) {
      return; // cancelled by user
    }

    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            editor.getSelectionModel().removeSelection();

            // The call is generated from the settings before any tree change; the definition is
            // inserted relative to startElement while the fragment is still present.
            Statement callStatement = createCallStatement(fragment, settings);
            PsiElement startElement = fragment.getStartElement();
            insertDefinition(fragment, settings, startElement);

            // The call is added before startElement, then the whole sibling range from the start
            // element to the end element is deleted, including any leading or trailing comment
            // chosen as a boundary; adding first is required because startElement is the anchor.
            PsiElement callElement = startElement.getParent().addBefore(callStatement, startElement);
            startElement.getParent().deleteChildRange(startElement, fragment.getEndElement());

            setSelectionAndCaret(editor, callElement);
          }
        });
      }
    }, REFACTORING_NAME, HELP_ID);
  }


  /**
   * Leaves the caret at the start of the inserted call with nothing selected.
   */
  private static void setSelectionAndCaret(@NotNull Editor editor, @NotNull PsiElement callElement) {
    editor.getSelectionModel().removeSelection();
    editor.getCaretModel().moveToOffset(callElement.getTextOffset());
  }

  /**
   * Parses the generated definition, patches its return points and inserts it. A method goes right
   * after the enclosing method in the class. A function goes after the enclosing named function;
   * for a closure or a non-function scope it is placed in the scope's group statement before the
   * top-level child that contains the anchor, so it is declared ahead of its call.
   */
  private static PsiElement insertDefinition(@NotNull PhpExtractMethodCodeFragment fragment,
                                             @NotNull PhpExtractMethodSettings settings,
                                             @NotNull PsiElement anchorElement
  ) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Project project = scopeHolder.getProject();

    if (scopeHolder instanceof Method) {
      Method method = PhpPsiElementFactory.createMethod(project, generateMethodText(settings, fragment));
      patchDefinition(settings, method);
      return scopeHolder.getParent().addAfter(method, scopeHolder);
    }
    else {
      Function function = PhpPsiElementFactory.createFunction(project, generateFunctionText(settings, fragment));
      patchDefinition(settings, function);

      if (!(scopeHolder instanceof Function) || ((Function)scopeHolder).isClosure()) {
        // The first GroupStatement found below the scope holder; the assert requires one to exist.
        GroupStatement groupStatement = (GroupStatement)PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
        assert groupStatement != null;

        PsiElement curChild = groupStatement.getFirstChild();
        // Finds the direct child of the group that contains the anchor; the assert after the loop
        // requires the anchor to lie inside this group.
        while (curChild != null) {
          if (PsiTreeUtil.isAncestor(curChild, anchorElement, false)) {
            break;
          }
          curChild = curChild.getNextSibling();
        }

        assert curChild != null;
        return groupStatement.addBefore(function, curChild);
      }

      return scopeHolder.getParent().addAfter(function, scopeHolder);
    }
  }


  /**
   * Walks backwards from the new function's exit point, ignoring loop back edges, collecting the
   * last statement of each path. Throws and script interrupts end a path without collecting. With
   * the replace option the walk passes through break/continue; without it their target statement
   * is collected, so a return is added after the loop they leave. A HashSet keeps a statement
   * reached by several paths from getting two returns.
   */
  private static void patchDefinition(@NotNull final PhpExtractMethodSettings settings, @NotNull final PhpScopeHolder function) {
    final Collection<Statement> lastStatements = new HashSet<Statement>();

    PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(function.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        lastStatements.add(instruction.getStatement());
        return false;
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false;
      }

      @Override
      public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
        return false;
      }

      @Override
      public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
        if (settings.isReplaceBreakContinueWithReturn()) {
          return true;
        }

        Statement targetStatement = instruction.getTargetStatement();
        if (targetStatement != null) {
          lastStatements.add(targetStatement);
        }

        return false;
      }
    });

    // One return statement is generated and used for every insertion point; its argument is null
    // when there are no outputs or outputs go by reference.
    PhpReturn returnStatement = generateReturnStatement(function.getProject(), settings);
    PsiElement argument = returnStatement.getArgument();

    for (Statement lastStatement : lastStatements) {
      if (settings.isReplaceBreakContinueWithReturn()) {
        // With the replace option a break or continue is replaced by the return even when it has
        // no argument, giving a bare "return;".
        if ((lastStatement instanceof PhpBreak) || (lastStatement instanceof PhpContinue)) {
          lastStatement.replace(returnStatement);
          continue;
        }
      }

      // Ordinary last statements only receive a return when there is a value to hand back.
      if (!settings.isPassOutputByReference() && argument != null) {
        lastStatement.getParent().addAfter(returnStatement, lastStatement);
      }
    }
  }


  @NotNull
  private static PhpReturn generateReturnStatement(@NotNull Project project, @NotNull PhpExtractMethodSettings settings) {
    // Passing outputs by reference yields a bare return, since the caller sees the changes through
    // the reference parameters.
    String returnArgument = (!settings.isPassOutputByReference()) ? generateReturnArgument(settings) : null;
    PhpReturn returnStatement = PhpPsiElementFactory.createReturnStatement(project, returnArgument);
    return returnStatement;
  }

  /**
   * Example: outputs {a} give "$a", {a, b} give "array($a,$b)", and an empty set gives null.
   * appendCallStatementPrefix iterates the same set to build "list(...)", so the positions match
   * as long as the set's iteration order is stable.
   */
  @Nullable
  private static String generateReturnArgument(@NotNull PhpExtractMethodSettings settings) {
    StringBuilder returnArgumentBuilder = new StringBuilder();

    Set<String> outputVariables = settings.getOutputVariables();
    if (outputVariables.size() == 0) {
      return null;
    }
    else if (outputVariables.size() == 1) {
      returnArgumentBuilder.append("$").append(outputVariables.iterator().next());
    }
    else {
      returnArgumentBuilder.append("array(");
      Iterator<String> iterator = outputVariables.iterator();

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
   * Generates the call statement text (with any return or assignment prefix) and parses it; a
   * method scope gets a "$this->" or "self::" call, any other scope a plain function call.
   */
  private static Statement createCallStatement(@NotNull PhpExtractMethodBlockCodeFragment fragment,
                                               @NotNull PhpExtractMethodSettings settings
  ) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Project project = scopeHolder.getProject();

    Statement callStatement;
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
   * Expression variant: no return or assignment prefix is added, because the call simply takes the
   * place of the selected expression.
   */
  private static PhpExpression createCallExpression(
    @NotNull PhpExtractMethodCodeFragment fragment,
    @NotNull PhpExtractMethodSettings settings
  ) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();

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
    // Input and output sets are computed once here and handed to the overridable getSettings.
    Set<String> inputVariables = getInputVariables(fragment);
    Set<String> outputVariables = getOutputVariables(fragment);

    if (LOG.isDebugEnabled()) {
      LOG.debug("input variables:" + inputVariables);
      LOG.debug("output variables:" + outputVariables);
    }

    return getSettings(fragment, inputVariables, outputVariables);
  }


  /**
   * Builds a dummy function from the fragment and walks backwards from its exit; statements and
   * script interrupts end a path, while a break/continue reached on a path to the exit records its
   * target. Only whether a target was found matters: it enables the replace-with-return option,
   * which starts unchecked.
   */
  @Nullable
  protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                                 @NotNull Set<String> inputVariables,
                                                 @NotNull Set<String> outputVariables) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();

    Project project = scopeHolder.getProject();
    String dummyFunctionText = generateFunctionText(DUMMY_EXTRACT_METHOD_SETTINGS, fragment);
    Function dummyFunction = PhpPsiElementFactory.createFunction(project, dummyFunctionText);

    final Ref<Statement> breakContinueTarget = new Ref<Statement>();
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

    PhpExtractMethodDialog dialog;
    boolean isReplacedBreakContinueWithReturnEnabled = breakContinueTarget.get() != null;
    boolean isReplacedBreakContinueWithReturn = false;

    // For a method scope: an already static method forces a static extraction with the option
    // disabled; otherwise the option is enabled only when the fragment never accesses $this.
    if (scopeHolder instanceof Method) {
      boolean isDeclareStaticEnabled, isDeclareStatic;
      Method method = (Method)scopeHolder;

      // check if extract into static method is possible

      if (method.isStatic()) {
        isDeclareStaticEnabled = false;
        isDeclareStatic = true;
      }
      else {
        final Ref<Boolean> isDynamicContext = new Ref<Boolean>(false);
        PhpControlFlow dummyFunctionControlFlow = dummyFunction.getControlFlow();

        PhpControlFlowUtil.processFlow(dummyFunctionControlFlow, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            // The scan stops at the first $this access; returning false ends processing.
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

      // extract into method ui dialog

      PhpClass containingClass = method.getContainingClass();
      assert containingClass != null;

      // The dialog is preset with the enclosing method's own visibility and validates names
      // against the containing class.
      dialog = PhpExtractMethodDialog.createExtractMethodDialog(
        project, inputVariables, outputVariables, new ExtractMethodNameValidator(containingClass),
        isReplacedBreakContinueWithReturnEnabled, isReplacedBreakContinueWithReturn,
        isDeclareStaticEnabled, isDeclareStatic, method.getAccess()
      );
    }
    else {
      dialog = PhpExtractMethodDialog.createExtractFunctionDialog(
        project, inputVariables, outputVariables, EXTRACT_FUNCTION_NAME_VALIDATOR,
        isReplacedBreakContinueWithReturnEnabled, isReplacedBreakContinueWithReturn
      );
    }

    PhpUiUtil.show(dialog);
    // The dialog itself serves as the settings object; null signals cancellation.
    return dialog.isOK() ? dialog : null;
  }


  /**
   * For each read, light read or read-write inside the fragment (superglobals and predefined
   * variables excluded), all predecessors are searched for a write to the same name inside the
   * fragment; none found means the value comes from outside, so it is an input. Example: for "$b =
   * $a + 1; echo $b;" only $a is an input. A read of an enclosing-function parameter is always an
   * input, even after a write in the fragment.
   */
  @NotNull
  private static Set<String> getInputVariables(@NotNull PhpExtractMethodCodeFragment fragment) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Set<String> predefinedVariables = scopeHolder.getPredefinedVariables();

    // fetch parameter list

    Set<String> scopeParameters;
    if (scopeHolder instanceof Function) {
      Parameter[] parameters = ((Function)scopeHolder).getParameters();
      // Parameters with empty or blank names are skipped.
      scopeParameters = new THashSet<String>();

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

    // fetch list of variables read inside the fragment

    final Set<String> inputVariables = new LinkedHashSet<String>();

    PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();

        if (fragment.contains(anchor.getTextRange())) {
          PhpAccessInstruction.Access access = instruction.getAccess();

          if (access.isRead() || access.isLightRead() || access.isReadWrite()) {
            final String variableName = instruction.getVariableName();

            if (isIgnoredVariables(variableName, predefinedVariables)) {
              return true;
            }

            final Ref<Boolean> hasWriteAccessRef = new Ref<Boolean>(false);
            // The callback always returns true, so every predecessor is visited; writes outside
            // the fragment are ignored because they do not make the fragment self-contained.
            PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
              @Override
              public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                if (!PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
                  return true;
                }

                if (fragment.contains(curInstruction.getAnchor().getTextRange())) {
                  PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                  if (curAccess.isWrite() || curAccess.isReadWrite()) {
                    hasWriteAccessRef.set(true);
                  }
                }

                return true;
              }
            });

            if (!hasWriteAccessRef.get() || scopeParameters.contains(variableName)) {
              inputVariables.add(variableName);
            }
          }
        }

        return true;
      }
    });

    return inputVariables;
  }


  /**
   * For each write-like access inside the fragment (write, write-ref, read-write, read-ref or an
   * array element write), successors are searched for a read of the same name outside the fragment
   * range; such a read, or the instruction being referenced according to isReferenced, makes it an
   * output. Example: selecting "$x = 5;" followed by "echo $x;" yields $x. In a loop the outside
   * read may precede the fragment in the text.
   */
  @NotNull
  private static Set<String> getOutputVariables(@NotNull PhpExtractMethodCodeFragment fragment) {
    PhpScopeHolder scopeHolder = fragment.getScopeHolder();
    Set<String> predefinedVariables = scopeHolder.getPredefinedVariables();

    // fetch list of currently exists variables

    final Set<String> outputVariables = new LinkedHashSet<String>();

    PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();

        if (fragment.contains(anchor.getTextRange())) {

          // check if variable access is write or write/ref case

          PhpAccessInstruction.Access access = instruction.getAccess();

          if (access.isWrite() || access.isWriteRef() || access.isReadWrite() || access.isReadRef() ||
              PhpWorkaroundUtil.isArrayWriteAccess(instruction)) {
            final String variableName = instruction.getVariableName();

            if (isIgnoredVariables(variableName, predefinedVariables)) {
              return true;
            }

            final Ref<Boolean> hasReadAccessRef = new Ref<Boolean>(false);
            PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
              @Override
              public boolean processAccessVariableInstruction(PhpAccessVariableInstruction curInstruction) {
                if (!PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
                  return true;
                }

                if (!fragment.contains(curInstruction.getAnchor().getTextRange())) {
                  // When the fragment access was itself a read-ref, any later outside access of
                  // that name counts, whatever its kind.
                  if (access.isReadRef()) {
                    hasReadAccessRef.set(true);
                  }
                  else {
                    PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
                    if (curAccess.isRead() || curAccess.isReadRef() || curAccess.isLightRead() || curAccess.isReadWrite()) {
                      hasReadAccessRef.set(true);
                    }
                  }
                }

                return true;
              }
            });

            if (hasReadAccessRef.get() || PhpControlFlowUtil.isReferenced(scopeHolder, instruction)) {
              outputVariables.add(variableName);
            }
          }
        }

        return true;
      }
    });

    return outputVariables;
  }

  /**
   * Superglobals and the scope's predefined variables never become inputs or outputs.
   */
  private static boolean isIgnoredVariables(@NotNull String variableName, @NotNull Set<String> predefinedVariables) {
    return PhpLangUtil.isSuperGlobal(variableName) || predefinedVariables.contains(variableName);
  }

  // region Patch definition code for a future definition

  @NotNull
  private static String generateMethodText(@NotNull PhpExtractMethodSettings settings, @NotNull PhpExtractMethodCodeFragment fragment) {
    // Result is signature + "{" + fragment code + "\n}". Example: "private function calc
    // ($a){...\n}".
    StringBuilder methodDefinitionBuilder = new StringBuilder();

    String codeText = fragment.generateCodeText();
    String methodSignature = generateMethodSignature(settings);

    methodDefinitionBuilder.append(methodSignature).append("{").append(codeText).append("\n}");

    if (LOG.isDebugEnabled()) {
      LOG.debug("method: " + methodDefinitionBuilder.toString());
    }

    return methodDefinitionBuilder.toString();
  }


  @NotNull
  private static String generateFunctionText(@NotNull PhpExtractMethodSettings extractMethodSettings,
                                             @NotNull PhpExtractMethodCodeFragment fragment
  ) {
    // Same shape as the method text with a bare "function" signature; also builds the dummy
    // function analyzed by getSettings.
    StringBuilder functionDefinitionBuilder = new StringBuilder();

    String codeText = fragment.generateCodeText();
    String functionSignature = generateFunctionSignature(extractMethodSettings);

    functionDefinitionBuilder.append(functionSignature).append("{").append(codeText).append("\n}");

    if (LOG.isDebugEnabled()) {
      LOG.debug("function: " + functionDefinitionBuilder.toString());
    }

    return functionDefinitionBuilder.toString();
  }

  // endregion

  // region Patch call for a future definition

  private static void appendCallStatementPrefix(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment,
    @NotNull StringBuilder builder
  ) {
    // A fragment holding a return with a value gets a "return " prefix so that value reaches the
    // caller of the enclosing code; output assignments are then omitted. Otherwise one output
    // gives "$x=", several give "list($x,$y)=", and no outputs or by-reference passing give no
    // prefix. Example: outputs {x, y} produce "list($x,$y)=calc($a);".
    if (isReturnValueInside(fragment)) {
      builder.append("return ");
    }
    else {
      Set<String> outputVariables = settings.getOutputVariables();

      if ((outputVariables.size() > 0) && !settings.isPassOutputByReference()) {
        if (outputVariables.size() == 1) {
          Iterator<String> iterator = outputVariables.iterator();
          builder.append("$").append(iterator.next());
        }
        else {
          builder.append("list(");
          Iterator<String> iterator = outputVariables.iterator();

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
  private static String generateMethodCallStatementText(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment
  ) {
    // Example: output {r}, name calc, parameter a, not static gives "$r=$this->calc($a);".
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

    // Static extraction calls through "self::", otherwise through "$this->". Example:
    // "self::calc($a, $b)".
    if (extractMethodSettings.isDeclareStatic()) {
      methodCallBuilder.append("self::");
    }
    else {
      methodCallBuilder.append("$this->"); // NON-NLS
    }

    methodCallBuilder.append(extractMethodSettings.getName());
    methodCallBuilder.append("(").append(generateParametersCallList(extractMethodSettings.getParameters())).append(")");

    if (LOG.isDebugEnabled()) {
      LOG.debug("method call: " + methodCallBuilder.toString());
    }

    return methodCallBuilder.toString();
  }

  @NotNull
  private static String generateFunctionCallStatementText(
    @NotNull PhpExtractMethodSettings settings,
    @NotNull PhpExtractMethodBlockCodeFragment fragment
  ) {
    // Example: no outputs, name helper, no parameters gives "helper();".
    StringBuilder functionCallStatementBuilder = new StringBuilder();
    appendCallStatementPrefix(settings, fragment, functionCallStatementBuilder);
    functionCallStatementBuilder.append(generateFunctionCallText(settings)).append(";");

    if (LOG.isDebugEnabled()) {
      LOG.debug("function call statement: " + functionCallStatementBuilder.toString());
    }

    return functionCallStatementBuilder.toString();
  }

  /**
   * Visits every descendant of the scope holder but lets the inner visitor see only elements
   * inside the fragment; a return with an argument sets the flag, while bare returns do not count.
   */
  private static boolean isReturnValueInside(@NotNull PhpExtractMethodCodeFragment fragment) {
    final Ref<Boolean> isReturn = new Ref<Boolean>(false);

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

  /**
   * Filters a visitor by fragment range: each element inside the range is passed to the wrapped
   * visitor, and recursion continues regardless, so elements inside the fragment are reached even
   * beneath ancestors that extend beyond it.
   */
  private static final class PhpExtractMethodCodeFragmentRecursiveElementVisitor extends PhpRecursiveElementVisitor {
    private final PhpExtractMethodCodeFragment myFragment;
    private final PhpElementVisitor myVisitor;

    private PhpExtractMethodCodeFragmentRecursiveElementVisitor(@NotNull PhpExtractMethodCodeFragment fragment, @NotNull PhpElementVisitor visitor) {
      myFragment = fragment;
      myVisitor = visitor;
    }

    @Override
    public void visitElement(PsiElement element) {
      if (myFragment.contains(element.getTextRange())) {
        element.accept(myVisitor);
      }
      super.visitElement(element);
    }
  }

  @NotNull
  private static String generateFunctionCallText(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Example: name helper with parameters a and b gives "helper($a, $b)".
    StringBuilder functionCallBuilder = new StringBuilder();

    functionCallBuilder.append(extractMethodSettings.getName());
    functionCallBuilder.append("(");
    functionCallBuilder.append(generateParametersCallList(extractMethodSettings.getParameters()));
    functionCallBuilder.append(")");

    if (LOG.isDebugEnabled()) {
      LOG.debug("function call: " + functionCallBuilder.toString());
    }

    return functionCallBuilder.toString();
  }

  // endregion

  public @NotNull
  static String generateMethodSignature(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Visibility keyword, a space, an optional "static ", then the function signature. Example:
    // PRIVATE, static, name calc, parameter a gives "private static function calc ($a)".
    StringBuilder signaturePreviewBuilder = new StringBuilder();
    switch(extractMethodSettings.getVisibility()) {

      case PUBLIC:
        signaturePreviewBuilder.append("public");
        break;
      case PROTECTED:
        signaturePreviewBuilder.append("protected");
        break;
      case PRIVATE:
        signaturePreviewBuilder.append("private");
        break;
    }

    signaturePreviewBuilder.append(" ");
    if (extractMethodSettings.isDeclareStatic()) {
      signaturePreviewBuilder.append("static ");
    }
    signaturePreviewBuilder.append(generateFunctionSignature(extractMethodSettings));

    return signaturePreviewBuilder.toString();
  }

  public @NotNull
  static String generateFunctionSignature(@NotNull PhpExtractMethodSettings extractMethodSettings) {
    // Example: the dummy settings give "function dummyFunction ()"; note the space before the
    // parenthesis.
    StringBuilder signaturePreviewBuilder = new StringBuilder();

    signaturePreviewBuilder.append("function ");
    signaturePreviewBuilder.append(extractMethodSettings.getName());
    signaturePreviewBuilder.append(" (");
    signaturePreviewBuilder.append(generateParametersDeclarationList(extractMethodSettings.getParameters()));
    signaturePreviewBuilder.append(")");

    return signaturePreviewBuilder.toString();
  }


  private static @NotNull
  String generateParametersDeclarationList(@NotNull List<PhpExtractMethodParameterInfo> parameterInfoList) {
    // Example: parameters a and b with b by reference give "$a, &$b"; an empty list gives an empty
    // string.
    StringBuilder parametersListBuilder = new StringBuilder();

    Iterator<PhpExtractMethodParameterInfo> iterator = parameterInfoList.iterator();

    while (iterator.hasNext()) {
      PhpExtractMethodParameterInfo parameterInfo = iterator.next();

      if (parameterInfo.isPassByRef()) {
        parametersListBuilder.append("&");
      }

      parametersListBuilder.append("$").append(parameterInfo.getName());
      
      if (iterator.hasNext()) {
        parametersListBuilder.append(", ");
      }
    }

    return parametersListBuilder.toString();
  }

  private static @NotNull
  String generateParametersCallList(@NotNull List<PhpExtractMethodParameterInfo> parameterInfoList) {
    // Only names are listed at the call site; in PHP, passing by reference is decided by the
    // declaration, so no "&" is needed here.
    StringBuilder parametersListBuilder = new StringBuilder();

    Iterator<PhpExtractMethodParameterInfo> iterator = parameterInfoList.iterator();

    while (iterator.hasNext()) {
      PhpExtractMethodParameterInfo parameterInfo = iterator.next();
      parametersListBuilder.append("$").append(parameterInfo.getName());

      if (iterator.hasNext()) {
        parametersListBuilder.append(", ");
      }
    }

    return parametersListBuilder.toString();
  }

  /**
   * Returns an error message or null when the name is accepted; only identifier syntax is checked,
   * not clashes with existing functions.
   */
  private static final class ExtractFunctionNameValidator implements PhpExtractMethodDialog.NameValidator {
    @Nullable
    @Override
    public String validate(@NotNull String name) {
      if (!PhpNameUtil.isValidFunctionName(name)) {
        return PhpBundle.message("validation.invalid.identifier", name);
      }
      return null;
    }
  }

  /**
   * Checks a clash with a method of the same name in the class before identifier syntax, so a
   * duplicate name is reported as a conflict; null means the name is accepted.
   */
  private static final class ExtractMethodNameValidator implements PhpExtractMethodDialog.NameValidator {
    private final PhpClass myClass;

    private ExtractMethodNameValidator(@NotNull PhpClass aClass) {
      myClass = aClass;
    }

    @Nullable
    @Override
    public String validate(@NotNull String name) {
      PhpClass aClass = myClass;

      PsiElement method = PhpRefactoringUtil.findOwnMethodByName(aClass, name);
      if (method != null) {
        return PhpBundle.message("conflict.method.with.same.name.already.exists");
      }

      if (!PhpNameUtil.isValidMethodName(name)) {
        return PhpBundle.message("validation.invalid.identifier", name);
      }

      return null;
    }
  }
}
