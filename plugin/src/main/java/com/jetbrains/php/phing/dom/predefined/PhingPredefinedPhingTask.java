/*
 * Maps the phing task's attributes and nested property tags onto DOM accessors, with converters
 * that turn the file attributes into files and the target attribute into a TargetResolver result.
 */
package com.jetbrains.php.phing.dom.predefined;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;
import com.jetbrains.php.phing.dom.PhingDomDefaultTargetConverter;
import com.jetbrains.php.phing.dom.PhingDomFileConverter;
import com.jetbrains.php.phing.dom.TargetResolver;

import java.util.List;

/**
 * The phing task, which runs a target of another build file.
 */
public interface PhingPredefinedPhingTask extends PhingPredefinedElement {
  /**
   * Both phingfile and buildfile go through the same file converter, so either can name the called
   * build file.
   */
  @Attribute("phingfile")
  @Convert(PhingDomFileConverter.class)
  GenericAttributeValue<PsiFileSystemItem> findPhingFile();

  @Attribute("buildfile")
  @Convert(PhingDomFileConverter.class)
  GenericAttributeValue<PsiFileSystemItem> findBuildfile();

  @Attribute("dir")
  @Convert(PhingDomFileConverter.class)
  GenericAttributeValue<PsiFileSystemItem> findDir();

  /**
   * Resolved by the default-target converter into a TargetResolver.Result, whose project is the
   * one searched for the named targets.
   */
  @Attribute("target")
  @Convert(PhingDomDefaultTargetConverter.class)
  GenericAttributeValue<TargetResolver.Result> findTarget();

  @SubTagList("property")
  List<PhingPredefinedPropertyTask> findProperties();
}
