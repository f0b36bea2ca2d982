/*
 * Defines PHP helper scripts that ship as classpath resources and parses what they print. A
 * subclass gives its resource path. getScriptText loads the script text so a runner can write it
 * to disk and execute it, and parseScriptOutput turns the captured output into a typed result.
 * Both scripts here wrap their answer in an XML element. extractXml finds that element in the raw
 * output and parses it, so any text printed around it is ignored.
 */
package com.jetbrains.php.config.sdk;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;

public abstract class PhpConfigScript<T> {
  private static final Logger LOG = Logger.getInstance(PhpConfigScript.class.getName());

  public static class ScriptParseException extends Exception {
    public ScriptParseException() {
      super(PhpBundle.message("failed.to.parse.script.output"));
    }
  }

  /**
   * Any failure, including a missing resource, is logged as an error and returns null instead of
   * being thrown.
   */
  public String getScriptText() {
    try {
      return ResourceUtil.loadText(getClass().getResource(getScriptResourceUri()));
    } catch (Throwable t) {
      LOG.error(t);
      return null;
    }
  }

  /**
   * @return URI e.g. "/folder/filename.txt"
   */
  protected abstract String getScriptResourceUri();

  /**
   * Implementations throw ScriptParseException when the expected element cannot be found or parsed
   * in the output.
   */
  public abstract T parseScriptOutput(String output) throws ScriptParseException;

  @Nullable
  protected static Document extractXml(final String text, final String tagName) {
    // The greedy group with DOTALL spans line breaks from the first opening tag to the last
    // closing tag. group() returns the whole match including the tags, so the element itself
    // becomes the document root.
    final Pattern pattern = Pattern.compile("<" + tagName + ">(.*)</" + tagName + ">", Pattern.DOTALL);
    final Matcher matcher = pattern.matcher(text);
    if (!matcher.find()) {
      return null;
    }
    String xml = matcher.group();
    if (StringUtil.isEmpty(xml)) {
      return null;
    }
    try {
      return JDOMUtil.loadDocument(xml);
    }
    catch (JDOMException e) {
      LOG.warn(e);
      return null;
    }
    catch (IOException e) {
      LOG.error(e);
      return null;
    }
  }

  public static boolean isWindows(String phpOs) {
    // The darwin check comes first because "darwin" itself contains "win": "Darwin" gives false,
    // while "WINNT" gives true.
    return !StringUtil.containsIgnoreCase(phpOs, "darwin") && StringUtil.containsIgnoreCase(phpOs, "win");
  }

  public static final PhpConfigScript<Pair<String, List<String>>> ANALYZE_SDK = new PhpConfigScript<Pair<String, List<String>>>() {
    @Override
    protected String getScriptResourceUri() {
      return "/scripts/sdk-analyzer.php";
    }

    @Override
    public Pair<String, List<String>> parseScriptOutput(String output) throws ScriptParseException {
      Document doc = extractXml(output, "phpSdkInfo");

      if (doc == null) {
        LOG.warn("Failed to parse server output: [" + output + "]");
        throw new ScriptParseException();
      }
      String version = doc.getRootElement().getChild("version").getText();
      String includePaths = doc.getRootElement().getChild("include_path").getText();
      String os = doc.getRootElement().getChild("os").getText();

      // PHP separates include_path entries with ';' on Windows and ':' elsewhere, so
      // ".:/usr/share/php" becomes [".", "/usr/share/php"].
      String[] items = includePaths.split(isWindows(os) ? ";" : ":");

      return Pair.create(version, Arrays.asList(items));
    }
  };

  public static final PhpConfigScript<String> GET_PATH = new PhpConfigScript<String>() {
    @Override
    protected String getScriptResourceUri() {
      return "/scripts/get-path.php";
    }

    @Override
    public String parseScriptOutput(String output) throws ScriptParseException {
      Document doc = extractXml(output, "path");

      if (doc == null) {
        LOG.warn("Failed to parse server output: [" + output + "]");
        throw new ScriptParseException();
      }
      // The root here is the path element itself, so its text is the whole result.
      return doc.getRootElement().getText();
    }
  };

}
