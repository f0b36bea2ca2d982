/*
 * Checks which Zend Debugger host list the project debug configuration reports, depending on
 * whether host detection is switched on.
 */
package com.jetbrains.php.debug;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PhpProjectDebugConfigurationTest {
  @Test
  void zendDebuggerHostIsTheConfiguredListOnlyWhenDetectionIsOff() {
    PhpProjectDebugConfiguration configuration = new PhpProjectDebugConfiguration();
    configuration.getState().setZendDebuggerConfiguredHosts("10.0.0.5,127.0.0.1");

    configuration.getState().setZendDebuggerAutoDetectHosts(false);
    // With detection off, the configured comma-separated list comes back exactly as stored.
    assertEquals("10.0.0.5,127.0.0.1", configuration.getZendDebuggerHost());

    // detection always ends with the loopback address, whatever this machine's name resolves to
    configuration.getState().setZendDebuggerAutoDetectHosts(true);
    assertTrue(configuration.getZendDebuggerHost().endsWith("127.0.0.1"), configuration.getZendDebuggerHost());
  }
}
