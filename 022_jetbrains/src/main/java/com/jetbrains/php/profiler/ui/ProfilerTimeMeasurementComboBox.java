/*
 * Combo box for choosing the time unit of profiler figures: it offers seconds, milliseconds and
 * microseconds, starts on milliseconds, and shows each entry by its unit symbol.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.containers.ContainerUtil;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class ProfilerTimeMeasurementComboBox extends ComboBox {
  public ProfilerTimeMeasurementComboBox() {
    super(
      new CollectionComboBoxModel<ProfilerTimeMeasurementUnit>(
        ContainerUtil.list(
          ProfilerTimeMeasurementUnit.SECOND,
          ProfilerTimeMeasurementUnit.MILLISECOND,
          ProfilerTimeMeasurementUnit.MICROSECOND
        ),
        ProfilerTimeMeasurementUnit.MILLISECOND
      )
    );
    setRenderer(new ListCellRendererWrapper<ProfilerTimeMeasurementUnit>() {
      @Override
      public void customize(JList list, ProfilerTimeMeasurementUnit value, int index, boolean selected, boolean hasFocus) {
        setText(value.getSymbol());
      }
    });
  }

  /**
   * The cast holds because the model contains only these three units and is built with one of them
   * selected.
   */
  @NotNull
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    return (ProfilerTimeMeasurementUnit)getSelectedItem();
  }
}
