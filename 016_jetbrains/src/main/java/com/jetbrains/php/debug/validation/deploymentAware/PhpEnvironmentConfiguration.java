/*
 * Turns the output of a remote validation script into a configuration object. The first line from
 * the reader is trimmed and parsed as XML by a SAX handler. The handler keeps the first non-empty
 * ini path and passes each debugger element to PhpDebugConfiguration.parse. A parse or read
 * failure is logged and then rethrown as a PhpEnviromentValidationException with a localized
 * message.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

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

public class PhpEnvironmentConfiguration {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.deploymentAware.PhpEnvironmentConfiguration");

  private String myConfigurationFile;
  private List<PhpDebugConfiguration> myDebugConfigurations;

  public PhpEnvironmentConfiguration(@Nullable String configurationFile, @NotNull List<PhpDebugConfiguration> configurations) {
    myConfigurationFile = configurationFile;
    myDebugConfigurations = configurations;
  }

  @NotNull
  public static PhpEnvironmentConfiguration parse(@NotNull BufferedReader reader) throws PhpEnviromentValidationException {
    final List<PhpDebugConfiguration> debuggers = new SmartList<PhpDebugConfiguration>();
    // Ref is a mutable holder that lets the anonymous handler store the path. It stays null when
    // no path_to_ini element has a non-empty path attribute.
    final Ref<String> configurationFile = new Ref<String>();
    try {
      // Only the first line is read, so the whole XML document must fit on one line; any later
      // lines are ignored.
      String result = reader.readLine();
      // A line of only spaces passes this check but trims to nothing, so parsing then fails with
      // the wrong-format message.
      if (result == null || StringUtil.isEmpty(result)) {
        throw new PhpEnviromentValidationException(PhpBundle.message("remote.debug.validation.script.result.is.empty"));
      }

      XMLReader parser = XMLReaderFactory.createXMLReader();
      // the script output comes from the remote host, so external entities are not resolved
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          // Elements are matched by qualified name, so a tag with a namespace prefix does not
          // match. When several path_to_ini elements appear, the first non-empty path wins.
          if ("path_to_ini".equals(qName)) {
            final String path = attributes.getValue("path");
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("debugger".equals(qName)) {
            debuggers.add(PhpDebugConfiguration.parse(attributes));
          }
        }
      }
      );

      parser.parse(new InputSource(new StringReader(result.trim())));
    }
    catch (SAXException e) {
      LOG.warn(e);
      throw new PhpEnviromentValidationException(PhpBundle.message("remote.debug.validation.script.result.wrong.format"));
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new PhpEnviromentValidationException(PhpBundle.message("remote.debug.validation.failed.to.fetch.script.result"));
    }

    // The ini path is null here when the output named none.
    return new PhpEnvironmentConfiguration(configurationFile.get(), debuggers);
  }

  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  public List<PhpDebugConfiguration> getDebugConfigurations() {
    return myDebugConfigurations;
  }
}
