/*
 * Element type for PHPDoc tree nodes, bound to the PHP language taken from PhpFileType and
 * labelled with a debug name.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpDocElementType extends IElementType {
    public PhpDocElementType(@NotNull String debugName) {
        super(debugName, PhpFileType.INSTANCE.getLanguage());
    }

}
