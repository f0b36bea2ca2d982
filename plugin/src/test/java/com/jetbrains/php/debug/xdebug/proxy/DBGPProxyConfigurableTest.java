/*
 * Checks the proxy settings validation: with the last argument false, an empty key and host pass,
 * but a port must always parse.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.options.ConfigurationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DBGPProxyConfigurableTest {
  @Test
  void strictValidationWantsKeyAndHostAndEveryValidationAValidPort() {
    // Without strict checking, empty key and host are accepted as long as the port is numeric.
    assertDoesNotThrow(() -> DBGPProxyConfigurable.validate("", "", "9001", false));
    // In strict mode a key of only whitespace counts as missing.
    assertThrows(ConfigurationException.class, () -> DBGPProxyConfigurable.validate(" ", "proxy.local", "9001", true));
    assertThrows(ConfigurationException.class, () -> DBGPProxyConfigurable.validate("IDE", "", "9001", true));
    // A port that is not a number fails even without strict checking.
    assertThrows(ConfigurationException.class, () -> DBGPProxyConfigurable.validate("IDE", "proxy.local", "port", false));
    assertDoesNotThrow(() -> DBGPProxyConfigurable.validate("IDE", "proxy.local", "9001", true));
  }
}
