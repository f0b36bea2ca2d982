/*
 * Runs one Codeception template configuration through the coverage engine and then through the
 * coverage program runner. The engine must accept the configuration before it wraps it in a
 * coverage-enabled configuration, whose runner is the PHPUnit coverage runner. That runner and a
 * file provider then go into createCoverageSuite. The runner checks cover which executor id it
 * accepts and how it builds the coverage command-line arguments.
 */
package com.jetbrains.php.codeception.coverage;

import com.intellij.coverage.CoverageFileProvider;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.ide.plugins.HostProject;
import com.jetbrains.php.codeception.run.CodeceptionRunConfigurationProducer;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A coverage run of a Codeception configuration: the engine takes it and makes its suite, the runner runs it under Coverage only. */
class CodeceptionCoverageTest {
  @Test
  void coversCodeceptionConfigurations(@TempDir Path dir) {
    HostProject project = new HostProject(dir);
    RunConfigurationBase conf = (RunConfigurationBase)new CodeceptionRunConfigurationProducer().getConfigurationFactory()
      .createTemplateConfiguration(project);
    CodeceptionCoverageEngine engine = new CodeceptionCoverageEngine();
    assertTrue(engine.isApplicableTo(conf));
    CoverageEnabledConfiguration config = engine.createCoverageEnabledConfiguration(conf);
    assertInstanceOf(PhpUnitCoverageRunner.class, config.getCoverageRunner());
    // A minimal provider pointing at coverage.xml in the temporary folder; the test creates no
    // file there.
    CoverageFileProvider file = new CoverageFileProvider() {
      public String getCoverageDataFilePath() { return dir.resolve("coverage.xml").toString(); }
      public boolean ensureFileExists() { return false; }
    };
    CoverageSuite suite = engine.createCoverageSuite("suite", project, config.getCoverageRunner(), file, 1L, config);
    assertEquals("suite", suite.getPresentableName());

    CodeceptionCoverageProgramRunner runner = new CodeceptionCoverageProgramRunner();
    // Only the "Coverage" executor id is accepted for this configuration; the plain "Run" id is
    // refused.
    assertTrue(runner.canRun("Coverage", conf));
    assertFalse(runner.canRun("Run", conf));
    // With a path the arguments are --coverage-xml, the path, then --quiet; with null the path is
    // left out entirely rather than passed as an empty argument.
    assertEquals(List.of("--coverage-xml", "/tmp/c.xml", "--quiet"), runner.createCoverageArguments("/tmp/c.xml"));
    assertEquals(List.of("--coverage-xml", "--quiet"), runner.createCoverageArguments(null));
  }
}
