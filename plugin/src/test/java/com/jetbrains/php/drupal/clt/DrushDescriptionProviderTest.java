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
    FrameworkConfigurationDescription stored = new FrameworkConfigurationDescription(provider.getFrameworkDescription(path), List.of());
    assertEquals(path, provider.parseUserData(stored));
    stored.setInvokeText(null);
    assertEquals("", provider.parseUserData(stored));
  }
}
