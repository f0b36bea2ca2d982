/*
 * Collects interpreter details from the XML printed by the phpinfo helper as a SAX parser reports
 * each start tag, then turns them into a PhpInfo. Elements are matched by qualified name and only
 * their attributes are read. getPhpInfo has to be called after parsing finishes, because it checks
 * what was gathered.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;

import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhpInfoHandler extends DefaultHandler {
  private String myVersion;
  private String myPathSeparator;
  private String myDebugger;
  private String myDebuggerVersion;
  private Set<String> myExtensions = new THashSet<String>();
  private Map<String, String> myConfigurationOptions = new HashMap<String, String>();
  private String mySsh;
  private String myWarning;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Single-valued tags (php, debugger, ssh and warning) overwrite earlier values if they repeat,
    // while extension and configuration_option accumulate; a repeated option name keeps its last
    // global_value.
    if ("php".equals(qName)) {
      myPathSeparator = attributes.getValue("path_separator");
      myVersion = attributes.getValue("version");
    }
    else if ("debugger".equals(qName)) {
      myDebugger = attributes.getValue("name");
      myDebuggerVersion = attributes.getValue("version");
    }
    else if ("extension".equals(qName)) {
      myExtensions.add(attributes.getValue("name"));
    }
    else if ("configuration_option".equals(qName)) {
      String optionName = attributes.getValue("name");
      String optionValue = attributes.getValue("global_value");
      myConfigurationOptions.put(optionName, optionValue);
    }
    else if ("ssh".equals(qName)) {
      mySsh = attributes.getValue("host");
    }
    else if ("warning".equals(qName)) {
      myWarning = attributes.getValue("message");
    }
  }

  @NotNull
  public PhpInfo getPhpInfo() throws PhpInfoParseException {
    // For example, output whose php tag lacks a version attribute leaves myVersion null and fails
    // here, with the php version named as the missing part.
    if (StringUtil.isEmpty(myVersion))
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "php version"));
    if (StringUtil.isEmpty(myPathSeparator))
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "path separator"));
    // Only the presence of the include_path key is checked, so an option element for it that has
    // no global_value still passes.
    if (!myConfigurationOptions.containsKey("include_path"))
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "include path option"));
    final PhpInfo info =
      new PhpInfo(myVersion, myPathSeparator, myDebugger, myDebuggerVersion, myExtensions, myConfigurationOptions, mySsh, myWarning);
    assert info != null;
    return info;
  }

  public static class PhpInfoParseException extends Exception {
    public PhpInfoParseException(String message) {
      super(message);
    }
  }
}
