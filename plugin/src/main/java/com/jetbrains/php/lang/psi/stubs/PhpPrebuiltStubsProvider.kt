/*
 * Connects PHP to the platform's prebuilt stubs support by supplying the PHP stub version, a
 * directory name taken from the PHP file type, and the ID indexer's root.
 */
package com.jetbrains.php.lang.psi.stubs

import com.intellij.psi.stubs.PlatformPrebuiltStubsProviderBase
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.findUsages.PhpIdIndexer
import java.io.File

class PhpPrebuiltStubsProvider : PlatformPrebuiltStubsProviderBase() {
    override fun getStubVersion(): Int {
        // Reports the stub version held by the PHP file element type.
        return PhpFileElementType.FILE.phpStubVersion
    }

    override fun getDirName(): String {
        return PhpFileType.INSTANCE.name
    }

    override fun indexRoot(): File {
        return PhpIdIndexer.getIndexRoot()
    }
}
