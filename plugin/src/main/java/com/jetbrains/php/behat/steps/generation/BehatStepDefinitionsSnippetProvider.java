package com.jetbrains.php.behat.steps.generation;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

/**
 * Writes the PHP method text of a new step definition for a step that has none.
 */
public interface BehatStepDefinitionsSnippetProvider {
  /**
   * @param occupiedMethodNames lower-cased names of the methods the context class already has
   */
  String makeSnippet(@NotNull GherkinStep step,
                     @NotNull String stepKeyword,
                     @NotNull String stepName,
                     @Nullable BehatMultilineArgument multilineArgName,
                     @NotNull Set<String> occupiedMethodNames);
}
