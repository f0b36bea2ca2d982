/*
 * Stops the Behat executable and configuration-file path attributes of behat_by_interpreter
 * elements from being turned into path macros; every other attribute returns false.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.application.PathMacroFilter;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class BehatPathMacroFilter extends PathMacroFilter {

  @Override
  public boolean skipPathMacros(@NotNull final Attribute attribute) {
    final Element parent = attribute.getParent();
    if ("behat_by_interpreter".equals(parent.getName())) {
      final String attributeName = attribute.getName();
      return ("behat_path".equals(attributeName) || "configuration_file_path".equals(attributeName));
    }

    return false;
  }
}
