package com.intellij.symfony.new_.php.project.wizard;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class SymfonyProjectGeneratorHostTest {
  @Test
  void runsComposerCreateProjectWithTheComposerOnThePath(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/composer")), "no Composer");
    ExampleHost.openFile(Files.writeString(dir.resolve("a.php"), "<?php\n"));
    Project project = ExampleHost.project();
    SymfonyProjectGenerator generator = (SymfonyProjectGenerator)ExampleHost.create(
      "directoryProjectGenerator", SymfonyProjectGenerator.class.getName(), "", getClass().getClassLoader()).instanceOrFail();
    String printed = RunHostTest.printed(() -> {
      generator.generateProject(project, project.getBaseDir(), new SymfonyProjectGeneratorSettings(), ModuleManager.getInstance(project).getModules()[0]);
      java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.MINUTES);
      com.intellij.util.concurrency.AppExecutorUtil.awaitIdle();
      return String.join(" ", dir.toFile().list());
    });
    assertTrue(printed.contains("composer create-project") && !printed.contains("Cannot run program"), printed);
  }
}
