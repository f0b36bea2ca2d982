/*
 * Makes the platform skip path-macro substitution for the tool_path attribute on elements the
 * PhpCS configuration provider can load. Other attributes are not skipped, and nothing is skipped
 * when no provider instance exists.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.application.PathMacroFilter;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationProvider;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

public class QualityToolPathMacroFilter extends PathMacroFilter {
  @Override
  public boolean skipPathMacros(Attribute attribute) {
    final Element parent = attribute.getParent();
    final PhpCSConfigurationProvider provider = PhpCSConfigurationProvider.getInstances();
    if (provider != null && provider.canLoad(parent.getName())) {
      return isFilePathAttribute(attribute.getName());
    }
    return false;
  }

  private static boolean isFilePathAttribute(@Nullable String attributeName) {
    return "tool_path".equals(attributeName);
  }
}
