/*
 * Holds one tool command, fixed after construction except for parameter defaults, and converts it
 * to and from a JDOM "command" element. The aliased basic text is what typed input is matched
 * against, and the invocation basic text is what actually runs; both put the description's alias
 * or invoke text before the basic text. readFromElement accepts the written form as well as a
 * compact params string, while writeToElement always emits param children, so a round trip
 * rewrites compact input into that form. equalsIgnoreFramework compares everything except the
 * bound description, which copyFor replaces.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.FrameworkBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * One command of a command-line tool: its basic text (the words after the tool's alias), its
 * positional parameters, the options that may stand before them, and its help. Stored as a
 * "command" child of the framework element.
 */
public class FrameworkCommand {
  /**
   * Element and attribute names of the stored XML; writeToElement and readFromElement must agree
   * on each one.
   */
  @NonNls private static final String COMMAND = "command";
  @NonNls private static final String NAME = "name";
  @NonNls private static final String PARAM = "param";
  @NonNls private static final String PARAMS = "params";
  /**
   * Token in the compact params text that means any number of further parameters.
   */
  @NonNls private static final String INFINITE_MARK = "...";
  @NonNls private static final String DEFAULT = "default";
  @NonNls private static final String INFINITE = "infiniteParams";
  @NonNls private static final String OPTIONS_BEFORE = "optionsBeforeParams";
  @NonNls private static final String HELP = "help";

  /**
   * readFromElement returns null for blank text, so a command it reads never has blank basic text.
   */
  private final String myBasicText;
  /**
   * Kept as given, so the caller's list is shared; its order is the positional order used for
   * equality and for writing.
   */
  private final List<Parameter> myParameters;
  private final boolean myInfiniteParameters;
  private final String myHelp;
  /**
   * The short constructor and the Drush listing pass an empty list here.
   */
  private final List<FrameworkOption> myOptionsBeforeParams;
  /**
   * The owning description supplies the alias and invoke text used as prefixes.
   */
  private final FrameworkDescription myFramework;

  public FrameworkCommand(@NotNull String basicText, @NotNull List<Parameter> parameters, @Nullable String help,
                          @NotNull FrameworkDescription framework) {
    // Short form: no open-ended parameters and no leading options.
    this(basicText, parameters, false, help, Collections.emptyList(), framework);
  }

  public FrameworkCommand(@NotNull String basicText, @NotNull List<Parameter> parameters, boolean infiniteParameters,
                          @Nullable String help, @NotNull List<FrameworkOption> optionsBeforeParams,
                          @NotNull FrameworkDescription framework) {
    myBasicText = basicText;
    myParameters = parameters;
    myInfiniteParameters = infiniteParameters;
    myHelp = help;
    myOptionsBeforeParams = optionsBeforeParams;
    myFramework = framework;
  }

  @NotNull
  public List<Parameter> getParameters() {
    return myParameters;
  }

  public boolean hasInfiniteParameters() {
    return myInfiniteParameters;
  }

  @NotNull
  public List<FrameworkOption> getOptionsBeforeParams() {
    return myOptionsBeforeParams;
  }

  public FrameworkDescription getFrameworkDescription() {
    return myFramework;
  }

  /**
   * Parameters with a default value may be left out, so only those without one are required.
   */
  public int getMinAllowedParametersNumber() {
    // For parameters a, b[=1] and c the result is 2, since only b has a default.
    int result = 0;
    for (Parameter parameter : myParameters) {
      if (!parameter.hasDefaultValue()) result++;
    }
    return result;
  }

  public boolean canBeUsedWithoutParameters() {
    // True when every parameter has a default, including when there are no parameters at all.
    return getMinAllowedParametersNumber() == 0;
  }

  /**
   * The text as the user types it: the tool's alias, a space, then the basic text.
   */
  @NotNull
  public String getAliasedBasicText() {
    return prefixed(myFramework.getAlias());
  }

  /**
   * The text that runs the command: the tool's invoke text, a space, then the basic text.
   */
  @NotNull
  public String getInvocationBasicText() {
    return prefixed(myFramework.getInvokeText());
  }

  private String prefixed(@Nullable String prefix) {
    // An empty or null prefix leaves just the basic text; for example, alias "zf" and basic text
    // "create project" give "zf create project".
    return StringUtil.isEmpty(prefix) ? myBasicText : prefix + " " + myBasicText;
  }

  public boolean belongsToFramework(FrameworkDescription framework) {
    // The identity check short-circuits before the description's own equals.
    return myFramework == framework || myFramework.equals(framework);
  }

  /**
   * The same command bound to another description, as when an edited copy of the description is saved.
   */
  FrameworkCommand copyFor(@NotNull FrameworkDescription framework) {
    // Parameter and option lists are shared with the copy, so setDefaultValue on a parameter of
    // one command shows in the other.
    return new FrameworkCommand(myBasicText, myParameters, myInfiniteParameters, myHelp, myOptionsBeforeParams, framework);
  }

  public boolean equalsIgnoreFramework(FrameworkCommand other) {
    if (this == other) return true;
    // Cheap flag and null checks run first; help may be null on either side.
    if (other == null || myInfiniteParameters != other.myInfiniteParameters) return false;
    if (!myBasicText.equals(other.myBasicText) || !myParameters.equals(other.myParameters)) return false;
    // The option lists must have the same length before the pairwise walk below.
    if (!Objects.equals(myHelp, other.myHelp) || myOptionsBeforeParams.size() != other.myOptionsBeforeParams.size()) return false;
    for (int i = 0; i < myOptionsBeforeParams.size(); i++) {
      FrameworkOption option = myOptionsBeforeParams.get(i);
      FrameworkOption otherOption = other.myOptionsBeforeParams.get(i);
      // Options are compared pair by pair in order on name, shortcut, value pattern (by reference)
      // and help, so the same options in another order are not equal.
      if (!option.getName().equals(otherOption.getName()) || !Objects.equals(option.getShortcut(), otherOption.getShortcut()) ||
          option.getValuePattern() != otherOption.getValuePattern() || !Objects.equals(option.getHelp(), otherOption.getHelp())) {
        return false;
      }
    }
    return true;
  }

  public Element writeToElement() {
    final Element command = new Element(COMMAND);
    // The basic text goes into an attribute, which readFromElement reads when there is no name
    // child.
    command.setAttribute(NAME, myBasicText);
    // Written only when true; readFromElement parses a missing attribute as false.
    if (myInfiniteParameters) {
      command.setAttribute(INFINITE, String.valueOf(true));
    }
    for (Parameter parameter : myParameters) {
      final Element param = new Element(PARAM);
      param.setAttribute(NAME, parameter.getName());
      // A parameter without a default gets no default attribute, which reads back as null.
      if (parameter.hasDefaultValue()) {
        param.setAttribute(DEFAULT, parameter.getDefaultValue());
      }
      command.addContent(param);
    }
    // The wrapper is left out when there are no options; reading treats a missing wrapper as no
    // options.
    if (!myOptionsBeforeParams.isEmpty()) {
      final Element options = new Element(OPTIONS_BEFORE);
      for (FrameworkOption option : myOptionsBeforeParams) {
        option.writeToElement(options);
      }
      command.addContent(options);
    }
    // Help is written last and skipped when empty, so an empty help string reads back as null.
    writeHelp(command, myHelp);
    return command;
  }

  /**
   * Reads a "command" element: its name in a "name" attribute (as written here) or child, its parameters as "param"
   * children or in a "params" child as "name name[=default] ..." (a trailing "..." for any number more), the form that
   * command-line tools generate. The command layout is the same in every supported version. A command with blank text
   * can't be typed and gives null.
   */
  @Nullable
  public static FrameworkCommand readFromElement(Element element, FrameworkDescription framework, int version) throws SAXException {
    // A name child wins over the attribute even when its text is empty, which then makes the
    // command blank and skipped.
    final String basicText = element.getChild(NAME) != null ? element.getChildText(NAME) : element.getAttributeValue(NAME);
    // Having neither a name child nor an attribute is a format error, not a skipped command.
    if (basicText == null) {
      throw new SAXException(FrameworkBundle.message("framework.missing.required.non.empty.attribute.0.in.1.element", NAME, COMMAND));
    }
    // Whitespace-only text is skipped rather than rejected.
    if (basicText.isBlank()) return null;
    final List<Parameter> parameters = new ArrayList<>();
    // A missing attribute parses to false; the "..." token can still switch it on below.
    boolean infinite = Boolean.parseBoolean(element.getAttributeValue(INFINITE));
    final String paramsText = element.getChildText(PARAMS);
    // For example, " src dest[=out] ... " splits into src, dest with default out, and the
    // open-ended mark.
    for (String param : paramsText == null ? new String[0] : paramsText.trim().split("\\s+")) {
      // An empty or whitespace-only params text splits into one empty token, which is skipped
      // here.
      if (param.isEmpty()) continue;
      if (param.equals(INFINITE_MARK)) {
        infinite = true;
        continue;
      }
      // A token like "x[=1" without the closing bracket stays a plain parameter named by the whole
      // token, while "x[=]" gives x an empty default, which still counts as a default.
      final int defaultStart = param.indexOf("[=");
      parameters.add(defaultStart < 0 || !param.endsWith("]")
                     ? new Parameter(param)
                     : new Parameter(param.substring(0, defaultStart), param.substring(defaultStart + 2, param.length() - 1)));
    }
    // Param children come after the compact params, so a command using both lists the compact ones
    // first.
    final List<Element> params = element.getChildren(PARAM);
    for (Element param : params) {
      final String name = param.getAttributeValue(NAME);
      // Unlike the command name, an empty parameter name is an error.
      if (StringUtil.isEmpty(name)) {
        throw new SAXException(FrameworkBundle.message("framework.missing.required.non.empty.attribute.0.in.1.element", NAME, PARAM));
      }
      // A missing default attribute gives null, which makes the parameter required.
      parameters.add(new Parameter(name, param.getAttributeValue(DEFAULT)));
    }
    final List<FrameworkOption> options = new ArrayList<>();
    final Element optionsElement = element.getChild(OPTIONS_BEFORE);
    if (optionsElement != null) {
      final List<Element> optionElements = optionsElement.getChildren();
      for (Element option : optionElements) {
        // Every child of the wrapper is read as an option, whatever its tag.
        options.add(FrameworkOption.readFromElement(option, OPTIONS_BEFORE));
      }
    }
    return new FrameworkCommand(basicText, parameters, infinite, readHelp(element), options, framework);
  }

  static void writeHelp(Element element, @Nullable String help) {
    if (!StringUtil.isEmpty(help)) {
      element.addContent(new Element(HELP).setText(help));
    }
  }

  @Nullable
  static String readHelp(Element element) {
    final Element help = element.getChild(HELP);
    // The help text is returned as stored, surrounding whitespace included; there is no help
    // without a help child.
    return help == null ? null : help.getText();
  }

  /**
   * A positional parameter; one with a default value may be left out.
   */
  public static class Parameter {
    private final String myName;
    /**
     * Not final, so setDefaultValue can change it after construction.
     */
    private String myDefaultValue;

    public Parameter(@NotNull String name) {
      this(name, null);
    }

    public Parameter(@NotNull String name, @Nullable String defaultValue) {
      myName = name;
      myDefaultValue = defaultValue;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    public boolean hasDefaultValue() {
      // An empty string counts as a default; only null makes the parameter required.
      return myDefaultValue != null;
    }

    @Nullable
    public String getDefaultValue() {
      return myDefaultValue;
    }

    /**
     * Changing the default alters equals and hashCode, which matters for any hashed collection
     * that holds the parameter.
     */
    public void setDefaultValue(@Nullable String defaultValue) {
      myDefaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object o) {
      // Equal when names match and defaults match, with two null defaults counted as equal.
      return o instanceof Parameter other && myName.equals(other.myName) && Objects.equals(myDefaultValue, other.myDefaultValue);
    }

    @Override
    public int hashCode() {
      // Consistent with equals; a null default contributes 0.
      return 31 * myName.hashCode() + Objects.hashCode(myDefaultValue);
    }
  }
}
