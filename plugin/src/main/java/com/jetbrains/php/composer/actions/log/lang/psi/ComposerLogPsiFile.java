/*
 * Serves as the root PSI node of a parsed Composer log in ComposerLogLanguage. It reports the
 * scratch file type and, in presentations, shows its name with the Composer icon. A tree search
 * over its descendants gathers its message elements.
 */
package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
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

  @Override
  public @NotNull FileType getFileType() {
    // The scratch file type is reported here rather than a type of this language's own.
    return ScratchFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "ComposerLog File";
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return getName();
      }

      @Override
      public String getLocationString() {
        // The location string repeats the file name, so both presentation lines show the same
        // text.
        return getName();
      }

      @Override
      public @Nullable Icon getIcon(boolean unused) {
        return PhpIcons.Composer;
      }
    };
  }

  public @NotNull Collection<ComposerLogMessage> getMessages() {
    // findChildrenOfType searches all descendants, not only direct children, and returns an empty
    // collection when the log holds no messages.
    return PsiTreeUtil.findChildrenOfType(this, ComposerLogMessage.class);
  }
}
