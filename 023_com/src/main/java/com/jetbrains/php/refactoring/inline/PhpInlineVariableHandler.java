/*
 * Implements the PHP "Inline variable" refactoring by replacing reads of a variable with the value
 * from its defining assignment. `invoke(project, editor)` finds the variable under the caret and
 * hands it to `invoke(project, editor, variable)`. That method uses control flow to find the
 * single write that reaches the variable and takes the assignment's value. It then gathers the
 * reads that follow the write and drops those where inlining is impossible or where another write
 * can also reach. Outside unit tests it highlights the write and the reads and asks for
 * confirmation. Then, in one undoable command, it replaces plain reads through the PSI, rebuilds
 * string literals that interpolate the variable as text, and deletes the assignment when nothing
 * still needs it.
 */
package com.jetbrains.php.refactoring.inline;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringMessageDialog;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpInlineVariableHandler extends PhpInlineActionHandler {
  private static final Logger LOG = Logger.getInstance(PhpInlineVariableHandler.class);
  public static final String REFACTORING_NAME = "Inline variable";
  public static final String REFACTORING_HELP_ID = "refactoring.inlineVariable";
  public static final String FEATURE_ID = "refactoring.inlineVariable";
  /**
   * Orders ranges by start offset, later ranges first, so text can be rewritten from the end of a
   * literal towards its start.
   */
  private static final Comparator<TextRange> TEXT_RANGE_DESCEND_COMPARATOR = (o1, o2) -> o1.getStartOffset() > o2.getStartOffset() ? -1 : 1;

  public static boolean isClosedDoubleQuotedString(@NotNull StringLiteralExpression stringLiteralExpression) {
    PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRDOUBLE_QUOTE);
  }

  public static boolean isClosedHeredoc(@NotNull StringLiteralExpression stringLiteralExpression) {
    PsiElement lastChild = stringLiteralExpression.getLastChild();
    return PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.HEREDOC_END);
  }

  @Override
  public boolean canInlineElement(PsiElement element) {
    // Only a variable whose name can be read, or a parameter, is offered this refactoring.
    return (element instanceof Variable && ((Variable)element).canReadName()) || element instanceof Parameter;
  }

  /**
   * User invoked Refactor -> Inline on given element in file.
   *
   * @param element what the user chose to inline
   */
  @Override
  public void inlineElement(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    try {
      FeatureUsageTracker.getInstance().triggerFeatureUsed(FEATURE_ID);
      invoke(project, editor);
    }
    catch (PhpRefactoringErrorException e) {
      CommonRefactoringUtil.showErrorHint(
        project,
        editor,
        RefactoringBundle.getCannotRefactorMessage(e.getMessage()),
        REFACTORING_NAME,
        REFACTORING_HELP_ID
      );
    }
  }

  /**
   * Common initialization before main stage of inline.
   *
   * @throws PhpRefactoringErrorException if anything prevents inline
   */
  public static void invoke(@NotNull Project project, @NotNull final Editor editor) throws PhpRefactoringErrorException {
    final PsiReference psiReference = TargetElementUtil.findReference(editor);
    // Any caret reference that is not a variable, including none at all, ends the refactoring with
    // an error.
    if (!(psiReference instanceof Variable)) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.cannot.find.variable.to.inline"));
    }
    invoke(project, editor, (Variable)psiReference);
  }

  /**
   * Main phase of inline, but still UI and PSI ops.
   *
   * @param variable is a variable reference inside code
   * @throws PhpRefactoringErrorException if anything prevents inline
   */

  public static void invoke(@NotNull Project project, @NotNull final Editor editor, @NotNull Variable variable)
    throws PhpRefactoringErrorException {

    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }

    CharSequence variableName = variable.getNameCS();
    // A variable with an empty name, such as one whose name is computed, is silently ignored.
    if (variableName.length() == 0) return;

    PhpAccessVariableInstruction accessVariableInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (accessVariableInstruction == null) return;
    List<PhpAccessVariableInstruction> latestWriteAccesses = getLatestVariableWriteAccess(accessVariableInstruction);
    // Zero writes means some path reaches the entry point without a definition, and several writes
    // mean more than one definition can reach this point; neither gives a single value to inline.
    if (latestWriteAccesses.size() != 1) {
      throw new PhpRefactoringErrorException(RefactoringBundle.message("variable.has.no.dominating.definition"));
    }
    final PhpAccessVariableInstruction latestWriteAccess = latestWriteAccesses.get(0);

    // get data
    final Ref<AssignmentExpression> initializerRef = new Ref<>();
    final Ref<PsiElement> valueRef = new Ref<>();

    PhpPsiElement writeVariable = latestWriteAccess.getAnchor();
    PsiElement parent = writeVariable.getParent();
    PhpAccessInstruction.Access access = latestWriteAccess.getAccess();

    boolean inlineThis;
    // Only a plain write may be inlined; read-ref, read-write and write-ref accesses at the
    // defining site have no standalone value to copy.
    inlineThis = !access.isReadRef() && !access.isReadWrite() && !access.isWriteRef();

    if (!inlineThis) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    if (parent instanceof AssignmentExpression) {
      // A multi-assignment gives one value to several variables at once, so there is no single
      // expression for this variable.
      if (PhpElementTypes.MULTIASSIGNMENT_EXPRESSION == parent.getNode().getElementType()) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
      }
      valueRef.set(((AssignmentExpression)parent).getValue_2());
      initializerRef.set((AssignmentExpression)parent);
    }

    // The value is missing when the write is not the target of an assignment, or when the
    // assignment has no value.
    if (valueRef.isNull()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.cannot.extract.value", variableName));
    }

    // Select occurrences

    List<PhpAccessVariableInstruction> followingReadAccesses = getFollowingVariableReadAccess(latestWriteAccess);
    final int readAccessSizeBeforeFiltering = followingReadAccesses.size();

    // Walks backwards so that `remove(i)` never shifts an index that is still to be visited.
    for (int i = followingReadAccesses.size() - 1; i >= 0; i--) {
      PhpAccessVariableInstruction readAccess = followingReadAccesses.get(i);

      if (!isPossibleToInline(readAccess, valueRef.get())) {
        // it is impossible inline variable to the specified place ($i = $i++;)
        followingReadAccesses.remove(i);
        continue;
      }

      List<PhpAccessVariableInstruction> writeAccesses = getLatestVariableWriteAccess(readAccess);
      // A read that another write can also reach is dropped. For example, in `$a = 1; if ($c) { $a
      // = 2; } echo $a;` the `echo $a` is reached by both writes, so it is not inlined.
      if (writeAccesses.size() != 1) followingReadAccesses.remove(i);
    }

    // When the caret sits on the definition itself, any surviving read is enough. When the caret
    // is on a read, that exact read must have survived filtering, or the command would not touch
    // the occurrence the user picked.
    if (accessVariableInstruction == latestWriteAccess) {
      if (followingReadAccesses.size() == 0) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences"));
      }
    }
    else {
      if (!followingReadAccesses.contains(accessVariableInstruction)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.variable.no.occurrences", variableName));
      }
    }

    // Make dialog

    final HighlightManager highlightManager = HighlightManager.getInstance(project);
    final TextAttributes writeAttributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(EditorColors.WRITE_SEARCH_RESULT_ATTRIBUTES);
    final TextAttributes readAttributes = EditorColorsManager.getInstance().getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
    // Highlighting and the confirmation dialog run only outside unit tests, so tests go straight
    // to the edit.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      highlightManager.addOccurrenceHighlights(
        editor,
        new PsiElement[]{latestWriteAccess.getAnchor()},
        writeAttributes,
        true,
        null
      );
      // A `Variable[]` can hold these anchors because `isPossibleToInline` keeps only reads whose
      // anchor is a `Variable`.
      PsiElement[] occurences = new Variable[followingReadAccesses.size()];
      for (int i = 0; i < followingReadAccesses.size(); i++) {
        occurences[i] = followingReadAccesses.get(i).getAnchor();
      }
      highlightManager.addOccurrenceHighlights(
        editor,
        occurences,
        readAttributes,
        true,
        null
      );

      String promptKey = "inline.local.variable.prompt";
      String question = RefactoringBundle.message(promptKey, variableName) + " " +
                        RefactoringBundle.message("occurrences.string", occurences.length);

      final RefactoringMessageDialog dialog = new RefactoringMessageDialog(
        REFACTORING_NAME,
        question,
        REFACTORING_HELP_ID,
        "OptionPane.questionIcon",
        true,
        project
      );
      // On cancel, the highlights stay in the editor, and the status bar explains that Escape
      // removes them.
      if (!dialog.showAndGet()) {
        WindowManager.getInstance().getStatusBar(project).setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
        return;
      }
    }

    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
    // The assignment is deleted only if the scope never references the write through other paths
    // and filtering dropped no read. The count is taken before string occurrences are split off,
    // so reads inside strings still count as inlined.
    final boolean deleteInitializer = scopeHolder != null && !PhpControlFlowUtil.isReferenced(scopeHolder, latestWriteAccess)
                                      && readAccessSizeBeforeFiltering == followingReadAccesses.size();

    // perform renames
    final MultiMap<StringLiteralExpression, Variable> variablesInString = new MultiMap<>();
    // Reads inside string literals cannot be swapped as PSI nodes. They are taken out of the list
    // and grouped by literal, so each literal is rebuilt once with all its occurrences.
    for (int i = followingReadAccesses.size() - 1; i >= 0; i--) {
      PhpAccessVariableInstruction readAccess = followingReadAccesses.get(i);
      PhpPsiElement anchor = readAccess.getAnchor();
      if (anchor.getParent() instanceof StringLiteralExpression) {
        followingReadAccesses.remove(i);
        variablesInString.putValue((StringLiteralExpression)anchor.getParent(), (Variable)anchor);
      }
    }

    // The command makes all replacements and the deletion a single undo step, and the write action
    // is required for PSI changes.
    CommandProcessor.getInstance().executeCommand(
      project,
      () -> {
        ApplicationManager.getApplication().runWriteAction(() -> {
          for (PhpAccessVariableInstruction readAccess : followingReadAccesses) {
            PhpPsiElement anchor = readAccess.getAnchor();
            PsiElement expression = valueRef.get();
            // `valueRef` is read again for every occurrence, so each read gets its own replacement
            // taken from the same initializer value.
            if (isNecessaryToParenthesize(anchor, expression)) {
              String parenthesizedText = "(" + expression.getText() + ")";
              ParenthesizedExpression newElement = PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, parenthesizedText);
              PhpCodeEditUtil.replace(anchor, newElement);
            }
            else {
              PhpCodeEditUtil.replace(anchor, (PhpExpression)expression);
            }
          }

          for (StringLiteralExpression literalExpression : variablesInString.keySet()) {
            replaceVariableInString(literalExpression, variablesInString.get(literalExpression), valueRef.get());

          }
          // The deletion runs after every replacement, because each replacement reads its text or
          // element from the value inside this initializer.
          if (deleteInitializer) {
            PhpCodeEditUtil.deleteExpression(initializerRef.get());
          }
        });
      }, RefactoringBundle.message("inline.command", variableName), null);
  }

  /**
   * Checks the expression. Variable can't be replaced to the same instruction ($i = $i++).
   *
   * @param instruction - access instruction
   * @param value - expression to check
   */
  private static boolean isPossibleToInline(@NotNull PhpAccessVariableInstruction instruction, @NotNull PsiElement value) {
    PhpPsiElement anchor = instruction.getAnchor();
    // Reads whose anchor is not a `Variable` element cannot be replaced by an expression and are
    // rejected.
    if (!(anchor instanceof Variable)) {
      return false;
    }

    if (instruction.getAccess().isLightRead()) {
      return false;
    }

    PsiElement variableParent = anchor.getParent();
    if (variableParent instanceof Variable || variableParent instanceof PhpUseList) {
      // do not inline to double variables ($$var)
      return false;
    }

    // Inside an interpolated string, the only value accepted is a string literal with no PSI
    // children, and the literal must be properly closed.
    PsiElement parentString = PhpPsiUtil.getParentByCondition(variableParent, false, StringLiteralExpression.INSTANCEOF);
    if (parentString instanceof StringLiteralExpression) {
      final IElementType parentType = parentString.getNode().getElementType();
      if (PhpElementTypes.HEREDOC.equals(parentType) && isClosedHeredoc((StringLiteralExpression)parentString) ||
          PhpElementTypes.STRING.equals(parentType) && isClosedDoubleQuotedString((StringLiteralExpression)parentString)) {
        boolean hasInterpretations = false;
        if (value instanceof StringLiteralExpression) {
          // only string without interpreted variables
          hasInterpretations = value.getChildren().length == 0;
        }
        return hasInterpretations;
      }

      // An unclosed heredoc or double-quoted string, or any other literal type, is rejected.
      return false;
    }

    // For member access, only the object or class part may be inlined, and never with a string
    // value. For example, in `$a->m()` the `$a` qualifies, but in `$o->$a` it does not.
    if (variableParent instanceof MemberReference) {
      if (((MemberReference)variableParent).getClassReference() != anchor || value instanceof StringLiteralExpression) {
        // let, variable Error in variable calls ($var) only if value is not string
        return false;
      }
    }
    else if (variableParent instanceof FunctionReference) {
      // let, variable Error in function calls
      return false;
    }
    else if (variableParent instanceof ClassReference) {
      // let, variable Error in static or class access
      return false;
    }
    else if (variableParent instanceof AssignmentExpression) {
      // This returns before the array check below. An assignment parent allows inlining unless it
      // assigns by reference.
      return !PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
    }

    IElementType variableParentType = variableParent.getNode().getElementType();
    // In an array expression the value must itself be a variable. For example, with `$a = $b;`,
    // `$a[0]` becomes `$b[0]`, while with `$a = [1];` the read is kept.
    if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(variableParentType)) {
      // let, variable Error in array access ($obj['field']) only if value is variable
      return value instanceof Variable;
    }

    return true;
  }

  /**
   * A `new` expression not already inside parentheses is wrapped when the variable is used in a
   * member access. For example, `$a = new Foo(); $a->run();` becomes `(new Foo())->run();`.
   */
  private static boolean isNecessaryToParenthesize(@NotNull PhpPsiElement variable, @NotNull PsiElement targetExpression) {
    if (targetExpression instanceof NewExpression && !(targetExpression.getParent() instanceof ParenthesizedExpression)) {
      return variable.getParent() instanceof MemberReference;
    }
    return false;
  }

  /**
   * Replace variable from string by value
   * it is safe operation for string variables such as `{$var}`, "${var}" or "$var" only if value is a variable "${$val}" or "$$var" (val = PHP)
   *
   * @return new string literal
   */
  @NotNull
  private static PsiElement replaceVariableInString(@NotNull StringLiteralExpression stringLiteral, @NotNull Collection<Variable> variables,
                                                    @NotNull PsiElement value) {
    // Each variable's text range is replaced by the value's text, then the whole literal is
    // reparsed and put in place of the old one.
    final ASTNode parentNode = stringLiteral.getNode();
    final IElementType parentType = parentNode.getElementType();
    final String parentText = stringLiteral.getText();
    final int parentStartOffset = stringLiteral.getTextRange().getStartOffset();
    final String stringValue = PhpCodeInsightUtil.toString(value);
    final List<TextRange> ranges = new ArrayList<>(variables.size());
    // The neighbouring token types used to bound each occurrence depend on whether the literal is
    // a heredoc or a double-quoted string.
    if (PhpElementTypes.HEREDOC.equals(parentType)) {
      appendVariableRanges(variables, ranges, PhpTokenTypes.HEREDOC_CONTENTS, PhpTokenTypes.HEREDOC_START, PhpTokenTypes.HEREDOC_END);
    } else if (PhpElementTypes.STRING.equals(parentType)) {
      appendVariableRanges(variables, ranges, PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.chLDOUBLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE);
    } else {
      LOG.error("StringLiteralExpression can be STRING or HEREDOC only");
      return null;
    }
    // replace must be in descent order to prevent offset changing
    ContainerUtil.sort(ranges, TEXT_RANGE_DESCEND_COMPARATOR);
    StringBuilder builder = new StringBuilder(parentText);
    for (TextRange range: ranges) {
      // Ranges are absolute file offsets, so the literal's start offset is subtracted. For
      // example, a literal starting at 100 with a range of 103..107 replaces builder characters
      // 3..7.
      builder.replace(range.getStartOffset() - parentStartOffset, range.getEndOffset() - parentStartOffset, stringValue);
    }

    // Reparsing the rebuilt text yields a fresh literal, so interpolation is recomputed from the
    // new content.
    final StringLiteralExpression newStringLiteral =
      PhpPsiElementFactory.createPhpPsiFromText(stringLiteral.getProject(), StringLiteralExpression.class, builder.toString());
    final PsiElement element = stringLiteral.replace(newStringLiteral);
    return element;
  }

  /**
   * Each range starts where the nearest earlier content or opening token ends and stops where the
   * nearest later content or closing token begins. Any tokens around the variable between those
   * points, such as braces, are therefore covered too.
   */
  private static void appendVariableRanges(@NotNull Collection<Variable> variables, @NotNull List<TextRange> ranges, 
                                           @NotNull IElementType contentType, @NotNull IElementType start, @NotNull IElementType end) {
    for (Variable variable : variables) {
      PsiElement endRangeSibling = PhpPsiUtil.findNextSiblingOfAnyType(variable, contentType, end);
      PsiElement beginRangeSibling = PhpPsiUtil.findPrevSiblingOfAnyType(variable, contentType, start);
      // Every string variable is expected to sit between content or delimiter tokens; the
      // assertions report the variable and its parent's text if one is missing.
      assert beginRangeSibling != null: "Can not find next element for " + variable.getTextRange() + "at " +
                                        variable.getParent().getText();
      assert endRangeSibling != null: "Can not find prev element for " + variable.getTextRange() + "at " +
                                        variable.getParent().getText();
      ranges.add(new TextRange(beginRangeSibling.getTextRange().getEndOffset(), endRangeSibling.getTextRange().getStartOffset()));
    }
  }

  /**
   * Walks the control flow backwards from the instruction. Each path stops at the first same-named
   * access that writes or binds by reference, and that access is collected.
   */
  private static List<PhpAccessVariableInstruction> getLatestVariableWriteAccess(@NotNull PhpAccessVariableInstruction instruction) {
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> latestWriteAccess = new ArrayList<>();
    final Ref<Boolean> isEntryPointReached = new Ref<>(false);

    PhpControlFlowUtil.processPredecessors(instruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        // Names are compared with PHP's variable-name rules, so only accesses of the same variable
        // stop a path.
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName()) &&
            (access.isWrite() || access.isWriteRef() || access.isReadWrite() || access.isReadRef())) {
          latestWriteAccess.add(instruction);
          return false;
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means at least one path has no definition, which makes the
        // whole result empty.
        isEntryPointReached.set(true);
        return false;
      }
    });

    // inline is not possible if variable is not initialized before the one usage occurrence
    // $a = 1; return $a; // this is possible
    // $a = 1; return $b; // this is imposible => isEntryPointReached = true
    if (latestWriteAccess.size() == 0 || isEntryPointReached.get()) return Collections.emptyList();

    // possible to inline
    return latestWriteAccess;
  }

  /**
   * Walks the control flow forwards from the write and collects reads of the same variable. A path
   * stops at a write, write-ref or read-ref of that name, since the inlined value no longer holds
   * after it.
   */
  private static List<PhpAccessVariableInstruction> getFollowingVariableReadAccess(@NotNull PhpAccessVariableInstruction instruction) {
    final CharSequence variableName = instruction.getVariableName();
    final ArrayList<PhpAccessVariableInstruction> followingReadAccess = new ArrayList<>();

    // looking for following usages of the variable
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        instruction.getAnchor();

        // A read-write access is not a stop condition here, so it is collected like a read and the
        // search continues past it.
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          if (instruction.getAccess().isWrite() || instruction.getAccess().isWriteRef() || instruction.getAccess().isReadRef()) {
            return false;
          }
          followingReadAccess.add(instruction);
        }
        return true;
      }
    });

    // An empty result is returned as the shared empty list. The caller's removal loops do not run
    // on it.
    if (followingReadAccess.size() == 0) {
      return Collections.emptyList();
    }
    return followingReadAccess;
  }
}
