/*
 * Holds the extra settings a PHP SDK carries, namely the chosen debugger id and a list of
 * configuration options, and reads and writes them as XML under an element the caller supplies.
 * The options list is mapped through PhpConfigurationOptionData.CLONE_FUNCTION on every get and
 * set, so the list held here and the lists handed in or out are distinct lists. save and the
 * static load are the two halves of one format. clone goes through copyTo, and equals and hashCode
 * compare both fields.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkAdditionalData implements SdkAdditionalData {
  public static final String DEBUGGER_ID = "debugger_id";
  public static final String CONFIGURATION_OPTIONS = "configuration_options";

  /**
   * Defaults to the XDebug id; load keeps this default when the stored attribute is missing or
   * empty.
   */
  @Nullable
  private String myDebuggerId = "php.debugger.XDebug";
  @NotNull
  protected List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<>();

  @Nullable
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@Nullable String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    // Each call builds a new cloned list, so edits by the caller are not seen here until they are
    // passed back through setConfigurationOptions.
    List<PhpConfigurationOptionData> data = cloneConfigurationOptions(myConfigurationOptions);
    if (data == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData",
                                                    "getConfigurationOptions"));
    }
    return data;
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    if (configurationOptions == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "configurationOptions",
        "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData",
        "setConfigurationOptions"));
    }
    myConfigurationOptions = cloneConfigurationOptions(configurationOptions);
  }

  @NotNull
  public static List<PhpConfigurationOptionData> cloneConfigurationOptions(
    @NotNull List<PhpConfigurationOptionData> configurationOptions) {
    if (configurationOptions == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "configurationOptions",
        "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData",
        "cloneConfigurationOptions"));
    }
    // When the mapped result is empty it is replaced by a fresh list from
    // ContainerUtil.newArrayList(), so the caller can still add to it.
    final List<PhpConfigurationOptionData> data = ContainerUtil.map(configurationOptions, PhpConfigurationOptionData.CLONE_FUNCTION);
    List<PhpConfigurationOptionData> list = data.isEmpty() ? ContainerUtil.<PhpConfigurationOptionData>newArrayList() : data;
    if (list == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData", "cloneConfigurationOptions"));
    }
    return list;
  }

  @Nullable
  public String validate(@Nullable Project project, @Nullable JComponent parent) {
    return null;
  }

  @NotNull
  public PhpInterpreterIconProvider getIconProvider() {
    PhpInterpreterIconProvider myPhpInterpreterIconProvider = PhpInterpreterIconProvider.INSTANCE;
    if (myPhpInterpreterIconProvider == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpSdkAdditionalData.getIconProvider must not return null");
    }
    return myPhpInterpreterIconProvider;
  }

  public void save(@NotNull Element rootElement) {
    if (rootElement == null) {
      throw new IllegalArgumentException("Argument for @NotNull parameter 'rootElement' of com/jetbrains/php/config/interpreters/PhpSdkAdditionalData.save must not be null");
    }
    // Always written, with a null id stored as an empty string; load treats an empty value as
    // absent, so a null id comes back as the XDebug default after a round trip.
    rootElement.setAttribute(DEBUGGER_ID, StringUtil.notNullize(getDebuggerId()));
    // The options element is written only when there is at least one option; load leaves the list
    // empty when the element is absent.
    if (!myConfigurationOptions.isEmpty()) {
      final Element options = new Element(CONFIGURATION_OPTIONS);
      for (PhpConfigurationOptionData option : myConfigurationOptions) {
        final Element element = XmlSerializer.serialize(option);
        options.addContent(element);
      }
      rootElement.addContent(options);
    }
  }

  /**
   * Starts from a fresh instance holding the defaults and lets the protected overload overwrite
   * whatever the element provides; a null element yields the defaults unchanged.
   */
  @NotNull
  public static PhpSdkAdditionalData load(@Nullable Element rootElement) {
    final PhpSdkAdditionalData data = new PhpSdkAdditionalData();
    load(data, rootElement);
    PhpSdkAdditionalData phpSdkAdditionalData = data;
    if (phpSdkAdditionalData == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData", "load"));
    }
    return phpSdkAdditionalData;
  }

  /**
   * Fills an existing instance, so a subclass instance can reuse this parsing. Every child of
   * configuration_options is deserialized whatever its tag name, and null results are skipped.
   */
  protected static void load(@NotNull PhpSdkAdditionalData data, @Nullable Element rootElement) {
    if (data == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "data",
        "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData",
        "load"));
    }
    if (rootElement != null) {
      final Attribute debuggerId = rootElement.getAttribute(DEBUGGER_ID);
      if (debuggerId != null && StringUtil.isNotEmpty(debuggerId.getValue())) {
        data.setDebuggerId(debuggerId.getValue());
      }
      Element options = rootElement.getChild(CONFIGURATION_OPTIONS);
      if (options != null) {
        List<PhpConfigurationOptionData> configurationOptions = new ArrayList<>();
        List<Element> optionElements = options.getChildren();
        for (Element optionElement : optionElements) {
          PhpConfigurationOptionData option = XmlSerializer.deserialize(optionElement, PhpConfigurationOptionData.class);
          if (option != null) {
            configurationOptions.add(option);
          }
        }
        // Going through the setter stores a cloned copy of the list just read.
        data.setConfigurationOptions(configurationOptions);
      }
    }
  }

  /**
   * Builds a new base-class instance and fills it through copyTo.
   */
  @Override
  @Nullable
  public PhpSdkAdditionalData clone() {
    PhpSdkAdditionalData sdkAdditionalData = new PhpSdkAdditionalData();
    copyTo(sdkAdditionalData);

    return sdkAdditionalData;
  }

  /**
   * Options are cloned twice here, once by getConfigurationOptions and again by
   * setConfigurationOptions.
   */
  protected void copyTo(@NotNull PhpSdkAdditionalData copy) {
    if (copy == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "copy",
        "com/jetbrains/php/config/interpreters/PhpSdkAdditionalData",
        "copyTo"));
    }
    copy.setDebuggerId(getDebuggerId());
    copy.setConfigurationOptions(getConfigurationOptions());
  }

  public String toPresentablePath() {
    return "local";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same runtime class, so a subclass instance never equals a base instance.
    if (o == null || getClass() != o.getClass()) return false;

    PhpSdkAdditionalData that = (PhpSdkAdditionalData)o;

    if (!StringUtil.equals(myDebuggerId, that.myDebuggerId)) return false;
    if (!myConfigurationOptions.equals(that.myConfigurationOptions)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // A null debugger id hashes like the empty string.
    int result = StringUtil.notNullize(myDebuggerId).hashCode();
    for (PhpConfigurationOptionData option : myConfigurationOptions) {
      result += 31 * result + option.hashCode();
    }
    return result;
  }
}
