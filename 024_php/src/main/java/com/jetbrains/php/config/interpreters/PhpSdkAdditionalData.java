/*
 * Holds the PHP-specific settings attached to an SDK entry: a debugger id that defaults to
 * php.debugger.XDebug and a list of configuration options. save writes into the SDK's JDOM element
 * only the values that differ from the defaults, and load rebuilds an instance from that element,
 * so a default debugger and an empty option list round-trip as absent markup. Option lists pass
 * through cloneConfigurationOptions on the way in and out, and clone, equals and hashCode all work
 * from the same two fields.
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

/**
 * @see PhpInterpreter
 */
public class PhpSdkAdditionalData implements SdkAdditionalData {
  public static final String DEBUGGER_ID = "debugger_id";
  public static final String CONFIGURATION_OPTIONS = "configuration_options";

  private String myDebuggerId = "php.debugger.XDebug";
  @NotNull
  private List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<PhpConfigurationOptionData>();

  @Nullable
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    // Callers get a list rebuilt through cloneConfigurationOptions instead of the field itself, so
    // adding or removing items on it does not change this object.
    final List<PhpConfigurationOptionData> configurationOptions = cloneConfigurationOptions(myConfigurationOptions);
    assert configurationOptions != null;
    return configurationOptions;
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    myConfigurationOptions = cloneConfigurationOptions(configurationOptions);
  }

  @NotNull
  public static List<PhpConfigurationOptionData> cloneConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    final List<PhpConfigurationOptionData> list = ContainerUtil.map(configurationOptions, PhpConfigurationOptionData.CLONE_FUNCTION);
    // An empty mapped result is replaced with a new ArrayList, so even an empty input yields a
    // fresh list that can grow.
    return list.isEmpty() ? ContainerUtil.<PhpConfigurationOptionData>newArrayList() : list;
  }

  @Nullable
  public String validate(@Nullable Project project, @Nullable JComponent parent) {
    return null;
  }

  public void save(@NotNull Element rootElement) {
    // The default debugger is not written, and load leaves the field at that same default when the
    // attribute is absent, so the value survives the round trip.
    if (!"php.debugger.XDebug".equals(myDebuggerId)) {
      rootElement.setAttribute(DEBUGGER_ID, StringUtil.notNullize(getDebuggerId()));
    }

    if (!myConfigurationOptions.isEmpty()) {
      final Element options = new Element(CONFIGURATION_OPTIONS);
      for (PhpConfigurationOptionData option : myConfigurationOptions) {
        final Element element = XmlSerializer.serialize(option);
        options.addContent(element);
      }
      rootElement.addContent(options);
    }
  }

  @NotNull
  public static PhpSdkAdditionalData load(@Nullable Element element) {
    final PhpSdkAdditionalData data = new PhpSdkAdditionalData();
    load(data, element);
    return data;
  }

  protected static void load(@NotNull PhpSdkAdditionalData data, @Nullable Element element) {
    if (element != null) {
      final Attribute debugger = element.getAttribute(DEBUGGER_ID);
      // A missing or empty debugger_id attribute keeps the default debugger id.
      if (debugger != null && StringUtil.isNotEmpty(debugger.getValue())) {
        data.setDebuggerId(debugger.getValue());
      }

      final Element options = element.getChild(CONFIGURATION_OPTIONS);
      if (options != null) {
        final List<PhpConfigurationOptionData> configurationOptions = new ArrayList<PhpConfigurationOptionData>();
        final List<Element> children = options.getChildren();
        for (Element child : children) {
          final PhpConfigurationOptionData option = XmlSerializer.deserialize(child, PhpConfigurationOptionData.class);
          // Children for which deserialize returns null are skipped rather than added as null
          // entries.
          if (option != null) {
            configurationOptions.add(option);
          }
        }
        data.setConfigurationOptions(configurationOptions);
      }
    }
  }

  @Override
  @Nullable
  public PhpSdkAdditionalData clone() {
    final PhpSdkAdditionalData copy = new PhpSdkAdditionalData();
    copyTo(copy);
    return copy;
  }

  /**
   * Protected so subclasses can copy their own fields as well; both values go through the setters,
   * so the copy gets its own option list.
   */
  protected void copyTo(@NotNull PhpSdkAdditionalData copy) {
    copy.setDebuggerId(getDebuggerId());
    copy.setConfigurationOptions(getConfigurationOptions());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final PhpSdkAdditionalData data = (PhpSdkAdditionalData)o;

    if (!myDebuggerId.equals(data.myDebuggerId)) return false;
    if (!myConfigurationOptions.equals(data.myConfigurationOptions)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the debugger id with each option's hash in list order, using the same two fields
    // that equals compares.
    int result = myDebuggerId.hashCode();
    for (PhpConfigurationOptionData option : myConfigurationOptions) {
      result += 31 * result + option.hashCode();
    }
    return result;
  }
}
