package com.jetbrains.php;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP options of the editor appearance settings, kept for the whole application; the editor
 * appearance page edits the public fields directly.
 */
@State(name = "PhpEditorOptions", storages = @Storage("editor.xml"))
public class PhpEditorOptions implements PersistentStateComponent<PhpEditorOptions> {
  /**
   * Draw a separator line between the classes and namespaces of a file.
   */
  public boolean SHOW_CLASS_SEPARATORS = false;
  /**
   * Highlight the background of PHP code in files of other languages (templates) even when the
   * colour scheme gives it no background.
   */
  public boolean ALWAYS_ENABLE_PHP_CODE_BACKGROUND_HIGHLIGHTING = false;

  public static @NotNull PhpEditorOptions getInstance() {
    return ServiceManager.getService(PhpEditorOptions.class);
  }

  @Override
  public @NotNull PhpEditorOptions getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpEditorOptions state) {
    SHOW_CLASS_SEPARATORS = state.SHOW_CLASS_SEPARATORS;
    ALWAYS_ENABLE_PHP_CODE_BACKGROUND_HIGHLIGHTING = state.ALWAYS_ENABLE_PHP_CODE_BACKGROUND_HIGHLIGHTING;
  }
}
