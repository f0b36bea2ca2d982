/*
 * Builds an Xdebug 3 configuration from XML attributes. It runs after the base class has filled
 * version, protocol, zend_extension, log and connect_back, then reads settings that all carry the
 * xdebug3_ prefix. It passes them with the shared values into Xdebug3Configuration, and every
 * value read here also stays in a field for the test-only getters, so a later parse replaces them.
 */
package com.jetbrains.php.debug.validation.configuration.factories;

import com.jetbrains.php.debug.validation.configuration.Xdebug3Configuration;
import com.jetbrains.php.debug.validation.configuration.XdebugConfiguration;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.xml.sax.Attributes;

public class Xdebug3ConfigurationFactory extends XdebugConfigurationFactory {
  protected String myDebugModes;
  protected String myStartWithRequest;
  protected String myStartUponError;
  protected boolean myIsDiscoverClientHost;
  protected String myClientDiscoveryHeader;
  protected String myCloudUserId;

  @Override
  protected XdebugConfiguration doParseXdebugConfiguration(final Attributes attributes) {
    // Mode and start settings are kept as raw strings, and each is null when its attribute is
    // absent.
    myDebugModes = attributes.getValue("xdebug3_debug_mode");
    // Host and port come only from the prefixed attributes, so an unprefixed host or port
    // attribute is ignored by this factory.
    myHost = attributes.getValue("xdebug3_host");
    myPort = attributes.getValue("xdebug3_port");
    // This replaces the log value that parseConfiguration read from the unprefixed log attribute;
    // if xdebug3_log is absent the field becomes null.
    myLog = attributes.getValue("xdebug3_log");
    myStartWithRequest = attributes.getValue("xdebug3_autostart");
    myStartUponError = attributes.getValue("xdebug3_start_upon_error");
    // True only for the exact string "1"; any other value or a missing attribute gives false.
    myIsDiscoverClientHost = "1".equals(attributes.getValue("xdebug3_discover_client_host"));
    myClientDiscoveryHeader = attributes.getValue("xdebug3_client_discovery_header");
    myCloudUserId = attributes.getValue("xdebug3_cloud_userid");
    return new Xdebug3Configuration(myVersion,
                                    myIsLoadedByZendExtension,
                                    myProtocol,
                                    myHost,
                                    myPort,
                                    myLog,
                                    myIsConnectBack,
                                    myDebugModes,
                                    myStartWithRequest,
                                    myStartUponError,
                                    myIsDiscoverClientHost,
                                    myClientDiscoveryHeader);
  }

  @TestOnly
  @ApiStatus.Internal
  public String getDebugModes() {
    return myDebugModes;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getStartWithRequest() {
    return myStartWithRequest;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getStartUponError() {
    return myStartUponError;
  }

  @TestOnly
  @ApiStatus.Internal
  public boolean isDiscoverClientHost() {
    return myIsDiscoverClientHost;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getClientDiscoveryHeader() {
    return myClientDiscoveryHeader;
  }

  @TestOnly
  @ApiStatus.Internal
  public String getCloudUserId() {
    return myCloudUserId;
  }
}
