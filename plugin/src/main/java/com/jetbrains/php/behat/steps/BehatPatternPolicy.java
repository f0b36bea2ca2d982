package com.jetbrains.php.behat.steps;

import org.jetbrains.annotations.NotNull;

/**
 * One way to write a Behat step pattern (a delimited regex, or turnip text with ":placeholders");
 * BehatPatternExtractor uses the first policy that accepts a pattern to turn it into a regex.
 */
public interface BehatPatternPolicy {
  boolean isApplicable(@NotNull String regex);

  @NotNull
  String process(@NotNull String regex);
}
