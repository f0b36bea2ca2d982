// Stand-in for the IDE platform's LookupElementWeigher: gives each completion item a comparable weight, under an id other weighers are placed by.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LookupElementWeigher {
  private final String myId;
  private final boolean myNegated;

  protected LookupElementWeigher(String id, boolean negated, boolean dependsOnPrefix) {
    myId = id;
    myNegated = negated;
  }

  protected LookupElementWeigher(String id) {
    this(id, false, false);
  }

  public @Nullable Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
    return weigh(element);
  }

  public @Nullable Comparable weigh(@NotNull LookupElement element) {
    throw new UnsupportedOperationException("weigh not implemented in " + getClass());
  }

  public boolean isNegated() {
    return myNegated;
  }

  @Override
  public String toString() {
    return myId;
  }
}
