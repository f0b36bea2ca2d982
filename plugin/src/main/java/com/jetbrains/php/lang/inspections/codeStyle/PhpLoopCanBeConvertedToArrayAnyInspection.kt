/*
 * Finds foreach loops whose whole body is an if without else or elseif branches, where that if
 * only returns, and offers array_any instead. When the if returns true and the statement after the
 * loop returns false, the whole loop becomes a single array_any return. When that pattern does not
 * hold, the loop is wrapped as if (array_any(...)) around the original return, but only when the
 * returned value does not use by-reference variables from the condition or loop variables read
 * near the return. The helper functions below carry out these checks over the PSI tree and the
 * control flow graph.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.intellij.codeInsight.PsiEquivalenceUtil
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.Variable

class PhpLoopCanBeConvertedToArrayAnyInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpForeach(foreach: ForeachStatement) {
        // isForeachWithArray is not shown here; loops that fail it are skipped.
        if (!isForeachWithArray(foreach)) return
        val foreachStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
        val ifStatement = foreachStatement as? If ?: return
        if ((ifStatement.elseBranch != null) || (ifStatement.elseIfBranches.isNotEmpty())) return
        val ifBranch = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement)
        // The variable name says true, but any return is accepted here; its value is checked just
        // below.
        val ifReturnTrue = ifBranch as? PhpReturn ?: return
        // Two-statement pattern: the loop returns true on a match, and the next statement after
        // the loop returns false.
        if (isReturnTrue(ifReturnTrue) && isReturnFalse(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)) {
          holder.registerProblem(foreach.firstChild,
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                 PhpConvertLoopToArrayCheckAnyQuickFix())
        } else if (
          !doesReturnReferenceByRefVariablesFromCondition(ifStatement.condition ?: return, ifReturnTrue) &&
          !doesReturnHaveKeyOrValue(foreach, ifReturnTrue)) {
          // Fallback form. A missing if condition returns from the whole visit, so that loop gets
          // no report at all.
          holder.registerProblem(foreach.firstChild,
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                 PhpConvertLoopToArrayCheckInIfQuickFix)
        }
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  open class PhpConvertLoopToArrayCheckAnyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayany")
    override fun getArrayFunctionName(): String = "array_any"
  }

  /**
   * Rebuilds the loop as if (condition) {return ...}, keeping the original return statement
   * unchanged as the if's body.
   */
  object PhpConvertLoopToArrayCheckInIfQuickFix : PhpConvertLoopToArrayCheckAnyQuickFix() {
    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement::class.java) ?: return
      val foreachStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
      val ifStatement = foreachStatement as? If ?: return
      val ifBranch = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(ifStatement.statement)
      val ifReturnTrue = ifBranch as? PhpReturn ?: return
      // Only the argument of the generated return statement is kept, and it becomes the condition
      // of the new if.
      val arrayCheckStatement = createArrayCheckFunctionStatement(project, foreach, arrayFunctionName) as? PhpReturn ?: return
      val arrayCheckIf = PhpPsiElementFactory.createFromText(project, If::class.java,
                                                             java.lang.String.format("if (%s) {%s}",
                                                                                     arrayCheckStatement.argument?.text,
                                                                                     ifReturnTrue.text)) ?: return
      // Called while the loop is still in the tree, before replace removes it.
      PhpLangUtil.addCopiedCommentsBeforeElement(foreach)
      foreach.replace(arrayCheckIf)
    }
  }
}

/**
 * Null, a non-return statement or a return with any other argument all give false; isReturnFalse
 * below follows the same rule.
 */
fun isReturnTrue(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isTrue(it.argument) } ?: false

fun isReturnFalse(statement: Statement?): Boolean = (statement as? PhpReturn)?.let { PhpLangUtil.isFalse(it.argument) } ?: false

// Walks the control flow back from the return and reports whether the loop key or value is read before reaching a statement.
private fun doesReturnHaveKeyOrValue(foreach: ForeachStatement, returnStatement: PhpReturn): Boolean {
    val keyName = foreach.key?.name
    val valueName = foreach.value?.name
    val scopeHolder = PhpPsiUtil.getScopeHolder(foreach) ?: return false
    val controlFlow = scopeHolder.controlFlow ?: return false
    val instruction = controlFlow.getInstruction(returnStatement.argument ?: return false, PhpReturnInstruction::class.java) ?: return false
    // Set from inside the processor, because processPredecessors only returns the walk's own
    // result.
    var areValueAndKeyUsedOutsideIf = false
    PhpControlFlowUtil.processPredecessors(instruction, false, object : PhpInstructionProcessor() {
        override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
            // The first read of the key or value variable ends the walk with a true result.
            if (instruction.variableName == keyName || instruction.variableName == valueName) {
                areValueAndKeyUsedOutsideIf = true
                return false
            }
            return true
        }

        // Returning false stops the walk at the first statement boundary, so only instructions
        // just before the return are checked.
        override fun processStatementInstruction(instruction: PhpStatementInstruction): Boolean {
            return false
        }
    })

    return areValueAndKeyUsedOutsideIf
}

/**
 * Tells whether the return argument reads a variable that the condition passes by reference. For
 * example, with condition preg_match($p, $s, $m) and return $m[1], $m is collected and the result
 * is true.
 */
fun doesReturnReferenceByRefVariablesFromCondition(condition: PsiElement, returnStatement: PhpReturn): Boolean {
    val byRefVarNames = mutableSetOf<String>()
    PsiTreeUtil.processElements(condition, object : PsiElementProcessor<PsiElement> {
        override fun execute(element: PsiElement): Boolean {
            // When a by-reference argument is not itself a variable, the first variable found
            // inside it is used.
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

    // With no by-reference variables there is nothing to match, so the return argument is not
    // searched.
    if (byRefVarNames.isEmpty()) {
        return false
    }

    val argument = returnStatement.argument ?: return false

    // processElements returns false once the processor stops, which happens at the first collected
    // variable name, so negating it gives true exactly when such a variable is used.
    return !PsiTreeUtil.processElements(argument,
        object : PsiElementProcessor<PsiElement> {
            override fun execute(element: PsiElement): Boolean {
                return (element !is Variable || !byRefVarNames.contains(element.name))
            }
        })
}
