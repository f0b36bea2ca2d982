// Stand-in for the IDE platform's project-structure settings page of a web IDE module; nothing is drawn.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;

public class WebIdeProjectStructureWithSourceConfigurable implements Configurable {
  private final ModifiableRootModel myModel;

  public WebIdeProjectStructureWithSourceConfigurable(Module module) {
    myModel = ModuleRootManager.getInstance(module).getModifiableModel();
  }

  public ModifiableRootModel getModifiableModel() {
    return myModel;
  }

  public void repaint() {
  }

  @Override
  public String getDisplayName() {
    return "Directories";
  }

  @Override
  public javax.swing.JComponent createComponent() {
    return null;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
