// Stand-in for the IDE platform's EditorNotifications: shows the banners that providers make over open editors (none are open here).
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class EditorNotifications {
  private static final EditorNotifications ourInstance = new EditorNotifications();

  public static EditorNotifications getInstance(Project project) {
    return ourInstance;
  }

  /** Asks every provider again for the banners of the open editors. */
  public void updateAllNotifications() {
  }

  public void updateNotifications(@NotNull VirtualFile file) {
  }

  /** Makes the banner of one kind for a file's editor, or null for none. */
  public abstract static class Provider<T extends JComponent> {
    public abstract @NotNull Key<T> getKey();

    public abstract @Nullable T createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project);
  }
}
