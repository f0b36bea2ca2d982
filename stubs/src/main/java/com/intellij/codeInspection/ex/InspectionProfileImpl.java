// Stand-in for the IDE platform's InspectionProfileImpl: a named profile of inspection tools with their on/off state and options.
package com.intellij.codeInspection.ex;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionProfileImpl implements InspectionProfile {
  private final String myName;
  private final Map<String, InspectionToolWrapper<?, ?>> myTools = new ConcurrentHashMap<>();
  private final Set<String> myEnabled = ConcurrentHashMap.newKeySet();

  public InspectionProfileImpl(String name) {
    myName = name;
  }

  @Override
  public String getName() {
    return myName;
  }

  /** The class of each local inspection tool the profile holds, by short name; the tool is made when first asked for. */
  private final Map<String, String> myToolClasses = new ConcurrentHashMap<>();
  private final Map<String, org.jdom.Element> mySettings = new ConcurrentHashMap<>();

  /** Adds a registered local inspection tool to the profile, on or off. */
  public void addTool(String shortName, String displayName, String implementationClass, boolean enabled) {
    HighlightDisplayKey.register(shortName, displayName);
    myToolClasses.put(shortName, implementationClass);
    setToolEnabled(shortName, enabled);
  }

  @Override
  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, PsiElement element) {
    return myTools.computeIfAbsent(shortName, name -> {
      String className = myToolClasses.get(name);
      if (className == null) return null;
      com.intellij.codeInspection.LocalInspectionTool tool = (com.intellij.codeInspection.LocalInspectionTool)
        com.intellij.ide.plugins.ExampleHost.create("localInspection", className, "", getClass().getClassLoader()).instanceOrFail();
      org.jdom.Element settings = mySettings.get(name);
      if (settings != null) tool.readSettings(settings);
      return new LocalInspectionToolWrapper(tool);
    });
  }

  /** The tool's options as the profile file stores them (its inspection_tool element), read into the tool when it is made. */
  public void setToolSettings(String shortName, org.jdom.Element settings) {
    mySettings.put(shortName, settings);
  }

  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, Project project) {
    return getInspectionTool(shortName, (PsiElement)null);
  }

  @Override
  public boolean isToolEnabled(HighlightDisplayKey key, PsiElement element) {
    return key != null && myEnabled.contains(key.toString());
  }

  @Override
  public HighlightDisplayLevel getErrorLevel(HighlightDisplayKey key, PsiElement element) {
    return HighlightDisplayLevel.WARNING;
  }

  public void setToolEnabled(String shortName, boolean enabled) {
    if (enabled) myEnabled.add(shortName);
    else myEnabled.remove(shortName);
  }

  public void enableTool(String shortName, Project project) {
    setToolEnabled(shortName, true);
  }

  /** Hands the profile's copy of the tool named by the key to the consumer. */
  @SuppressWarnings("unchecked")
  public <T> void modifyToolSettings(Key<T> shortNameKey, PsiElement element, Consumer<? super T> toolConsumer) {
    InspectionToolWrapper<?, ?> wrapper = myTools.get(shortNameKey.toString());
    if (wrapper != null) toolConsumer.consume((T)wrapper.getTool());
  }
}
