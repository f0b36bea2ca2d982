/*
 * Renders a PHP debugger value on a single line for compact views. When the tree node holds a
 * PhpNavigatableValue, arrays and objects are shown as up to ten child strings in braces with a
 * count of the rest, and other values as their presentable value. Everything else goes through the
 * regular value-and-type presentation.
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
    private static final int MAX_ELEMENTS_COUNT = 10;

    public PhpCompactValuePresentation(@NotNull String value, @Nullable String type) {
        super(value, type);
    }

    @Override
    public void renderValue(@NotNull XValuePresentation.XValueTextRenderer renderer, @Nullable XValueNodeImpl node) {
        if (node != null && node.getValueContainer() instanceof PhpNavigatableValue) {
            PhpNavigatableValue value = (PhpNavigatableValue) node.getValueContainer();
            if (value.isArray() || value.isObject()) {
                // Fetching at most MAX_ELEMENTS_COUNT children keeps the line short; with 25
                // children the ten returned are joined and ", + 15 more" is appended before the
                // closing brace.
                List<String> values = value.getChildren(MAX_ELEMENTS_COUNT);
                if (!values.isEmpty()) {
                    int childrenCount = value.getChildrenCount();
                    String more = "";
                    if (values.size() < childrenCount) {
                        more = ", + " + (childrenCount - values.size()) + " more";
                    }
                    renderer.renderValue("{" + StringUtil.join(values, ", ") + more + "}");
                    return;
                } else {
                    // An object with no children shows its presentable value and returns; an empty
                    // array falls through to the plain value below.
                    if (value.isObject()) {
                        renderer.renderValue(value.getPresentableValue());
                        return;
                    }
                }
            } else {
                renderer.renderValue(value.getPresentableValue());
                return;
            }
        }
        // This is reached for a null node, a container that is not a PhpNavigatableValue, or an
        // empty array, and renders the value and type given to the constructor.
        renderValue(renderer);
    }
}
