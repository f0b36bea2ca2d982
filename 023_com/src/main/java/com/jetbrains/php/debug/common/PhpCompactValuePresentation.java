/*
 * Renders a compact one-line form of a debugger value. Scalars show their presentable value, and
 * arrays and objects show up to ten child entries in braces plus a count of the rest. Anything
 * else falls back to the plain value and type given to the constructor.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.evaluate.XValueCompactPresentation;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompactValuePresentation extends XRegularValuePresentation implements XValueCompactPresentation {
  /**
   * Cap on children listed inline; e.g. an array of 14 children renders 10 entries and then ", + 4
   * more".
   */
  private static final int MAX_ELEMENTS_COUNT = 10;

  public PhpCompactValuePresentation(@NotNull String value, @Nullable String type) {
    super(value, type);
  }

  @Override
  public void renderValue(@NotNull XValuePresentation.XValueTextRenderer renderer, @Nullable XValueNodeImpl node) {
    if (node != null && node.getValueContainer() instanceof PhpNavigatableValue) {
      PhpNavigatableValue value = (PhpNavigatableValue)node.getValueContainer();
      if (!value.isArray() && !value.isObject()) {
        renderer.renderValue(value.getPresentableValue());
        return;
      }
      else {
        List<String> values = value.getChildren(MAX_ELEMENTS_COUNT);
        if (!values.isEmpty()) {
          int childrenCount = value.getChildrenCount();
          String more = "";
          // The suffix appears only when the container reports more children than were fetched;
          // e.g. 14 - 10 gives 4.
          if (values.size() < childrenCount) {
            more = ", + " + (childrenCount - values.size()) + " more";
          }
          renderer.renderValue("{" + StringUtil.join(values, ", ") + more + "}");
          return;
        }
        else if (value.isObject()) {
          renderer.renderValue(value.getPresentableValue());
          return;
        }
      }
    }
    renderValue(renderer);
  }
}
