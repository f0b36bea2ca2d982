// Stand-in for the IDE platform's Wrap: a line-break rule shared by formatter blocks.
package com.intellij.formatting;

public class Wrap {
  private final WrapType myType;
  private final boolean myWrapFirstElement;

  protected Wrap(WrapType type, boolean wrapFirstElement) {
    myType = type;
    myWrapFirstElement = wrapFirstElement;
  }

  public WrapType getType() {
    return myType;
  }

  public boolean isWrapFirstElement() {
    return myWrapFirstElement;
  }

  public static Wrap createWrap(WrapType type, boolean wrapFirstElement) {
    return new Wrap(type, wrapFirstElement);
  }

  /** The wrap type from a code style option: CommonCodeStyleSettings' DO_NOT_WRAP, WRAP_AS_NEEDED, WRAP_ALWAYS, WRAP_ON_EVERY_ITEM. */
  public static Wrap createWrap(int type, boolean wrapFirstElement) {
    WrapType wrapType = switch (type) {
      case 1 -> WrapType.NORMAL;
      case 2 -> WrapType.ALWAYS;
      case 4 -> WrapType.CHOP_DOWN_IF_LONG;
      default -> WrapType.NONE;
    };
    return new Wrap(wrapType, wrapFirstElement);
  }

  public static Wrap createChildWrap(Wrap parentWrap, WrapType type, boolean wrapFirstElement) {
    return new Wrap(type, wrapFirstElement);
  }
}
