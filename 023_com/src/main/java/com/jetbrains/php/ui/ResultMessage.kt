/*
 * Holds a message text together with the MessageType to show it with.
 */
package com.jetbrains.php.ui

import com.intellij.openapi.ui.MessageType

data class ResultMessage(val message: String, val type: MessageType)
