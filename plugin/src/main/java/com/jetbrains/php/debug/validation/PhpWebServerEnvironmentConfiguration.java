/*
 * Turns the single-line XML output of the validation script into a holder for the php.ini path,
 * the additional ini files, the server name and the debugger configurations. parse reads one line
 * and feeds it to a SAX parser whose handler stores attribute values by element name. It then
 * wraps the values in a new instance. An empty result, malformed XML and read failures are each
 * raised as PhpWebServerValidationException with an HTML description.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class PhpWebServerEnvironmentConfiguration {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.PhpEnvironmentConfiguration");

  private String myConfigurationFile;
  private String myServerName;
  private String myAdditionalPhpIni;
  /**
   * Holds one entry per debugger element, in document order.
   */
  private List<PhpDebugConfiguration> myDebugConfigurations;

  public PhpWebServerEnvironmentConfiguration(@Nullable String configurationFile,
                                              @Nullable String additionalPhpIni,
                                              @Nullable String serverName,
                                              @NotNull List<PhpDebugConfiguration> debugConfigurations) {
    myConfigurationFile = configurationFile;
    myAdditionalPhpIni = additionalPhpIni;
    myServerName = serverName;
    myDebugConfigurations = debugConfigurations;
  }

  @NotNull
  public static PhpWebServerEnvironmentConfiguration parse(@NotNull BufferedReader reader) throws PhpWebServerValidationException {
    final List<PhpDebugConfiguration> debuggers = new SmartList<PhpDebugConfiguration>();
    final Ref<String> additionalPhpIni = new Ref<String>(null);
    // Starts null like the other Refs, which is what the first-wins check in the handler relies
    // on.
    final Ref<String> configurationFile = new Ref<String>();
    final Ref<String> serverName = new Ref<String>(null);

    // Declared outside the try block so that the SAX catch block can log the raw script output.
    String result = null;
    try {
      result = reader.readLine();
      // Only the first line is read; end of stream (null) and an empty line both count as an empty
      // result.
      if (result == null || StringUtil.isEmpty(result)) {
        throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.is.empty"), null);
      }

      XMLReader xr = XMLReaderFactory.createXMLReader();
      // the script output comes from the remote server, so external entities are not resolved
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xr.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          if ("path_to_ini".equals(qName)) {
            final String path = attributes.getValue("path");
            // The first non-empty path wins, so later path_to_ini elements are ignored.
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("additional_php_ini".equals(qName)) {
            final String files = attributes.getValue("files");
            if (StringUtil.isNotEmpty(files)) {
              // Unlike path_to_ini, each non-empty files attribute overwrites the previous one, so
              // the last one wins.
              additionalPhpIni.set(files);
            }
          }
          else if ("debugger".equals(qName)) {
            // Every debugger element adds an entry, and duplicates are kept.
            debuggers.add(PhpDebugConfiguration.parse(attributes));
          }
          else if ("server".equals(qName)) {
            // Overwritten on every server element, even with null when the attribute is missing.
            serverName.set(attributes.getValue("server_name"));
          }
        }
      });
      // Surrounding whitespace is trimmed before parsing; for example, an input containing
      // path_to_ini path="/etc/php.ini" yields "/etc/php.ini" as the configuration file.
      xr.parse(new InputSource(new StringReader(result.trim())));
    }
    catch (SAXException e) {
      LOG.warn(result);
      LOG.warn(e);
      final String description = "The failure may be caused by path mappings misconfiguration or warnings during script execution.<br>" +
                                 "If mappings are properly configured please report the <a href=\"https://issues.example" +
                                 "/issues/WI#newissue=yes\">issue</a> with attached IDE log files (from 'Help|Show Log in Files').";
      throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.wrong.format"), description);
    }
    catch (IOException e) {
      LOG.warn(e);
      final String description = "The failure may be caused by request interruption.<br>" +
                                "Please check that the connection to the server is stable and try again.";
      throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.failed.to.fetch.script.result"), description);
    }
    PhpWebServerEnvironmentConfiguration configuration = new PhpWebServerEnvironmentConfiguration(configurationFile.get(),
                                                                                                  additionalPhpIni.get(),
                                                                                                  serverName.get(),
                                                                                                  debuggers);
    return configuration;
  }

  @Nullable
  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  @Nullable
  public String getAdditionalPhpIni() {
    return myAdditionalPhpIni;
  }

  @Nullable
  public String getServerName() {
    return myServerName;
  }

  @NotNull
  public List<PhpDebugConfiguration> getDebugConfigurations() {
    return myDebugConfigurations;
  }
}
