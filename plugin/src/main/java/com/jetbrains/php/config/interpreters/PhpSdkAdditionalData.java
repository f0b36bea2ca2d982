/*
 * Holds the settings kept with a local PHP interpreter: debugger id, optional debugger extension,
 * interpreter id and a list of configuration options. save writes the debugger fields as
 * attributes and the options as serialized children of one element, and load reads them back,
 * keeping the defaults wherever an attribute is missing or empty. The options list passes through
 * cloneConfigurationOptions on every get and set, so callers never hold the stored list itself.
 * clone, equals and hashCode cover the debugger id, extension and options, but not the interpreter
 * id.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkAdditionalData implements SdkAdditionalData {
  /**
   * Base of every name suggestName returns.
   */
  private static final String DEFAULT_NAME = "PHP";
  /**
   * These attribute and element names are the stored format that save writes and load reads, so
   * renaming any of them stops previously saved settings from loading.
   */
  public static final String DEBUGGER_ID = "debugger_id";
  public static final String DEBUGGER_EXTENSION = "debugger_extension";
  public static final String CONFIGURATION_OPTIONS = "configuration_options";

  @Nullable
  private String myDebuggerId = "php.debugger.XDebug";
  @Nullable
  private String myDebuggerExtension = null;
  private String myInterpreterId;

  @NotNull
  protected List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<PhpConfigurationOptionData>();

  @Nullable
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@Nullable String id) {
    myDebuggerId = id;
  }

  @Nullable
  public String getDebuggerExtension() {
    return myDebuggerExtension;
  }

  public void setDebuggerExtension(@Nullable String value) {
    myDebuggerExtension = value;
  }

  @NotNull
  public String getInterpreterId() {
    // A never-set or null interpreter id comes back as an empty string.
    return StringUtil.notNullize(myInterpreterId);
  }

  public void setInterpreterId(@Nullable String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    return cloneConfigurationOptions(myConfigurationOptions);
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    myConfigurationOptions = cloneConfigurationOptions(configurationOptions);
  }

  @NotNull
  public static List<PhpConfigurationOptionData> cloneConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    final List<PhpConfigurationOptionData> list = ContainerUtil.map(configurationOptions, PhpConfigurationOptionData.CLONE_FUNCTION);
    // Mapping an empty input yields a fresh ArrayList instead, so, for example,
    // getConfigurationOptions on new data returns a new empty ArrayList.
    return list.isEmpty() ? ContainerUtil.<PhpConfigurationOptionData>newArrayList() : list;
  }

  @Nullable
  public String validate(@Nullable Project project, @Nullable JComponent component) {
    return null;
  }

  @NotNull
  public PhpInterpreterDecorator getDecorator() {
    return PhpLocalInterpreterDecorator.INSTANCE;
  }

  @Nullable
  public String getPathToExecutable(@Nullable String interpreterHome) {
    try {
      // A binary that cannot be found under the given home surfaces as null instead of an
      // ExecutionException.
      return PhpCommandSettingsBuilder.findPhpBinary(interpreterHome).getPresentableUrl();
    } catch (ExecutionException e) {
      return null;
    }
  }


  @NotNull
  public String suggestName(@Nullable PhpInfo phpInfo) {
    if (phpInfo != null) {
      // If parsing yields a level, the name is "PHP" plus a space and its presentable name; a null
      // phpInfo or an unparsable one gives plain "PHP".
      final PhpLanguageLevel languageLevel = PhpLanguageLevel.parse(phpInfo);
      if (languageLevel != null) {
        return DEFAULT_NAME + " " + languageLevel.getPresentableName();
      }
    }
    return DEFAULT_NAME;
  }

  public void save(@NotNull final Element rootElement) {
    // The id is always written, with null as an empty string; load ignores empty values, so after
    // setDebuggerId(null), a save and a load give back the default XDebug id, not null.
    rootElement.setAttribute(DEBUGGER_ID, StringUtil.notNullize(getDebuggerId()));

    // Null or empty extension writes no attribute at all.
    if (StringUtil.isNotEmpty(getDebuggerExtension())) {
      rootElement.setAttribute(DEBUGGER_EXTENSION, getDebuggerExtension());
    }

    // Without options no child element is written; otherwise each option becomes one serialized
    // child, in list order.
    if (!myConfigurationOptions.isEmpty()) {
      final Element configurationOptionsElement = new Element(CONFIGURATION_OPTIONS);
      for (PhpConfigurationOptionData configurationOptionData : myConfigurationOptions) {
        Element configurationOptionElement = XmlSerializer.serialize(configurationOptionData);
        configurationOptionsElement.addContent(configurationOptionElement);
      }
      rootElement.addContent(configurationOptionsElement);
    }

  }

  @NotNull
  public static PhpSdkAdditionalData load(@Nullable Element element) {
    final PhpSdkAdditionalData data = new PhpSdkAdditionalData();
    load(data, element);
    return data;
  }

  /**
   * Fills an existing instance so subclasses can load into their own type; a null element leaves
   * every field at its default.
   */
  protected static void load(@NotNull PhpSdkAdditionalData data, @Nullable Element element) {
    if (element != null) {
      final Attribute debuggerIdAttribute = element.getAttribute(DEBUGGER_ID);
      if (debuggerIdAttribute != null && StringUtil.isNotEmpty(debuggerIdAttribute.getValue())) {
        data.setDebuggerId(debuggerIdAttribute.getValue());
      }

      final Attribute debuggerExtensionAttribute = element.getAttribute(DEBUGGER_EXTENSION);
      if (debuggerExtensionAttribute != null && StringUtil.isNotEmpty(debuggerExtensionAttribute.getValue())) {
        data.setDebuggerExtension(debuggerExtensionAttribute.getValue());
      }

      final Element configurationOptionsElement = element.getChild(CONFIGURATION_OPTIONS);
      if (configurationOptionsElement != null) {
        final List<PhpConfigurationOptionData> configurationOptions = new ArrayList<PhpConfigurationOptionData>();
        // Every child is deserialized as an option, whatever its tag name.
        final List<Element> optionElements = configurationOptionsElement.getChildren();

        for (Element optionElement : optionElements) {
          final PhpConfigurationOptionData option = XmlSerializer.deserialize(optionElement, PhpConfigurationOptionData.class);
          configurationOptions.add(option);
        }
        // Replaces the options only when the element exists, and the setter stores a mapped copy.
        data.setConfigurationOptions(configurationOptions);
      }
    }
  }

  @Override
  @Nullable
  public PhpSdkAdditionalData clone() {
    // Builds a fresh instance and lets copyTo, which subclasses can extend, fill it; the result
    // here is never null.
    final PhpSdkAdditionalData clone = new PhpSdkAdditionalData();
    copyTo(clone);
    return clone;
  }

  /**
   * Copies the debugger id, extension and a mapped copy of the options; the interpreter id is left
   * unset on the copy.
   */
  protected void copyTo(@NotNull final PhpSdkAdditionalData clone) {
    clone.setDebuggerId(getDebuggerId());
    clone.setDebuggerExtension(getDebuggerExtension());
    clone.setConfigurationOptions(getConfigurationOptions());
  }

  public String toPresentablePath() {
    return "local";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PhpSdkAdditionalData that = (PhpSdkAdditionalData)o;

    // StringUtil.equals counts two nulls as equal.
    if (!StringUtil.equals(myDebuggerId, that.myDebuggerId)) {
      return false;
    }
    if (!StringUtil.equals(myDebuggerExtension, that.myDebuggerExtension)) {
      return false;
    }
    // List equality is order-sensitive, so the same options in a different order are not equal.
    if (!myConfigurationOptions.equals(that.myConfigurationOptions)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Null id and extension hash as empty strings; options are folded in list order, matching the
    // order-sensitive equals.
    int result = StringUtil.notNullize(myDebuggerId).hashCode();
    result += 31 * StringUtil.notNullize(myDebuggerExtension).hashCode();
    for (PhpConfigurationOptionData configurationOptionData : myConfigurationOptions) {
      result = 31 * result + result + configurationOptionData.hashCode();
    }
    return result;
  }


  @NotNull
  public PhpInterpreterIconProvider getIconProvider() {
    // Returns the shared provider instance, throwing IllegalStateException if it is null.
    PhpInterpreterIconProvider myPhpInterpreterIconProvider = PhpInterpreterIconProvider.INSTANCE;
    if (myPhpInterpreterIconProvider == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpSdkAdditionalData.getIconProvider must not return null");
    }
    return myPhpInterpreterIconProvider;
  }
}
