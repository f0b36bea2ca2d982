/*
 * Registers a project-level interpreter carrying remote SDK data in a temp-folder project. It then
 * asks the PhpCS configuration manager for that interpreter's configuration and checks it is a
 * remote one bound to the interpreter's id, that the same one comes back on a second request, and
 * that a null interpreter gets a local one.
 */
package com.jetbrains.php.remote.tools.quality;

import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.tools.quality.phpcs.PhpCSRemoteConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class QualityToolByInterpreterTest {
  @Test
  void aRemoteInterpreterGetsItsOwnCodeSnifferConfigurationFromTheRegisteredProvider(@TempDir Path dir) {
    HostProject project = new HostProject(dir);
    PhpInterpreter remote = new PhpInterpreter();
    remote.setName("remote php");
    // The remote SDK data is all that sets this interpreter apart from a plain one, so the remote
    // configuration type asserted below rests on it.
    remote.setSdkAdditionalData(new PhpRemoteSdkAdditionalData("/usr/bin/php"));
    remote.setIsProjectLevel(true);
    PhpInterpretersManagerImpl.getInstance(project).addInterpreter(remote);

    PhpCSConfigurationManager manager = PhpCSConfigurationManager.getInstance(project);
    PhpCSConfiguration configuration = manager.getOrCreateConfigurationByInterpreter(remote);
    assertInstanceOf(PhpCSRemoteConfiguration.class, configuration);
    assertEquals(remote.getId(), configuration.getInterpreterId());
    assertFalse(configuration.isLocal());
    // assertSame checks identity: a second request must return the configuration already made, not
    // build another.
    assertSame(configuration, manager.getOrCreateConfigurationByInterpreter(remote));
    assertTrue(manager.getOrCreateConfigurationByInterpreter(null).isLocal());
  }
}
