// Stand-in for the IDE platform's OrderEntryUtil: lookups over a module's dependencies.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.libraries.Library;

import java.util.List;

public final class OrderEntryUtil {
  /** The libraries kept at the module's own level. */
  public static List<Library> getModuleLibraries(ModuleRootManager rootManager) {
    ModifiableRootModel model = rootManager.getModifiableModel();
    List<Library> libraries = List.of(model.getModuleLibraryTable().getLibraries());
    model.dispose();
    return libraries;
  }
}
