/*
 * Defines the Composer Log file type for the files that back the log console, with extension
 * composerLog and no icon, and keeps those files read-only for writing requests. The writing
 * access provider reports every file of this type as not writable and lets all other files
 * through, so edits to a log file are refused while the console writes its document directly.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.WritingAccessProvider;
import com.intellij.util.SmartList;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogFileType extends LanguageFileType {
  public static final ComposerLogFileType INSTANCE = new ComposerLogFileType();

  protected ComposerLogFileType() {
    super(ComposerLogLanguage.INSTANCE);
  }

  @Override
  @NotNull
  public String getName() {
    return "Composer Log";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Composer Log file";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "composerLog";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return null;
  }

  /**
   * Compares by identity with the single INSTANCE.
   */
  public static boolean belongsToMe(@NotNull VirtualFile file) {
    return file.getFileType() == INSTANCE;
  }

  public static class FileWritingAccessProvider extends WritingAccessProvider {
    @NotNull
    @Override
    public Collection<VirtualFile> requestWriting(VirtualFile... files) {
      // Collects the refused files, which are all requested files of this type; an empty result
      // lets the write proceed.
      final SmartList<VirtualFile> readonly = new SmartList<>();
      for (VirtualFile file : files) {
        if (belongsToMe(file)) {
          readonly.add(file);
        }
      }
      return readonly;
    }

    @Override
    public boolean isPotentiallyWritable(@NotNull VirtualFile file) {
      return !belongsToMe(file);
    }
  }
}
