// Stand-in for the IDE platform's DependentSpacingRule: when a dependent spacing applies and what it then sets.
package com.intellij.formatting;

import java.util.EnumMap;
import java.util.Map;

public class DependentSpacingRule {
  public enum Trigger { HAS_LINE_FEEDS, DOES_NOT_HAVE_LINE_FEEDS }

  public enum Anchor { MIN_LINE_FEEDS, MAX_LINE_FEEDS }

  private final Trigger myTrigger;
  private final Map<Anchor, Integer> myData = new EnumMap<>(Anchor.class);

  public DependentSpacingRule(Trigger trigger) {
    myTrigger = trigger;
  }

  public DependentSpacingRule registerData(Anchor anchor, int data) {
    myData.put(anchor, data);
    return this;
  }

  public Trigger getTrigger() {
    return myTrigger;
  }

  public int getData(Anchor anchor) {
    Integer data = myData.get(anchor);
    return data == null ? 0 : data;
  }
}
