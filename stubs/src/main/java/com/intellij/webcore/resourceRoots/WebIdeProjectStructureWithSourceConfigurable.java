// Stand-in for the IDE platform's project-structure settings page of a web IDE module; nothing is drawn. It edits a
// modifiable model of the module's roots; apply commits it.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;

public class WebIdeProjectStructureWithSourceConfigurable implements Configurable {
  private final ModifiableRootModel myModel;
  private final Module myModule;

  public WebIdeProjectStructureWithSourceConfigurable(Module module) {
    myModule = module;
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
    return !folders(myModel.getContentEntries()).equals(folders(ModuleRootManager.getInstance(myModule).getContentEntries()));
  }

  @Override
  public void apply() {
    myModel.commit();
  }

  /** Each entry's root, source folders and excluded folders. */
  private static java.util.List<String> folders(com.intellij.openapi.roots.ContentEntry[] entries) {
    java.util.List<String> urls = new java.util.ArrayList<>();
    for (com.intellij.openapi.roots.ContentEntry entry : entries) {
      urls.add(entry.getUrl());
      for (com.intellij.openapi.roots.SourceFolder folder : entry.getSourceFolders()) urls.add(folder.getUrl() + " " + folder.getPackagePrefix());
      urls.addAll(entry.getExcludeFolderUrls());
    }
    return urls;
  }
}
