/*
 * Supplies the structure view for Smarty files through the platform's template-language builder,
 * which combines views for the file's languages. The Smarty view itself is a tree model rooted at
 * a SmartyStructureViewTreeElement wrapping the file. That view is labelled "Smarty View" and
 * shows the file type's icon.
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
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyStructureViewFactory implements PsiStructureViewFactory {

    public StructureViewBuilder getStructureViewBuilder(final PsiFile psiFile) {
        return new TemplateLanguageStructureViewBuilder(psiFile) {
            protected StructureViewComposite.StructureViewDescriptor createMainView(FileEditor fileEditor, PsiFile mainFile) {
                StructureView structureView = new TreeBasedStructureViewBuilder() {
                    @NotNull
                    @Override
                    public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
                        // The model is rooted at the psiFile the factory was asked for, not
                        // mainFile, so the tree always starts from that Smarty file.
                        StructureViewModelBase base = new StructureViewModelBase(psiFile, editor, new SmartyStructureViewTreeElement(psiFile));
                        return base;
                    }
                }.createStructureView(fileEditor, mainFile.getProject());
                // The descriptor labels the Smarty view and shows the main file's type icon.
                return new StructureViewComposite.StructureViewDescriptor("Smarty View", structureView, mainFile.getFileType().getIcon());
            }
        };
    }
}
