/*
 * Holds the editable settings of one framework description (name, invoke text, alias, help,
 * enabled flag, id and extra data) and converts them to and from a JDOM "framework" element.
 * writeToDocument builds the root element from the attributes, optional CDATA extra data, the
 * commands that belong to this framework and the help text. readFromElementWithVersion checks and
 * normalises a parsed element and returns the description together with the file's format version.
 * readFromElement keeps only the description, while readCommandsFromElement hands both to
 * FrameworkCommand.readFromElement for each "command" child. equals and hashCode compare every
 * field except the framework id.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.FrameworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class FrameworkDescription {
  @NonNls public static final String FRAMEWORK = "framework";

  @NonNls private static final String NAME = "name";
  @NonNls private static final String VERSION = "version";
  @NonNls private static final String ALIAS = "alias";
  @NonNls private static final String INVOKE = "invoke";
  @NonNls private static final String ENABLED = "enabled";
  @NonNls private static final String FRAMEWORK_ID = "frameworkId";
  @NonNls private static final String EXTRA_DATA = "extraData";
  @NonNls private static final Namespace SCHEMA_NAMESPACE = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
  @NonNls private static final String NO_NAMESPACE_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
  /**
   * Written into the version attribute of every saved file; readers reject larger versions, and
   * files below 2 get their framework id derived from the name.
   */
  private static final int CURRENT_VERSION = 2;
  private String myName;
  private String myInvokeText;
  private String myAlias;
  private String myHelp;
  private boolean isEnabled;
  /**
   * Final and without a setter, so it is fixed at construction; it is left out of equals and
   * hashCode.
   */
  private final String myFrameworkId;
  @Nullable private String myExtraData;

  public FrameworkDescription(@NotNull String name,
                              @NonNls String invokeText,
                              String alias,
                              String help,
                              boolean aEnabled, @Nullable String frameworkId, @Nullable String extraData) {
    myName = name;
    myInvokeText = invokeText;
    myAlias = alias;
    // Help goes through normalizeHelp here and in setHelp, so myHelp is never null.
    myHelp = normalizeHelp(help);
    isEnabled = aEnabled;
    myFrameworkId = frameworkId;
    myExtraData = extraData;
  }

  public String getName() {
    return myName;
  }

  public String getInvokeText() {
    return myInvokeText;
  }

  public String getAlias() {
    return myAlias;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public String getHelp() {
    return myHelp;
  }

  @Nullable
  public String getExtraData() {
    return myExtraData;
  }

  public String getFrameworkId() {
    return myFrameworkId;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setInvokeText(String invokeText) {
    myInvokeText = invokeText;
  }

  public void setAlias(String alias) {
    myAlias = alias;
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  public void setHelp(String help) {
    myHelp = normalizeHelp(help);
  }

  public void setExtraData(@Nullable String extraData) {
    myExtraData = extraData;
  }

  public static String normalizeHelp(@NonNls String help) {
    // Collapses each run of whitespace into one space and trims the result, and null becomes "".
    // For example, "  Run\n\tthe  task " becomes "Run the task".
    return help == null ? "" : help.replaceAll("[ \\s]+", " ").trim();
  }

  public Document writeToDocument(List<FrameworkCommand> commands) {
    Element frameworkElement = new Element(FRAMEWORK);
    frameworkElement.addNamespaceDeclaration(SCHEMA_NAMESPACE);
    frameworkElement.setAttribute(NO_NAMESPACE_SCHEMA_LOCATION,
                                  "schemas/frameworkDescriptionVersion1.1.4.xsd", SCHEMA_NAMESPACE);
    // The id attribute is omitted when null or empty; reading a version 2 file without it then
    // yields a null id.
    if (!StringUtil.isEmpty(myFrameworkId)) {
      frameworkElement.setAttribute(FRAMEWORK_ID, myFrameworkId);
    }
    frameworkElement.setAttribute(NAME, myName);
    // Invoke and alias are only written when non-null, but on reading an absent or empty value
    // disables the framework.
    if (myInvokeText != null) {
      frameworkElement.setAttribute(INVOKE, myInvokeText);
    }
    if (myAlias != null) {
      frameworkElement.setAttribute(ALIAS, myAlias);
    }
    // Written as "true" or "false", the forms that Attribute.getBooleanValue reads back.
    frameworkElement.setAttribute(ENABLED, String.valueOf(isEnabled));
    frameworkElement.setAttribute(VERSION, String.valueOf(CURRENT_VERSION));
    // Extra data goes into a child element as CDATA, and readers only pick up the first CDATA node
    // inside it.
    if (!StringUtil.isEmpty(myExtraData)) {
      final Element extraDataElement = new Element(EXTRA_DATA);
      extraDataElement.addContent(new CDATA(myExtraData));
      frameworkElement.addContent(extraDataElement);
    }
    // Only commands whose belongsToFramework(this) returns true are written, so a list holding
    // commands of several frameworks can be passed.
    for (FrameworkCommand command : commands) {
      if (command.belongsToFramework(this)) {
        frameworkElement.addContent(command.writeToElement());
      }
    }
    // Help is written after the commands, so it follows them in the element.
    FrameworkCommand.writeHelp(frameworkElement, myHelp);
    return new Document(frameworkElement, null, null);
  }

  @Nullable
  public static FrameworkDescription readFromElement(final Element element, final String fileName) throws SAXException {
    //noinspection ConstantConditions
    return readFromElementWithVersion(element, fileName).first;
  }

  private static Pair<FrameworkDescription, Integer> readFromElementWithVersion(final Element element, @NonNls final String fileName)
    throws SAXException {
    // The root must be named "framework"; any other element fails with a SAXException.
    if (!FRAMEWORK.equals(element.getName())) {
      throw new SAXException(FrameworkBundle.message("framework.description.0.element.not.found", FRAMEWORK));
    }
    String name = element.getAttributeValue(NAME);
    if (StringUtil.isEmpty(name)) {
      throw new SAXException(
        FrameworkBundle.message("framework.missing.required.non.empty.attribute.0.in.1.element", NAME, FRAMEWORK));
    }
    // Line breaks in the name become spaces. If the given file name differs from the one
    // FrameworkDataService derives from that name, the name is taken from the file name instead,
    // so the file name wins.
    name = StringUtil.convertLineSeparators(name, " ");
    if (!fileName.equals(FrameworkDataService.getFileName(name))) {
      name = FrameworkDataService.getFrameworkNameFromFileName(fileName);
    }
    String frameworkId = element.getAttributeValue(FRAMEWORK_ID);
    String extraData = null;
    final Element extraDataElement = element.getChild(EXTRA_DATA);
    if (extraDataElement != null) {
      // Content is scanned in document order and the first CDATA node is kept; if the child holds
      // only plain text, extraData stays null.
      for (Object o : extraDataElement.getContent()) {
        if (o instanceof CDATA) {
          extraData = ((CDATA)o).getText();
          break;
        }
      }
    }
    // ok starts as the enabled flag, and a missing attribute or one that is not a valid boolean
    // counts as false.
    final Attribute enabled = element.getAttribute(ENABLED);
    boolean ok;
    if (enabled == null) {
      ok = false;
    }
    else {
      try {
        ok = enabled.getBooleanValue();
      }
      catch (DataConversionException e) {
        ok = false;
      }
    }

    String invoke = element.getAttributeValue(INVOKE);
    // An empty or missing invoke (and, below, alias) forces the description to disabled and stores
    // "" rather than null.
    if (StringUtil.isEmpty(invoke)) {
      ok = false;
      invoke = "";
    }
    else {
      invoke = StringUtil.convertLineSeparators(invoke, " ");
    }

    String alias = element.getAttributeValue(ALIAS);
    if (StringUtil.isEmpty(alias)) {
      ok = false;
      alias = "";
    }
    else {
      alias = StringUtil.convertLineSeparators(alias, " ");
    }

    // A missing version counts as 0, and a non-integer value throws. Only 0 to CURRENT_VERSION is
    // accepted, so "3" is rejected as unsupported.
    String versionNumber = element.getAttributeValue(VERSION);
    if (StringUtil.isEmpty(versionNumber)) {
      versionNumber = "0";
    }
    int version;
    try {
      version = Integer.parseInt(versionNumber);
    }
    catch (NumberFormatException e) {
      throw new SAXException(
        FrameworkBundle.message("framework.description.invalid.integer.value.of.attribute.0.of.element.1.2", VERSION, FRAMEWORK,
                                versionNumber));
    }
    if (version < 0 || version > CURRENT_VERSION) {
      throw new SAXException(FrameworkBundle.message("framework.description.version.0.is.not.supported.yet", version));
    }

    // For versions 0 and 1 any frameworkId attribute is ignored, and the id is computed from the
    // name, which may have come from the file name.
    if (version < 2) {
      frameworkId = FrameworkUtils.getFrameworkId(name);
    }

    final String help = FrameworkCommand.readHelp(element);

    alias = StringUtil.convertLineSeparators(alias, " ");

    final FrameworkDescription framework = new FrameworkDescription(name, invoke, alias, help, ok, frameworkId, extraData);
    // The version travels with the description so that commands can be parsed according to the
    // file's format.
    return Pair.create(framework, version);
  }

  /**
   * Re-reads the framework attributes first, so the same SAXExceptions apply. Each "command" child
   * is then parsed in document order, and null results are skipped.
   */
  public static List<FrameworkCommand> readCommandsFromElement(Element element, String fileName) throws SAXException {
    final Pair<FrameworkDescription, Integer> frameworkPair = readFromElementWithVersion(element, fileName);

    final List<Element> parameterElements = element.getChildren("command");
    final List<FrameworkCommand> commandList = new ArrayList<>(parameterElements.size());
    for (Element parameterElement : parameterElements) {
      final FrameworkCommand command =
        FrameworkCommand.readFromElement(parameterElement, frameworkPair.first, frameworkPair.second);
      if (command != null) {
        commandList.add(command);
      }
    }
    return commandList;
  }

  public FrameworkDescription cloneFramework() {
    // Help is already normalised, and normalising it again in the constructor leaves it unchanged.
    return new FrameworkDescription(myName, myInvokeText, myAlias, myHelp, isEnabled, myFrameworkId, myExtraData);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FrameworkDescription that = (FrameworkDescription)o;

    if (isEnabled != that.isEnabled) return false;
    if (myAlias != null ? !myAlias.equals(that.myAlias) : that.myAlias != null) return false;
    if (myHelp != null ? !myHelp.equals(that.myHelp) : that.myHelp != null) return false;
    if (myInvokeText != null ? !myInvokeText.equals(that.myInvokeText) : that.myInvokeText != null) return false;
    if (!myName.equals(that.myName)) return false;
    if (myExtraData != null ? !myExtraData.equals(that.myExtraData) : that.myExtraData != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses a 31-multiplier chain over the same fields that equals compares, so equal descriptions
    // produce equal hashes.
    int result = myName.hashCode();
    result = 31 * result + (myInvokeText != null ? myInvokeText.hashCode() : 0);
    result = 31 * result + (myAlias != null ? myAlias.hashCode() : 0);
    result = 31 * result + (myHelp != null ? myHelp.hashCode() : 0);
    result = 31 * result + (isEnabled ? 1 : 0);
    result = 31 * result + (myExtraData != null ? myExtraData.hashCode() : 0);
    return result;
  }
}
