package com.jetbrains.php.joomla.generation;

import com.jetbrains.php.joomla.settings.JoomlaDataService;

/**
 * What the new-project wizard collected: the Joomla! settings to store in the new project.
 */
public class JoomlaProjectGeneratorSettings {
  private final JoomlaDataService.State myJoomlaState;

  public JoomlaProjectGeneratorSettings(JoomlaDataService.State joomlaState) {
    myJoomlaState = joomlaState;
  }

  public JoomlaDataService.State getJoomlaState() {
    return myJoomlaState;
  }
}
