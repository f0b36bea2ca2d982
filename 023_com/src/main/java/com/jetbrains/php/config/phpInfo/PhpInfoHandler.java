/*
 * Gathers facts about a PHP interpreter from the SAX events of an XML report and turns them into a
 * PhpInfo. startElement reads only the attributes of each recognized element into fields and
 * ignores text content and end tags. getPhpInfo is meant to run after the parse ends. It checks
 * that a version, a path separator and an include_path option were seen, and it picks HHVM as the
 * binary type when an hhvm element carried a version. A reused instance would carry debuggers,
 * extensions and options over from an earlier document.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;

import gnu.trove.THashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
* @see PhpInfo
*/
public class PhpInfoHandler extends DefaultHandler {
  private String myVersion;
  private String myHhvmVersion;
  private String myPathSeparator;
  private String myConfigurationFile;
  private String myAdditionalPhpIni;
  private String myPhpCliPath;
  private String myPhpCgiPath;
  private final List<PhpDebuggerInfo> myDebuggers = new SmartList<PhpDebuggerInfo>();
  private final Set<String> myExtensions = new THashSet<String>();
  private final Map<String, String> myConfigurationOptions = new HashMap<String, String>();
  private String mySsh;
  private String myWarning;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if ("php".equals(qName)) {
      myPathSeparator = attributes.getValue("path_separator");
      myVersion = attributes.getValue("version");
    } else if ("path_to_ini".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path) && StringUtil.isEmpty(myConfigurationFile)) { // keep the first non-empty path
        myConfigurationFile = path;
      }
    } else if ("additional_php_ini".equals(qName)) {
      final String files = attributes.getValue("files");
      if (StringUtil.isNotEmpty(files)) {
        // Unlike the ini path, a later non-empty files value overwrites an earlier one, so the
        // last non-empty value wins.
        myAdditionalPhpIni = files;
      }
    } else if ("debugger".equals(qName)) {
      final String extension = attributes.getValue("debug_extension");
      // A debugger element without a debug_extension attribute gets a null extension list, not an
      // empty one.
      final List<String> debugExtensions = StringUtil.isEmpty(extension) ? null : new SmartList<String>(extension);
      myDebuggers.add(new PhpDebuggerInfo(attributes.getValue("name"), attributes.getValue("version"), debugExtensions));
    } else if ("php-cli".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCliPath = path;
      }
    } else if ("php-cgi".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCgiPath = path;
      }
    }
    else if ("extension".equals(qName)) {
      // Repeated extension names collapse into one set entry.
      myExtensions.add(attributes.getValue("name"));
    } else if ("configuration_option".equals(qName)) {
      String optionName = attributes.getValue("name");
      String optionValue = attributes.getValue("global_value");
      // For a repeated option name the last global_value wins. A missing global_value is stored as
      // null, but the key still counts as present for the include_path check in getPhpInfo.
      myConfigurationOptions.put(optionName, optionValue);
    } else if ("ssh".equals(qName)) {
      mySsh = attributes.getValue("host");
    } else if ("warning".equals(qName)) {
      myWarning = attributes.getValue("message");
    } else if ("hhvm".equals(qName)) {
      myHhvmVersion = attributes.getValue("version");
    }
  }

  @NotNull
  public PhpInfo getPhpInfo() throws PhpInfoParseException {
    if (StringUtil.isEmpty(myVersion)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "php version"));
    }
    if (StringUtil.isEmpty(myPathSeparator)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "path separator"));
    }
    // Only the key is tested, so an include_path option with a null or empty value passes.
    if (!myConfigurationOptions.containsKey("include_path")) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "include path option"));
    }
    final PhpBinaryType binaryType;
    // An hhvm element without a version attribute, or with an empty one, still yields PHP.
    if (StringUtil.isEmpty(myHhvmVersion)) {
      binaryType = PhpBinaryType.PHP;
    }
    else {
      binaryType = PhpBinaryType.HHVM;
    }
    // The handler's own collection instances are handed to PhpInfo.
    return new PhpInfo(myVersion, myPathSeparator, myDebuggers, myExtensions, myConfigurationOptions,
                       myConfigurationFile, myAdditionalPhpIni, myPhpCliPath, myPhpCgiPath, mySsh, myWarning, binaryType);
  }

  /**
   * Checked exception whose message names the required item the report lacked.
   */
  public static class PhpInfoParseException extends Exception {
    public PhpInfoParseException(String message) {
      super(message);
    }

  }
}
