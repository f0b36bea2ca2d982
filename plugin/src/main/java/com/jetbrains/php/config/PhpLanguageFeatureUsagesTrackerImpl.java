/*
 * Keeps, for each project location hash, the set of PHP language features seen in use, and
 * persists it across sessions as XML. getUsedFeatures hands out the live set for a project and
 * creates an empty one on the first request, so callers record usage by adding to that set.
 * getState writes a state element with one project child per hash and one feature child per
 * feature name. loadState reads the same layout back and merges it into the current map.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpLanguageFeatureUsagesStatistics", storages = {
  @Storage(value = "usage.statistics.xml", roamingType = RoamingType.DISABLED),
  @Storage(value = "statistics.php.language.feature.usages.xml", roamingType = RoamingType.DISABLED, deprecated = true),
  })
public class PhpLanguageFeatureUsagesTrackerImpl implements PersistentStateComponent<Element>, PhpLanguageFeatureUsagesTracker {

  // A concurrent map keeps lookups and first-time inserts from different threads from losing
  // entries; the sets stored in it are plain EnumSets.
  private final Map<String, EnumSet<PhpLanguageFeature>> myUsedFeatures = ContainerUtil.newConcurrentMap();

  @Override
  @NotNull
  public EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull Project project) {
    return getUsedFeatures(project.getLocationHash());
  }

  @NotNull
  private EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull String hash) {
    // The new empty set is stored in the map before it is returned, so getState also writes
    // projects that have no features yet, as project elements without children.
    return myUsedFeatures.computeIfAbsent(hash, s -> EnumSet.noneOf(PhpLanguageFeature.class));
  }

  @Nullable
  @Override
  public Element getState() {
    Element element = new Element("state");
    for (Map.Entry<String, EnumSet<PhpLanguageFeature>> e : myUsedFeatures.entrySet()) {
      Element project = new Element("project");
      project.setAttribute("hash", e.getKey());
      for (PhpLanguageFeature feature : e.getValue()) {
        Element fe = new Element("feature");
        fe.setAttribute("name", feature.name());
        project.addContent(fe);
      }
      element.addContent(project);
    }
    return element;
  }

  @Override
  public void loadState(@NotNull Element element) {
    // Loaded entries are added to any existing sets instead of replacing them. Project elements
    // without a hash and feature elements without a name are skipped.
    for (Object o1 : element.getChildren()) {
      Element project = (Element) o1;
      Attribute hashAttr = project.getAttribute("hash");
      if (hashAttr != null) {
        EnumSet<PhpLanguageFeature> features = getUsedFeatures(hashAttr.getValue());
        for (Object o2 : project.getChildren()) {
          Element fe = (Element) o2;
          Attribute nameAttr = fe.getAttribute("name");
          if (nameAttr != null) {
            try {
              // A name that matches no current enum constant throws IllegalArgumentException and
              // is dropped, so stored data naming unknown features still loads.
              PhpLanguageFeature feature = PhpLanguageFeature.valueOf(nameAttr.getValue());
              features.add(feature);
            }
            catch (IllegalArgumentException ignore) {
            }
          }
        }
      }
    }
  }
}
