// Stand-in for the IDE platform's ElementTypePattern: matches a tree element type.
package com.intellij.patterns;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.List;

public class ElementTypePattern implements ElementPattern<IElementType> {
  private List<IElementType> myTypes;

  /**
   * Changes this pattern and returns it, replacing any earlier types; the platform's oneOf returns
   * a new pattern.
   */
  public ElementTypePattern oneOf(IElementType... types) {
    myTypes = Arrays.asList(types);
    return this;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    return o instanceof IElementType && (myTypes == null || myTypes.contains(o));
  }
}
