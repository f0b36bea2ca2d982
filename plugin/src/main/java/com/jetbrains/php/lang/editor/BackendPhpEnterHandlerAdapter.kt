/*
 * Plugs the backend doc comment handler into PHP Enter handling by returning a new
 * BackendPhpDocEnterHandler from each getDocEnterHandler call.
 */
package com.jetbrains.php.lang.editor

import com.jetbrains.php.lang.editor.enterHandlers.BackendPhpDocEnterHandler
import com.jetbrains.php.lang.editor.enterHandlers.PhpDocEnterHandler

/**
 * [PhpEnterHandlerAdapter] that generates doc comments through [BackendPhpDocEnterHandler].
 */
class BackendPhpEnterHandlerAdapter : PhpEnterHandlerAdapter() {
  override fun getDocEnterHandler(): PhpDocEnterHandler = BackendPhpDocEnterHandler()
}
