/*
 * Registers the IDE with a DBGp proxy. createOutputMessage builds a proxy-init request from the
 * project's Xdebug debug port and the IDE key kept in DBGPProxySettings. createResponseResult maps
 * the proxy's reply to one of three outcomes: a success result naming the registered key, an error
 * carrying the proxy's message, or a generic error. Both methods override DBGPProxyActionBase,
 * which receives the constructor's label strings.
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

  @Override
  @NotNull
  protected ProxyInitRequest createOutputMessage(@NotNull Project project) {
    final DBGPProxySettings.State xdebugProxySettings = DBGPProxySettings.getInstance(project).getState();

    final PhpProjectDebugConfiguration.State debugSettings = PhpProjectDebugConfiguration.getInstance(project).getState();

    // The stored IDE key may be null when none was entered, because the settings setter turns
    // empty input into null.
    final ProxyInitRequest request = new ProxyInitRequest(
      debugSettings.getXDebugDebugPort(),
      xdebugProxySettings.getIdeKey()
    );
    return request;
  }

  @Override
  @NotNull
  protected ResponseResult createResponseResult(@NotNull DbgpInputMessage inputMessage) {

    // Any reply that is not a ProxyInitResponse yields the no-argument error result.
    if (inputMessage instanceof ProxyInitResponse) {
      final ProxyInitResponse proxyInitResponse = (ProxyInitResponse)inputMessage;

      if (proxyInitResponse.isSuccess()) {
        // A successful reply with no key still produces a message, showing "unknown" in place of
        // the key.
        final String ideKey = StringUtil.notNullize(proxyInitResponse.getIdeKey(), "unknown");

        return ResponseResult.createSuccessResponseResult(PhpBundle.message("dbgp.proxy.ide.register.success", ideKey));
      }
      else {
        return ResponseResult.createErrorResponseResult(proxyInitResponse.getErrorMessage());
      }

    }
    else {
      return ResponseResult.createErrorResponseResult();
    }
  }
}
