/*
 * Checks that tag names are lower-cased and cut at the colon, so "X-Alert:Title" becomes
 * "x-alert".
 */
package com.jetbrains.php.blade.html;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeHtmlParsingTest {
  @Test
  void componentTagsMatchByLowerCaseNameBeforeTheColon() {
    BladeHtmlParsing parsing = new BladeHtmlParsing(null);
    assertEquals("x-alert", parsing.normalizeTagName("X-Alert:Title"));
    assertEquals("div", parsing.normalizeTagName("DIV"));
  }
}
