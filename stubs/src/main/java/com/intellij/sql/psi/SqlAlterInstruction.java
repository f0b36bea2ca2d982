// Stand-in for the SQL plug-in's SqlAlterInstruction: one instruction of an ALTER statement.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;

public interface SqlAlterInstruction extends PsiElement {
}
