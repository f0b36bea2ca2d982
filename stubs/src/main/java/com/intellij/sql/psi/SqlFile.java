// Stand-in for the SQL plug-in's SqlFile: an SQL file's PSI.
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;

public interface SqlFile extends PsiFile {
}
