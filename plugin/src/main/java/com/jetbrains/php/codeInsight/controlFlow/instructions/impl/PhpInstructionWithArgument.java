/*
 * Linear instruction base carrying one optional PSI element as its argument, fixed at
 * construction; getArgument returns null when none was given.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionWithArgument extends PhpLinearInstructionImpl {
    private final PsiElement myArgument;

    public PhpInstructionWithArgument(@Nullable PsiElement argument) {
        myArgument = argument;
    }

    @Nullable
    public PsiElement getArgument() {
        return myArgument;
    }
}
