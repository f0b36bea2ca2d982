// Stand-in for the IDE platform's debugger XNumericValuePresentation: shows a number.
package com.intellij.xdebugger.frame.presentation;

import org.jetbrains.annotations.NotNull;

public class XNumericValuePresentation extends XValuePresentation {
  private final String myValue;

  public XNumericValuePresentation(@NotNull String value) {
    myValue = value;
  }

  @Override
  public void renderValue(@NotNull XValueTextRenderer renderer) {
    renderer.renderValue(myValue);
  }
}
