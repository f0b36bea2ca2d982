/*
 * Checks the hook value types. A WPHookName made of several parts equals the one-part name with
 * the same joined text. A part marked non-literal makes the name dynamic, with no pure text.
 * WPHookType maps registration and invocation function names to ACTION or FILTER.
 */
package com.jetbrains.php.wordpress.hooks;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WPHookNameTest {
  @Test
  void namesSplitDifferentlyAreTheSameHook() {
    // The boolean marks a part as literal text; the two parts join to "save_post".
    WPHookName split = new WPHookName(List.of(new WPHookNamePart("save_", true), new WPHookNamePart("post", true)));
    WPHookName whole = new WPHookName(List.of(new WPHookNamePart("save_post", true)));
    assertEquals(new WPHook(whole, WPHookType.ACTION), new WPHook(split, WPHookType.ACTION));
    // The same name with another type is a different hook.
    assertNotEquals(new WPHook(whole, WPHookType.ACTION), new WPHook(whole, WPHookType.FILTER));
    assertEquals("save_post", split.getPureStringText());

    WPHookName dynamic = new WPHookName(List.of(new WPHookNamePart("save_", true), new WPHookNamePart("$type", false)));
    assertFalse(dynamic.isPureString());
    assertNull(dynamic.getPureStringText());
    // A non-literal part is shown wrapped in braces in toString.
    assertEquals("save_{$type}", dynamic.toString());
  }

  @Test
  void functionsMapToTheirHookType() {
    assertEquals(WPHookType.FILTER, WPHookType.findByRegistrationMethod("add_filter"));
    assertEquals(WPHookType.ACTION, WPHookType.findByInvocationMethod("do_action_ref_array"));
    // Each lookup knows only its own side: do_action is no registration method, and add_action is
    // no invocation method.
    assertNull(WPHookType.findByRegistrationMethod("do_action"));
    assertNull(WPHookType.findByInvocationMethod("add_action"));
  }
}
