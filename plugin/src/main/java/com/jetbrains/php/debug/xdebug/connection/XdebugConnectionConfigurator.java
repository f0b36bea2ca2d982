/*
 * Prepares a new Xdebug connection before use. It sends a fixed list of feature-set requests one
 * at a time, and each request goes out only after the response to the one before it has arrived.
 * It can then also ask for stdout redirection, and finally runs the caller's callback. The request
 * list is chosen once when the object is created and never changes, so one configurator can be
 * reused for many connections.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.FeatureSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutRedirectRequest;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XdebugConnectionConfigurator {
  protected static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.connection.XdebugConnectionConfigurator");

  /**
   * Shared immutable defaults: show hidden members, a property depth of 1, at most 100 children,
   * and extended properties.
   */
  private static final List<FeatureSetRequest> DEFAULT_PARAMETERS =
    ContainerUtil.immutableList(DbgpRequest.setShowHidden(true),
                                DbgpRequest.setMaxDepth(1),
                                DbgpRequest.setMaxChildren(100),
                                DbgpRequest.setExtendedProperties());
  /**
   * Assigned in the static block below. Static initializers run in text order, so
   * DEFAULT_PARAMETERS already exists when it is copied.
   */
  private static final List<FeatureSetRequest> DEFAULT_PARAMETERS_WITH_REDIRECT;

  static {
    ArrayList<FeatureSetRequest> withRedirect = ContainerUtil.newArrayList(DEFAULT_PARAMETERS);
    // The notifications request is appended after the four defaults, so it is always sent last.
    withRedirect.add(DbgpRequest.setNotifications());
    DEFAULT_PARAMETERS_WITH_REDIRECT = ContainerUtil.immutableList(withRedirect);
  }

  private final List<FeatureSetRequest> myConfigurationCommand;
  private final boolean myWithOutputRedirect;

  /**
   * Private so that instances come only from create, which keeps the request list and the redirect
   * flag consistent with each other.
   */
  private XdebugConnectionConfigurator(@NotNull List<FeatureSetRequest> configurationCommand, boolean withOutputRedirect) {
    myConfigurationCommand = configurationCommand;
    myWithOutputRedirect = withOutputRedirect;
  }

  /**
   * create(true) sends five feature requests and then a stdout redirect request; create(false)
   * sends the four defaults and no redirect request.
   */
  public static @NotNull XdebugConnectionConfigurator create(boolean withOutputRedirect) {
    return new XdebugConnectionConfigurator(withOutputRedirect
                                            ? DEFAULT_PARAMETERS_WITH_REDIRECT
                                            : DEFAULT_PARAMETERS, withOutputRedirect);
  }

  public void configure(@NotNull final XdebugConnection connection, @NotNull final Runnable onConfigured) {
    // This guard keeps setFeature from calling get(0) on an empty list, which would throw
    // IndexOutOfBoundsException.
    if (myConfigurationCommand.isEmpty()) {
      onCompleted(connection, onConfigured);
    }
    else {
      setFeature(connection, 0, onConfigured);
    }
  }

  // Sends the feature requests one after another; an unsupported one is logged and skipped.
  private void setFeature(@NotNull final XdebugConnection connection,
                          final int index,
                          final @NotNull Runnable onConfigured) {
    // The index always lies between 0 and size minus 1, because configure starts at 0 and
    // onResponse moves on only while the index is below the last position.
    final FeatureSetRequest request = myConfigurationCommand.get(index);

    // The next step is started only from inside the response handler, so requests on this
    // connection never overlap.
    connection.send(request, new DbgpResponseHandler<SetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull SetResponse message) {
        onResponse();
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        LOG.info("Xdebug protocol doesn't support command: '" + request + "'");
        onResponse();
      }

      private void onResponse() {
        // With the four default requests, indices 0 to 2 send the next request, and index 3 moves
        // on to onCompleted.
        if (index < myConfigurationCommand.size() - 1) {
          setFeature(connection, index + 1, onConfigured);
        }
        else {
          onCompleted(connection, onConfigured);
        }
      }
    });
  }

  private void onCompleted(@NotNull XdebugConnection connection, final @NotNull Runnable onConfigured) {
    // A failed redirect never stops configuration. Both handlers below only log the failure and
    // then continue, so onConfigured runs once on every path.
    if (myWithOutputRedirect) {
      connection.send(new StdoutRedirectRequest(), new DbgpResponseHandler<SetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull SetResponse message) {
          // A response can arrive through the success callback and still report failure, so the
          // flag inside the message is checked as well.
          if (!message.isSuccess()) {
            LOG.info("Cannot redirect stdout");
          }
          onConfigured.run();
        }

        @Override
        public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
          LOG.info("Cannot redirect stdout: " + errorResponse.getErrorMessage());
          onConfigured.run();
        }
      });
    }
    else {
      onConfigured.run();
    }
  }
}
