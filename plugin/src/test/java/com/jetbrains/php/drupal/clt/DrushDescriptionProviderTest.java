/*
 * Checks the Drush tool provider: a stored description gives back its path, and Drush's JSON
 * command list becomes commands with parameters.
 */
package com.jetbrains.php.drupal.clt;

import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Drush path a tool description stores is read back whole, spaces and all; no invoke text gives "". */
class DrushDescriptionProviderTest {
  @Test
  void storedPathIsReadBack() {
    DrushDescriptionProvider provider = new DrushDescriptionProvider();
    String path = "/opt/my drush/drush";
    // The stored description is built from the path itself; parseUserData must give back the same
    // path, space included.
    FrameworkConfigurationDescription stored = new FrameworkConfigurationDescription(provider.getFrameworkDescription(path), List.of());
    assertEquals(path, provider.parseUserData(stored));
    // With no invoke text the provider returns "" rather than null.
    stored.setInvokeText(null);
    assertEquals("", provider.parseUserData(stored));
  }

  @Test
  void listedCommandsKeepTheirArguments() {
    // cid is required with no default; bin is optional with the default "default".
    String json = "{\"commands\": [{\"name\": \"cache:get\", \"description\": \"Fetches a cached object\", \"definition\": {\"arguments\": {" +
                  "\"cid\": {\"is_required\": true, \"is_array\": false, \"default\": null}," +
                  "\"bin\": {\"is_required\": false, \"is_array\": false, \"default\": \"default\"}}}}]}";
    com.jetbrains.php.framework.data.FrameworkCommand command =
      DrushUtils.parseCommands(json, DrushUtils.getDrushFrameworkDescription("/opt/drush")).get(0);
    // A parameter without a default is built with the name only, and one with a default carries it
    // as the second argument.
    assertEquals(List.of(new com.jetbrains.php.framework.data.FrameworkCommand.Parameter("cid"),
                         new com.jetbrains.php.framework.data.FrameworkCommand.Parameter("bin", "default")), command.getParameters());
  }
}
