/*
 * Persists a single project-level choice, the external formatter, into php-tools.xml through the
 * platform's state mechanism. The platform calls getState to save and loadState to restore, and
 * the getter and setter work on that same held State object. getExternalFormatter turns a missing
 * value into NO, so callers never have to handle null.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Which external tool, if any, the project's "Reformat Code" hands PHP files to.
 */
@State(name = "QualityToolsExternalFormatter", storages = @Storage("php-tools.xml"))
public final class QualityToolsExternalFormatterConfiguration implements PersistentStateComponent<QualityToolsExternalFormatterConfiguration.State> {
  /**
   * Each constant carries its display text, and toString returns that text, so any UI that prints
   * a constant shows this label rather than the constant name.
   */
  public enum ExternalFormatter {
    NO("None"),
    PHP_CS_FIXER("PHP CS Fixer"),
    PHP_CBF("PHP Code Beautifier and Fixer"),
    LARAVEL_PINT("Laravel Pint");

    private final String myPresentableName;

    ExternalFormatter(String presentableName) {
      myPresentableName = presentableName;
    }

    @Override
    public String toString() {
      return myPresentableName;
    }
  }

  public static final class State {
    /**
     * A public mutable field, so the XML serializer can read and write it. It stays NO when
     * nothing has been stored.
     */
    public ExternalFormatter externalFormatter = ExternalFormatter.NO;
  }

  private State myState = new State();

  public static QualityToolsExternalFormatterConfiguration getInstance(@NotNull Project project) {
    return project.getService(QualityToolsExternalFormatterConfiguration.class);
  }

  public @NotNull ExternalFormatter getExternalFormatter() {
    // A null here, for example one set directly on a loaded State, still reads as NO.
    return myState.externalFormatter == null ? ExternalFormatter.NO : myState.externalFormatter;
  }

  public void setExternalFormatter(@NotNull ExternalFormatter formatter) {
    myState.externalFormatter = formatter;
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded object replaces the held one rather than being copied into it, so a State taken
    // earlier from getState is no longer the live one.
    myState = state;
  }
}
