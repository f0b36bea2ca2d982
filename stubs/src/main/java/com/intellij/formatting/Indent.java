// Stand-in for the IDE platform's Indent: how far a formatter block is indented against its parent.
package com.intellij.formatting;

public abstract class Indent {
  public enum Type { NONE, NORMAL, CONTINUATION, SPACES, LABEL, OUTDENT }

  public abstract Type getType();

  /** The spaces of a SPACES indent. */
  public int getSpaces() {
    return 0;
  }

  /** Whether the indent counts from the parent block's own start even where the parent starts inside a line. */
  boolean isRelativeToDirectParent() {
    return false;
  }

  /** Whether the block's children get this indent even where the block itself does not start a line. */
  boolean isEnforceIndentToChildren() {
    return false;
  }

  /** Whether the indent counts from the first column rather than from the parent block. */
  boolean isAbsolute() {
    return false;
  }

  private static final class Simple extends Indent {
    private final Type myType;
    private final int mySpaces;
    private final boolean myRelativeToDirectParent;
    private final boolean myEnforceIndentToChildren;
    private final boolean myAbsolute;

    Simple(Type type, int spaces, boolean relativeToDirectParent, boolean enforceIndentToChildren, boolean absolute) {
      myType = type;
      mySpaces = spaces;
      myRelativeToDirectParent = relativeToDirectParent;
      myEnforceIndentToChildren = enforceIndentToChildren;
      myAbsolute = absolute;
    }

    @Override
    public Type getType() {
      return myType;
    }

    @Override
    public int getSpaces() {
      return mySpaces;
    }

    @Override
    boolean isRelativeToDirectParent() {
      return myRelativeToDirectParent;
    }

    @Override
    boolean isEnforceIndentToChildren() {
      return myEnforceIndentToChildren;
    }

    @Override
    boolean isAbsolute() {
      return myAbsolute;
    }

    @Override
    public String toString() {
      return myType + (myType == Type.SPACES ? "(" + mySpaces + ")" : "") + (myAbsolute ? " absolute" : "") +
             (myRelativeToDirectParent ? " relative" : "") + (myEnforceIndentToChildren ? " enforced" : "");
    }
  }

  public static Indent getNoneIndent() {
    return new Simple(Type.NONE, 0, false, false, false);
  }

  public static Indent getAbsoluteNoneIndent() {
    return new Simple(Type.NONE, 0, false, false, true);
  }

  public static Indent getNormalIndent() {
    return new Simple(Type.NORMAL, 0, false, false, false);
  }

  public static Indent getNormalIndent(boolean relativeToDirectParent) {
    return new Simple(Type.NORMAL, 0, relativeToDirectParent, false, false);
  }

  public static Indent getContinuationIndent() {
    return new Simple(Type.CONTINUATION, 0, false, false, false);
  }

  public static Indent getContinuationWithoutFirstIndent() {
    return new Simple(Type.CONTINUATION, 0, false, false, false);
  }

  public static Indent getSpaceIndent(int spaces) {
    return new Simple(Type.SPACES, spaces, false, false, false);
  }

  public static Indent getSpaceIndent(int spaces, boolean relativeToDirectParent) {
    return new Simple(Type.SPACES, spaces, relativeToDirectParent, false, false);
  }

  public static Indent getIndent(Type type, boolean relativeToDirectParent, boolean enforceIndentToChildren) {
    return new Simple(type, 0, relativeToDirectParent, enforceIndentToChildren, false);
  }

  public static Indent getIndent(Type type, int spaces, boolean relativeToDirectParent, boolean enforceIndentToChildren) {
    return new Simple(type, spaces, relativeToDirectParent, enforceIndentToChildren, false);
  }
}
