/*
 * Builds an Xdebug 2 configuration from XML attributes. The base class first fills the shared
 * fields, then doParseXdebugConfiguration reads host, port, enable, mode and autostart under
 * unprefixed names. It passes them, together with the shared values, into Xdebug2Configuration,
 * and the parsed values stay in fields for the test-only getters.
 */
package com.jetbrains.php.debug.validation.configuration.factories;

import com.jetbrains.php.debug.validation.configuration.Xdebug2Configuration;
import com.jetbrains.php.debug.validation.configuration.XdebugConfiguration;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.TestOnly;
import org.xml.sax.Attributes;

public class Xdebug2ConfigurationFactory extends XdebugConfigurationFactory {
  protected boolean myIsRemoteEnable;
  protected String myMode;
  protected boolean myIsAutostartEnabled;

  @Override
  protected XdebugConfiguration doParseXdebugConfiguration(final Attributes attributes) {
    // Host and port are read here rather than in the base class, and the log value read by
    // parseConfiguration is kept unchanged.
    myHost = attributes.getValue("host");
    myPort = attributes.getValue("port");
    // Only the exact string "1" counts as enabled; "0", "true" or a missing attribute all give
    // false.
    myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
    myMode = attributes.getValue("mode");
    myIsAutostartEnabled = "1".equals(attributes.getValue("autostart"));
    return new Xdebug2Configuration(myVersion,
                                    myIsLoadedByZendExtension,
                                    myProtocol,
                                    myHost,
                                    myPort,
                                    myLog,
                                    myIsConnectBack,
                                    myIsRemoteEnable,
                                    myMode,
                                    myIsAutostartEnabled);
  }

  @TestOnly
  @ApiStatus.Internal
  public boolean isRemoteEnable() {
    return myIsRemoteEnable;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getMode() {
    return myMode;
  }

  @TestOnly
  @ApiStatus.Internal
  public boolean isAutostartEnabled() {
    return myIsAutostartEnabled;
  }
}
