/*
 * Root PSI file for Twig, bound to TwigLanguage and TwigFileType; its presentable name and
 * toString both give "TwigFile:" plus the file name, for example "TwigFile:index.twig".
 */
package com.jetbrains.twig;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

public class TwigFile extends PsiFileBase {

    public TwigFile(FileViewProvider viewProvider) {
        super(viewProvider, TwigLanguage.INSTANCE);
    }

    @Override
    @NotNull
    public FileType getFileType() {
        return TwigFileType.INSTANCE;
    }

    @NotNull
    public String getPresentableName() {
        return "TwigFile:" + getName();
    }

    @Override
    public String toString() {
        return getPresentableName();
    }
}
