package com.jetbrains.php.drupal.generation;

import com.jetbrains.php.drupal.settings.DrupalDataService;

/**
 * What the new-project wizard collected: the Drupal settings to store in the new project.
 */
public class DrupalProjectGeneratorSettings {
  private final DrupalDataService.State myDrupalState;

  public DrupalProjectGeneratorSettings(DrupalDataService.State drupalState) {
    myDrupalState = drupalState;
  }

  public DrupalDataService.State getDrupalState() {
    return myDrupalState;
  }
}
