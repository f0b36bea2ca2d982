/*
 * Tracks, for each variable name, whether it is defined, undefined, or only possibly one of those,
 * and merges these facts when conditions are joined with and/or. Result holds four name sets, and
 * callers fill two of them through addDefined and addUndefined. The analyzer's and() builds a new
 * Result by combining each category through PhpDFAUtil.union. Its or() sends the definite sets
 * through PhpDFAUtil.intersect, which can write to both a definite and a possible target.
 * Result.apply later answers a query for one name by setting out-flags.
 */
package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.codeInsight.dataflow.SetUtil;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpReachingDefinitionsDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionsDFAnalyzer.Result> {

    public static class Result {

        /**
         * Shared instance returned by getEmpty and by both operators when their empty checks pass,
         * so many results can be this same object.
         */
        public static final Result EMPTY = new Result();

        /**
         * Callers can fill only myDefined and myUndefined; the two possible sets get names only
         * inside and() or or().
         */
        private Set<CharSequence> myDefined = new HashSet<CharSequence>();
        private Set<CharSequence> myMightBeDefined = new HashSet<CharSequence>();
        private Set<CharSequence> myUndefined = new HashSet<CharSequence>();
        private Set<CharSequence> myMightBeUndefined = new HashSet<CharSequence>();

        public void addDefined(@NotNull CharSequence name) {
            myDefined.add(name);
        }

        public void addUndefined(@NotNull CharSequence name) {
            myUndefined.add(name);
        }

        @NotNull
        private Set<CharSequence> getDefined() {
            return myDefined;
        }

        @NotNull
        private Set<CharSequence> getUndefined() {
            return myUndefined;
        }

        @NotNull
        private Set<CharSequence> getMightBeDefined() {
            return myMightBeDefined;
        }

        @NotNull
        private Set<CharSequence> getMightBeUndefined() {
            return myMightBeUndefined;
        }

        /**
         * Checks the sets in a fixed order and stops at the first definite hit. It returns false
         * only when the name is in the defined or undefined set, and true otherwise. If no set
         * holds the name, it returns true and leaves both refs untouched.
         */
        public boolean apply(@NotNull CharSequence name, @NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
            if (getDefined().contains(name)) {
                canBeDefined.set(true);
                return false;
            }
            // Defined is checked first, so a name in both the defined and undefined sets reports
            // only canBeDefined.
            if (getUndefined().contains(name)) {
                canBeUndefined.set(true);
                return false;
            }
            // Else-if means a name in both possible sets sets only canBeDefined, never both flags.
            if (getMightBeDefined().contains(name)) {
                canBeDefined.set(true);
            }
            else if (getMightBeUndefined().contains(name)) {
                canBeUndefined.set(true);
            }
            return true;
        }
    }

    @Override
    protected final Result getEmpty() {
        return Result.EMPTY;
    }

    @Override
    @NotNull
    public final Result and(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        final Set<CharSequence> leftDefined = leftOperand.getDefined();
        final Set<CharSequence> leftMightBeDefined = leftOperand.getMightBeDefined();
        final Set<CharSequence> leftUndefined = leftOperand.getUndefined();
        final Set<CharSequence> leftMightBeUndefined = leftOperand.getMightBeUndefined();
        final Set<CharSequence> rightDefined = rightOperand.getDefined();
        final Set<CharSequence> rightMightBeDefined = rightOperand.getMightBeDefined();
        final Set<CharSequence> rightUndefined = rightOperand.getUndefined();
        final Set<CharSequence> rightMightBeUndefined = rightOperand.getMightBeUndefined();
        // The shared empty result is returned only when both operands pass the check, so one
        // non-empty side is enough to build a new Result.
        if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) &&
            PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined)) {
            return getEmpty();
        }
        // A fresh Result is filled here, so neither operand's sets are changed by the merge.
        final Result result = new Result();
        PhpDFAUtil.union(leftDefined, rightDefined, result.getDefined());
        PhpDFAUtil.union(leftMightBeDefined, rightMightBeDefined, result.getMightBeDefined());
        PhpDFAUtil.union(leftUndefined, rightUndefined, result.getUndefined());
        PhpDFAUtil.union(leftMightBeUndefined, rightMightBeUndefined, result.getMightBeUndefined());
        return result;
    }

    @Override
    @NotNull
    public final Result or(@NotNull Result leftOperand, @NotNull Result rightOperand) {
        final Set<CharSequence> leftDefined = leftOperand.getDefined();
        final Set<CharSequence> leftMightBeDefined = leftOperand.getMightBeDefined();
        final Set<CharSequence> leftUndefined = leftOperand.getUndefined();
        final Set<CharSequence> leftMightBeUndefined = leftOperand.getMightBeUndefined();
        final Set<CharSequence> rightDefined = rightOperand.getDefined();
        final Set<CharSequence> rightMightBeDefined = rightOperand.getMightBeDefined();
        final Set<CharSequence> rightUndefined = rightOperand.getUndefined();
        final Set<CharSequence> rightMightBeUndefined = rightOperand.getMightBeUndefined();
        // Unlike and(), an empty check passing on either side alone makes the whole disjunction
        // empty.
        if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) ||
            PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined)) {
            return getEmpty();
        }
        final Result result = new Result();
        // Each definite pair is passed twice with the operands swapped, so names found only on the
        // right side are handled as well as names found only on the left.
        PhpDFAUtil.intersect(leftDefined, rightDefined, result.getDefined(), result.getMightBeDefined());
        PhpDFAUtil.intersect(rightDefined, leftDefined, result.getDefined(), result.getMightBeDefined());
        PhpDFAUtil.intersect(leftUndefined, rightUndefined, result.getUndefined(), result.getMightBeUndefined());
        PhpDFAUtil.intersect(rightUndefined, leftUndefined, result.getUndefined(), result.getMightBeUndefined());
        // Names only possibly defined or undefined on either side stay possible for the whole.
        result.getMightBeDefined().addAll(leftMightBeDefined);
        result.getMightBeDefined().addAll(rightMightBeDefined);
        result.getMightBeUndefined().addAll(leftMightBeUndefined);
        result.getMightBeUndefined().addAll(rightMightBeUndefined);
        // Names undefined on both sides always end up in the definite undefined set, whatever the
        // intersect calls above placed there.
        result.getUndefined().addAll(SetUtil.intersect(leftUndefined, rightUndefined));
        return result;
    }
}
