/*
 * Declares a library type of kind "php" with empty properties that users can't create or edit. It
 * gives no create action name, no new-library dialog, no properties editor and no icon, and it is
 * offered only for modules with web features.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.DummyLibraryProperties;
import com.intellij.openapi.roots.libraries.LibraryType;
import com.intellij.openapi.roots.libraries.NewLibraryConfiguration;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.openapi.roots.libraries.ui.LibraryEditorComponent;
import com.intellij.openapi.roots.libraries.ui.LibraryPropertiesEditor;
import com.intellij.openapi.roots.ui.configuration.FacetsProvider;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider of the fake "PHP" library.
 */
public class PhpLibraryType extends LibraryType<DummyLibraryProperties> {
  /**
   * The kind id is "php"; default properties are the shared dummy instance because there is
   * nothing to configure.
   */
  public static final PersistentLibraryKind<DummyLibraryProperties> LIBRARY_KIND
    = new PersistentLibraryKind<>("php") {
    @NotNull
    @Override
    public DummyLibraryProperties createDefaultProperties() {
      return DummyLibraryProperties.INSTANCE;
    }
  };

  protected PhpLibraryType() {
    super(LIBRARY_KIND);
  }

  /**
   * Looks up the registered instance among the LibraryType extensions.
   */
  public static PhpLibraryType getInstance() {
    return EP_NAME.findExtension(PhpLibraryType.class);
  }

  @Override
  public @Nullable String getCreateActionName() {
    // A null action name means no create action is offered for this type.
    return null;
  }

  @Override
  public @Nullable NewLibraryConfiguration createNewLibrary(@NotNull JComponent parentComponent,
                                                            @Nullable VirtualFile contextDirectory,
                                                            @NotNull Project project) {
    return null;
  }

  @Override
  public @Nullable LibraryPropertiesEditor createPropertiesEditor(@NotNull LibraryEditorComponent<DummyLibraryProperties> editorComponent) {
    return null;
  }

  @Override
  public @Nullable Icon getIcon(@Nullable DummyLibraryProperties properties) {
    return null;
  }

  /**
   * Suitable only for modules with web features.
   */
  public boolean isSuitableModule(@NotNull Module module, @NotNull FacetsProvider facetsProvider) {
    // Decided from the module type alone, through ModuleTypeWithWebFeatures.isAvailable.
    return ModuleTypeWithWebFeatures.isAvailable(module);
  }
}
