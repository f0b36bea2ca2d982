/*
 * Acts as a SAX handler that collects interpreter facts from the XML printed by the phpinfo helper
 * script and turns them into a PhpInfo. startElement reads only element attributes, never text,
 * and stores each recognized element's values in fields. getPhpInfo must be called after parsing
 * ends; it checks that the required values arrived and builds the result from the collected
 * fields. Because the fields accumulate across elements, one instance serves a single document.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhpInfoHandler extends DefaultHandler {
  private String myVersion;
  private String myHhvmVersion;
  private String myPathSeparator;
  private String myConfigurationFile;
  private String myAdditionalPhpIni;
  private String myPhpCliPath;
  private String myPhpCgiPath;
  /**
   * Debuggers keep document order and duplicates; extensions, being a set, collapse repeated
   * names; options map a name to its global value.
   */
  private List<PhpDebuggerInfo> myDebuggers = new SmartList<>();
  private Set<String> myExtensions = new THashSet<>();
  private Map<String, String> myConfigurationOptions = new HashMap<>();
  private String mySsh;
  private String myWarning;

  /**
   * Tags not listed here are ignored. For php, ssh, warning and hhvm a later occurrence overwrites
   * an earlier one, even when the attribute is absent and yields null.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if ("php".equals(qName)) {
      myPathSeparator = attributes.getValue("path_separator");
      myVersion = attributes.getValue("version");
    }
    else if ("path_to_ini".equals(qName)) {
      String path = attributes.getValue("path");
      // The first non-empty ini path wins, and later path_to_ini elements cannot replace it,
      // unlike the additional ini, cli and cgi paths, where the last non-empty value wins.
      if (StringUtil.isNotEmpty(path) && StringUtil.isEmpty(myConfigurationFile)) {
        myConfigurationFile = path;
      }
    }
    else if ("additional_php_ini".equals(qName)) {
      String files = attributes.getValue("files");
      if (StringUtil.isNotEmpty(files)) {
        myAdditionalPhpIni = files;
      }
    }
    else if ("debugger".equals(qName)) {
      String extension = attributes.getValue("debug_extension");
      // An empty or absent debug_extension attribute becomes null, which gives the debugger an
      // empty extension list rather than one holding an empty string.
      SmartList<String> debugExtensions = StringUtil.isEmpty(extension) ? null : new SmartList<>(extension);
      myDebuggers.add(new PhpDebuggerInfo(attributes.getValue("name"), attributes.getValue("version"), debugExtensions));
    }
    else if ("php-cli".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCliPath = path;
      }
    }
    else if ("php-cgi".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCgiPath = path;
      }
    }
    else if ("extension".equals(qName)) {
      myExtensions.add(attributes.getValue("name"));
    }
    else if ("configuration_option".equals(qName)) {
      String optionName = attributes.getValue("name");
      String optionValue = attributes.getValue("global_value");
      // A repeated option name overwrites the earlier value; an absent global_value stores null
      // under the name.
      myConfigurationOptions.put(optionName, optionValue);
    }
    else if ("ssh".equals(qName)) {
      mySsh = attributes.getValue("host");
    }
    else if ("warning".equals(qName)) {
      myWarning = attributes.getValue("message");
    }
    else if ("hhvm".equals(qName)) {
      myHhvmVersion = attributes.getValue("version");
    }
  }

  @NotNull
  public PhpInfo getPhpInfo() throws PhpInfoParseException {
    // Version, path separator and include_path are required, and a missing one fails with an
    // exception naming it. include_path is checked with containsKey, so a null value still passes.
    if (StringUtil.isEmpty(myVersion)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "php version"));
    }
    if (StringUtil.isEmpty(myPathSeparator)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "path separator"));
    }
    if (!myConfigurationOptions.containsKey("include_path")) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "include path option"));
    }
    // Any non-empty hhvm version marks the binary as HHVM; otherwise it is treated as plain PHP.
    PhpBinaryType type = StringUtil.isEmpty(myHhvmVersion) ? PhpBinaryType.PHP : PhpBinaryType.HHVM;
    // The handler's own collections are passed in directly; no copy is made here.
    PhpInfo info = new PhpInfo(myVersion, myPathSeparator, myDebuggers, myExtensions, myConfigurationOptions, myConfigurationFile,
                               myAdditionalPhpIni, myPhpCliPath, myPhpCgiPath, mySsh, myWarning, type);
    return info;
  }

  public static class PhpInfoParseException extends Exception {
    public PhpInfoParseException(String message) {
      super(message);
    }
  }
}
