package com.jetbrains.php.arrangement

import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass

/**
 * One grouper handles one grouping rule; it sees each class, method and field entry so related
 * entries can be kept together when arranging.
 */
abstract class PhpArrangementGrouper {
    /**
     * Registers dependency between the grouping rule settings and the sections entries.
     */
    abstract fun addGroupingDependencies(info: PhpArrangementInfo)

    /**
     * Does nothing by default.
     */
    open fun registerClass(clazz: PhpClass, entry: PhpElementArrangementEntryBase) {
    }

    /**
     * Must be implemented, unlike registerClass, since grouping rules act on class members.
     */
    abstract fun registerMethod(method: Method, entry: PhpElementArrangementEntryBase)

    abstract fun registerField(field: Field, entry: PhpElementArrangementEntryBase)
}
