package com.jetbrains.php.phing.dom.predefined;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;
import com.jetbrains.php.phing.dom.PhingDomDefaultTargetConverter;
import com.jetbrains.php.phing.dom.TargetResolver;

import java.util.List;

/**
 * The foreach task, which runs a target of its own build file once for each item, passing the item as the param property
 * (and its absolute path as the absparam one) and the properties nested in it.
 */
public interface PhingPredefinedForeachTask extends PhingPredefinedElement {
  @Attribute("target")
  @Convert(PhingDomDefaultTargetConverter.class)
  GenericAttributeValue<TargetResolver.Result> findTarget();

  @Attribute("param")
  GenericAttributeValue<String> findParam();

  @Attribute("absparam")
  GenericAttributeValue<String> findAbsparam();

  @SubTagList("property")
  List<PhingPredefinedPropertyTask> findProperties();
}
