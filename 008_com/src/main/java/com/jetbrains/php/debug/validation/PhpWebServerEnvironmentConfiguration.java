/*
 * Builds a description of a web server's PHP setup from the XML text a validation script returns.
 * `parse` reads the whole reader into one string and rejects an empty first line. It then runs a
 * SAX parser whose handler fills local holders with the ini path, the additional ini files, the
 * server name and debugger entries. Read and parse failures are logged and rethrown as
 * `PhpWebServerValidationException` with a short message and an HTML hint. The constructor stores
 * the parsed values and the getters return them as they are.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;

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

/**
 * Environment configuration of a web server, parsed from the XML result of the validation script.
 */
public class PhpWebServerEnvironmentConfiguration {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.PhpEnvironmentConfiguration");
  private String myConfigurationFile;
  private String myAdditionalPhpIni;
  private String myServerName;
  /**
   * The caller's list is stored by reference, and `getDebugConfigurations` returns that same
   * instance.
   */
  private List<PhpDebugConfiguration> myDebugConfigurations;

  public PhpWebServerEnvironmentConfiguration(@Nullable String configurationFile, @Nullable String additionalPhpIni,
                                              @Nullable String serverName, @NotNull List<PhpDebugConfiguration> debugConfigurations) {
    myConfigurationFile = configurationFile;
    myAdditionalPhpIni = additionalPhpIni;
    myServerName = serverName;
    myDebugConfigurations = debugConfigurations;
  }

  /**
   * Parse the result received from the validation script.
   *
   * @param reader buffered reader which contains the script result
   * @return parsed PhpWebServerEnvironmentConfiguration of remote server
   * @throws PhpWebServerValidationException if the result is empty, has a wrong format or could not be read
   */
  @NotNull
  public static PhpWebServerEnvironmentConfiguration parse(@NotNull BufferedReader reader)
    throws PhpWebServerValidationException {
    // Ref holders let the anonymous handler write results back, since it can only capture final
    // locals; each starts as null.
    final List<PhpDebugConfiguration> debuggers = new SmartList<PhpDebugConfiguration>();
    final Ref<String> additionalPhpIni = new Ref<String>(null);
    final Ref<String> configurationFile = new Ref<String>();
    final Ref<String> serverName = new Ref<String>(null);

    StringBuilder result = new StringBuilder();
    try {
      // Only the first line is checked, so output starting with a blank line fails here even if
      // XML follows.
      String line = reader.readLine();
      if (line == null || StringUtil.isEmpty(line)) {
        throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.is.empty"), null);
      }
      // Lines are joined with no separator, so line breaks inside the script output are dropped
      // before parsing.
      result.append(line);
      while ((line = reader.readLine()) != null) {
        result.append(line);
      }

      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // With both features off, entity declarations in the script output do not make the parser
      // read external resources.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xmlReader.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
          throws SAXException {
          // Only the first non-empty path is kept; for example, two path_to_ini elements with
          // paths a and b yield a.
          if ("path_to_ini".equals(qName)) {
            String path = attributes.getValue("path");
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("additional_php_ini".equals(qName)) {
            String files = attributes.getValue("files");
            // Unlike path_to_ini, a later non-empty value overwrites an earlier one, so the last
            // element wins.
            if (StringUtil.isNotEmpty(files)) {
              additionalPhpIni.set(files);
            }
          }
          else if ("debugger".equals(qName)) {
            // One configuration is added per debugger element, in document order.
            debuggers.add(PhpDebugConfiguration.parse(attributes));
          }
          else if ("server".equals(qName)) {
            // A missing server_name attribute sets null, and the last server element decides the
            // result.
            serverName.set(attributes.getValue("server_name"));
          }
        }
      });

      // Trimming removes whitespace around the text, because content before the XML declaration
      // makes the parse fail.
      xmlReader.parse(new InputSource(new StringReader(result.toString().trim())));
    }
    catch (SAXException e) {
      // The raw text is logged so the malformed output can be inspected.
      LOG.warn(result.toString());
      LOG.warn(e);
      String description = "The failure may be caused by path mappings misconfiguration or warnings during script execution.<br>" +
                           "If mappings are properly configured please report the <a href=\"https://tracker.example/issues/WI#newissue=yes\">issue</a> " +
                           "with attached IDE log files (from 'Help|Show Log in Files').";
      throw new PhpWebServerValidationException(
        PhpBundle.message("php.web.server.validation.script.result.wrong.format"),
        description);
    }
    catch (IOException e) {
      LOG.warn(e);
      String description = "The failure may be caused by request interruption.<br>" +
                           "Please check that the connection to the server is stable and try again.";
      throw new PhpWebServerValidationException(
        PhpBundle.message("php.web.server.validation.failed.to.fetch.script.result"),
        description);
    }
    // Fields stay null when their elements are absent, and the list is empty when no debugger
    // element appeared.
    PhpWebServerEnvironmentConfiguration conf =
      new PhpWebServerEnvironmentConfiguration(configurationFile.get(), additionalPhpIni.get(), serverName.get(),
                                               debuggers);
    return conf;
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
