/*
 * Builds a Swing form for a quality tool's rate limit: a run mode combo box and two millisecond
 * fields for idle delay and minimum interval. Callers first call configure to set label texts and
 * combo options, then use reset, isModified and applyTo to copy values to and from a
 * QualityToolRateLimitSettings object. The combo stores only an index, which is mapped to and from
 * the enum through the fixed order of RUN_MODE_VALUES.
 */
package com.jetbrains.php.tools.quality.ui

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.fields.IntegerField
import com.intellij.util.ui.FormBuilder
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings
import com.jetbrains.php.tools.quality.RateLimitedQualityToolRunMode
import java.awt.BorderLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel

class QualityToolRateLimitPanel : JPanel(BorderLayout()) {
  private val runModeLabel = JBLabel()
  private val idleDelayLabel = JBLabel()
  private val minIntervalLabel = JBLabel()

  private val runModeCombo = JComboBox<String>()
  /**
   * Both fields accept whole milliseconds from 0 to 60000.
   */
  private val idleDelayField = IntegerField(null, 0, 60_000)
  private val minIntervalField = IntegerField(null, 0, 60_000)
  private val contentPanel = FormBuilder.createFormBuilder()
    .addLabeledComponent(runModeLabel, runModeCombo)
    .addLabeledComponent(idleDelayLabel, idleDelayField)
    .addLabeledComponent(minIntervalLabel, minIntervalField)
    .panel

  init {
    // The defaults are registered and also assigned, so a new panel shows 1500 and 5000 even
    // before reset is called.
    idleDelayField.setDefaultValue(1500)
    minIntervalField.setDefaultValue(5000)
    idleDelayField.value = 1500
    minIntervalField.value = 5000

    add(contentPanel, BorderLayout.CENTER)
  }

  fun configure(
    runModeLabelText: String,
    idleDelayLabelText: String,
    idleDelayTooltip: String?,
    minIntervalLabelText: String,
    minIntervalTooltip: String?,
    runModeLabels: Array<String>,
  ) {
    runModeLabel.text = runModeLabelText
    idleDelayLabel.text = idleDelayLabelText
    idleDelayLabel.toolTipText = idleDelayTooltip
    minIntervalLabel.text = minIntervalLabelText
    minIntervalLabel.toolTipText = minIntervalTooltip
    // Swing's setSelectedIndex throws on an index past the model's size, so this must run before
    // reset or the runMode setter. The labels must be in the same order as RUN_MODE_VALUES.
    runModeCombo.model = DefaultComboBoxModel(runModeLabels)
  }

  fun configure(ui: QualityToolRateLimitUI) {
    configure(
      ui.runModeLabel,
      ui.idleDelayLabel,
      ui.idleDelayTooltip,
      ui.minIntervalLabel,
      ui.minIntervalTooltip,
      ui.runModeOptions
    )
  }

  /**
   * With nothing selected the index is -1, which fromRunModeIndex turns into ON_IDLE.
   */
  var runMode: RateLimitedQualityToolRunMode
    get() = fromRunModeIndex(runModeCombo.selectedIndex)
    set(value) {
      runModeCombo.selectedIndex = toRunModeIndex(value)
    }

  var idleDelayMs: Int
    get() = (idleDelayField.value as Number).toInt()
    set(value) {
      idleDelayField.value = value
    }

  var minIntervalMs: Int
    get() = (minIntervalField.value as Number).toInt()
    set(value) {
      minIntervalField.value = value
    }

  fun reset(settings: QualityToolRateLimitSettings) {
    runMode = settings.runMode
    idleDelayMs = settings.idleDelayMs
    minIntervalMs = settings.minIntervalMs
  }

  fun isModified(settings: QualityToolRateLimitSettings): Boolean {
    // The values are read back from the widgets, so a combo with no selection counts as ON_IDLE
    // when compared.
    return runMode != settings.runMode ||
           idleDelayMs != settings.idleDelayMs ||
           minIntervalMs != settings.minIntervalMs
  }

  fun applyTo(settings: QualityToolRateLimitSettings) {
    settings.runMode = runMode
    settings.idleDelayMs = idleDelayMs
    settings.minIntervalMs = minIntervalMs
  }

  private fun toRunModeIndex(runMode: RateLimitedQualityToolRunMode): Int {
    // A mode not found in the array falls back to index 0, which is ON_IDLE.
    for (i in RUN_MODE_VALUES.indices) {
      if (RUN_MODE_VALUES[i] == runMode) return i
    }
    return 0
  }

  private fun fromRunModeIndex(index: Int): RateLimitedQualityToolRunMode {
    return if (index in RUN_MODE_VALUES.indices) RUN_MODE_VALUES[index] else RUN_MODE_VALUES[0]
  }

  companion object {
    /**
     * The array index is the combo index, so this order is tied to the order of the labels passed
     * to configure.
     */
    private val RUN_MODE_VALUES = arrayOf<RateLimitedQualityToolRunMode>(
      RateLimitedQualityToolRunMode.ON_IDLE,
      RateLimitedQualityToolRunMode.ON_SAVE,
      RateLimitedQualityToolRunMode.ON_THE_FLY
    )

    private const val MAX_INTERVAL_MS = 60_000
  }
}
