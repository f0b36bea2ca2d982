// Stand-in for the IDE platform's PsiUtilBase: PSI helpers; no editor is open in this host.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public class PsiUtilBase extends PsiUtilCore {
  public static Editor findEditor(PsiElement element) {
    return null;
  }

  public static VirtualFile asVirtualFile(PsiElement element) {
    return getVirtualFile(element);
  }
}
