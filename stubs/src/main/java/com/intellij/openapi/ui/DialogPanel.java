// Stand-in for the IDE platform's DialogPanel: a panel built by the UI DSL that applies, resets and compares its bound settings.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DialogPanel extends JPanel {
  private final List<Runnable> myApply = new ArrayList<>();
  private final List<Runnable> myReset = new ArrayList<>();
  private final List<BooleanSupplier> myIsModified = new ArrayList<>();

  public void registerBinding(Runnable apply, Runnable reset, BooleanSupplier isModified) {
    if (apply != null) myApply.add(apply);
    if (reset != null) myReset.add(reset);
    if (isModified != null) myIsModified.add(isModified);
  }

  public void apply() {
    for (Runnable r : myApply) r.run();
  }

  public void reset() {
    for (Runnable r : myReset) r.run();
  }

  public boolean isModified() {
    for (BooleanSupplier s : myIsModified) {
      if (s.getAsBoolean()) return true;
    }
    return false;
  }
}
