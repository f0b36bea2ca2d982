/*
 * Checks that a new SmartyConfiguration starts with "{" and "}" delimiters and with Smarty 3
 * whitespace on. It then checks that loadState makes the given State object the live state instead
 * of copying it.
 */
package com.jetbrains.smarty.config;

import com.intellij.openapi.util.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SmartyConfigurationTest {
  @Test
  void loadedStateReplacesTheDefaultsAndDelimiterWritesGoToIt() {
    SmartyConfiguration configuration = new SmartyConfiguration();
    assertEquals(Pair.create("{", "}"), configuration.getSmartyDelimiters());
    assertTrue(configuration.getState().isSmarty3Whitespaces());

    SmartyConfiguration.State stored = new SmartyConfiguration.State();
    stored.setLeftSmartyDelimiter("{{");
    stored.setRightSmartyDelimiter("}}");
    stored.setSmarty3Whitespaces(false);
    configuration.loadState(stored);
    assertEquals(Pair.create("{{", "}}"), configuration.getSmartyDelimiters());
    assertFalse(configuration.getState().isSmarty3Whitespaces());

    configuration.setSmartyDelimiters(Pair.create("<%", "%>"));
    // The new delimiters are read back from the loaded object itself.
    assertEquals("<%", stored.getLeftSmartyDelimiter());
    assertEquals("%>", stored.getRightSmartyDelimiter());
  }
}
