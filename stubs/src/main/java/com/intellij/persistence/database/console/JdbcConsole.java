// Stand-in for the database plug-in's JdbcConsole: makes the script model of an SQL file.
package com.intellij.persistence.database.console;

import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiFile;

public class JdbcConsole {
  public static ScriptModel createScriptModel(PsiFile file) {
    return new ScriptModel();
  }
}
