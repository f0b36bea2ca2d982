/*
 * Marks files as PHP when their hashbang line names the php interpreter.
 */
package com.jetbrains.php;

import com.intellij.openapi.fileTypes.impl.HashBangFileTypeDetector;
import com.jetbrains.php.lang.PhpFileType;

public class PhpFileTypeDetector extends HashBangFileTypeDetector {

    public PhpFileTypeDetector() {
        super(PhpFileType.INSTANCE, "php");
    }

}
