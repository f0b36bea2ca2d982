package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the shared (i.e. to be committed in the version control system) options for a PHP project.
 * <p/>
 * <i>Note: this class participates in state loading procedure and breaking it might result in inability to load the project correctly</i>
 */
@com.intellij.openapi.components.State(
  name = "PhpProjectSharedConfiguration",
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)
  }
)
public class PhpProjectSharedConfiguration implements PersistentStateComponent<PhpProjectSharedConfiguration.State> {
  // getState hands out this live instance and loadState replaces it wholesale, so a State obtained
  // before a reload no longer reflects the stored options.
  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    this.myState = state;
  }

  public static class State {
    @NotNull
    private PhpLanguageLevel myLanguageLevel = PhpLanguageLevel.DEFAULT;

    /**
     * Transient: the level reaches the XML only as the "php_language_level" version string below,
     * so the stored form is the version text rather than the enum.
     */
    @Transient
    @NotNull
    public PhpLanguageLevel getLanguageLevel() {
      return myLanguageLevel;
    }

    public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
      myLanguageLevel = languageLevel;
    }

    @Attribute("php_language_level")
    @NotNull
    public String getSerializedLanguageLevel() {
      return myLanguageLevel.getVersionString();
    }

    /**
     * Called by the serializer on load; it must read exactly what getSerializedLanguageLevel
     * writes.
     */
    public void setSerializedLanguageLevel(@NotNull String versionString) {
      myLanguageLevel = PhpLanguageLevel.parse(versionString);
    }
  }
}
