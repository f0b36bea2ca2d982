/*
 * A PSI visitor that, on a variable, finds that variable's access instruction in the control flow
 * of its enclosing scope holder. It then feeds the instruction's predecessors to a
 * PhpVariableDeclaredTypeAnalyzerProcessor and stores the type that processor collected. Callers
 * read getType after the visit. The type stays EMPTY when the variable has no name, no scope
 * holder, or no access instruction. Each successful visit replaces the type stored before.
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
    public void visitPhpVariable(Variable variable) {
        final String variableName = variable.getName();
        // A null or empty name returns early and leaves the stored type unchanged.
        if (StringUtil.isEmpty(variableName)) {
            return;
        }
        final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        if (scopeHolder == null) return;
        final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
        final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessVariableInstruction(controlFlow, variable);

        if (instruction != null) {
            // The stack depth is handed on unchanged so that nested inference stays under the same
            // depth limit.
            PhpTypeAnalyzerProcessor processor = new PhpVariableDeclaredTypeAnalyzerProcessor(getStackDepth(), variableName);
            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
            // Unlike the processor's setType, this one replaces the stored type rather than adding
            // to it.
            setType(processor.getType());
        }
    }
}
