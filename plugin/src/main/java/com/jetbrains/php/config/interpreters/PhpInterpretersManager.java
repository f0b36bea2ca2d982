package com.jetbrains.php.config.interpreters;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and replaces the project's interpreters. Lookups accept a null name or id and return null
 * when nothing matches.
 */
public interface PhpInterpretersManager {
  /** The application-level manager (the one of the default project). */
  static PhpInterpretersManager getInstance() {
    return PhpInterpretersManagerImpl.getInstance(null);
  }

  @NotNull
  List<PhpInterpreter> getInterpreters();

  void setInterpreters(@NotNull List<PhpInterpreter> interpreters);

  void addInterpreter(@NotNull PhpInterpreter interpreter);

  /** Tells the listener about interpreter list changes while the project is open. */
  void addListener(@NotNull com.intellij.openapi.project.Project project, @NotNull PhpInterpretersStateListener listener);

  @Nullable
  PhpInterpreter findInterpreter(@Nullable String name);

  @Nullable
  PhpInterpreter findInterpreterById(@Nullable String interpreterId);

  @Nullable
  PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId);

  @Nullable
  String findInterpreterId(@Nullable String name);

  @Nullable
  String findInterpreterName(@Nullable String interpreterId);
}
