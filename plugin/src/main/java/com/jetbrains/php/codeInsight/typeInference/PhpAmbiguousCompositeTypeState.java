package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Objects;

/**
 * Unlike PhpCompositeTypeState for composite DFA state we should use OR operator to compute final state type,
 * so we can get the types that aren't relevant for some of the delegates but are relevant for any other.
 *
 * @see PhpCompositeTypeState
 */
public class PhpAmbiguousCompositeTypeState extends PhpCompositeTypeState {
  public PhpAmbiguousCompositeTypeState(PhpDfaBasedTypeState... delegates) {
    super(("Ambiguous composite: " + StringUtil.join(delegates, delegate -> Objects.toString(delegate), " || ")), delegates);
  }

  @Override
  public PhpType applyType(PhpType type) {
    // Unions the result of every delegate, starting from an empty PhpType. A type that any one
    // delegate yields survives. With no delegates the result is empty.
    return Arrays.stream(myDelegates)
             .map(d -> d.applyType(type))
             .reduce(new PhpType(),  (t, t1) -> t.add(t1));
  }
}
