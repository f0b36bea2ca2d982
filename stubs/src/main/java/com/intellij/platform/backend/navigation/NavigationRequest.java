// Stand-in for the IDE platform's NavigationRequest: where to go (a file and offset).
package com.intellij.platform.backend.navigation;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class NavigationRequest {
  private final VirtualFile myFile;
  private final int myOffset;

  private NavigationRequest(VirtualFile file, int offset) {
    myFile = file;
    myOffset = offset;
  }

  public static @NotNull NavigationRequest sourceNavigationRequest(@NotNull VirtualFile file, int offset) {
    return new NavigationRequest(file, offset);
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }

  public int getOffset() {
    return myOffset;
  }
}
