// Stand-in for the IDE platform's LastRunReformatCodeOptionsProvider: the options the user last chose for reformatting, kept in the properties.
package com.intellij.codeInsight.actions;

import com.intellij.ide.util.PropertiesComponent;

public class LastRunReformatCodeOptionsProvider {
  private static final String OPTIMIZE_IMPORTS_KEY = "LayoutCode.optimizeImports";
  private final PropertiesComponent myPropertiesComponent;

  public LastRunReformatCodeOptionsProvider(PropertiesComponent propertiesComponent) {
    myPropertiesComponent = propertiesComponent;
  }

  /** Whether imports were optimized in the last reformat run; false when never set. */
  public boolean getLastOptimizeImports() {
    return myPropertiesComponent.getBoolean(OPTIMIZE_IMPORTS_KEY, false);
  }
}
