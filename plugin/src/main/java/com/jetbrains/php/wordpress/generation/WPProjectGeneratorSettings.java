package com.jetbrains.php.wordpress.generation;

import com.jetbrains.php.wordpress.settings.WPDataService;

import org.jetbrains.annotations.NotNull;

/**
 * What the new-project form collected: the WordPress settings the new project starts with.
 */
public class WPProjectGeneratorSettings {
  private final WPDataService.State myWPState;

  public WPProjectGeneratorSettings(@NotNull WPDataService.State state) {
    myWPState = state;
  }

  @NotNull
  public WPDataService.State getWPState() {
    return myWPState;
  }
}
