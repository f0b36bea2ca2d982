package com.jetbrains.php;

import com.intellij.ide.plugins.HostProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PhpIndexTest {
  @Test
  void findsClassesAndFunctionsOfTheProjectFiles(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("a.php"), "<?php\nclass A {}\nfunction f() {}\n");
    HostProject project = new HostProject(dir);
    project.open(dir);
    PhpIndex index = PhpIndex.getInstance(project);
    assertEquals(1, index.getClassesByFQN("\\A").size());
    assertEquals(1, index.getFunctionsByFQN("\\f").size());
  }

  @Test
  void forgetsWhatTheProjectNoLongerHolds(@TempDir Path dir) throws Exception {
    Path first = Files.createDirectory(dir.resolve("first"));
    Path second = Files.createDirectory(dir.resolve("second"));
    Files.writeString(first.resolve("a.php"), "<?php\nclass A {}\n");
    Files.writeString(second.resolve("b.php"), "<?php\nclass B {}\n");
    HostProject project = new HostProject(dir);
    project.open(first);
    PhpIndex index = PhpIndex.getInstance(project);
    assertEquals(1, index.getClassesByFQN("\\A").size());
    assertTrue(index.getClassesByFQN("\\B").isEmpty());
    project.open(second);
    assertTrue(index.getClassesByFQN("\\A").isEmpty());
    assertEquals(1, index.getClassesByFQN("\\B").size());
  }
}
