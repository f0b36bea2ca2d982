// Stand-in for the IDE platform's PlatformDataKeys: data keys of the platform UI.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import com.intellij.ide.TreeExpander;

public class PlatformDataKeys extends PlatformCoreDataKeys {
  public static final DataKey<com.intellij.ide.CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
  public static final DataKey<com.intellij.ide.DeleteProvider> DELETE_ELEMENT_PROVIDER = DataKey.create("deleteElementProvider");
  public static final DataKey<TreeExpander> TREE_EXPANDER = DataKey.create("treeExpander");

  /**
   * PROJECT and NAVIGATABLE are new objects here, while the platform reuses the CommonDataKeys
   * ones.
   */
  public static final DataKey<Project> PROJECT = DataKey.create("project");
  public static final DataKey<com.intellij.openapi.editor.Editor> EDITOR = CommonDataKeys.EDITOR;
  public static final DataKey<com.intellij.pom.Navigatable> NAVIGATABLE = DataKey.create("Navigatable");
}
