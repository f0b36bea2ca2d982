/*
 * Marks a slice leaf with the tooltip "Variable dereferenced". getPresentation wraps the
 * presentation built by the parent classes, passing its text, plain text and icon through
 * unchanged. Being a PhpSliceLeafUsage, such a node has no children and is drawn grayed by the
 * renderer.
 */
package com.jetbrains.php.slicer;

import com.intellij.psi.PsiElement;
import com.intellij.slicer.SliceUsage;
import com.intellij.usages.TextChunk;
import com.intellij.usages.UsagePresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpSliceDereferenceUsage extends PhpSliceLeafUsage {
    public PhpSliceDereferenceUsage(@NotNull PsiElement element, @NotNull SliceUsage parent) {
        super(element, parent);
    }

    @NotNull
    public UsagePresentation getPresentation() {
        final UsagePresentation presentation = super.getPresentation();
        // The wrapper reads the base presentation captured once above, so only the tooltip differs
        // from an ordinary leaf.
        final UsagePresentation dereferencePresentation = new UsagePresentation() {
            @NotNull
            public TextChunk[] getText() {
                return presentation.getText();
            }

            @NotNull
            public String getPlainText() {
                return presentation.getPlainText();
            }

            @Override
            public Icon getIcon() {
                return presentation.getIcon();
            }

            public String getTooltipText() {
                return "Variable dereferenced";
            }
        };
        return dereferencePresentation;
    }
}
