/*
 * Takes the injection mapping service through a round trip. The default state lists only
 * configurable directives; an edited state with a new echo start delimiter and a replaced @foreach
 * mapping is then loaded back and read through getState and getDirectiveInfos.
 */
package com.jetbrains.php.blade.injection;

import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BladeInjectionMappingServiceTest {
  @Test
  void storedSettingsReplaceDelimitersAndDirectivesButNotTheBuiltInForms() {
    BladeInjectionMappingService service = new BladeInjectionMappingService(null);
    BladeInjectionMappingService.BladeState state = service.getState();
    assertTrue(state.isDefault());
    List<String> stored = state.getDataList().stream().map(BladeInjectionMappingService.InjectionData::getDirective).toList();
    // The built-in forms (@inject, @use, @includeIf) are never written to the settings.
    assertFalse(stored.contains(BladeTokenTypes.INJECT_DIRECTIVE.getText()));
    assertTrue(stored.contains(BladeTokenTypes.FOREACH_DIRECTIVE.getText()));

    state.setDefault(false);
    state.setTextBlockStart("[[");
    state.getDataList().removeIf(data -> data.getDirective().equals("@foreach"));
    // The replacement entry carries its own PHP prefix and suffix, so the value read back below
    // can only have come from the loaded state.
    state.getDataList().add(new BladeInjectionMappingService.InjectionData("@foreach", true, "<?php\nforeach (", "): ?>"));
    service.loadState(state);

    assertEquals("[[", service.getState().getTextBlockStart());
    // The prefix comes from the loaded entry, not from the built-in default.
    assertEquals("<?php\nforeach (", service.getDirectiveInfos().get("@foreach").getPhpPrefix());
    // @inject is still known although it is never stored, and it reports itself as not
    // configurable.
    assertFalse(service.getDirectiveInfos().get("@inject").isConfigurable());
    // @endforeach has no entry of its own, so the map returns null for it.
    assertNull(service.getDirectiveInfos().get("@endforeach"));
  }
}
