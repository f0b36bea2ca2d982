// Stand-in for the IDE platform's Alignment: lines up formatter blocks that share it.
package com.intellij.formatting;

/**
 * Only holds its creation settings; its factories construct it directly, where the platform's go
 * through the formatter.
 */
public class Alignment {
  public enum Anchor { LEFT, RIGHT }

  private final boolean myAllowBackwardShift;
  private final Anchor myAnchor;
  private final Alignment myParent;

  protected Alignment(boolean allowBackwardShift, Anchor anchor, Alignment parent) {
    myAllowBackwardShift = allowBackwardShift;
    myAnchor = anchor;
    myParent = parent;
  }

  public static Alignment createAlignment() {
    return new Alignment(false, Anchor.LEFT, null);
  }

  public static Alignment createAlignment(boolean allowBackwardShift) {
    return new Alignment(allowBackwardShift, Anchor.LEFT, null);
  }

  public static Alignment createAlignment(boolean allowBackwardShift, Anchor anchor) {
    return new Alignment(allowBackwardShift, anchor, null);
  }

  public static Alignment createChildAlignment(Alignment base) {
    return new Alignment(false, Anchor.LEFT, base);
  }

  public Anchor getAnchor() {
    return myAnchor;
  }

  public boolean isAllowBackwardShift() {
    return myAllowBackwardShift;
  }

  public Alignment getParentAlignment() {
    return myParent;
  }
}
