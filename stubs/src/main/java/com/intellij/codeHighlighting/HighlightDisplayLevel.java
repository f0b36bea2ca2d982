// Stand-in for the IDE platform's HighlightDisplayLevel: how an inspection's problems are shown, tied to a severity.
package com.intellij.codeHighlighting;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each level registers under its severity's name when built; find returns the first one made for a
 * name, null for unknown or null.
 */
public class HighlightDisplayLevel {
  private static final Map<String, HighlightDisplayLevel> ourLevels = new LinkedHashMap<>();

  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel(HighlightSeverity.ERROR);
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel(HighlightSeverity.WARNING);
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel(HighlightSeverity.WEAK_WARNING);
  public static final HighlightDisplayLevel DO_NOT_SHOW = new HighlightDisplayLevel(HighlightSeverity.INFORMATION);

  private final HighlightSeverity mySeverity;

  public HighlightDisplayLevel(@NotNull HighlightSeverity severity) {
    mySeverity = severity;
    ourLevels.putIfAbsent(severity.myName, this);
  }

  public static @Nullable HighlightDisplayLevel find(@Nullable String name) {
    return name == null ? null : ourLevels.get(name);
  }

  public static @Nullable HighlightDisplayLevel find(@Nullable HighlightSeverity severity) {
    return severity == null ? null : find(severity.myName);
  }

  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public @NotNull String getName() {
    return mySeverity.myName;
  }

  @Override
  public String toString() {
    return mySeverity.toString();
  }
}
