// Stand-in for the IDE platform's ProjectFileDirMacro: the project directory macro.
package com.intellij.ide.macro;

public class ProjectFileDirMacro extends Macro {
  @Override
  public String getName() {
    return "ProjectFileDir";
  }
}
