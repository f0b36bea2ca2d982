/*
 * Tells the platform not to swap path macros into four file-path attributes of XML elements that
 * some PHPUnit settings loader can load. Other attributes, and elements no loader claims, keep
 * normal macro handling.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.application.PathMacroFilter;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

/**
 * Disables path macro expansion for the file path attributes of PHPUnit run configuration settings.
 */
public class PhpUnitPathMacroFilter extends PathMacroFilter {
  public boolean skipPathMacros(final Attribute attribute) {
    final Element parent = attribute.getParent();
    for (PhpUnitSettingsLoader phpUnitSettingsLoader : PhpUnitSettingsLoader.getInstances()) {
      // The first loader that claims the parent element's name decides; later loaders are not
      // consulted.
      if (phpUnitSettingsLoader.canLoad(parent.getName())) {
        return isFilePathAttribute(attribute.getName());
      }
    }
    return false;
  }

  private static boolean isFilePathAttribute(@Nullable String attributeName) {
    // Calling equals on the literals makes a null attribute name simply return false.
    return "bootstrap_file_path".equals(attributeName) ||
           "configuration_file_path".equals(attributeName) ||
           "custom_loader_path".equals(attributeName) ||
           "phpunit_phar_path".equals(attributeName);
  }
}
