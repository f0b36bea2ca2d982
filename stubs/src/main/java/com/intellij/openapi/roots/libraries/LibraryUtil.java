// Stand-in for the IDE platform's LibraryUtil: looks libraries up by module and by file (the stand-in modules hold none).
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.VirtualFile;

public final class LibraryUtil {
  private LibraryUtil() {
  }

  public static Library findLibrary(Module module, String name) {
    return ModuleRootManager.getInstance(module).getModifiableModel().getModuleLibraryTable().getLibraryByName(name);
  }

  public static OrderEntry findLibraryEntry(VirtualFile file, Project project) {
    return null;
  }
}
