/*
 * Defines named facts a data-flow pass can hold about a PHP value (not null, null, not false,
 * always false, unknown, ambiguous), each shared as one instance. applyType narrows a PhpType by
 * the fact. coveredBy tells whether another state implies this one, and excludedBy tells whether
 * it rules this one out. Both checks look through strict wrappers and composites, then fall back
 * on identity or on a symmetric table of opposite pairs filled by registerPair.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpDfaBasedTypeState {
  public static final PhpDfaBasedTypeState[] EMPTY_ARRAY = new PhpDfaBasedTypeState[0];

  private final String myName;
  public static final PhpDfaBasedTypeState NOT_NULL = new PhpDfaBasedTypeState("NOT_NULL") {
    @Override
    public PhpType applyType(PhpType type) {
      return type.filterNull();
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      // A strict wrapper is unwrapped first, so a strict NULL excludes NOT_NULL just as a plain
      // NULL does.
      if (state instanceof PhpStrictVariableDfaState &&
          excludedBy(project, ((PhpStrictVariableDfaState)state).getDelegate(), global)) {
        return true;
      }

      return super.excludedBy(project, state, global);
    }
  };
  public static final PhpDfaBasedTypeState NULL = new PhpDfaBasedTypeState("NULL") {
    @Override
    public PhpType applyType(PhpType type) {
      return PhpType.NULL;
    }
  };
  public static final PhpDfaBasedTypeState NOT_FALSE = new PhpDfaBasedTypeState("NOT_FALSE") {
    @Override
    public PhpType applyType(PhpType type) {
      return type.filterFalse();
    }
  };
  /**
   * Keeps the default applyType, so the type passes through unchanged.
   */
  public static final PhpDfaBasedTypeState ALWAYS_FALSE = new PhpDfaBasedTypeState("ALWAYS_FALSE");
  /**
   * Covered by no state, not even itself, because the override skips the identity check.
   */
  public static final PhpDfaBasedTypeState UNKNOWN = new PhpDfaBasedTypeState("UNKNOWN") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      return false;
    }
  };
  public static final PhpDfaBasedTypeState AMBIGUOUS = new PhpDfaBasedTypeState("AMBIGUOUS") {
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
      return false;
    }
  };

  /**
   * Set-valued, so registering a pair twice still leaves one entry each way.
   */
  private static final MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> ourExcludedStates = MultiMap.createSet();

  static {
    registerPair(NULL, NOT_NULL);
    registerPair(ALWAYS_FALSE, NOT_FALSE);
  }

  public PhpDfaBasedTypeState(@NotNull @NonNls String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }

  public PhpType applyType(PhpType type) {
    return type;
  }

  /**
   * A strict state covers this one only when it wraps this exact instance; an ambiguous composite
   * covers it only if all of its members do.
   */
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    if (state instanceof PhpStrictVariableDfaState) {
      return ((PhpStrictVariableDfaState)state).getDelegate() == this;
    }

    // Every member must cover this state; e.g. a composite of NOT_NULL and NOT_NULL covers
    // NOT_NULL, but one of NULL and NOT_NULL does not.
    if (state instanceof PhpAmbiguousCompositeTypeState &&
        Arrays.stream(((PhpAmbiguousCompositeTypeState)state).myDelegates).allMatch(delegate -> coveredBy(project, delegate, global))) {
      return true;
    }

    return state.is(this);
  }

  /**
   * Whether the given state guarantees that the current state doesn't hold.
   */
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    // A composite is excluded only if every member is, while another delegate-based state needs
    // just one delegate. The composite test comes first, so a composite never takes the any-match
    // branch.
    if (state instanceof PhpAmbiguousCompositeTypeState) {
      if (Arrays.stream(((PhpAmbiguousCompositeTypeState)state).myDelegates)
        .allMatch(following -> excludedBy(project, following, global))) return true;
    } else if (state instanceof PhpDfaDelegateBasedTypeState) {
      if (Arrays.stream(((PhpDfaDelegateBasedTypeState)state).myDelegates)
        .anyMatch(following -> excludedBy(project, following, global))) return true;
    }

    // Example: NULL.excludedBy(NOT_NULL) finds NOT_NULL in NULL's set and gives true. For a
    // composite of NULL and NOT_NULL, the all-match fails because NULL does not exclude NULL, and
    // the lookup here gives false.
    return ourExcludedStates.get(this).contains(state);
  }

  public static void registerPair(PhpDfaBasedTypeState f, PhpDfaBasedTypeState s) {
    ourExcludedStates.putValue(f, s);
    ourExcludedStates.putValue(s, f);
  }

  /**
   * Identity test that coveredBy and isUnknown rely on; subclasses may widen it.
   */
  public boolean is(PhpDfaBasedTypeState state) {
    return state == this;
  }
}
