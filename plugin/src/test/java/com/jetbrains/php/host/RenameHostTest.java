package com.jetbrains.php.host;

import com.intellij.ide.plugins.HostRename;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenameHostTest {
  @Test
  void renamesTheOverridingMethodsAndTheOldStyleConstructorAlong(@TempDir Path dir) throws Exception {
    String methods = "<?php\nclass C { public function run() { return 1; } }\nclass P extends C { public function run() { return parent::run(); } }\n(new P())->run();\n";
    Path a = Files.writeString(dir.resolve("a.php"), methods);
    String renamed = HostRename.rename(a.toString(), methods.indexOf("run"), "go");
    assertTrue(renamed.contains("class C { public function go()") && renamed.contains("class P extends C { public function go() { return parent::go(); } }")
               && renamed.contains("(new P())->go();"), renamed);

    Path b = Files.writeString(dir.resolve("b.php"), "<?php\nclass Old { function Old() {} }\n$o = new Old();\n");
    assertTrue(HostRename.rename(b.toString(), 13, "Fresh").contains("class Fresh { function Fresh() {} }\n$o = new Fresh();"));
  }

  @Test
  void renamesAClassInItsDocTypesAndRefusesAnInvalidName(@TempDir Path dir) throws Exception {
    String text = "<?php\nclass Point {}\n/** @var Point */\n$p = new Point();\n";
    Path a = Files.writeString(dir.resolve("a.php"), text);
    assertTrue(HostRename.rename(a.toString(), text.indexOf("Point"), "Dot").contains("/** @var Dot */\n$p = new Dot();"));
    Path b = Files.writeString(dir.resolve("b.php"), "<?php\n$p = 1;\n");
    String refused = assertThrows(IllegalArgumentException.class, () -> HostRename.rename(b.toString(), 8, "1p")).getMessage();
    assertEquals("'1p' is not a valid name for the variable", refused);
  }
}
