/*
 * Finds the declared type of one named variable while control-flow instructions are visited. A
 * matching @var doc declaration supplies its type directly. A matching access to a Variable
 * element asks that element for its declared type one stack level deeper, and either match stops
 * the visit.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDeclaredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
    @NotNull private final String myVariableName;

    public PhpVariableDeclaredTypeAnalyzerProcessor(int stackDepth, @NotNull String variableName) {
        super(stackDepth);
        myVariableName = variableName;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Names are compared by exact string equality, unlike the inferred-type processor.
        if (myVariableName.equals(instruction.getVariableName())) {
            PhpPsiElement curAnchor = instruction.getAnchor();
            if (!(curAnchor instanceof Variable)) {
                return true;
            }
            // At depth 20 or more no type is set, but the visit still stops. This bounds chains
            // where one declared type requires another variable's declared type.
            if (curAnchor instanceof PhpDynamicTypedElement && getStackDepth() < 20) {
                final int newStackDepth = getStackDepth() + 1;
                setType(((PhpDynamicTypedElement)curAnchor).getDeclaredType(newStackDepth));
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
        // A @var declaration for the name gives its documented type and stops the visit.
        if (myVariableName.equals(instruction.getVariableName())) {
            setType(instruction.getPhpDocVariable().getType());
            return false;
        }
        return true;
    }
}
