package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;
import com.jetbrains.php.phing.dom.PhingDomDefaultTargetConverter;
import com.jetbrains.php.phing.dom.TargetResolver;

import java.util.List;

/**
 * The phingcall task, which runs a target of its own build file with the properties and params nested in it.
 */
public interface PhingPredefinedPhingCallTask extends PhingPredefinedElement {
  @Attribute("target")
  @Convert(PhingDomDefaultTargetConverter.class)
  GenericAttributeValue<TargetResolver.Result> findTarget();

  @SubTagList("property")
  List<PhingPredefinedPropertyTask> findProperties();

  @SubTagList("param")
  List<PhingPredefinedPropertyTask> findParams();
}
