// Stand-in for the IDE platform's InspectionProfileImpl: a named profile of inspection tools with their on/off state.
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

  @Override
  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, PsiElement element) {
    return myTools.get(shortName);
  }

  public InspectionToolWrapper<?, ?> getInspectionTool(String shortName, Project project) {
    return myTools.get(shortName);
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
