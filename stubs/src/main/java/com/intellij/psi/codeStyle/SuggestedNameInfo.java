// Stand-in for the IDE platform's SuggestedNameInfo: the names suggested for an element.
package com.intellij.psi.codeStyle;

public class SuggestedNameInfo {
  public static final SuggestedNameInfo NULL_INFO = new SuggestedNameInfo(new String[0]);

  public final String[] names;

  public SuggestedNameInfo(String[] names) {
    this.names = names;
  }
}
