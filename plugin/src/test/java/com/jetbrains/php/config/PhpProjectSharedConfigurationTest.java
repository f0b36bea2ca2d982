/*
 * Exercises the PHP language level of a project in three ways. It checks how the shared
 * configuration turns its stored version string into a level, and how a level gathers features
 * through its chain of base levels. It also checks how version text is parsed and how levels
 * compare. The configuration is filled through loadState and read back through getState, whose
 * persisted form is the version string itself.
 */
package com.jetbrains.php.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PhpProjectSharedConfigurationTest {
  @Test
  void storedVersionStringSetsTheProjectLevel() {
    PhpProjectSharedConfiguration configuration = new PhpProjectSharedConfiguration();
    // Before any state is loaded the level is PhpLanguageLevel.DEFAULT.
    assertEquals(PhpLanguageLevel.DEFAULT, configuration.getLanguageLevel());

    PhpProjectSharedConfiguration.State state = new PhpProjectSharedConfiguration.State();
    state.setSerializedLanguageLevel("7.4");
    configuration.loadState(state);
    assertEquals(PhpLanguageLevel.PHP740, configuration.getLanguageLevel());
    // getState hands back the string as it was stored, not a rewritten form.
    assertEquals("7.4", configuration.getState().getSerializedLanguageLevel());

    // a version string no level has falls back to the default level
    state.setSerializedLanguageLevel("7.4.0");
    // loadState is not called again, yet the level changes: the configuration keeps the very state
    // object it was given and derives the level from its string when asked.
    assertEquals(PhpLanguageLevel.DEFAULT, configuration.getLanguageLevel());
  }

  @Test
  void levelsInheritFeaturesAlongTheirBaseChainOnly() {
    // 5.5 and later name the level before them as base, so 8.0 has the 5.4 traits
    assertTrue(PhpLanguageLevel.PHP800.hasFeature(PhpLanguageFeature.TRAITS));
    // Union types start at 8.0, so 7.4 lacks them even though 8.0 reaches 7.4 through its base
    // chain.
    assertTrue(PhpLanguageLevel.PHP800.hasFeature(PhpLanguageFeature.UNION_TYPES));
    assertFalse(PhpLanguageLevel.PHP740.hasFeature(PhpLanguageFeature.UNION_TYPES));
    // 5.4 has no base, so what only 5.3 lists is not carried on
    assertTrue(PhpLanguageLevel.PHP530.hasFeature(PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE));
    assertFalse(PhpLanguageLevel.PHP540.hasFeature(PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE));
    // 8.5 reaches 5.4 along its chain but never 5.3, so the feature stays off.
    assertFalse(PhpLanguageLevel.PHP850.hasFeature(PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE));
  }

  @Test
  void parseReadsMajorAndMinorAndComparesInDeclarationOrder() {
    // Only major and minor are read: "8.1.3" gives 8.1 and the patch part is dropped.
    assertEquals(PhpLanguageLevel.PHP810, PhpLanguageLevel.parse("8.1.3"));
    assertEquals(PhpLanguageLevel.PHP540, PhpLanguageLevel.parse("5.4"));
    // A bare major version gives null, as does a version that names no level, such as "9.0".
    assertNull(PhpLanguageLevel.parse("8"));
    assertNull(PhpLanguageLevel.parse("9.0"));
    // isAtLeast counts equality as a match, while isLessThan is strict; both follow declaration
    // order.
    assertTrue(PhpLanguageLevel.PHP810.isAtLeast(PhpLanguageLevel.PHP810));
    assertTrue(PhpLanguageLevel.PHP710.isLessThan(PhpLanguageLevel.PHP720));
    assertFalse(PhpLanguageLevel.PHP720.isLessThan(PhpLanguageLevel.PHP720));
    // The presentable name shows major and minor only.
    assertEquals("PHP 8.1", PhpLanguageLevel.PHP810.getPresentableName());
  }
}
