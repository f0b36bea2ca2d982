/*
 * Builds the proxy-init request from project settings and turns the proxy's reply into a result
 * that the shared base action reports to the user. createOutputMessage reads the Xdebug debug port
 * and the IDE key from two separate settings objects. createResponseResult accepts only a
 * ProxyInitResponse as a valid reply.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;

import org.jetbrains.annotations.NotNull;

public class DBGPProxyInitAction extends DBGPProxyActionBase {

  public DBGPProxyInitAction() {
    super("Register IDE", "Proxy init", null);
  }

  @NotNull
  @Override
  protected ProxyInitRequest createOutputMessage(@NotNull Project project) {
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();
    final PhpProjectDebugConfiguration.State debugSettings = PhpProjectDebugConfiguration.getInstance(project).getState();

    // The port comes from the project debug configuration, while the key comes from the proxy
    // settings that the base class also uses for host and port.
    final ProxyInitRequest request = new ProxyInitRequest(debugSettings.getXDebugDebugPort(), xdebugProxySettings.getIdeKey());

    return request;
  }

  @NotNull
  @Override
  protected ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage) {
    // Any other message type falls through to an error result with no message, which the base
    // class replaces with its generic error text naming the IDE key.
    if (inputMessage instanceof ProxyInitResponse) {
      final ProxyInitResponse proxyInitResponse = (ProxyInitResponse)inputMessage;

      if (proxyInitResponse.isSuccess()) {
        // "unknown" stands in when the reply carries no key, so the success text always has a
        // value to insert.
        final String ideKey = StringUtil.notNullize(proxyInitResponse.getIdeKey(), "unknown");

        return ResponseResult.createSuccessResponseResult(PhpBundle.message("dbgp.proxy.ide.register.success", ideKey));
      }
      else {
        // The error message may be null; the base class then shows its own default text instead.
        return ResponseResult.createErrorResponseResult(proxyInitResponse.getErrorMessage());
      }
    }

    return ResponseResult.createErrorResponseResult();
  }
}
