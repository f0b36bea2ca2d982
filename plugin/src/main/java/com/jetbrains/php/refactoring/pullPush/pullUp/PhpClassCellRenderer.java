/*
 * Shows PhpClass values in a Swing list or combo box as a label with the class name and, when the
 * class has one, its icon with the visibility flag and the read-status flag. The instance method
 * lets the default renderer set colours and selection first, then passes itself to the static
 * customizeRenderer, which other labels can also use.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.util.Iconable;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassCellRenderer extends DefaultListCellRenderer {
    private final boolean myShowReadOnly;

    public PhpClassCellRenderer() {
        setOpaque(true);
        myShowReadOnly = true;
    }

    @NotNull
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        return customizeRenderer(this, value, myShowReadOnly);
    }

    @NotNull
    public static JLabel customizeRenderer(@NotNull JLabel cellRendererComponent, Object value, boolean showReadOnly) {
        // The cast is unchecked, so a value that is not a PhpClass throws ClassCastException; a
        // null value gives empty text and no icon.
        PhpClass aClass = (PhpClass) value;
        cellRendererComponent.setText(getClassText(aClass));
        int flags = Iconable.ICON_FLAG_VISIBILITY;
        // showReadOnly is always true on the list path, because the constructor fixes
        // myShowReadOnly.
        if (showReadOnly) {
            flags |= Iconable.ICON_FLAG_READ_STATUS;
        }
        final Icon icon = aClass == null ? null : aClass.getIcon(flags);
        // A null icon leaves the label's current icon in place; on the list path the default
        // renderer has just cleared it for a non-Icon value.
        if (icon != null) {
            cellRendererComponent.setIcon(icon);
        }
        return cellRendererComponent;
    }

    @Nullable
    public static String getClassText(@Nullable final PhpClass aClass) {
        if (aClass == null) {
            return "";
        }
        return aClass.getName();
    }
}
