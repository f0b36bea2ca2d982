/*
 * Shared base for the PHP macros: supplies `$a` as the default value and a helper that finds the
 * PSI element at the context's start offset.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.macro.MacroBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMacroBase extends MacroBase {
    public PhpMacroBase(String name, String description) {
        super(name, description);
    }

    @NotNull
    public String getDefaultValue() {
        return "$a";
    }

    @Nullable
    public static PsiElement findElementAtCaret(@NotNull ExpressionContext context) {
        // With no editor, or no PSI file for the editor's document, the helper returns null, and
        // the macros that call it treat that as no element.
        final Editor editor = context.getEditor();
        if (editor != null) {
            final int offset = context.getStartOffset();
            PsiDocumentManager documentManager = PsiDocumentManager.getInstance(context.getProject());
            final PsiFile file = documentManager.getPsiFile(editor.getDocument());
            return file == null ? null : file.findElementAt(offset);
        }
        return null;
    }
}
