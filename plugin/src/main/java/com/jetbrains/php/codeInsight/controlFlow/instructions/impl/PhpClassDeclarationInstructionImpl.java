/*
 * Marks the point in control flow where a PHP class is declared, holding the class element so
 * processors reached through processClassDeclarationInstruction can inspect it. Its toString
 * appends the class name to the node's base description.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpClassDeclarationInstructionImpl extends PhpLinearInstructionImpl implements PhpClassDeclarationInstruction {
    /**
     * Never null; the constructor stores the given class as is.
     */
    @NotNull private final PhpClass myPhpClass;

    public PhpClassDeclarationInstructionImpl(@NotNull PhpClass phpClass) {
        myPhpClass = phpClass;
    }

    @NotNull
    public PhpClass getClassDeclaration() {
        return myPhpClass;
    }

    @Override
    public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
        return instructionProcessor.processClassDeclarationInstruction(this);
    }

    @Override
    public String toString() {
        return super.toString() + " CLASS DECLARATION " + myPhpClass.getName();
    }
}
