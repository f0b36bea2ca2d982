// Stand-in for the IDE platform's ChildAttributes: the indent and alignment a new child of a formatter block gets.
package com.intellij.formatting;

public class ChildAttributes {
  public static final ChildAttributes DELEGATE_TO_PREV_CHILD = new ChildAttributes(null, null);
  public static final ChildAttributes DELEGATE_TO_NEXT_CHILD = new ChildAttributes(null, null);

  private final Indent myChildIndent;
  private final Alignment myAlignment;

  public ChildAttributes(Indent childIndent, Alignment alignment) {
    myChildIndent = childIndent;
    myAlignment = alignment;
  }

  public Indent getChildIndent() {
    return myChildIndent;
  }

  public Alignment getAlignment() {
    return myAlignment;
  }
}
