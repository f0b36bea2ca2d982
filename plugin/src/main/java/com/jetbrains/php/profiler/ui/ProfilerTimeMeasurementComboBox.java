/*
 * Offers three time units in a combo box: seconds, milliseconds and microseconds, in that order,
 * with milliseconds preselected. Each entry is drawn by its short symbol, and callers read the
 * chosen unit back through getTimeMeasurementUnit.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ide.ui.ListCellRendererWrapper;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.util.containers.ContainerUtil;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class ProfilerTimeMeasurementComboBox extends ComboBox {
  public ProfilerTimeMeasurementComboBox() {
    super(new CollectionComboBoxModel<ProfilerTimeMeasurementUnit>(
      ContainerUtil.list(ProfilerTimeMeasurementUnit.SECOND, ProfilerTimeMeasurementUnit.MILLISECOND, ProfilerTimeMeasurementUnit.MICROSECOND),
      ProfilerTimeMeasurementUnit.MILLISECOND));

    // Wraps the previous renderer so that each list entry shows the unit's symbol instead of the
    // object's toString text.
    setRenderer(new ListCellRendererWrapper<ProfilerTimeMeasurementUnit>(getRenderer()) {
      @Override
      public void customize(final JList list, final ProfilerTimeMeasurementUnit value, final int index, final boolean selected, final boolean hasFocus) {
        setText(value.getSymbol());
      }
    });
  }

  /**
   * The cast holds because the model only ever contains units. The non-null promise rests on the
   * model starting with MILLISECOND selected.
   */
  @NotNull
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    //noinspection ConstantConditions
    return (ProfilerTimeMeasurementUnit) getSelectedItem();
  }
}
