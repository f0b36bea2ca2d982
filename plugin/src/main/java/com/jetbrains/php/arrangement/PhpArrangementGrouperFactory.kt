/*
 * Maps an arrangement grouping rule to a PHP arrangement grouper, or returns null for no grouper.
 */
package com.jetbrains.php.arrangement

import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface PhpArrangementGrouperFactory {
    fun getPhpArrangementGrouper(rule: ArrangementGroupingRule): PhpArrangementGrouper?
}
