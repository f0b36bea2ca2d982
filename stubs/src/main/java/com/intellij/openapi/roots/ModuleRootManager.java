// Stand-in for the IDE platform's ModuleRootManager: a module's roots and SDK (no SDK here).
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;

public class ModuleRootManager {
  private static final ModuleRootManager INSTANCE = new ModuleRootManager();

  public static ModuleRootManager getInstance(Module module) {
    return INSTANCE;
  }

  public Sdk getSdk() {
    return null;
  }

  /** The module's content roots; the stand-in module has none. */
  public com.intellij.openapi.vfs.VirtualFile[] getContentRoots() {
    return new com.intellij.openapi.vfs.VirtualFile[0];
  }

  /** The module's content entries; the stand-in module has none. */
  public ContentEntry[] getContentEntries() {
    return new ContentEntry[0];
  }


  public ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(getContentEntries());
  }
}
