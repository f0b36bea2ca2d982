/*
 * Checks two statistics helpers: matching a PHP info debugger entry to a known debugger extension,
 * and parsing Composer version constraints into pairs of version and operator.
 */
package com.jetbrains.php.statistics;

import com.jetbrains.php.composer.statistics.ComposerPackageVersion;
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class S6DataRulesTest {
  @Test
  void debuggerOfPhpInfoIsMatchedByExactName() {
    assertSame(XdebugExtension.INSTANCE,
               PhpInterpreterDebugExtensionUsagesCollector.getDebuggerExtension(new PhpDebuggerInfo(XdebugExtension.INSTANCE.getName(), "3.3", null)));
    assertSame(ZendDebuggerExtension.INSTANCE,
               PhpInterpreterDebugExtensionUsagesCollector.getDebuggerExtension(new PhpDebuggerInfo("Zend Debugger", null, null)));
    // A trailing space is enough to miss, because the name must match exactly.
    assertNull(PhpInterpreterDebugExtensionUsagesCollector.getDebuggerExtension(new PhpDebuggerInfo("xdebug ", null, null)));
  }

  @Test
  void requiredVersionsKeepTheirOperators() {
    List<ComposerPackageVersion> versions = ComposerPackageVersionParser.parseAllVersions("^7.2 || ~8.0, >=8.1 <9");
    // Each entry is the version followed by its operator, so ^7.2 becomes 7.2^; the <9 bound has
    // no entry in the expected list.
    assertEquals(List.of("7.2^", "8.0~", "8.1>="), versions.stream().map(v -> v.getVersion() + v.getConstraint()).toList());
    // Both ends of a hyphen range carry the - operator.
    assertEquals(List.of("1.0-", "2.0-"),
                 ComposerPackageVersionParser.parseAllVersions("1.0 - 2.0").stream().map(v -> v.getVersion() + v.getConstraint()).toList());
    // A branch name such as dev-master yields no versions.
    assertTrue(ComposerPackageVersionParser.parseAllVersions("dev-master").isEmpty());
  }
}
