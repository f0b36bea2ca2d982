/*
 * Serves as the PSI root of a Smarty config file. It is bound to SmartyConfigLanguage and always
 * reports SmartyConfigFileType.
 */
package com.jetbrains.smarty;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigFile extends PsiFileBase {
    protected SmartyConfigFile(FileViewProvider viewProvider) {
        super(viewProvider, SmartyConfigLanguage.INSTANCE);
    }

    @NotNull
    public FileType getFileType() {
        return SmartyConfigFileType.INSTANCE;
    }
}
