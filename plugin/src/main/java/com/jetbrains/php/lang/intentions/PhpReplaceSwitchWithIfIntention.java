/*
 * Turns a PHP switch statement into an equivalent if / elseif / else chain, offered as an editor
 * intention when the caret is on the `switch` keyword. isAvailable rejects switches with no cases
 * and switches where a break nested below a case's top level would exit the switch. invoke first
 * runs collectBranches, which walks the cases in order and groups fall-through cases into
 * SwitchStatementBranch objects holding case values and body elements. updateSwitchStatement then
 * renders every branch into one text, parses it as a statement and swaps it in for the switch.
 * Before the swap, it inserts a temporary variable assignment if the switch argument may have side
 * effects.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import static com.jetbrains.php.lang.intentions.inArray.PhpReplaceInArrayFunctionWithDisjunctionIntention.operandText;

public class PhpReplaceSwitchWithIfIntention extends PsiElementBaseIntentionAction {

  /**
   * Serves as both the displayed text and the family name.
   */
  public static final String TEXT = "Replace 'switch' with 'if'";

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    // Only the keyword token itself qualifies, so a caret elsewhere inside the switch body returns
    // false here.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.kwSWITCH)) {
      final PsiElement parent = element.getParent();
      if (!(parent instanceof PhpSwitch)) {
        return false;
      }

      final PhpSwitch switchStatement = (PhpSwitch)parent;
      // A switch with no cases would yield no branches and so no replacement text.
      return switchStatement.getCases().length > 0 && !hasNestedBreakLeavingSwitch(switchStatement);
    }

    return false;
  }

  /**
   * Whether a break nested in a case's statements, not at the case's top level, leaves the switch (or goes further): such
   * a break has no counterpart in the if, so the switch is not offered.
   */
  private static boolean hasNestedBreakLeavingSwitch(@NotNull PhpSwitch switchStatement) {
    // Every break anywhere below the switch is checked, including breaks inside inner loops. A
    // break whose argument is not an integer literal is treated as level 1.
    for (PhpBreak breakStatement : PsiTreeUtil.findChildrenOfType(switchStatement, PhpBreak.class)) {
      final Integer level = PhpCodeInsightUtil.toInt(breakStatement.getArgument());
      final Statement target = PhpPsiUtil.getLoopStatement(breakStatement, level != null ? level : 1);
      // A break sitting directly in a case's body with this switch as its nearest loop is one that
      // collectBranches knows how to drop or decrement.
      final boolean topLevelInCase = breakStatement.getParent().getParent() instanceof PhpCase &&
                                     PhpPsiUtil.getLoopStatement(breakStatement, 1) == switchStatement;
      // A target inside the switch, such as an inner foreach, is harmless. The non-strict ancestor
      // check counts the switch itself, so `break 2;` inside a foreach in a case, whose level-2
      // target is the switch, blocks the intention.
      if (!topLevelInCase && PsiTreeUtil.isAncestor(target, switchStatement, false)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws
                                                                                                             IncorrectOperationException {
    // Collect branches
    final PhpSwitch switchStatement = (PhpSwitch)element.getParent();
    // The availability check guarantees the keyword's parent is a PhpSwitch.
    assert switchStatement != null;
    final List<SwitchStatementBranch> branches = ContainerUtil.newArrayList();
    collectBranches(project, switchStatement, branches);

    // Update statement
    updateSwitchStatement(project, switchStatement, branches);
  }

  private static void collectBranches(@NotNull final Project project,
                                      @NotNull final PhpSwitch switchStatement,
                                      @NotNull final List<SwitchStatementBranch> allBranches) {
    // Branches still receiving statements. A case with a body that falls through into later cases
    // gets those later statements too. For example, `case 1: a(); case 2: b(); break;` gives
    // branch {1} with a(); b(); and branch {2} with b();.
    final List<SwitchStatementBranch> openBranches = ContainerUtil.newArrayList();
    SwitchStatementBranch currentBranch = null;

    for (final PhpCase phpCase : switchStatement.getAllCases()) {
      // Starts a fresh group after a statement that cannot complete normally, and forgets the
      // branches that group was feeding.
      if (currentBranch == null) {
        openBranches.clear();
        currentBranch = new SwitchStatementBranch();
        allBranches.add(currentBranch);
        openBranches.add(currentBranch);
      }
      else if (currentBranch.hasStatements()) {
        currentBranch = new SwitchStatementBranch();
        allBranches.add(currentBranch);
        openBranches.add(currentBranch);
      }

      if (PhpPsiUtil.isOfType(phpCase, PhpElementTypes.CASE_DEFAULT)) {
        // Any case values already in this branch are ignored later, because a default branch is
        // rendered only as the final else.
        currentBranch.setDefault();
      }
      else {
        final PhpPsiElement value = phpCase.getCondition();
        final String valueText = getCaseValueText(value);
        currentBranch.addCaseValue(valueText);
      }

      for (PsiElement statement : getStatements(phpCase)) {
        // Such a statement closes the group, so the next case starts a new branch. The statement
        // itself is still copied into the open branches below.
        if (statement instanceof Statement && !PhpStatementUtils.statementMayCompleteNormally((Statement)statement)) {
          currentBranch = null;
        }

        for (SwitchStatementBranch branch : openBranches) {
          if (statement instanceof PhpBreak) {
            final PhpBreak breakStatement = (PhpBreak)statement;
            final PsiElement label = breakStatement.getArgument();
            Integer identifier = label != null ? PhpCodeInsightUtil.toInt(label) : null;

            // A level given as a non-literal expression cannot be decremented here. It is emitted
            // as `break <expr> - 1;` because the switch no longer counts as a loop level.
            if (identifier == null && label != null) {
              final Statement newBreakStatement =
                PhpPsiElementFactory.createStatement(project, "break " + label.getText() + " - 1;");
              branch.addStatement(newBreakStatement);
            }
            else if (identifier != null && identifier != 1) {
              // Decrements by one for the removed switch, e.g. `break 3;` becomes `break 2;` and
              // `break 2;` becomes `break;`.
              final int newIdentifier = identifier - 1;
              final Statement newBreakStatement;
              if (newIdentifier == 1) {
                newBreakStatement = PhpPsiElementFactory.createStatement(project, "break;");
              }
              else {
                newBreakStatement = PhpPsiElementFactory.createStatement(project, "break " + newIdentifier + ";");
              }
              branch.addStatement(newBreakStatement);
            }
            else {
              // A plain break is dropped, together with the whitespace pending before it
              branch.clearPendingWhiteSpaces();
            }
          }
          else if (statement instanceof Statement) {
            // addStatement also sets hasStatements, which decides whether the next case opens a
            // new branch.
            branch.addStatement(statement);
          }
          else if (statement instanceof PsiWhiteSpace) {
            branch.addWhiteSpace(statement);
          }
          else {
            // Other elements are kept in the body but do not set hasStatements, so they do not
            // split fall-through grouping.
            branch.addElement(statement);
          }
        }
      }
    }
  }

  /**
   * Returns the case body as raw elements: the siblings between the colon and the case's group
   * statement, followed by the group statement's statements.
   */
  private static List<PsiElement> getStatements(@NotNull final PhpCase phpCase) {
    final List<PsiElement> statements = ContainerUtil.newArrayList();
    final Statement caseStatement = phpCase.getStatement();
    assert caseStatement instanceof GroupStatement;
    final GroupStatement groupStatement = (GroupStatement)caseStatement;

    // We cannot add all elements in switch case body, only elements that stay after colon.
    PsiElement colon = PhpPsiUtil.getChildOfType(phpCase, PhpTokenTypes.opCOLON);
    assert colon != null;
    for (PsiElement next = colon.getNextSibling(); next != null && next != groupStatement; next = next.getNextSibling()) {
      statements.add(next);
    }
    statements.addAll(Arrays.asList(groupStatement.getStatements()));
    return statements;
  }

  private static String getCaseValueText(PhpPsiElement value) {
    // Strips one level of parentheses so the value is formatted bare. A null condition yields an
    // empty string.
    if (value instanceof ParenthesizedExpression) {
      value = ((ParenthesizedExpression)value).unparenthesize();
    }
    return value == null ? "" : operandText(value);
  }

  /**
   * Removes all statements in switchStatement and adds statements that contain branches
   */
  private static void updateSwitchStatement(@NotNull final Project project,
                                            @NotNull final PhpSwitch switchStatement,
                                            @NotNull final List<SwitchStatementBranch> branches) {
    // All PSI below is created from text
    final PsiElement argument = switchStatement.getArgument();
    assert (argument instanceof PhpExpression);
    final PhpExpression expression = (PhpExpression)argument;

    // When the argument may have side effects, comparing it once per case value would evaluate it
    // repeatedly.
    final boolean canCauseSideEffects = PhpEvaluator.canCauseSideEffects(expression);
    final String expressionText;
    final String declarationString;

    // Add variable assignment to preserve side effects
    if (canCauseSideEffects) {
      // Starts from the name "i", made unique among declarations visible at the argument. The
      // assignment is placed before the if chain so the argument is evaluated once.
      expressionText = '$' + suggestUniqueVariableName(expression);
      declarationString = expressionText + " = " + expression.getText() + ';';
    }
    else {
      declarationString = null;
      expressionText = operandText(expression);
    }

    final StringBuilder ifStatementText = new StringBuilder(1024);
    boolean firstBranch = true;
    SwitchStatementBranch defaultBranch = null;
    // The default branch is held back so it always becomes the final else, wherever it sat in the
    // switch.
    for (final SwitchStatementBranch branch : branches) {
      if (branch.isDefault()) {
        defaultBranch = branch;
        continue;
      }

      final List<String> caseValues = branch.getCaseValues();
      final List<PsiElement> bodyElements = branch.getBodyElements();
      // The first non-default branch opens with `if`, and every later one is prefixed with else.
      dumpBranch(expressionText, caseValues, bodyElements, firstBranch, ifStatementText);
      if (firstBranch) {
        firstBranch = false;
      }
    }

    if (defaultBranch != null) {
      final List<PsiElement> bodyElements = defaultBranch.getBodyElements();
      // If default is the only branch, firstBranch is still true, so the result is a bare braced
      // block with no condition.
      dumpDefaultBranch(bodyElements, firstBranch, ifStatementText);
    }

    // Nothing is changed unless some branch produced text.
    if (!StringUtil.isEmpty(ifStatementText)) {
      // Paste variable definition if required
      if (canCauseSideEffects) {
        final Statement declarationStatement = PhpPsiElementFactory.createStatement(project, declarationString);
        PsiElement parent = switchStatement.getParent();
        // Must happen before the replace, because the switch is the anchor for addBefore.
        parent.addBefore(declarationStatement, switchStatement);
      }

      // Paste new statements, all at a time
      final Statement ifStatement = PhpPsiElementFactory.createStatement(project, ifStatementText.toString());
      // Parsing the whole chain as one statement replaces the switch in a single PSI operation.
      switchStatement.replace(ifStatement);
    }
  }

  @NotNull
  private static String suggestUniqueVariableName(@NotNull final PsiElement position) {
    final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(position, false, null);
    final Set<String> usedNames = ContainerUtil.map2Set(declarations, new Function<PhpNamedElement, String>() {
      @Override
      public String fun(final PhpNamedElement element) {
        return element.getName();
      }
    });
    // The single-element list is adjusted in place by PhpNameUtil.unique, and its first entry is
    // the result.
    final List<String> name = ContainerUtil.newSmartList("i");
    PhpNameUtil.unique(name, usedNames);
    return name.get(0);
  }

  private static void dumpBranch(final String expressionText, final List<String> caseValues, final List<PsiElement> bodyStatements,
                          final boolean firstBranch, @NonNls final StringBuilder ifStatementString) {
    if (!firstBranch) {
      // No trailing space, so the following `if(` forms `elseif(`.
      ifStatementString.append("else");
    }

    dumpCaseValues(expressionText, caseValues, ifStatementString);
    dumpBody(bodyStatements, ifStatementString);
  }

  private static void dumpDefaultBranch(final List<PsiElement> bodyStatements, final boolean firstBranch,
                                        @NonNls final StringBuilder ifStatementString) {
    if (!firstBranch) {
      ifStatementString.append("else ");
    }

    dumpBody(bodyStatements, ifStatementString);
  }

  private static void dumpCaseValues(final String expressionText, final List<String> caseValues,
                                     @NonNls final StringBuilder ifStatementString) {
    // Joins values with `||` using loose `==`, matching switch comparison; e.g. values 1 and 2
    // with `$x` give `if($x==1||$x==2)`.
    ifStatementString.append("if(");
    boolean firstCaseValue = true;
    for (final String caseValue : caseValues) {
      if (!firstCaseValue) {
        ifStatementString.append("||");
      }
      else {
        firstCaseValue = false;
      }
      ifStatementString.append(expressionText);
      ifStatementString.append("==");
      ifStatementString.append(caseValue);
    }
    ifStatementString.append(')');
  }

  private static void dumpBody(final List<PsiElement> bodyStatements, @NonNls final StringBuilder ifStatementString) {
    ifStatementString.append('{');
    for (final PsiElement bodyStatement : bodyStatements) {
      ifStatementString.append(bodyStatement.getText());
    }
    // The newline keeps a body that ends in a line comment from commenting out the closing brace.
    ifStatementString.append("\n}");
  }

  @Override
  @NotNull
  public String getText() {
    return TEXT;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  /**
   * Accumulates one if branch: its case values, its body elements in source order, and whitespace
   * not yet committed to the body.
   */
  private static class SwitchStatementBranch {
    private final List<String> caseValues = ContainerUtil.newSmartList();
    private final List<PsiElement> bodyElements = ContainerUtil.newSmartList();
    /**
     * Whitespace is buffered and flushed into bodyElements only when a later element arrives, so
     * trailing whitespace is dropped.
     */
    private final List<PsiElement> pendingWhiteSpace = ContainerUtil.newSmartList();
    private boolean isDefault = false;
    /**
     * Becomes true only through addStatement, not through addElement or addWhiteSpace.
     */
    private boolean hasStatements = false;

    public SwitchStatementBranch() {
    }

    public void addCaseValue(final String labelString) {
      caseValues.add(labelString);
    }

    public void addStatement(final PsiElement statement) {
      if (!hasStatements) {
        hasStatements = true;
      }
      addElement(statement);
    }

    private void addElement(final PsiElement element) {
      bodyElements.addAll(pendingWhiteSpace);
      pendingWhiteSpace.clear();
      bodyElements.add(element);
    }

    public void addWhiteSpace(final PsiElement statement) {
      // Before the first body element, only the most recent whitespace run is kept.
      if (bodyElements.isEmpty()) {
        pendingWhiteSpace.clear();
      }
      pendingWhiteSpace.add(statement);
    }

    public List<String> getCaseValues() {
      return Collections.unmodifiableList(caseValues);
    }

    public List<PsiElement> getBodyElements() {
      return Collections.unmodifiableList(bodyElements);
    }

    public boolean isDefault() {
      return isDefault;
    }

    public void setDefault() {
      isDefault = true;
    }

    public boolean hasStatements() {
      return hasStatements;
    }

    /**
     * Used when a plain break is dropped, so the whitespace before it does not leak into the next
     * element.
     */
    public void clearPendingWhiteSpaces() {
      pendingWhiteSpace.clear();
    }
  }
}
