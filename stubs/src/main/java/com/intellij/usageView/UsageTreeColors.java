// Stand-in for the IDE platform's UsageTreeColors: color keys of the usage tree.
package com.intellij.usageView;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface UsageTreeColors {
  TextAttributesKey NUMBER_OF_USAGES = TextAttributesKey.createTextAttributesKey("NUMBER_OF_USAGES");
}
