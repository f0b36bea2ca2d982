/*
 * Project-level persistent setting holding the chosen PHP language level and whether to suggest
 * changing the default level, stored in php.xml through the PersistentStateComponent mechanism.
 * The platform reads the State bean through getState when saving and passes a deserialized one to
 * loadState; PhpLanguageLevel.current reaches the level through getLanguageLevel. The listener
 * interface declares message-bus topics for general setting changes and language-level changes.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpProjectSharedConfiguration", storages = @Storage("php.xml"))
public class PhpProjectSharedConfiguration implements PersistentStateComponent<PhpProjectSharedConfiguration.State> {

  public static class State {
    /**
     * A fresh State, used until loadState replaces it, holds DEFAULT.
     */
    private @NotNull PhpLanguageLevel myLanguageLevel = PhpLanguageLevel.DEFAULT;
    private boolean mySuggestChangeDefaultLanguageLevel = true;

    /**
     * Transient so the serializer skips the enum property; the level is written only through the
     * php_language_level attribute below.
     */
    @Transient
    public @NotNull PhpLanguageLevel getLanguageLevel() {
      return myLanguageLevel;
    }

    public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
      myLanguageLevel = languageLevel;
    }

    public boolean isSuggestChangeDefaultLanguageLevel() {
      return mySuggestChangeDefaultLanguageLevel;
    }

    public void setSuggestChangeDefaultLanguageLevel(boolean suggestChangeDefaultLanguageLevel) {
      mySuggestChangeDefaultLanguageLevel = suggestChangeDefaultLanguageLevel;
    }

    @Attribute("php_language_level")
    public @NotNull String getSerializedLanguageLevel() {
      // Stores the version string, for example "7.4" for PHP740; the matching setter reads it back
      // through from, so an unrecognized stored string loads as DEFAULT.
      return myLanguageLevel.getVersionString();
    }

    public void setSerializedLanguageLevel(@NotNull String versionString) {
      myLanguageLevel = PhpLanguageLevel.from(versionString);
    }
  }

  public interface StateChangedListener {
    Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);
    Topic<StateChangedListener> LANGUAGE_LEVEL_CHANGED_TOPIC = Topic.create("languageLevelChanged", StateChangedListener.class);

    /**
     * Called when any setting has changed.
     */
    void stateChanged();

    /**
     * Called when the PHP version of a project has changed.
     *
     * @param newLanguageLevel new language level
     */
    @SuppressWarnings("unused")
    default void languageLevelChanged(PhpLanguageLevel newLanguageLevel) {
      // By default a language-level change reaches implementors as a plain stateChanged call, so
      // listeners need only implement stateChanged.
      stateChanged();
    }
  }

  private State myState = new State();

  public PhpLanguageLevel getLanguageLevel() {
    State state = getState();
    // Guards against a null state, falling back to DEFAULT.
    return state != null ? state.getLanguageLevel() : PhpLanguageLevel.DEFAULT;
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Replaces the whole State object rather than copying its fields.
    myState = state;
  }
}
