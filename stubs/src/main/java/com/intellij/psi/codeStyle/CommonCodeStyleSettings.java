// Stand-in for the IDE platform's CommonCodeStyleSettings: a language's share of the code style.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  public static class IndentOptions {
    public int INDENT_SIZE = 4;
  }

  private final CodeStyleSettings myRoot;
  private final IndentOptions myIndentOptions = new IndentOptions();

  public CommonCodeStyleSettings(CodeStyleSettings root) {
    myRoot = root;
  }

  public CodeStyleSettings getRootSettings() {
    return myRoot;
  }

  public IndentOptions getIndentOptions() {
    return myIndentOptions;
  }
}
