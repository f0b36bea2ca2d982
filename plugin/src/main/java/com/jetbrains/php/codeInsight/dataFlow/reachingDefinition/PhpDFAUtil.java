/*
 * Helpers for the reaching-definition analyses: a set union, a split of one set against another,
 * an all-empty check, and two walks back over the predecessors of an instruction. In each walk
 * only condition instructions are handled: each one is handed to the given analyzer, and the
 * Result it returns writes into the caller's two Ref flags and tells the walk whether to go on.
 * The caller owns the refs and reads them once the walk returns; conditions without an expression
 * are passed over.
 */
package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * @see PhpControlFlowUtil
 */
public final class PhpDFAUtil {

    private PhpDFAUtil() {
    }

    /**
     * aUb
     */
    public static void union(@NotNull Set<CharSequence> a, @NotNull Set<CharSequence> b, @NotNull Set<CharSequence> aUb) {
        // Adds to whatever aUb already holds instead of replacing it: a={x}, b={x,y} into an empty
        // aUb gives {x,y}.
        aUb.addAll(a);
        aUb.addAll(b);
    }

    public static void intersect(@NotNull Set<CharSequence> a, @NotNull Set<CharSequence> b, @NotNull Set<CharSequence> aAndB,
                                 @NotNull Set<CharSequence> aMinusB) {

        // Each element of a goes to exactly one of the two outputs; elements found only in b go to
        // neither. For a={x,y}, b={y,z}: aAndB gets {y}, aMinusB gets {x}.
        for (CharSequence fqn : a) {
            if (b.contains(fqn)) {
                aAndB.add(fqn);
            } else {
                aMinusB.add(fqn);
            }
        }
    }

    public static boolean isAndEmpty(@NotNull Collection ... collections) {
        // Stops at the first non-empty collection; with no collections passed at all the answer is
        // true.
        for (Collection collection : collections) {
            if (!collection.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void performReachingDefinitions(@NotNull PhpInstruction instruction, @NotNull final Ref<Boolean> canBeDefined,
                                                  @NotNull final Ref<Boolean> canBeUndefined, @NotNull final String name,
                                                  @NotNull final PhpReachingDefinitionsDFAnalyzer dfAnalyzer) {
        // Only processConditionInstruction is overridden, so other instructions fall to the
        // processor's own defaults.
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processConditionInstruction(PhpConditionInstruction instruction) {
                PsiElement condition = instruction.getCondition();
                // A condition instruction with no expression gives no evidence, so the walk
                // carries on past it.
                if (condition == null) {
                    return true;
                }
                PhpReachingDefinitionsDFAnalyzer.Result result = dfAnalyzer.performDFA(instruction);
                // The variable name picks what this analyzer's Result reports on; its boolean
                // answer becomes the processor's answer to the walk.
                return result.apply(name, canBeDefined, canBeUndefined);
            }
        });
    }

    public static void performReachingDefinition(@NotNull PhpInstruction instruction, @NotNull final Ref<Boolean> canBeDefined,
                                                 @NotNull final Ref<Boolean> canBeUndefined,
                                                 @NotNull final PhpReachingDefinitionDFAnalyzer dfAnalyzer) {
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processConditionInstruction(PhpConditionInstruction instruction) {
                PsiElement condition = instruction.getCondition();
                if (condition == null) {
                    return true;
                }
                PhpReachingDefinitionDFAnalyzer.Result result = dfAnalyzer.performDFA(instruction);
                // Result.apply returns false once the condition makes the variable surely defined
                // or surely undefined, and that false goes back to the walk as this processor's
                // answer.
                return result.apply(canBeDefined, canBeUndefined);
            }
        });
    }
}
