// Stand-in for the IDE platform's SuggestedNameInfo: names suggested for a new element.
package com.intellij.psi.codeStyle;

public abstract class SuggestedNameInfo {
  public final String[] names;

  public SuggestedNameInfo(String[] names) {
    this.names = names;
  }
}
