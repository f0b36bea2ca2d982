// Stand-in for the IDE platform's TextEditorBasedStructureViewModel: a structure view model of the file open in a text editor.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public abstract class TextEditorBasedStructureViewModel implements StructureViewModel {
  private final PsiFile myFile;

  protected TextEditorBasedStructureViewModel(Editor editor, PsiFile file) {
    myFile = file;
  }

  protected PsiFile getPsiFile() {
    return myFile;
  }
}
