// Stand-in for the IDE platform's ColorDescriptor: a plain colour setting on a colour settings page.
package com.intellij.openapi.options.colors;

public final class ColorDescriptor {
  public static final ColorDescriptor[] EMPTY_ARRAY = new ColorDescriptor[0];
}
