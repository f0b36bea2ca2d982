/*
 * Checks the shell script that builds and installs Xdebug from a downloaded archive. Paths come
 * from the interpreter, extension directory and php.ini given to XdebugDownloader, plus the
 * archive path.
 */
package com.jetbrains.php.debug.xdebug.install;

import com.intellij.util.system.OS;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class XdebugUtilsTest {
  @Test
  void installationScriptBuildsWithTheInterpretersPhpConfigAndLoadsTheExtension() {
    XdebugDownloader downloader = new XdebugDownloader("/opt/php/bin/php", "/opt/php/lib/extensions", "/opt/php/etc/php.ini");
    // The archive path ends in ".tgz"; the script works in the directory of the same name without
    // that suffix.
    String script = XdebugUtilsKt.getInstallationScript(downloader, Path.of("/tmp/xdebug-3.3.0.tgz"));

    assertTrue(script.startsWith("#!/bin/sh"), script);
    // the archive unpacks into the directory of the same name
    assertTrue(script.contains("cd \"/tmp/xdebug-3.3.0\""), script);
    // php-config stands beside the php executable
    assertTrue(script.contains("--with-php-config=/opt/php/bin/php-config"), script);
    // The configure flag "--enable-xdebug" is expected only when the tests run on Linux and must
    // be absent elsewhere.
    assertEquals(OS.CURRENT == OS.Linux, script.contains("--enable-xdebug"), script);
    // The zend_extension line joins the extension directory with xdebug.so.
    assertTrue(script.contains("ZEND_EXTENSION='zend_extension=/opt/php/lib/extensions/xdebug.so'"), script);
    // The script targets the php.ini given to the downloader.
    assertTrue(script.contains("FILE=\"/opt/php/etc/php.ini\""), script);
  }
}
