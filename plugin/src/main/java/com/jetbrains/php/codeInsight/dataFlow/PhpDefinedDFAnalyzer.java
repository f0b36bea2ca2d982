/*
 * Tracks, for each condition, which names are definitely or possibly defined and undefined, and
 * combines these facts across && and || so that a backward walk can ask whether a name may be
 * defined. Result holds four name sets: and() unions them, or() keeps as certain only what holds
 * on both sides and demotes the rest to possible, and apply() reads them for a single name.
 */
package com.jetbrains.php.codeInsight.dataFlow;

import com.intellij.codeInsight.dataflow.SetUtil;
import com.intellij.openapi.util.Ref;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDefinedDFAnalyzer extends PhpConditionDFAnalyzer<PhpDefinedDFAnalyzer.Result> {
  public static class Result {
    /**
     * A single shared instance stands for a condition that carries no facts; and() and or() return
     * it instead of building a new empty Result.
     */
    public static final Result EMPTY = new Result();

    private Set<CharSequence> myDefined = new HashSet<CharSequence>();
    private Set<CharSequence> myMightBeDefined = new HashSet<CharSequence>();
    private Set<CharSequence> myUndefined = new HashSet<CharSequence>();
    private Set<CharSequence> myMightBeUndefined = new HashSet<CharSequence>();

    public void addDefined(@NotNull final CharSequence name) {
      myDefined.add(name);
    }

    public void addUndefined(@NotNull final CharSequence name) {
      myUndefined.add(name);
    }

    private @NotNull Set<CharSequence> getDefined() {
      return myDefined;
    }

    private @NotNull Set<CharSequence> getUndefined() {
      return myUndefined;
    }

    private @NotNull Set<CharSequence> getMightBeDefined() {
      return myMightBeDefined;
    }

    private @NotNull Set<CharSequence> getMightBeUndefined() {
      return myMightBeUndefined;
    }

    /**
     * Checks if {@code name} can be defined or undefined given current statement conditions.
     * @return continue check
     */
    public boolean apply(@NotNull final CharSequence name, @NotNull final Ref<Boolean> canBeDefined, @NotNull final Ref<Boolean> canBeUndefined) {
      // Certain facts are checked first and end the walk; a name found in both certain sets counts
      // only as defined.
      if (getDefined().contains(name)) {
        canBeDefined.set(true);
        return false;
      }

      if (getUndefined().contains(name)) {
        canBeUndefined.set(true);
        return false;
      }

      // Possible facts only raise a flag and let the walk continue; if a name is possibly both,
      // only canBeDefined is set.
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
  public final Result and(@NotNull final Result leftOperand, @NotNull final Result rightOperand) {
    final Set<CharSequence> leftDefined = leftOperand.getDefined();
    final Set<CharSequence> leftMightBeDefined = leftOperand.getMightBeDefined();
    final Set<CharSequence> leftUndefined = leftOperand.getUndefined();
    final Set<CharSequence> leftMightBeUndefined = leftOperand.getMightBeUndefined();

    final Set<CharSequence> rightDefined = rightOperand.getDefined();
    final Set<CharSequence> rightMightBeDefined = rightOperand.getMightBeDefined();
    final Set<CharSequence> rightUndefined = rightOperand.getUndefined();
    final Set<CharSequence> rightMightBeUndefined = rightOperand.getMightBeUndefined();

    // The shared empty result is returned only when both sides carry nothing, because under && one
    // side's facts still hold even when the other side is empty.
    if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) &&
        PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined))
    {
      return getEmpty();
    }

    final Result result = new Result();
    // Under && every fact from either side holds, so each category is the union; for example,
    // defined {a} and {b} gives {a, b}.
    PhpDFAUtil.union(leftDefined, rightDefined, result.getDefined());
    PhpDFAUtil.union(leftMightBeDefined, rightMightBeDefined, result.getMightBeDefined());
    PhpDFAUtil.union(leftUndefined, rightUndefined, result.getUndefined());
    PhpDFAUtil.union(leftMightBeUndefined, rightMightBeUndefined, result.getMightBeUndefined());
    return result;
  }

  @Override
  @NotNull
  public final Result or(@NotNull final Result leftOperand, @NotNull final Result rightOperand) {
    final Set<CharSequence> leftDefined = leftOperand.getDefined();
    final Set<CharSequence> leftMightBeDefined = leftOperand.getMightBeDefined();
    final Set<CharSequence> leftUndefined = leftOperand.getUndefined();
    final Set<CharSequence> leftMightBeUndefined = leftOperand.getMightBeUndefined();

    final Set<CharSequence> rightDefined = rightOperand.getDefined();
    final Set<CharSequence> rightMightBeDefined = rightOperand.getMightBeDefined();
    final Set<CharSequence> rightUndefined = rightOperand.getUndefined();
    final Set<CharSequence> rightMightBeUndefined = rightOperand.getMightBeUndefined();

    // Under || an empty side means nothing is known on that path, so nothing can be stated for the
    // whole.
    if (PhpDFAUtil.isAndEmpty(leftDefined, leftMightBeDefined, leftUndefined, leftMightBeUndefined) ||
        PhpDFAUtil.isAndEmpty(rightDefined, rightMightBeDefined, rightUndefined, rightMightBeUndefined))
    {
      return getEmpty();
    }

    final Result result = new Result();
    // Running intersect in both directions puts shared names in the certain set and names from
    // only one side in the possible set; for example, defined {a, b} and {b, c} gives defined {b}
    // and mightBeDefined {a, c}.
    PhpDFAUtil.intersect(leftDefined, rightDefined, result.getDefined(), result.getMightBeDefined());
    PhpDFAUtil.intersect(rightDefined, leftDefined, result.getDefined(), result.getMightBeDefined());
    PhpDFAUtil.intersect(leftUndefined, rightUndefined, result.getUndefined(), result.getMightBeUndefined());
    PhpDFAUtil.intersect(rightUndefined, leftUndefined, result.getUndefined(), result.getMightBeUndefined());
    // Names only possibly defined or undefined on either side stay possible for the whole.
    result.getMightBeDefined().addAll(leftMightBeDefined);
    result.getMightBeDefined().addAll(rightMightBeDefined);
    result.getMightBeUndefined().addAll(leftMightBeUndefined);
    result.getMightBeUndefined().addAll(rightMightBeUndefined);
    result.getUndefined().addAll(SetUtil.intersect(leftUndefined, rightUndefined));
    return result;
  }
}
