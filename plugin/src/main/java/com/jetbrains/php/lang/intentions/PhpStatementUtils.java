/*
 * Decides whether a PHP statement can complete normally, letting control reach whatever follows
 * it. statementMayCompleteNormally dispatches on the statement kind to one helper per construct.
 * The helpers call back into it for nested bodies, so the analysis recurses down the tree. Loops
 * and switches also ask BreakFinder, a visitor that walks the statement looking for a reachable
 * break that exits it; BreakFinder in turn calls statementMayCompleteNormally on the statement
 * just before each break. Only a constant true condition is treated as always true.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStatementUtils
{

    private PhpStatementUtils()
    {
    }

    @Contract("null -> true")
    public static boolean statementMayCompleteNormally(Statement statement)
    {
        // A missing statement, such as an absent branch body, is treated as able to complete, so
        // callers may pass getStatement() results without null checks.
        if (statement == null) {
            return true;
        }
        if (statement instanceof PhpBreak) {
            return false;
        }
        else if (statement instanceof PhpContinue) {
            return false;
        }
        else if (statement instanceof PhpReturn) {
            return false;
        }
        if (statement instanceof PhpThrow) {
            return false;
        }
        else if (statement instanceof PhpExpression) {
            return true;
        }
        else if (statement instanceof For) {
            return forStatementMayReturnNormally((For)statement);
        }
        else if (statement instanceof ForeachStatement) {
            return true;
        }
        else if (statement instanceof While) {
            return whileStatementMayReturnNormally((While)statement);
        }
        else if (statement instanceof DoWhile) {
            return doWhileStatementMayReturnNormally((DoWhile)statement);
        }
        else if (statement instanceof GroupStatement) {
            return groupStatementMayCompleteNormally((GroupStatement)statement);
        }
        else if (statement instanceof If) {
            return ifStatementMayReturnNormally((If)statement);
        }
        else if (statement instanceof Try) {
            return tryStatementMayReturnNormally((Try)statement);
        }
        else if (statement instanceof PhpSwitch) {
            return switchStatementMayReturnNormally((PhpSwitch)statement);
        }
        // Any statement kind not listed above is assumed to complete normally.
        return true;
    }

    private static boolean forStatementMayReturnNormally(@NotNull For loopStatement)
    {
        // A reachable break makes the code after the loop reachable, whatever the conditions say.
        if (statementIsBreakTarget(loopStatement)) {
            return true;
        }
        PhpPsiElement[] conditionalExpressions = loopStatement.getConditionalExpressions();
        int length = conditionalExpressions.length;
        // No condition, as in for(;;), gives false; two or more conditions count as possibly
        // false; a single one is possibly false unless it is the constant true, so for(;true;)
        // gives false and for(;$i<3;) gives true.
        return (length != 0) && ((length > 1) || (!isTrue(conditionalExpressions[0])));
    }

    private static boolean whileStatementMayReturnNormally(@NotNull While loopStatement)
    {
        PhpPsiElement condition = loopStatement.getCondition();
        // while (true) without a reachable break gives false; any other condition is taken as able
        // to end the loop.
        return (!isTrue(condition)) || statementIsBreakTarget(loopStatement);
    }

    private static boolean doWhileStatementMayReturnNormally(@NotNull DoWhile loopStatement)
    {
        Statement body = loopStatement.getStatement();
        PhpPsiElement condition = loopStatement.getCondition();
        // The body must complete for the condition to be reached at all: do { return; } while ($x)
        // gives false, and do {} while (true) also gives false unless a break leaves it.
        return (statementMayCompleteNormally(body) && !isTrue(condition)) || statementIsBreakTarget(loopStatement);
    }

    private static boolean isTrue(@Nullable PsiElement condition)
    {
        // Only a ConstantReference accepted by PhpLangUtil.isTrue counts; an expression such as 1
        // or !false is treated as possibly false.
        return (condition instanceof ConstantReference) && PhpLangUtil.isTrue((ConstantReference)condition);
    }

    private static boolean groupStatementMayCompleteNormally(@Nullable GroupStatement groupStatement)
    {
        if (groupStatement != null) {
            for (PsiElement element : groupStatement.getStatements()) {
                // Only direct Statement children are checked, and a single one that cannot
                // complete, such as a return, makes the whole group fail even if more statements
                // follow it.
                if (((element instanceof Statement)) && (!statementMayCompleteNormally((Statement)element))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean ifStatementMayReturnNormally(@NotNull If ifStatement)
    {
        Statement thenBranch = ifStatement.getStatement();
        if (statementMayCompleteNormally(thenBranch)) {
            return true;
        }
        ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();
        for (ElseIf branch : elseIfBranches) {
            if (statementMayCompleteNormally(branch.getStatement())) {
                return true;
            }
        }
        Else elseBranch = ifStatement.getElseBranch();
        // With no else branch, a false condition skips every branch, so the if completes; with
        // one, the else body decides once the then and elseif bodies all end abruptly.
        return (elseBranch == null) || (statementMayCompleteNormally((Statement)elseBranch.getStatement()));
    }

    private static boolean tryStatementMayReturnNormally(@NotNull Try tryStatement)
    {
        Finally finallyBlock = tryStatement.getFinallyBlock();
        // Checked first because a finally body that cannot complete decides the result, whatever
        // the try and catch bodies do.
        if ((finallyBlock != null) && (!statementMayCompleteNormally(finallyBlock.getStatement()))) {
            return false;
        }
        Statement tryBlock = tryStatement.getStatement();
        if (statementMayCompleteNormally(tryBlock)) {
            return true;
        }

        Catch[] catchClauses = tryStatement.getCatchClauses();
        for (Catch catchClause : catchClauses) {
            // A single catch body that can complete is enough to make the whole try able to
            // complete.
            if (statementMayCompleteNormally(catchClause.getStatement())) {
                return true;
            }
        }

        return false;
    }

    private static boolean switchStatementMayReturnNormally(@NotNull PhpSwitch switchStatement)
    {
        if (statementIsBreakTarget(switchStatement)) {
            return true;
        }

        PhpCase[] caseClauses = switchStatement.getAllCases();
        // Without any case, or without a default, control can leave the switch directly, so it
        // completes.
        if (caseClauses.length == 0) {
            return true;
        }
        PhpCase defaultCase = switchStatement.getDefaultCase();
        if (defaultCase == null) {
            return true;
        }

        // Every entry falls through to the last case, and a value may enter at the last case
        // itself; breaks were handled above, so only the last case decides.
        PhpCase caseClause = caseClauses[caseClauses.length - 1];
        return statementMayCompleteNormally(caseClause.getStatement());
    }

    private static boolean statementIsBreakTarget(@NotNull Statement statement)
    {
        BreakFinder breakFinder = new BreakFinder(statement);
        // The whole subtree is walked, including nested loops; visitPhpBreak uses each break's
        // level to decide whether it exits this statement.
        statement.accept(breakFinder);
        return breakFinder.breakFound();
    }

    private static class BreakFinder extends PhpRecursiveElementVisitor
    {
        private final Statement target;
        /**
         * Set once a qualifying break is seen; visitElement then stops descending into further
         * elements.
         */
        private boolean found;

        private BreakFinder(@NotNull Statement target)
        {
            this.target = target;
        }

        public boolean breakFound()
        {
            return found;
        }

        @Override
        public void visitElement(PsiElement element)
        {
            if (found) {
                return;
            }

            super.visitElement(element);
        }

        @Override
        public void visitPhpBreak(PhpBreak breakStatement)
        {
            PsiElement exitedStatement = getStatementToBreak(breakStatement);
            // A break counts only when the statement it exits is the target itself or encloses the
            // target.
            if ((exitedStatement != null) && (PsiTreeUtil.isAncestor(exitedStatement, target, false))) {
                Statement prevStatement =
                        (Statement)PhpPsiUtil.getPrevSiblingByCondition(breakStatement, Statement.INSTANCEOF);
                // A break is ignored when the statement just before it cannot complete, as in
                // return; break;, because the break is then unreachable.
                if ((prevStatement == null) || (statementMayCompleteNormally(prevStatement))) {
                    found = true;
                }
            }
        }

        private static PsiElement getStatementToBreak(PhpBreak breakStatement)
        {
            PsiElement label = breakStatement.getArgument();
            // break with no argument uses level 1; break 2 gives level 2, and an argument that
            // toInt turns into null also falls back to level 1.
            Integer identifier = label != null ? PhpCodeInsightUtil.toInt(label) : null;
            return PhpPsiUtil.getLoopStatement(breakStatement, identifier != null ? identifier: 1);
        }
    }
}
