/*
 * Flags foreach loops over arrays whose body is a lone if returning true and which are followed by
 * return false, offering a quick fix that rewrites them with array_any. The visitor checks the
 * loop shape first. isFirstCheckConditionOutsideOfLoop then decides whether to hold the report
 * back. It uses the control-flow walk in doesReturnHaveKeyOrValue, the by-ref check in
 * doesReturnReferenceByRefVariablesFromCondition and a comparison with the nearest preceding if.
 * The top-level helpers are public, and the by-ref check is also called by the find and find-key
 * inspections.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInsight.PsiEquivalenceUtil
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Gives false for null, for any statement that is not a return, and for a return whose argument
 * PhpLangUtil does not treat as true; isReturnFalse below does the same for false.
 */
fun isReturnTrue(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isTrue(it.argument) } ?: false

fun isReturnFalse(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isFalse(it.argument) } ?: false

// Walks the control flow back from the return and reports whether the loop key or value is read before reaching a statement.
private fun doesReturnHaveKeyOrValue(foreach: ForeachStatement, returnStatement: PhpReturn): Boolean {
    val keyName = foreach.key?.name
    val valueName = foreach.value?.name
    // A missing scope holder, control flow graph or return instruction gives false, so the caller
    // goes on to its other checks.
    val scopeHolder = PhpPsiUtil.getScopeHolder(foreach) ?: return false
    val controlFlow = scopeHolder.controlFlow ?: return false
    val instruction = controlFlow.getInstruction(returnStatement.argument, PhpReturnInstruction::class.java) ?: return false
    var areValueAndKeyUsedOutsideIf = false
    // The walk stops at the first key or value access, after setting the flag, or at the first
    // statement instruction. Only reads between the return and the nearest statement boundary
    // before it count.
    PhpControlFlowUtil.processPredecessors(instruction, false, object : PhpInstructionProcessor() {
        override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
            if (instruction.variableName == keyName || instruction.variableName == valueName) {
                areValueAndKeyUsedOutsideIf = true
                return false
            }
            return true
        }

        override fun processStatementInstruction(instruction: PhpStatementInstruction): Boolean {
            return false
        }
    })

    return areValueAndKeyUsedOutsideIf
}

/**
 * True when the return argument reads a variable that the condition passes by reference. For
 * example, if $m in the condition `preg_match($re, $s, $m)` is reported as by-ref and the return
 * is `return $m[1];`, then $m is collected and then found, giving true.
 */
fun doesReturnReferenceByRefVariablesFromCondition(condition: PsiElement, returnStatement: PhpReturn): Boolean {
    val byRefVarNames = mutableSetOf<String>()
    PsiTreeUtil.processElements(condition, object : PsiElementProcessor<PsiElement> {
        override fun execute(element: PsiElement): Boolean {
            // For a by-ref expression that is not itself a Variable, the first nested Variable
            // supplies the name; variables without a name are skipped.
            if (element is PhpExpression && PhpCodeInsightUtil.isPassByRefParameter(element, true)) {
                var variable = element as? Variable
                if (variable == null) {
                    variable = PsiTreeUtil.findChildOfType(element, Variable::class.java)
                }
                if (variable != null) {
                    val name = variable.name
                    if (name != null) {
                        byRefVarNames.add(name)
                    }
                }
            }

            return true
        }
    })

    // With no by-ref names there is nothing to match, so the return argument is never scanned.
    if (byRefVarNames.isEmpty()) {
        return false
    }

    val argument = returnStatement.argument ?: return false

    // processElements returns false once the processor stops on a matching variable. The negation
    // turns that early stop into true and a full walk into false.
    return !PsiTreeUtil.processElements(argument,
        object : PsiElementProcessor<PsiElement> {
            override fun execute(element: PsiElement): Boolean {
                return (element !is Variable || !byRefVarNames.contains(element.name))
            }
        })
}

class PhpLoopCanBeConvertedToArrayAnyInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PhpElementVisitor() {
        // `foreach ($xs as $x) { if ($x > 0) return true; } return false;` passes every check
        // here: the iterated expression has an array type, the body is an if returning true and
        // the next statement is return false.
        override fun visitPhpForeach(foreach: ForeachStatement) {
            if (!isForeachWithArray(foreach)) {
                return
            }
            // Only the presence of the return true matters here; the statement itself is
            // discarded.
            findReturnTrueInsideOfIf(foreach) ?: return
            if (!isReturnFalse(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF)))) {
                return
            }

            // A true result means the report is held back. Otherwise the problem is attached to
            // the loop's first child, not the whole statement.
            if (!isFirstCheckConditionOutsideOfLoop(foreach)) {
                holder.registerProblem(foreach.firstChild, PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                    PhpConvertLoopToArrayAnyQuickFix())
            }
        }
    }

    /**
     * Returns true, which holds the report back, when the return reads by-ref variables of the
     * condition or when the nearest preceding If sibling has an equivalent condition. A return
     * that reads the loop key or value, a missing condition or no matching If gives false.
     */
    private fun isFirstCheckConditionOutsideOfLoop(foreach: ForeachStatement): Boolean {
        val condition = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement).let {
            (it as? If)?.condition ?: return false
        }

        // The unchecked cast to If is only reached after the line above has returned false for
        // bodies that are not an If. A nested If is not descended into here, so a return inside
        // one yields false.
        val returnStmt = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement.let { (PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(it) as If).statement }) as? PhpReturn ?: return false

        // The key/value check runs first, so a return that reads them is reported even when the
        // condition also has by-ref variables.
        if (doesReturnHaveKeyOrValue(foreach, returnStmt)) {
            return false
        }

        if (doesReturnReferenceByRefVariablesFromCondition(condition, returnStmt)) {
            return true
        }

        // Only the closest preceding If is compared: the loop ends there whether or not the
        // conditions match, and an If without a condition gives false.
        var prevSibling: PsiElement? = foreach.prevSibling
        while (prevSibling != null) {
            if (prevSibling is If) {
                val prevCondition = prevSibling.condition ?: return false
                return PsiEquivalenceUtil.areElementsEquivalent(condition, prevCondition)
            }
            prevSibling = prevSibling.prevSibling
        }

        return false
    }

    /**
     * Accepts an if without else or elseif whose body is a return true, or whose body is another
     * If whose body is a return true. Returns that statement, or null.
     */
    private fun findReturnTrueInsideOfIf(foreach: ForeachStatement): Statement? {
        val statement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)

        val ifStatement = statement as? If ?: return null
        if (ifStatement.elseBranch != null || !ifStatement.elseIfBranches.isEmpty()) return null
        val returnTrue = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement?.let { if (it is If) it.statement else it }) as? PhpReturn ?: return null
        return if (isReturnTrue(returnTrue)) {
            returnTrue
        } else {
            null
        }
    }

    companion object {
        class PhpConvertLoopToArrayAnyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {

            override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayany")

            override fun getArrayFunctionName(): String = "array_any"
        }
    }

    /**
     * array_any exists only from PHP 8.4, hence this minimum level.
     */
    override fun getMinimumSupportedLanguageLevel() = PhpLanguageLevel.PHP840
}
