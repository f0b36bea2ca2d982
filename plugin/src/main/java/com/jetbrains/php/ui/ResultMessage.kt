package com.jetbrains.php.ui

import com.intellij.openapi.ui.MessageType
import org.jetbrains.annotations.Nls

/**
 * An immutable value type representing a message to be shown at the [MessageType]
 */

@Nls
data class ResultMessage(@param:Nls val message: String, val type: MessageType)
