/*
 * Cancels the IDE's registration with a DBGp proxy, working like the init action. The request
 * carries only the stored IDE key, and the reply is mapped to a success message, the proxy's error
 * message, or a generic error when the reply has another type.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;

import org.jetbrains.annotations.NotNull;

public class DBGPProxyStopAction extends DBGPProxyActionBase {
  public DBGPProxyStopAction() {
    super("Cancel IDE Registration", "Proxy stop", null);
  }

  @Override
  @NotNull
  protected ProxyStopRequest createOutputMessage(@NotNull Project project) {
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();

    // Unlike proxy init, no port is sent: the stored key, possibly null, is the only argument.
    final ProxyStopRequest request = new ProxyStopRequest(
      xdebugProxySettings.getIdeKey()
    );
    return request;
  }

  @Override
  @NotNull
  protected ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage) {

    // A reply that is not a ProxyStopResponse yields the no-argument error result.
    if (inputMessage instanceof ProxyStopResponse) {
      final ProxyStopResponse proxyStopResponse = (ProxyStopResponse)inputMessage;

      if (proxyStopResponse.isSuccess()) {
        return ResponseResult.createSuccessResponseResult(PhpBundle.message("dbgp.proxy.ide.unregister.success"));
      }
      else {
        return ResponseResult.createErrorResponseResult(proxyStopResponse.getErrorMessage());
      }

    }
    else {
      return ResponseResult.createErrorResponseResult();
    }
  }
}
