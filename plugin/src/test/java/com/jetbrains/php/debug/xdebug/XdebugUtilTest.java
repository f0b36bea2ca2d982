/*
 * Checks that XdebugUtil picks the options that turn the debugger off from the Xdebug generation
 * named in a PhpInfo, and gives none otherwise.
 */
package com.jetbrains.php.debug.xdebug;

import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XdebugUtilTest {
  /**
   * Builds a PhpInfo listing exactly one debugger with the given name and version.
   */
  private static PhpInfo infoWith(String debugger, String version) {
    PhpInfo info = new PhpInfo();
    info.setDebuggers(List.of(new PhpDebuggerInfo(debugger, version, null)));
    return info;
  }

  @Test
  void disableSettingsFollowTheXdebugGenerationInThePhpInfo() {
    assertEquals(List.of("-dxdebug.mode=off"), XdebugUtil.getXDebugVersion(infoWith("Xdebug", "3.2.1")).getDisableSettings());
    // A lower-case "xdebug" is still recognised, and a 2.x version gets the older remote_enable
    // switch instead of mode=off.
    assertEquals(List.of("-dxdebug.remote_enable=0"), XdebugUtil.getXDebugVersion(infoWith("xdebug", "2.9.8")).getDisableSettings());
    assertTrue(XdebugUtil.getXDebugVersion(infoWith("Zend Debugger", "9.0")).getDisableSettings().isEmpty());
    // A debugger other than Xdebug, or no PhpInfo at all, gives an empty list rather than an
    // error.
    assertTrue(XdebugUtil.getXDebugVersion(null).getDisableSettings().isEmpty());
  }
}
