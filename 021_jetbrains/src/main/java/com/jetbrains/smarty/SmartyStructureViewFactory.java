/*
 * Supplies the structure view for Smarty files: getStructureViewBuilder wraps the file in a
 * template-language builder whose main view is a tree rooted at a SmartyStructureViewTreeElement
 * for the file, shown under the title "Smarty View" with the file type's icon.
 */
package com.jetbrains.smarty;

import com.intellij.ide.structureView.StructureView;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.StructureViewComposite;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class SmartyStructureViewFactory implements PsiStructureViewFactory {

  public StructureViewBuilder getStructureViewBuilder(final PsiFile psiFile) {
    return new TemplateLanguageStructureViewBuilder(psiFile) {
      // Builds the main pane by creating a tree-based structure view for the given editor and the
      // main file's project, then wrapping it in a descriptor.
      protected StructureViewComposite.StructureViewDescriptor createMainView(final FileEditor fileEditor, final PsiFile mainFile) {
        final StructureView mainStructureView = new TreeBasedStructureViewBuilder() {

          @NotNull
          public StructureViewModel createStructureViewModel() {
            // The model is built from psiFile captured from the outer call, not from mainFile; the
            // throw below is never reached because a constructor result is never null.
            StructureViewModelBase baseBase = new StructureViewModelBase(psiFile, new SmartyStructureViewTreeElement(psiFile));
            if (baseBase != null) return baseBase;
            throw new IllegalStateException(
                    "@NotNull method com/jetbrains/smarty/SmartyStructureViewFactory$1$1.createStructureViewModel must not return null");
          }

        }.createStructureView(fileEditor, mainFile.getProject());

        return new StructureViewComposite.StructureViewDescriptor("Smarty View", mainStructureView, mainFile.getFileType().getIcon());
      }
    };
  }

}
