/*
 * Forms the root of the PSI tree for Composer log text and tags it with the Composer log language
 * while reporting the plain-text file type. In presentations it shows the file name and the
 * Composer icon. It also gathers every log message element found anywhere beneath it.
 */
package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

import icons.PhpIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogPsiFile extends PsiFileBase implements ComposerLogPsiElement {

  public ComposerLogPsiFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, ComposerLogLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    // The file reports plain text as its type, which matches the language having no file type of
    // its own.
    return PlainTextFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "ComposerLog File";
  }

  @Override
  public ItemPresentation getPresentation() {
    // A new presentation object is built on each call, and its text and location string both read
    // the file name.
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return getName();
      }

      @Override
      public String getLocationString() {
        return getName();
      }

      @Nullable
      @Override
      public Icon getIcon(boolean unused) {
        // The icon flag is ignored, so the same Composer icon is returned in every case.
        return PhpIcons.Composer;
      }
    };
  }

  @NotNull
  public Collection<ComposerLogMessage> getMessages() {
    // Searches the whole subtree rather than direct children only, so messages nested under other
    // elements are included. The result is empty when there are none.
    return PsiTreeUtil.findChildrenOfType(this, ComposerLogMessage.class);
  }
}
