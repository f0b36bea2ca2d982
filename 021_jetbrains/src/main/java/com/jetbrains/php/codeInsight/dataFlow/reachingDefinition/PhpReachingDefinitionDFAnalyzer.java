/*
 * Tracks four flags for one variable at a point in the code: definitely defined, possibly defined,
 * definitely undefined and possibly undefined. It also supplies the and/or combination the
 * condition analyzer base needs. and() sets each flag if either side has it, while or() keeps a
 * flag only when both sides have it. Empty operands short-circuit to the shared EMPTY instance.
 * Result.apply turns one result into updates of two caller-owned refs and says whether emulation
 * should go on.
 */
package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import org.jetbrains.annotations.NotNull;

public class PhpReachingDefinitionDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionDFAnalyzer.Result> {

    public static class Result {
        public static final Result EMPTY = new Result();

        /**
         * All four flags start false; a result with none of them set is what isEmpty() treats as
         * empty.
         */
        private boolean myDefined = false;
        private boolean myMightBeDefined = false;
        private boolean myUndefined = false;
        private boolean myMightBeUndefined = false;

        public boolean isDefined() {
            return myDefined;
        }

        public void setDefined(boolean defined) {
            myDefined = defined;
        }

        public boolean isMightBeDefined() {
            return myMightBeDefined;
        }

        public void setMightBeDefined(boolean mightBeDefined) {
            myMightBeDefined = mightBeDefined;
        }

        public boolean isUndefined() {
            return myUndefined;
        }

        public void setUndefined(boolean undefined) {
            myUndefined = undefined;
        }

        public boolean isMightBeUndefined() {
            return myMightBeUndefined;
        }

        public void setMightBeUndefined(boolean mightBeUndefined) {
            myMightBeUndefined = mightBeUndefined;
        }

        /**
         * Apply this result for specified statement
         * @param canBeDefined - Ref for true if variable can be defined
         * @param canBeUndefined - Ref for true if variable can be undefined
         * @return true if should emulate next statement and add next results to canBeDefined and canBeUndefined or false
         * if emulation should be terminated and final results are in these refs
         */
        public boolean apply(@NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
            // The definite flags are checked before the possible ones, so a result with both
            // myDefined and myUndefined set reports only canBeDefined. The refs are only ever set
            // to true, never cleared, so repeated calls accumulate.
            if (myDefined) {
                canBeDefined.set(true);
                return false;
            } else if (myUndefined) {
                canBeUndefined.set(true);
                return false;
            }
            // Possible states mark a ref but let emulation continue; mightBeDefined wins when both
            // possible flags are set.
            if (myMightBeDefined) {
                canBeDefined.set(true);
            } else if (myMightBeUndefined) {
                canBeUndefined.set(true);
            }
            return true;
        }

        public boolean isEmpty() {
            return !myDefined && !myMightBeDefined && !myUndefined && !myMightBeUndefined;
        }
    }

    @Override
    @NotNull
    public Result and(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        // Both sides must be empty to return the shared EMPTY; one empty side still produces a new
        // merged result.
        if (leftOperand.isEmpty() && rightOperand.isEmpty()) {
            return getEmpty();
        }
        Result result = new Result();
        // Each flag is the OR of both sides: left {defined} and right {mightBeUndefined} give a
        // result with defined and mightBeUndefined set.
        result.setDefined(leftOperand.isDefined() || rightOperand.isDefined());
        result.setMightBeDefined(leftOperand.isMightBeDefined() || rightOperand.isMightBeDefined());
        result.setUndefined(leftOperand.isUndefined() || rightOperand.isUndefined());
        result.setMightBeUndefined(leftOperand.isMightBeUndefined() || rightOperand.isMightBeUndefined());
        return result;
    }

    @Override
    @NotNull
    public Result or(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        // Unlike and(), one empty side is enough to make the whole result EMPTY.
        if (leftOperand.isEmpty() || rightOperand.isEmpty()) {
            return getEmpty();
        }
        Result result = new Result();
        // Each flag survives only if set on both sides: left {defined} and right {mightBeDefined}
        // give a new Result with no flag set, which isEmpty() reports as empty even though it is
        // not the EMPTY object.
        result.setDefined(leftOperand.isDefined() && rightOperand.isDefined());
        result.setMightBeDefined(leftOperand.isMightBeDefined() && rightOperand.isMightBeDefined());
        result.setUndefined(leftOperand.isUndefined() && rightOperand.isUndefined());
        result.setMightBeUndefined(leftOperand.isMightBeUndefined() && rightOperand.isMightBeUndefined());
        return result;
    }

    @Override
    protected Result getEmpty() {
        // Every empty short-circuit in and() and or() returns this one shared object.
        return Result.EMPTY;
    }
}
