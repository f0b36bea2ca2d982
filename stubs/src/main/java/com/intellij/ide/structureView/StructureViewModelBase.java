// Stand-in for the IDE platform's StructureViewModelBase: a structure view model over a file with a given root.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
  private final StructureViewTreeElement myRoot;

  public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement root) {
    myRoot = root;
  }

  @Override
  public StructureViewTreeElement getRoot() {
    return myRoot;
  }

  /** The element classes the view may select when it follows the caret; the stand-in follows no caret. */
  public StructureViewModelBase withSuitableClasses(Class<?>... suitableClasses) {
    return this;
  }
}
