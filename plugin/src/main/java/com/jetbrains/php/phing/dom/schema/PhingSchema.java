/*
 * Builds a fixed table of known tags, keyed by tag name, giving each tag's attributes and whether
 * tasks, types or both may be nested in it; PhingTagInfo reads it to register attributes on DOM
 * elements.
 */
package com.jetbrains.php.phing.dom.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the known Phing tags may hold: each tag's attributes and whether tasks or types may be
 * nested in it.
 */
public final class PhingSchema {
  /**
   * TASKS means tasks may be nested in the tag, TYPES that types may.
   */
  public enum Containers {TASKS, TYPES}

  private final Map<String, PhingTagInfo> myTags = new HashMap<>();

  /**
   * Package-private, and add is private and called only here, so the table never changes after
   * construction.
   */
  PhingSchema() {
    List<Containers> tasksAndTypes = List.of(Containers.TASKS, Containers.TYPES);
    add(new PhingTagInfo("project", List.of("name", "default", "basedir", "description", "phingVersion", "strict"), tasksAndTypes));
    add(new PhingTagInfo("target", List.of("name", "depends", "if", "unless", "description", "hidden", "logskipped"), tasksAndTypes));
    add(new PhingTagInfo("sequential", List.of(), List.of(Containers.TASKS)));
    add(new PhingTagInfo("parallel", List.of("threadCount"), List.of(Containers.TASKS)));
    // foreach accepts nested types but not tasks, unlike project and target, which take both.
    add(new PhingTagInfo("foreach", List.of("list", "target", "param", "absparam", "delimiter"), List.of(Containers.TYPES)));
  }

  private void add(PhingTagInfo info) {
    // Keyed by tag name; a second entry with the same name would replace the first.
    myTags.put(info.getTagName(), info);
  }

  @Nullable
  public PhingTagInfo getTagInfo(String tagName) {
    // Null for any tag not listed above.
    return myTags.get(tagName);
  }
}
