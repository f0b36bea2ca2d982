package com.jetbrains.php.lang

/**
 * Owner names split by call kind: method names, free-function names and constructor class names.
 */
internal data class FileReferenceOwners(
    val methodNames: Set<String>,
    val functionNames: Set<String>,
    val constructorClassNames: Set<String>,
) {
    /**
     * True only when all three name sets are empty.
     */
    val isEmpty: Boolean
        get() = methodNames.isEmpty() && functionNames.isEmpty() && constructorClassNames.isEmpty()
}
