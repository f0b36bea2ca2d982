/*
 * Supplies the structure view for PHP files. When the file's view provider is a
 * TemplateLanguageFileViewProvider, it returns a template-language builder whose main part is the
 * PHP-only builder; otherwise it returns the PHP-only builder directly. The PHP-only builder
 * creates a PhpStructureViewModel when asked and hides the root file node.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStructureViewBuilderProvider implements PsiStructureViewFactory {

  @Nullable
  public StructureViewBuilder getStructureViewBuilder(@NotNull PsiFile psiFile) {
    FileViewProvider viewProvider = psiFile.getViewProvider();

    if (viewProvider instanceof TemplateLanguageFileViewProvider) {
      return createTemplateBuilder(psiFile);
    }
    return createPhpOnlyBuilder(psiFile);
  }

  /**
   * isAcceptableBaseLanguageFile admits the base-language file only when it is an XmlFile whose
   * document and root tag both exist, so every other file type is rejected.
   */
  private static TemplateLanguageStructureViewBuilder createTemplateBuilder(PsiFile psiFile) {
    return new TemplateLanguageStructureViewBuilder(psiFile) {
      protected TreeBasedStructureViewBuilder createMainBuilder(@NotNull PsiFile psi) {
        return createPhpOnlyBuilder(psi);
      }

      protected boolean isAcceptableBaseLanguageFile(PsiFile dataFile) {
        if (dataFile instanceof XmlFile) {
          XmlDocument xml = ((XmlFile)dataFile).getDocument();
          return xml != null && xml.getRootTag() != null;
        }
        else {
          return false;
        }
      }
    };
  }

  public static TreeBasedStructureViewBuilder createPhpOnlyBuilder(final PsiFile mainFile) {
    return new TreeBasedStructureViewBuilder() {
      @NotNull
      public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        // mainFile must be a PhpFile, and the cast happens only when the model is created, not
        // when the builder is made.
        return new PhpStructureViewModel((PhpFile)mainFile, editor);
      }

      public boolean isRootNodeShown() {
        return false;
      }
    };
  }
}
