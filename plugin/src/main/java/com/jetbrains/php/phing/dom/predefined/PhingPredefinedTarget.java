/*
 * Maps a target tag onto DOM accessors: depends is resolved as a list of target names, hidden goes
 * through a boolean converter, and the nested phing, phingcall and foreach tasks come back as
 * lists.
 */
package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;
import com.jetbrains.php.phing.dom.PhingBooleanConverter;
import com.jetbrains.php.phing.dom.PhingDomDefaultTargetConverter;
import com.jetbrains.php.phing.dom.TargetResolver;

import java.util.List;

/**
 * A target element: &lt;target name="..." depends="..." description="..." hidden="..."&gt;, with the phing,
 * phingcall and foreach tasks in it.
 */
public interface PhingPredefinedTarget extends PhingPredefinedElement {
  @Attribute("name")
  GenericAttributeValue<String> findName();

  /**
   * TargetResolver splits the list on commas, trims each name and leaves its context target out of
   * the candidates, so when that context is this target, naming itself stays unresolved.
   */
  @Attribute("depends")
  @Convert(PhingDomDefaultTargetConverter.class)
  GenericAttributeValue<TargetResolver.Result> findDepends();

  @Attribute("description")
  GenericAttributeValue<String> findDescription();

  @Attribute("hidden")
  @Convert(PhingBooleanConverter.class)
  GenericAttributeValue<Boolean> findHidden();

  /**
   * Each list holds only the direct child tags of that name.
   */
  @SubTagList("phing")
  List<PhingPredefinedPhingTask> findPhingTasks();

  @SubTagList("phingcall")
  List<PhingPredefinedPhingCallTask> findPhingCalls();

  @SubTagList("foreach")
  List<PhingPredefinedForeachTask> findForeachTasks();
}
