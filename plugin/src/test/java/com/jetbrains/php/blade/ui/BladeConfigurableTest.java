package com.jetbrains.php.blade.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BladeConfigurableTest {
  @Test
  void pageFilledFromTheMappingServiceIsUnmodifiedAndForgetsItsFormOnDispose() {
    // the host opens no project, so the page works on the default mapping service
    BladeConfigurable page = new BladeConfigurable(null);
    assertEquals("Configurable.PHP.Blade", page.getId());
    assertFalse(page.isModified());

    assertNotNull(page.createComponent());
    page.reset();
    assertFalse(page.isModified());

    page.disposeUIResources();
    assertFalse(page.isModified());
  }
}
