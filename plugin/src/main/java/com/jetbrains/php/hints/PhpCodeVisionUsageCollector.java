/*
 * Records clicks on PHP code vision hints as usage statistics events. Each logging method sorts
 * the clicked PSI element into one of a fixed set of location labels and reduces the hint text to
 * a coarse count bucket. It then logs both values through one of two registered two-field events,
 * one for references and one for inheritors.
 */
package com.jetbrains.php.hints;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpCodeVisionUsageCollector extends CounterUsagesCollector {

  public static final EventLogGroup GROUP = new EventLogGroup("php.code.vision", 2);

  public static final String CLASS_LOCATION = "class";
  public static final String INTERFACE_LOCATION = "interface";
  public static final String TRAIT_LOCATION = "trait";
  public static final String ENUM_LOCATION = "enum";
  public static final String ENUM_CASE_LOCATION = "enum case";
  public static final String CLASS_CONST_LOCATION = "class const";
  public static final String FIELD_LOCATION = "field";
  public static final String METHOD_LOCATION = "method";
  public static final String FUNCTION_LOCATION = "function";
  public static final String CONST_LOCATION = "const";
  public static final String UNKNOWN_LOCATION = "unknown";

  /**
   * These are the only values the location field accepts, so any new label that locationByElement
   * returns must also be added to this list.
   */
  public static final StringEventField LOCATION_FIELD =
    EventFields.String("location", List.of(CLASS_LOCATION, INTERFACE_LOCATION, TRAIT_LOCATION, ENUM_LOCATION, ENUM_CASE_LOCATION,
                                           CLASS_CONST_LOCATION, FIELD_LOCATION, METHOD_LOCATION, FUNCTION_LOCATION, CONST_LOCATION,
                                           UNKNOWN_LOCATION));

  /**
   * The values for this field come from toBucket and are checked by the custom rule in
   * CountBucketEventField, not by a fixed list.
   */
  public static final CountBucketEventField COUNT_BUCKET = new CountBucketEventField("count_bucket");

  public static final EventId2<String, String> REFERENCES_CLICKED_EVENT_ID =
    GROUP.registerEvent("references.clicked", LOCATION_FIELD, COUNT_BUCKET);
  public static final EventId2<String, String> INHERITORS_CLICKED_EVENT_ID =
    GROUP.registerEvent("inheritors.clicked", LOCATION_FIELD, COUNT_BUCKET);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static void logReferenceHintClicked(PsiElement location, @NotNull String hint) {
    REFERENCES_CLICKED_EVENT_ID.log(locationByElement(location), toBucket(hint));
  }

  public static void logInheritorsHintClicked(PsiElement location, @NotNull String hint) {
    INHERITORS_CLICKED_EVENT_ID.log(locationByElement(location), toBucket(hint));
  }

  /**
   * The order of checks decides the label: interface is tested before trait and enum, and a
   * constant field becomes "class const". Method is tested before Function, so an element matching
   * both is reported as a method. A null element or any other type yields "unknown".
   */
  private static String locationByElement(@NotNull PsiElement element) {
    if (element instanceof PhpClass clazz) {
      if (clazz.isInterface()) return INTERFACE_LOCATION;
      if (clazz.isTrait()) return TRAIT_LOCATION;
      if (clazz.isEnum()) return ENUM_LOCATION;
      return CLASS_LOCATION;
    }

    if (element instanceof Field field) {
      return field.isConstant() ? CLASS_CONST_LOCATION : FIELD_LOCATION;
    }

    if (element instanceof PhpEnumCase) return ENUM_CASE_LOCATION;

    if (element instanceof Method) return METHOD_LOCATION;
    if (element instanceof Function) return FUNCTION_LOCATION;

    if (element instanceof Constant) return CONST_LOCATION;

    return UNKNOWN_LOCATION;
  }

  /**
   * "no usages" gives "0". Otherwise all non-digits are stripped and the rest is parsed, giving
   * "-1" when nothing parses. For example, "137 usages" becomes 137, which first reaches 100 and
   * gives "100+", while "12 usages" passes every threshold and gives "<20".
   */
  private static String toBucket(String hint) {
    if (hint.equals("no usages")) return "0";
    int count = StringUtil.parseInt(hint.replaceAll("[^0-9]", ""), -1);
    if (count == -1) return "-1";
    // The thresholds must stay in descending order because the first one reached wins; in
    // ascending order, 600 would be reported as "20+".
    final int[] thresholds = {500, 100, 50, 20};
    for (int threshold : thresholds) {
      if (count >= threshold) return threshold + "+";
    }
    return "<20";
  }

  private static class CountBucketEventField extends StringEventField {
    private CountBucketEventField(@NotNull String name) {
      super(name);
    }

    /**
     * These patterns cover the shapes toBucket builds: a bare integer, "<" followed by an integer,
     * and an integer followed by "+".
     */
    @Override
    public @NotNull List<String> getValidationRule() {
      return List.of("{regexp#integer}", "<{regexp#integer}", "{regexp#integer}+");
    }
  }
}
