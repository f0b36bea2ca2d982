/*
 * Performs the PHP inline-variable refactoring on the variable under the caret. invoke uses the
 * control-flow graph to find the single assignment that reaches that variable. It then collects
 * the reads that follow the assignment and keeps those that can take the assigned expression. In
 * one undoable write command it replaces plain reads with that expression and rebuilds each string
 * literal that holds interpolated reads. It deletes the assignment statement only when every read
 * was inlined, and it shows highlights and the inline dialog only when a real editor is present
 * outside unit-test mode.
 */
package com.jetbrains.php.refactoring.inline;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * canInlineElement and inlineElement are the entry points called through the
 * PhpInlineActionHandler base; all the work is done by the static invoke methods.
 */
public class PhpInlineVariableHandler extends PhpInlineActionHandler {
  public final static String REFACTORING_HELP_ID = "refactoring.inlineVariable";
  /**
   * Passed both to the usage tracker and to the error hint shown when the refactoring is refused.
   */
  public final static String FEATURE_ID = "refactoring.inlineVariable";

  /**
   * True only when the literal's last child is the closing double-quote token, so text spliced
   * inside it still forms a complete literal.
   */
  private static boolean isClosedDoubleQuotedString(@NotNull StringLiteralExpression stringLiteralExpression) {
    PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRDOUBLE_QUOTE);
  }

  /**
   * Heredoc counterpart of the check above: true only when the closing heredoc marker was parsed
   * as the last child.
   */
  private static boolean isClosedHeredoc(@NotNull StringLiteralExpression stringLiteralExpression) {
    PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.HEREDOC_END);
  }

  /**
   * Accepts a Variable only when canReadName() holds, and accepts any Parameter.
   */
  public boolean canInlineElement(PsiElement element) {
    return (element instanceof Variable && ((Variable)element).canReadName()) || (element instanceof Parameter);
  }

  /**
   * The element argument is ignored; invoke re-resolves the reference at the caret, and any
   * PhpRefactoringErrorException becomes an error hint instead of propagating.
   */
  public void inlineElement(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    try {
      FeatureUsageTracker.getInstance().triggerFeatureUsed(FEATURE_ID);
      invoke(project, editor);
    }
    catch (PhpRefactoringErrorException e) {
      CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(e.getMessage()),
                                          PhpBundle.message("dialog.title.inline.variable"), FEATURE_ID);
    }
  }

  /**
   * Fails with an error unless the reference at the caret is a Variable. Scrolling is skipped in
   * unit-test mode, where no visible editor exists.
   */
  public static void invoke(@NotNull final Project project, @NotNull final Editor editor) throws PhpRefactoringErrorException {
    final PsiReference psiReference = TargetElementUtil.findReference(editor);
    if (!(psiReference instanceof Variable)) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.cannot.find.variable.to.inline"));
    }
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }
    invoke(project, editor, (Variable)psiReference);
  }

  /**
   * Editor may be null; every UI step is guarded by editorIsAvailable. An empty name or a variable
   * with no access instruction returns silently, while other refusals throw
   * PhpRefactoringErrorException.
   */
  public static void invoke(@NotNull final Project project, @Nullable Editor editor, @NotNull Variable variable) throws PhpRefactoringErrorException {
    final CharSequence variableName = variable.getNameCS();
    if (variableName.length() == 0) {
      return;
    }
    final PhpAccessVariableInstruction accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (accessVariableInstruction == null) {
      return;
    }
    // Exactly one write must reach the variable on every path. For example, in `if ($c) $a = 1;
    // else $a = 2; echo $a;` both branches yield a write, so the size is 2 and the refactoring
    // stops.
    final List<PhpAccessVariableInstruction> latestWriteAccess = getLatestVariableWriteAccess(accessVariableInstruction);
    if (latestWriteAccess.size() != 1) {
      throw new PhpRefactoringErrorException(RefactoringBundle.message("variable.has.no.dominating.definition"));
    }

    final PhpAccessVariableInstruction latestWriteAccessInstruction = latestWriteAccess.get(0);

    final Ref<AssignmentExpression> initializerRef = new Ref<>();
    final Ref<PsiElement> valueRef = new Ref<>();

    final PhpPsiElement writeVariable = latestWriteAccessInstruction.getAnchor();

    final PsiElement parent = writeVariable.getParent();

    // Check write access
    final PhpAccessInstruction.Access access = latestWriteAccessInstruction.getAccess();
    // Compound or by-reference accesses give no single value expression that could be copied into
    // the reads.
    if (access.isReadRef() || access.isReadWrite() || access.isWriteRef()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    // Only a plain assignment supplies a value (its right-hand side); a multi-assignment, or a
    // write under any other parent, leaves valueRef null and is rejected below.
    if (parent instanceof AssignmentExpression) {
      if (PhpElementTypes.MULTIASSIGNMENT_EXPRESSION == parent.getNode().getElementType()) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
      }
      valueRef.set(((AssignmentExpression)parent).getValue_2());
      initializerRef.set((AssignmentExpression)parent);
    }

    if (valueRef.isNull()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    // The count before filtering is kept because dropping any read means the variable is still
    // needed, and then the initializer must stay.
    final List<PhpAccessVariableInstruction> followingReadAccess = getFollowingVariableReadAccess(latestWriteAccessInstruction);
    int readAccessSizeBeforeFiltering = followingReadAccess.size();

    // filters
    for (int i = followingReadAccess.size() - 1; i >= 0; i--) {
      final PhpAccessVariableInstruction variableInstruction = followingReadAccess.get(i);
      if (!isPossibleToInline(variableInstruction, PhpPsiUtil.unparenthesize(valueRef.get()))) {
        followingReadAccess.remove(i);
      }
      else {
        final List<PhpAccessVariableInstruction> writeAccesses = getLatestVariableWriteAccess(variableInstruction);
        if (writeAccesses.size() != 1) {
          followingReadAccess.remove(i);
        }
      }
    }

    // On the write itself there must be at least one inlinable read; on a read, that exact read
    // must have survived the filtering.
    if (accessVariableInstruction == latestWriteAccessInstruction) {
      if (followingReadAccess.size()  == 0) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences"));
      }
    } else {
      if (!followingReadAccess.contains(accessVariableInstruction)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences", variableName));
      }
    }

    final HighlightManager highlightManager = HighlightManager.getInstance(project);
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
    // Deletes the assignment only when a scope holder exists, isReferenced returns false for the
    // write, and no read was filtered out.
    boolean deleteInitializer = scopeHolder != null && !PhpControlFlowUtil.isReferenced(scopeHolder, latestWriteAccessInstruction) &&
                             readAccessSizeBeforeFiltering == followingReadAccess.size();

    if (editorIsAvailable(editor)) {
      highlightManager.addOccurrenceHighlights(editor, new PsiElement[]{latestWriteAccessInstruction.getAnchor()},
                                               EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES, true, null);

      // Storing the anchors into a Variable[] is sound because isPossibleToInline rejects any
      // anchor that is not a Variable.
      final PsiElement[] occurrences = new Variable[followingReadAccess.size()];
      for(int i = 0; i< followingReadAccess.size(); i++) {
        occurrences[i] = followingReadAccess.get(i).getAnchor();
      }
      
      highlightManager.addOccurrenceHighlights(editor, occurrences, EditorColors.SEARCH_RESULT_ATTRIBUTES, true, null);

      // The dialog appears only when the caret was on a read rather than on the write. Cancelling
      // keeps the highlights and only posts the status-bar hint.
      boolean invokedOnReference = followingReadAccess.contains(accessVariableInstruction);
      if (invokedOnReference && EditorSettingsExternalizable.getInstance().isShowInlineLocalDialog()) {
        final PhpInlineVariableDialog dialog = new PhpInlineVariableDialog(project, variable, occurrences.length);
        if (!dialog.showAndGet()) {
          showAdviseToRemoveHighlighting(project);
          return;
        }
        // Inline-this-only narrows the list to the caret's read and keeps the assignment, since
        // the other reads still use the variable.
        if (dialog.isInlineThisOnly()) {
          replaceInstructionsWithOnlyCurrent(accessVariableInstruction, followingReadAccess);
          deleteInitializer = false;
        }
      }
    }
    else {
      // In unit-test mode the INLINE_LOCAL_THIS setting stands in for the dialog's
      // inline-this-only choice.
      if (ApplicationManager.getApplication().isUnitTestMode() && PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS) {
        replaceInstructionsWithOnlyCurrent(accessVariableInstruction, followingReadAccess);
        deleteInitializer = false;
      }
    }

    // Moves reads inside string literals into a map keyed by literal, so each literal is rebuilt
    // once with all of its reads. The cast holds for the same reason as the Variable[] above.
    final MultiMap<StringLiteralExpression, Variable> variablesInString = new MultiMap<>();
    for (int i = followingReadAccess.size() - 1; i >= 0; i--) {
      final PhpAccessVariableInstruction variableInstruction = followingReadAccess.get(i);
      final PhpPsiElement anchor = variableInstruction.getAnchor();
      final StringLiteralExpression stringParent = PhpPsiUtil.getParentByCondition(anchor, StringLiteralExpression.INSTANCEOF);
      if (stringParent != null) {
        followingReadAccess.remove(i);
        variablesInString.putValue(stringParent, (Variable)anchor);
      }
    }

    // The first loop fills one slot per remaining plain read, then the second loop fills one slot
    // per literal key.
    final PsiElement[] replacedOccurrences = new PsiElement[followingReadAccess.size() + variablesInString.size()];

    // Effectively-final copy so the lambda below can read the flag.
    final boolean _deleteInitializer = deleteInitializer;
    
    // A single command makes the whole edit one undo step, and the write action is required for
    // PSI changes.
    CommandProcessor.getInstance().executeCommand(
      project,
      () -> ApplicationManager.getApplication().runWriteAction(() -> {
        int index = 0;
        // Replace reference by expression
        for (; index < followingReadAccess.size(); index++) {
          PhpAccessVariableInstruction readAccess = followingReadAccess.get(index);
          final PhpPsiElement anchor = readAccess.getAnchor();
          final PsiElement expression = valueRef.get();
          // A new expression used as the receiver of a member reference is wrapped, for example
          // `$a = new Foo(); $a->bar();` becomes `(new Foo())->bar();`, so the new expression
          // stays the receiver.
          if (isNecessaryToParenthesize(anchor, expression)) {
            final String parenthesizedText = "(" + expression.getText() + ")";
            final ParenthesizedExpression newElement =
              PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, parenthesizedText);
            replacedOccurrences[index] = PhpCodeEditUtil.replace(anchor, newElement);
          }
          else {
            // The same value element is passed for every read; the result of each replace is kept
            // for the final highlighting.
            replacedOccurrences[index] = PhpCodeEditUtil.replace(anchor, (PhpExpression)expression);
          }
        }

        for (StringLiteralExpression literalExpression : variablesInString.keySet()) {
          replacedOccurrences[index++] =
            replaceVariableInString(literalExpression, variablesInString.get(literalExpression), valueRef.get());
        }

        // Delete target element initializer
        if (_deleteInitializer) {
          // deleteExpression removes the assignment only when it forms a whole statement.
          deleteExpression(initializerRef.get());
        }
      }),
      RefactoringBundle.message("inline.command", variableName),
      null
    );
    // Runs after the command, so it highlights the inserted elements rather than the removed
    // variables.
    if (editorIsAvailable(editor)) {
      highlightManager.addOccurrenceHighlights(editor, replacedOccurrences, EditorColors.SEARCH_RESULT_ATTRIBUTES, true, null);
      showAdviseToRemoveHighlighting(project);
    }
  }

  /**
   * Mutates the caller's list in place. This is reached only after the emptiness checks in invoke
   * have thrown, so the list here is the mutable ArrayList and never the immutable empty list.
   */
  private static void replaceInstructionsWithOnlyCurrent(PhpAccessVariableInstruction accessVariableInstruction,
                                                        List<PhpAccessVariableInstruction> followingReadAccess) {
    followingReadAccess.clear();
    followingReadAccess.add(accessVariableInstruction);
  }

  private static void showAdviseToRemoveHighlighting(@NotNull Project project) {
    final StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
    statusBar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
  }

  /**
   * A null editor (programmatic call) or unit-test mode disables highlighting and the dialog.
   */
  private static boolean editorIsAvailable(@Nullable Editor editor) {
    return editor != null && !ApplicationManager.getApplication().isUnitTestMode();
  }

  /**
   * Decides, from the read's syntactic parent, whether the value may be substituted there.
   */
  private static boolean isPossibleToInline(@NotNull PhpAccessVariableInstruction instruction, @NotNull PsiElement value) {
    PhpPsiElement anchor = instruction.getAnchor();
    if (!(anchor instanceof Variable)) return false;

    // Light read access
    if (instruction.getAccess().isLightRead()) {
      return false;
    }

    PsiElement variableParent = anchor.getParent();
    // A read nested inside another Variable, or listed in a use list, must keep its variable form.
    if ((variableParent instanceof Variable) || variableParent instanceof PhpUseList) {
      return false;
    }

    PsiElement parentString = PhpPsiUtil.getParentByCondition(variableParent, false, StringLiteralExpression.INSTANCEOF);

    // Only the receiver position of a member reference may be replaced, as in `$a->b` but not
    // `$o->$a`, and a string literal is not allowed as the receiver.
    if (variableParent instanceof MemberReference) {
      if ((((MemberReference)variableParent).getClassReference()) != anchor) {
        return false;
      }
      if (value instanceof StringLiteralExpression) {
        return false;
      }
    }
    else if (variableParent instanceof FunctionReference || variableParent instanceof ClassReference) {
      return false;
    }
    else if (variableParent instanceof AssignmentExpression) {
      // A by-reference assignment such as `$b = &$a` needs a variable operand, so the value cannot
      // replace it.
      return !PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
    }

    IElementType variableParentType = variableParent.getNode().getElementType();
    // In array expressions only another Variable may be substituted.
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(variableParentType)) {
      return value instanceof Variable;
    }

    // Inside a closed double-quoted or heredoc string the value must be a plain literal. Inside
    // any other or unclosed string the method falls through to false, and outside any string it
    // returns true.
    if (parentString instanceof StringLiteralExpression) {
      IElementType parentType = parentString.getNode().getElementType();
      if ((PhpElementTypes.HEREDOC.equals(parentType) && isClosedHeredoc((StringLiteralExpression)parentString)) ||
          (PhpElementTypes.STRING.equals(parentType) && isClosedDoubleQuotedString((StringLiteralExpression)parentString))) {
        // Only a string value without child elements can be spliced in; php takes no other
        // expression into a string ("{$name ?? 'guest'}" does not parse).
        return value instanceof StringLiteralExpression && value.getChildren().length == 0;
      }
    }
    else {
      return true;
    }
    return false;
  }

  /**
   * True only for a new expression that is not already parenthesized and whose target read is the
   * receiver of a member reference.
   */
  private static boolean isNecessaryToParenthesize(@NotNull PhpPsiElement variable, @NotNull PsiElement targetExpression) {
    if (targetExpression instanceof NewExpression) {
      if (!(targetExpression.getParent() instanceof ParenthesizedExpression)) {
        return variable.getParent() instanceof MemberReference;
      }
    }
    return false;
  }

  /**
   * Rebuilds the literal's text with every read replaced, then swaps in a freshly parsed literal.
   * Reads are sorted by start offset so the builder copies the gaps left to right, with lastEnd
   * marking the text already copied.
   */
  private static PsiElement replaceVariableInString(@NotNull StringLiteralExpression stringLiteral,
                                                    @NotNull Collection<Variable> variables,
                                                    @NotNull PsiElement value)  {
    final String parentText = stringLiteral.getText();
    final int parentStartOffset = stringLiteral.getTextRange().getStartOffset();
    final String stringValue = PhpCodeInsightUtil.toString(value);

    final StringBuilder builder = new StringBuilder();
    int lastEnd = 0;
    
    List<Variable> sortedVariables = new ArrayList<>(variables);
    
    ContainerUtil.sort(sortedVariables, Comparator.comparing(v -> getVariableRange(parentStartOffset, v), 
      Comparator.comparingInt(TextRange::getStartOffset)));

    for (Variable variable : sortedVariables) {
      PsiElement topmostVariable = findTopmostVariable(variable);
      TextRange topmostVariableRange = getVariableRange(parentStartOffset, topmostVariable);
      TextRange innerVariableRange = getVariableRange(parentStartOffset, variable);
      builder.append(parentText, lastEnd, topmostVariableRange.getStartOffset());
      // When toString gives null, the value's text is wrapped in braces together with the rest of
      // the enclosing interpolation. For example, in `"x {$a->b} y"` with $a at 4..6 and the top
      // element at 3..10 ending in `}`, the builder yields `"x {V->b} y"`.
      if (stringValue == null) {
        builder.append("{").append(value.getText());
        TextRange tailRange = TextRange.create(innerVariableRange.getEndOffset(), topmostVariableRange.getEndOffset());
        if (!tailRange.isEmpty()) {
          int endOffsetOfTopmostVariableContent = PhpPsiUtil.isOfType(topmostVariable.getLastChild(), PhpTokenTypes.chRBRACE) ? tailRange.getEndOffset() - 1 : tailRange.getEndOffset();
          builder.append(parentText, tailRange.getStartOffset(), endOffsetOfTopmostVariableContent);
        }
        builder.append("}");
        lastEnd = tailRange.getEndOffset();
      }
      else {
        builder.append(stringValue);
        lastEnd = innerVariableRange.getEndOffset();
      }
    }
    builder.append(parentText, lastEnd, parentText.length());

    StringLiteralExpression newStringLiteral = PhpPsiElementFactory.createPhpPsiFromText(
      stringLiteral.getProject(),
      StringLiteralExpression.class,
      builder.toString());
    return stringLiteral.replace(newStringLiteral);
  }

  /**
   * Climbs to the ancestor that is a direct child of the string literal. This relies on the
   * element lying inside a StringLiteralExpression, which the grouping in invoke ensures.
   */
  @NotNull
  private static PsiElement findTopmostVariable(@NotNull PsiElement variable) {
    PsiElement parent = variable;
    while (!(parent.getParent() instanceof StringLiteralExpression)) {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * Makes offsets relative to the literal's start so they index the literal's own text.
   */
  @NotNull
  private static TextRange getVariableRange(int parentStartOffset, PsiElement variable) {
    return variable.getTextRange().shiftLeft(parentStartOffset);
  }

  /**
   * Walks predecessors and stops each path at its first write-like access to the same name,
   * counting reference reads and read-writes as writes. Reaching the entry point means some path
   * has no write, so the result is empty and the caller reports no dominating definition.
   */
  private static List<PhpAccessVariableInstruction> getLatestVariableWriteAccess(@NotNull final PhpAccessVariableInstruction instruction) {
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> latestWriteAccess = new ArrayList<>();

    final Ref<Boolean> isEntryPointReached = new Ref<>(false);

    PhpControlFlowUtil.processPredecessors(instruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName()) &&
            (access.isWrite() || access.isWriteRef() || access.isReadWrite() || access.isReadRef())) {
          latestWriteAccess.add(instruction);
          return false;
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        isEntryPointReached.set(true);
        return false;
      }
    });

    if (latestWriteAccess.size() == 0 || isEntryPointReached.get()) {
      return Collections.emptyList();
    }
    return latestWriteAccess;
  }

  /**
   * Walks successors and collects reads until a path hits a write, a write by reference, a read
   * by reference or a read-write access.
   */
  private static List<PhpAccessVariableInstruction> getFollowingVariableReadAccess(@NotNull final PhpAccessVariableInstruction instruction) {
    // Each path stops at a write, a by-reference write or a by-reference read. Read-write accesses
    // pass the test, so they are collected and the walk continues past them.
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> followingReadAccess = new ArrayList<>();

    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          if (!instruction.getAccess().isWrite() && !instruction.getAccess().isWriteRef() && !instruction.getAccess().isReadRef()) {
            followingReadAccess.add(instruction);
            return true;
          }
          else {
            return false;
          }
        }
        return true;
      }
    });
    // The empty result is immutable; invoke only mutates this list after its no-occurrence checks
    // have ruled out the empty case.
    if (followingReadAccess.size() == 0) {
      return Collections.emptyList();
    }
    return followingReadAccess;
  }

  /**
   * Only an assignment that is a whole statement or static statement is removed. An assignment
   * nested in a larger expression is left in place.
   */
  private static void deleteExpression(@NotNull PhpExpression expression) {
    final PsiElement parent = expression.getParent();
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.STATEMENT, PhpElementTypes.STATIC_STATEMENT)) {
      // The whitespace after the statement is deleted too, so no blank gap is left where the
      // statement was.
      final PsiElement nextSibling = parent.getNextSibling();
      if (nextSibling instanceof PsiWhiteSpace) {
        nextSibling.delete();
      }
      parent.getParent().deleteChildRange(parent, parent);
    }
  }
}
