@file:JvmName("PhpExitWithoutParensInspectionKt")

package com.jetbrains.php.lang.inspections.per3

import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpExit

/** The `exit`/`die` keyword text of this exit, or `null` if it can't be determined. */
internal fun PhpExit.keywordText(): String? =
    PhpPsiUtil.getChildOfType(this, PhpTokenTypes.tsEXIT)?.text
