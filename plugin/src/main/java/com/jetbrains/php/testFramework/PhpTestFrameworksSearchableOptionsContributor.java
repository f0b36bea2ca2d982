/*
 * Registers each test framework type's display name as a search option for this settings page's
 * ID, so searching settings by a framework name finds the page.
 */
package com.jetbrains.php.testFramework;

import com.intellij.ide.ui.search.SearchableOptionContributor;
import com.intellij.ide.ui.search.SearchableOptionProcessor;

import org.jetbrains.annotations.NotNull;

public class PhpTestFrameworksSearchableOptionsContributor extends SearchableOptionContributor {
  @Override
  public void processOptions(@NotNull SearchableOptionProcessor processor) {
    for (PhpTestFrameworkType type : PhpTestFrameworkType.getTestFrameworkTypes()) {
      processor.addOptions(type.getDisplayName(), null, null, PhpTestFrameworksConfigurable.ID, null, false);
    }
  }
}
