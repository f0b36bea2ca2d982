/*
 * Base for parsing an Xdebug configuration from SAX attributes. parseConfiguration, the final
 * entry point, reads the shared attributes into protected fields and then calls the subclass hook,
 * which reads version-specific attributes and builds the result. Because all state lives in
 * fields, each parse overwrites the previous one and the getters show the last parse.
 */
package com.jetbrains.php.debug.validation.configuration.factories;

import com.jetbrains.php.debug.validation.configuration.XdebugConfiguration;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.xml.sax.Attributes;

public abstract class XdebugConfigurationFactory {
  protected String myVersion;
  protected boolean myIsLoadedByZendExtension;
  protected String myProtocol;
  protected String myHost;
  protected String myPort;
  protected String myLog;
  protected boolean myIsConnectBack;

  @NotNull
  public final XdebugConfiguration parseConfiguration(@NotNull final Attributes attributes) {
    // Flags are true only for the exact value "1", and string fields become null when SAX finds no
    // such attribute.
    myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
    myVersion = attributes.getValue("version");
    myProtocol = attributes.getValue("protocol");
    myLog = attributes.getValue("log");
    myIsConnectBack = "1".equals(attributes.getValue("connect_back"));
    // The hook runs last so it sees the shared fields already set and may overwrite some of them,
    // such as log.
    return doParseXdebugConfiguration(attributes);
  }

  protected abstract XdebugConfiguration doParseXdebugConfiguration(final Attributes attributes);

  @TestOnly
  @ApiStatus.Internal
  public String getHost() {
    return myHost;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getPort() {
    return myPort;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getLog() {
    return myLog;
  }

  @TestOnly
  @ApiStatus.Internal
  public boolean isConnectBack() {
    return myIsConnectBack;
  }
}
