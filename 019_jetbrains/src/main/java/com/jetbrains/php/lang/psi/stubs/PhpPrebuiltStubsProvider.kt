/*
 * Adapts the platform's prebuilt-stub base class to PHP by supplying the stub version from the PHP
 * file element type, a directory name from the PHP file type's name, and the index root from the
 * PHP id indexer.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.PlatformPrebuiltStubsProviderBase
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.findUsages.PhpIdIndexer
import java.io.File

class PhpPrebuiltStubsProvider : PlatformPrebuiltStubsProviderBase() {
    override fun getStubVersion(): Int {
        return PhpFileElementType.FILE.phpStubVersion
    }

    override fun getDirName(): String {
        return PhpFileType.INSTANCE.name
    }

    override fun indexRoot(): File = PhpIdIndexer.getIndexRoot()
}
