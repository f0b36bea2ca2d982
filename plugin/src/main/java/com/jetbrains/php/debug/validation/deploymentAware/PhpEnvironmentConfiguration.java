/*
 * Reads the first line of a PHP environment script's output as XML and builds an environment
 * description from it. SAX callbacks take the ini file path from the first path_to_ini element
 * with a non-empty path attribute, and add one PhpDebugConfiguration per debugger element, in
 * document order. An empty first line, malformed XML and read failures all become a
 * PhpEnvironmentValidationException with a localized message; the first two causes are also
 * logged.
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

  private static final Logger LOG = Logger.getInstance(PhpEnvironmentConfiguration.class);

  private String myConfigurationFile;
  /**
   * May contain null entries, since PhpDebugConfiguration.parse returns null for debugger names it
   * does not know.
   */
  private List<PhpDebugConfiguration> myDebugConfigurations;

  public PhpEnvironmentConfiguration(@Nullable String configurationFile, @NotNull List<PhpDebugConfiguration> debugConfigurations) {
    myConfigurationFile = configurationFile;
    myDebugConfigurations = debugConfigurations;
  }

  @NotNull
  public static PhpEnvironmentConfiguration parse(@NotNull BufferedReader reader) throws PhpEnvironmentValidationException {
    final List<PhpDebugConfiguration> debuggers = new SmartList<PhpDebugConfiguration>();

    // A Ref holder lets the anonymous handler below set a value that parse returns afterwards.
    final Ref<String> configurationFile = new Ref<String>();

    try {
      // Only the first line is parsed, so the whole XML report must fit on one line; later lines
      // are ignored.
      final String result = reader.readLine();
      // null means the stream was already at its end; both null and "" give the "result is empty"
      // error.
      if (result == null || StringUtil.isEmpty(result)) { // empty result
        throw new PhpEnvironmentValidationException(PhpBundle.message("remote.debug.validation.script.result.is.empty"));
      }

      XMLReader xr = XMLReaderFactory.createXMLReader();
      // the script output is untrusted: never resolve external entities or DTDs
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      xr.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          // Elements are matched by qualified name, so a namespace prefix would stop them from
          // matching; other elements are ignored.
          if ("path_to_ini".equals(qName)) {
            final String path = attributes.getValue("path");

            // The first non-empty path wins; later path_to_ini elements cannot overwrite it.
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("debugger".equals(qName)) {
            debuggers.add(PhpDebugConfiguration.parse(attributes));
          }
        }
      });
      // Trimming removes whitespace around the line, which would otherwise break parsing before an
      // XML declaration.
      xr.parse(new InputSource(new StringReader(result.trim())));
    }
    catch (SAXException e) {
      LOG.warn(e);
      throw new PhpEnvironmentValidationException(PhpBundle.message("remote.debug.validation.script.result.wrong.format"));
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new PhpEnvironmentValidationException(PhpBundle.message("remote.debug.validation.failed.to.fetch.script.result"));
    }


    // The configuration file is null when no usable path_to_ini element appeared.
    return new PhpEnvironmentConfiguration(configurationFile.get(), debuggers);
  }

  /**
   * May return null; see parse.
   */
  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  public List<PhpDebugConfiguration> getDebugConfigurations() {
    return myDebugConfigurations;
  }
}
