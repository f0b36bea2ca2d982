/*
 * Stub builder that gives each PhpFile a PhpFileStubImpl holding the file's name, and leaves stubs
 * for every other file to DefaultStubBuilder.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpFileStubBuilder extends DefaultStubBuilder {

    @NotNull
    protected StubElement createStubForFile(@NotNull final PsiFile file) {
        if (file instanceof PhpFile) {
            return new PhpFileStubImpl((PhpFile) file);
        }
        return super.createStubForFile(file);
    }
}
