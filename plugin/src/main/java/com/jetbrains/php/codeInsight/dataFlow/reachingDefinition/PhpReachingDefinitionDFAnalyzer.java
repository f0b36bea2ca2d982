/*
 * Turns a branch condition into a Result of four flags about whether one variable is defined when
 * that branch is taken. The base class walks the condition and calls and() and or() here to merge
 * the Results of its parts, and getEmpty() for any condition it cannot read. A Result is later
 * applied to the caller's Ref flags, where a certain flag settles the answer and a "might be" flag
 * only raises one.
 */
package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import org.jetbrains.annotations.NotNull;

public class PhpReachingDefinitionDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionDFAnalyzer.Result> {
    /**
     * Defined and undefined mean the branch proves it; the "might be" flags mean it is possible;
     * all four false means the condition tells nothing.
     */
    public static class Result {
        /**
         * The instance getEmpty() returns, with all four flags false.
         */
        public static final Result EMPTY = new Result();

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
         * Fill the canBeDefined & canBeUndefined
         * @return true if need to continue, otherwise false
         */
        public boolean apply(@NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
            // Certain flags are checked before "might be" ones, and defined before undefined; a
            // certain answer overwrites both refs and returns false.
            if (myDefined) {
                canBeDefined.set(true);
                canBeUndefined.set(false);
                return false;
            } else
            if (myUndefined) {
                canBeDefined.set(false);
                canBeUndefined.set(true);
                return false;
            } else {
                // A "might be" flag only raises one ref and never clears the other; when both are
                // set, only canBeDefined is raised.
                if (myMightBeDefined) {
                    canBeDefined.set(true);
                } else
                if (myMightBeUndefined) {
                    canBeUndefined.set(true);
                }
            }
            return true;
        }

        public boolean isEmpty() {
            return !myDefined && !myMightBeDefined && !myUndefined && !myMightBeUndefined;
        }
    }

    @NotNull
    @Override
    public Result and(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        // Each flag of the conjunction is the OR of the two sides, since every part held: left
        // {defined} with right {mightBeUndefined} gives {defined, mightBeUndefined}, which apply()
        // reads as defined.
        if (leftOperand.isEmpty() && rightOperand.isEmpty()) {
            Result empty = getEmpty();
            if (empty != null) {
                return empty;
            }
        } else {
            Result result = new Result();
            result.setDefined(leftOperand.isDefined() || rightOperand.isDefined());
            result.setMightBeDefined(leftOperand.isMightBeDefined() || rightOperand.isMightBeDefined());
            result.setUndefined(leftOperand.isUndefined() || rightOperand.isUndefined());
            result.setMightBeUndefined(leftOperand.isMightBeUndefined() || rightOperand.isMightBeUndefined());
            if (result != null) {
                return result;
            }
        }
        throw new IllegalStateException();
    }

    @NotNull
    @Override
    public Result or(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        // If either branch tells nothing, the whole "or" tells nothing. Otherwise a flag is kept
        // as defined or undefined only when both operands set it, and as "might be" when either side
        // sets it, because either side alone may have been what held.
        if (leftOperand.isEmpty() || rightOperand.isEmpty()) {
            Result empty = getEmpty();
            if (empty != null) {
                return empty;
            }
        } else {
            Result result = new Result();
            // Left {defined} with right {undefined} gives neither certain flag but both "might be"
            // flags, so apply() raises only canBeDefined and lets the walk go on.
            result.setDefined(leftOperand.isDefined() && rightOperand.isDefined());
            result.setMightBeDefined(leftOperand.isDefined() || leftOperand.isMightBeDefined() ||
                                     rightOperand.isDefined() || rightOperand.isMightBeDefined());
            result.setUndefined(leftOperand.isUndefined() && rightOperand.isUndefined());
            result.setMightBeUndefined(leftOperand.isUndefined() || leftOperand.isMightBeUndefined() ||
                                       rightOperand.isUndefined() || rightOperand.isMightBeUndefined());
            if (result != null) {
                return result;
            }
        }
        throw new IllegalStateException();
    }

    @Override
    protected Result getEmpty() {
        // The shared Result.EMPTY is what both and() and or() return when they have nothing to
        // combine.
        return Result.EMPTY;
    }
}
