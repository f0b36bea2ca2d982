/*
 * Computes the declared type of a visited PHP variable. It finds the variable's access instruction
 * in the control flow of the enclosing scope, then walks that instruction's predecessors with a
 * PhpVariableDeclaredTypeAnalyzerProcessor. The result is kept in one field that each successful
 * visit overwrites, so callers read getType after visiting a single variable.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDeclaredTypeAnalyserVisitor extends PhpElementVisitor {
    private final int myStackDepth;
    /**
     * Stays EMPTY if no variable has been visited or if a visit returned early.
     */
    @NotNull
    private PhpType myType = PhpType.EMPTY;

    public PhpDeclaredTypeAnalyserVisitor(int stackDepth) {
        myStackDepth = stackDepth;
    }

    @NotNull
    public PhpType getType() {
        return myType;
    }

    private void setType(@NotNull PhpType type) {
        myType = type;
    }

    public int getStackDepth() {
        return myStackDepth;
    }

    @Override
    public void visitPhpVariable(final Variable variable) {
        // A variable with no name, no scope holder or no access instruction leaves myType
        // unchanged.
        String variableName = variable.getName();
        if (StringUtil.isEmpty(variableName)) {
            return;
        }

        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        if (scopeHolder == null) {
            return;
        }
        PhpControlFlow controlFlow = scopeHolder.getControlFlow();

        PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessVariableInstruction(controlFlow, variable);
        if (instruction != null) {
            PhpTypeAnalyzerProcessor processor = new PhpVariableDeclaredTypeAnalyzerProcessor(getStackDepth(), variableName);
            // The processor gets the same stack depth, the walk ignores back edges at its start,
            // and the type the processor collects becomes the result.
            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
            setType(processor.getType());
        }
    }
}
