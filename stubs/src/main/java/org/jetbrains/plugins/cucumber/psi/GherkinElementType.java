// Stand-in for the Gherkin plug-in's GherkinElementType: token and element types of the Gherkin language.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class GherkinElementType extends IElementType {
  public GherkinElementType(@NotNull String debugName) {
    super(debugName, null);
  }
}
