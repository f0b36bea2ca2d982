// Stand-in for the SQL plug-in's SqlScriptModel: the statements of an SQL file.
package com.intellij.sql.script;

import com.intellij.psi.PsiFile;

public class SqlScriptModel<T> {
  private final PsiFile myFile;

  public SqlScriptModel(PsiFile file) {
    myFile = file;
  }

  public PsiFile getFile() {
    return myFile;
  }
}
