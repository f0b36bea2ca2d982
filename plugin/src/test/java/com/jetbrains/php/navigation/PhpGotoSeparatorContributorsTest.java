/*
 * Loads the plugin's registered extensions through ExampleHost and keeps the GotoClassContributor
 * instances from the com.jetbrains.php.navigation package, keyed by simple class name. The test
 * then checks the qualified name separator of four of them. It also checks that none of the four
 * returns any names.
 */
package com.jetbrains.php.navigation;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.navigation.GotoClassContributor;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpGotoSeparatorContributorsTest {
  @Test
  void registeredContributorsGiveTheQualifiedNameSeparatorsOfPhpAndNoItems() throws Exception {
    // The package prefix is cut from each class name to form the key. Collectors.toMap would throw
    // if two of the kept extensions shared a class name.
    Map<String, GotoClassContributor> contributors = ExampleHost.loadAll(getClass().getClassLoader()).stream()
      .filter(l -> l.instance() instanceof GotoClassContributor && l.className().startsWith("com.jetbrains.php.navigation."))
      .collect(Collectors.toMap(l -> l.className().substring("com.jetbrains.php.navigation.".length()),
                                l -> (GotoClassContributor)l.instance()));
    assertEquals("/", contributors.get("PhpGotoClassSlashContributor").getQualifiedNameSeparator());
    assertEquals("/", contributors.get("PhpGoToSymbolSlashContributor").getQualifiedNameSeparator());
    assertEquals("::", contributors.get("PhpGoToSymbolQualifiedStaticMethodContributor").getQualifiedNameSeparator());
    assertEquals("->", contributors.get("PhpGoToSymbolQualifiedNonStaticMethodContributor").getQualifiedNameSeparator());
    for (String name : new String[]{"PhpGotoClassSlashContributor", "PhpGoToSymbolSlashContributor",
      "PhpGoToSymbolQualifiedStaticMethodContributor", "PhpGoToSymbolQualifiedNonStaticMethodContributor"}) {
      // getNames(null, true) must return an empty array for each of these contributors.
      assertEquals(0, contributors.get(name).getNames(null, true).length);
    }
  }
}
