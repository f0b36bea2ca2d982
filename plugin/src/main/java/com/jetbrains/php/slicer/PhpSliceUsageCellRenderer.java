/*
 * Draws one slice tree row: the usage's text chunks, then a gray " in …" suffix naming the
 * enclosing Class::method, the class, or the file. Rows for leaf usages have their text recolored
 * dark gray.
 */
package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.slicer.SliceUsage;
import com.intellij.slicer.SliceUsageCellRendererBase;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.usages.TextChunk;
import com.intellij.util.FontUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSliceUsageCellRenderer extends SliceUsageCellRendererBase {
    public void customizeCellRendererFor(@NotNull SliceUsage sliceUsage) {
        final TextChunk[] text = sliceUsage.getPresentation().getText();
        // Any PhpSliceLeafUsage matches, so PhpSliceDereferenceUsage rows are grayed too.
        final boolean isDereferenceUsage = sliceUsage instanceof PhpSliceLeafUsage;
        for (int i = 0; i < text.length; i++) {
            final TextChunk textChunk = text[i];
            SimpleTextAttributes attributes = textChunk.getSimpleAttributesIgnoreBackground();
            if (isDereferenceUsage) {
                // derive keeps style, background and wave color and swaps only the foreground.
                attributes = attributes.derive(attributes.getStyle(), JBColor.DARK_GRAY, attributes.getBgColor(), attributes.getWaveColor());
            }
            append(textChunk.getText(), attributes);
            // Only the first chunk is followed by a space and thin space; chunks A, B, C render as
            // A, spacer, B, C.
            if (i == 0) {
                append(FontUtil.spaceAndThinSpace());
            }
        }

        final PsiElement element = sliceUsage.getElement();
        // The nearest method wins and its class comes from the method; only outside any method is
        // the nearest enclosing class searched.
        final Method method = PsiTreeUtil.getParentOfType(element, Method.class);
        final PhpClass aClass = method == null
                ? PsiTreeUtil.getParentOfType(element, PhpClass.class)
                : method.getContainingClass();

        // Example: code in method bar of class Foo shows " in Foo::bar"; top-level code in
        // index.php shows " in index.php".
        final String location =
                method != null ? formatMethod(method) :
                aClass != null ? formatClass(aClass) :
                formatFile(element.getContainingFile());

       // formatFile gives null when the element has no containing file, and then no suffix is
       // added.
       if (location != null) {
           final SimpleTextAttributes attributes = SimpleTextAttributes.GRAY_ATTRIBUTES;
           append(" in " + location, attributes);
       }
    }

    @Nullable
    private static String formatFile(@Nullable PsiFile file) {
        if (file == null) return null;
        return file.getName();
    }

    @NotNull
    private static String formatMethod(@NotNull Method method) {
        StringBuilder buffer = new StringBuilder();
        PhpClass aClass = method.getContainingClass();
        // A method with no containing class is shown by its bare name.
        if (aClass != null) {
            String name = formatClass(aClass);
            buffer.append(name);
            buffer.append("::");
        }
        buffer.append(method.getName());

        return buffer.toString();
    }

    @NotNull
    private static String formatClass(@NotNull PhpClass aClass) {
        return aClass.getName();
    }
}
