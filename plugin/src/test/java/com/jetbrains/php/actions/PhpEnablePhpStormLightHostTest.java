package com.jetbrains.php.actions;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PhpEnablePhpStormLightHostTest {
  @Test
  void theProjectFollowsTheBundledLightProfile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n");
    HostAction.perform("PhpEnablePhpStormLightInspectionProfileAction", file.toString(), null, getClass().getClassLoader());
    InspectionProfileImpl profile = ProjectInspectionProfileManager.getInstance(ExampleHost.project()).getCurrentProfile();
    assertEquals("PhpStorm Light", profile.getName());
    assertFalse(profile.isToolEnabled(HighlightDisplayKey.find("PhpConditionAlreadyCheckedInspection"), null));
  }
}
