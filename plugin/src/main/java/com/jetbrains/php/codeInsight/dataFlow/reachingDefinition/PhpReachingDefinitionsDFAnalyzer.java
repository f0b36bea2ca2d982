/*
 * Does the same four-state bookkeeping as the single-variable analyzer, but per variable name.
 * Each Result holds four sets of names: defined, possibly defined, undefined and possibly
 * undefined. and() and or() combine two Results set by set through PhpDFAUtil helpers into a fresh
 * Result, or return the shared EMPTY one. apply() looks up a single name to update caller-owned
 * refs and decide whether emulation continues. From outside, only addDefined and addUndefined fill
 * sets; the possible sets are filled only when Results are combined.
 */
package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.codeInsight.dataflow.SetUtil;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpReachingDefinitionsDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionsDFAnalyzer.Result> {

  /**
   * Names are CharSequence keys in HashSets, so membership depends on the equals and hashCode of
   * the objects passed in. A String and another CharSequence type with the same characters are not
   * generally equal.
   */
  public static class Result {
    public static final Result EMPTY = new Result();

    private Set<CharSequence> myDefined;
    private Set<CharSequence> myMightBeDefined;
    private Set<CharSequence> myUndefined;
    private Set<CharSequence> myMightBeUndefined;

    public Result() {
      myDefined = new HashSet<>();
      myMightBeDefined = new HashSet<>();
      myUndefined = new HashSet<>();
      myMightBeUndefined = new HashSet<>();
    }

    public void addDefined(@NotNull CharSequence name) {
      myDefined.add(name);
    }

    public void addUndefined(@NotNull CharSequence name) {
      myUndefined.add(name);
    }

    /**
     * These getters return the live field sets, which and() and or() pass to the helpers and write
     * into directly.
     */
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
     * Apply this result for specified statement and variable name
     * @param name - var name
     * @param canBeDefined - Ref for true if variable can be defined
     * @param canBeUndefined - Ref for true if variable can be undefined
     * @return true if should emulate next statement and add next results to canBeDefined and canBeUndefined or false
     * if emulation should be terminated and final results are in these refs
     */
    public boolean apply(@NotNull CharSequence name, @NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
      // A name in both myDefined and myUndefined reports only canBeDefined because the defined
      // check runs first; either definite hit stops emulation.
      if (getDefined().contains(name)) {
        canBeDefined.set(true);
        return false;
      }
      if (getUndefined().contains(name)) {
        canBeUndefined.set(true);
        return false;
      }

      // A name found in none of the sets leaves both refs untouched and returns true, so the
      // caller moves on to the next statement.
      if (getMightBeDefined().contains(name)) {
        canBeDefined.set(true);
      } else if (getMightBeUndefined().contains(name)) {
        canBeUndefined.set(true);
      }
      return true;
    }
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

    // All four sets of each side go through PhpDFAUtil.isAndEmpty, and only when both sides pass
    // is the shared EMPTY returned.
    if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) &&
        PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined)) {
      return getEmpty();
    }

    Result result = new Result();

    // Each of the result's four sets is filled by PhpDFAUtil.union from the matching pair of left
    // and right sets.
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

    // Unlike and(), one side passing isAndEmpty is enough to return EMPTY.
    if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) ||
        PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined)) {
      return getEmpty();
    }

    Result result = new Result();

    // PhpDFAUtil.intersect is called in both argument orders, with the result's definite set and
    // its possible set as targets. The undefined names go through the same pair of calls below.
    PhpDFAUtil.intersect(leftDefined, rightDefined, result.getDefined(), result.getMightBeDefined());
    PhpDFAUtil.intersect(rightDefined, leftDefined, result.getDefined(), result.getMightBeDefined());

    PhpDFAUtil.intersect(leftUndefined, rightUndefined, result.getUndefined(), result.getMightBeUndefined());
    PhpDFAUtil.intersect(rightUndefined, leftUndefined, result.getUndefined(), result.getMightBeUndefined());

    // Names only possibly defined or undefined on either side stay possible for the whole.
    result.getMightBeDefined().addAll(leftMightBeDefined);
    result.getMightBeDefined().addAll(rightMightBeDefined);
    result.getMightBeUndefined().addAll(leftMightBeUndefined);
    result.getMightBeUndefined().addAll(rightMightBeUndefined);

    // Names undefined on both sides are added here through SetUtil.intersect. For example, left
    // undefined {a, b} and right undefined {b, c} add b.
    result.getUndefined().addAll(SetUtil.intersect(leftUndefined, rightUndefined));

    return result;
  }

  @Override
  protected final Result getEmpty() {
    // This shared instance is what both combiners return for empty inputs, so its sets are the
    // same objects on every call.
    return Result.EMPTY;
  }
}
