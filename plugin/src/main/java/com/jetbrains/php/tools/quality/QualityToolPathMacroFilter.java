/*
 * Tells the platform's path macro handling to skip the tool_path attribute of elements that the
 * PhpCS configuration provider can load. Every other attribute is processed as usual.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.application.PathMacroFilter;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationProvider;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolPathMacroFilter extends PathMacroFilter {

  public boolean skipPathMacros(@NotNull final Attribute attribute) {
    final Element parent = attribute.getParent();

    final PhpCSConfigurationProvider provider = PhpCSConfigurationProvider.getInstances();
    // Without a provider instance nothing is skipped.
    if (provider != null && provider.canLoad(parent.getName())) {
      return isFilePathAttribute(attribute.getName());
    }

    return false;
  }

  private static boolean isFilePathAttribute(@Nullable final String attributeName) {
    return "tool_path".equals(attributeName);
  }
}
