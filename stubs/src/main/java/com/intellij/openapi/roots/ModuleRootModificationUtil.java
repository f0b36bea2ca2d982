// Stand-in for the IDE platform's ModuleRootModificationUtil: edits a module's roots through a modifiable model.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.util.Consumer;

public final class ModuleRootModificationUtil {
  private ModuleRootModificationUtil() {
  }

  /** The host has no module model here: nothing is changed. */
  public static void updateModel(Module module, Consumer<? super ModifiableRootModel> task) {
  }
}
