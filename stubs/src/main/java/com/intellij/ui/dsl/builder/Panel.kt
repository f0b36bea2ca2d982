// Stand-in for the IDE platform's Kotlin UI DSL: a settings panel built of labelled rows of cells; components are kept and bindings applied for real, nothing is laid out.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.ListCellRenderer

interface Align {
  companion object {
    @JvmField val FILL: Align = AlignX.FILL
    @JvmField val CENTER: Align = AlignX.CENTER
  }
}

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }

enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }

enum class LabelPosition { LEFT, TOP }

enum class TopGap { NONE, SMALL, MEDIUM }

enum class BottomGap { NONE, SMALL, MEDIUM }

interface Cell<out T : JComponent> {
  val component: T
  fun align(align: Align): Cell<T>
  fun label(label: String, position: LabelPosition = LabelPosition.LEFT): Cell<T>
  fun comment(comment: String?): Cell<T>
  fun resizableColumn(): Cell<T>
  fun focused(): Cell<T>
  fun enabled(isEnabled: Boolean): Cell<T>
  fun visible(isVisible: Boolean): Cell<T>
  /** Selects or clears the cell's button. */
  fun selected(value: Boolean): Cell<T>
  fun enabledIf(predicate: ComponentPredicate): Cell<T>
  fun visibleIf(predicate: ComponentPredicate): Cell<T>
  fun onApply(callback: () -> Unit): Cell<T>
  fun onReset(callback: () -> Unit): Cell<T>
  fun onIsModified(callback: () -> Boolean): Cell<T>
  fun applyToComponent(task: T.() -> Unit): Cell<T>
  /** Hands over the callback that asks for validation; the stand-in validates nothing by itself. */
  fun validationRequestor(validationRequestor: (() -> Unit) -> Unit): Cell<T> = this
  /** The check run when the form is applied; the stand-in applies no form. */
  fun validationOnApply(callback: (Any?, T) -> com.intellij.openapi.ui.ValidationInfo?): Cell<T> = this
}

interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>
  fun label(text: String): Cell<JLabel>
  fun text(text: String): Cell<JLabel>
  fun checkBox(text: String): Cell<JBCheckBox>
  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton>
  fun textField(): Cell<JBTextField>
  fun textFieldWithBrowseButton(): Cell<TextFieldWithBrowseButton>
  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>
  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink>
  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton>
  fun comment(comment: String): Cell<JLabel>
  fun topGap(topGap: TopGap): Row
  fun bottomGap(bottomGap: BottomGap): Row
  fun resizableRow(): Row
  fun enabled(isEnabled: Boolean): Row
  fun visible(isVisible: Boolean): Row
  fun enabledIf(predicate: ComponentPredicate): Row
  fun visibleIf(predicate: ComponentPredicate): Row
  /** A choice of one of the items, shown as joined buttons; the stand-in keeps the choice only. */
  fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T> =
    SegmentedButtonImpl(items)
}

interface SegmentedButton<T> {
  var selectedItem: T?
  fun whenItemSelected(listener: (T) -> Unit): SegmentedButton<T>
  fun bind(property: com.intellij.openapi.observable.properties.GraphProperty<T>): SegmentedButton<T>

  class ItemPresentation {
    var text: String? = null
  }
}

private class SegmentedButtonImpl<T>(val items: Collection<T>) : SegmentedButton<T> {
  private val listeners = ArrayList<(T) -> Unit>()
  override var selectedItem: T? = null
    set(value) {
      if (field == value) return
      field = value
      if (value != null) listeners.forEach { it(value) }
    }

  override fun whenItemSelected(listener: (T) -> Unit): SegmentedButton<T> = apply { listeners.add(listener) }

  override fun bind(property: com.intellij.openapi.observable.properties.GraphProperty<T>): SegmentedButton<T> = apply {
    selectedItem = property.get()
    whenItemSelected { if (property.get() != it) property.set(it) }
    property.afterChange { selectedItem = it }
  }
}

interface CollapsibleRow : Row {
  var expanded: Boolean
}

interface RowsRange {
  fun enabledIf(predicate: ComponentPredicate): RowsRange
  fun visibleIf(predicate: ComponentPredicate): RowsRange
}

interface ButtonsGroup {
  fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup
  fun enabledIf(predicate: ComponentPredicate): ButtonsGroup
  fun visibleIf(predicate: ComponentPredicate): ButtonsGroup
}

interface Panel {
  fun row(label: String = "", init: Row.() -> Unit): Row
  fun row(label: JLabel?, init: Row.() -> Unit): Row
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row
  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup
  fun rowsRange(init: Panel.() -> Unit): RowsRange
  fun panel(init: Panel.() -> Unit): Row
  fun separator(): Row
}

/** Builds a DialogPanel holding the components the rows create. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  PanelImpl(dialogPanel).init()
  return dialogPanel
}

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
  component.isSelected = getter()
  return onApply { setter(component.isSelected) }.onReset { component.isSelected = getter() }
    .onIsModified { component.isSelected != getter() }
}

/** True while the cell's button is selected. */
val Cell<AbstractButton>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) {
      component.addChangeListener { listener(component.isSelected) }
    }
  }

/** Sets the width in columns of a text field or combo box; the stand-in lays nothing out. */
/** Binds the button to an observable property, both ways. */
fun <T : AbstractButton> Cell<T>.bindSelected(property: com.intellij.openapi.observable.properties.GraphProperty<Boolean>): Cell<T> {
  component.isSelected = property.get()
  component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
  return this
}

fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> = this

fun <T : AbstractButton> Cell<T>.actionListener(listener: (ActionEvent, T) -> Unit): Cell<T> {
  component.addActionListener { listener(it, component) }
  return this
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
  component.item = getter()
  return onApply { setter(component.item) }.onReset { component.item = getter() }
    .onIsModified { component.item != getter() }
}

/** Binds the combo box's item to an observable property, both ways. */
fun <T> Cell<ComboBox<T>>.bindItem(property: com.intellij.openapi.observable.properties.GraphProperty<T>): Cell<ComboBox<T>> {
  component.item = property.get()
  component.addItemListener { val item = component.item; if (item != null && item != property.get()) property.set(item) }
  property.afterChange { if (component.item != it) component.item = it }
  return this
}

/** The receiver of a list cell renderer block: the text shown for one value. */
class LcrRow<T> {
  var text: String? = null
}

/**
 * Builds a fresh label on each call and ignores the list, index, selection and focus arguments, so
 * selected items are not highlighted as the platform's renderer highlights them.
 */
fun <T> listCellRenderer(init: LcrRow<T>.(T) -> Unit): ListCellRenderer<T> = ListCellRenderer { _, value, _, _, _ ->
  JLabel(LcrRow<T>().apply { init(value) }.text)
}

private fun predicateState(predicate: ComponentPredicate, set: (Boolean) -> Unit) {
  set(predicate())
  predicate.addListener(set)
}

private class CellImpl<T : JComponent>(private val dialogPanel: DialogPanel, override val component: T) : Cell<T> {
  override fun align(align: Align): Cell<T> = this
  /**
   * Drops the label text, which the platform's cell shows beside or above the component, as the
   * position asks.
   */
  override fun label(label: String, position: LabelPosition): Cell<T> = this
  /**
   * Drops the comment, which the platform shows as gray text under the cell.
   */
  override fun comment(comment: String?): Cell<T> = this
  override fun resizableColumn(): Cell<T> = this
  /**
   * Does nothing, whereas the platform gives this component focus when the panel is first shown.
   */
  override fun focused(): Cell<T> = this
  override fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  override fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
  override fun selected(value: Boolean): Cell<T> = apply { (component as? AbstractButton)?.isSelected = value }
  override fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { predicateState(predicate) { component.isEnabled = it } }
  override fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { predicateState(predicate) { component.isVisible = it } }
  override fun onApply(callback: () -> Unit): Cell<T> = apply { dialogPanel.registerBinding(callback, null, null) }
  override fun onReset(callback: () -> Unit): Cell<T> = apply { dialogPanel.registerBinding(null, callback, null) }
  override fun onIsModified(callback: () -> Boolean): Cell<T> = apply { dialogPanel.registerBinding(null, null, callback) }
  override fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
}

private open class RowImpl(private val dialogPanel: DialogPanel) : CollapsibleRow {
  val components = ArrayList<JComponent>()
  var group: ButtonsGroupImpl? = null
  override var expanded: Boolean = false

  override fun <T : JComponent> cell(component: T): Cell<T> {
    components.add(component)
    dialogPanel.add(component)
    return CellImpl(dialogPanel, component)
  }

  override fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
  override fun radioButton(text: String, value: Any?): Cell<JBRadioButton> {
    val button = JBRadioButton(text)
    group?.add(button, value)
    return cell(button)
  }

  override fun textField(): Cell<JBTextField> = cell(JBTextField())
  override fun textFieldWithBrowseButton(): Cell<TextFieldWithBrowseButton> = cell(TextFieldWithBrowseButton())
  override fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> {
    val model = DefaultComboBoxModel<T>()
    items.forEach { model.addElement(it) }
    return comboBox(model, renderer)
  }

  override fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> {
    val box = ComboBox(model)
    if (renderer != null) {
      box.renderer = renderer
    }
    return cell(box)
  }

  /**
   * The action is never attached, so clicking the link does nothing, unlike the platform's link,
   * which runs the action with the click event.
   */
  override fun link(text: String, action: (ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink> = cell(com.intellij.ui.components.ActionLink(text))
  override fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { action(it) } })
  /**
   * A plain label, where the platform draws a row comment in smaller gray text.
   */
  override fun comment(comment: String): Cell<JLabel> = cell(JLabel(comment))
  override fun text(text: String): Cell<JLabel> = cell(JLabel(text))
  override fun topGap(topGap: TopGap): Row = this
  override fun bottomGap(bottomGap: BottomGap): Row = this
  override fun resizableRow(): Row = this
  override fun enabled(isEnabled: Boolean): Row = apply { components.forEach { it.isEnabled = isEnabled } }
  override fun visible(isVisible: Boolean): Row = apply { components.forEach { it.isVisible = isVisible } }
  override fun enabledIf(predicate: ComponentPredicate): Row = apply { predicateState(predicate) { enabled(it) } }
  override fun visibleIf(predicate: ComponentPredicate): Row = apply { predicateState(predicate) { visible(it) } }
}

/** The rows of a nested panel, group or range, so a state set on it reaches each of their components. */
private class RowsImpl(dialogPanel: DialogPanel, val rows: List<RowImpl>) : RowImpl(dialogPanel), RowsRange {
  override fun enabled(isEnabled: Boolean): Row = apply { rows.forEach { it.enabled(isEnabled) } }
  override fun visible(isVisible: Boolean): Row = apply { rows.forEach { it.visible(isVisible) } }
  override fun enabledIf(predicate: ComponentPredicate): RowsImpl = apply { predicateState(predicate) { enabled(it) } }
  override fun visibleIf(predicate: ComponentPredicate): RowsImpl = apply { predicateState(predicate) { visible(it) } }
}

private class ButtonsGroupImpl(private val dialogPanel: DialogPanel) : ButtonsGroup {
  lateinit var rows: RowsImpl
  private val buttons = LinkedHashMap<JBRadioButton, Any?>()

  fun add(button: JBRadioButton, value: Any?) {
    buttons[button] = value
    // Only a click or doClick fires this listener, so setting isSelected in code can leave several
    // buttons of the group selected, unlike the platform's buttons group, which keeps one at most
    // selected.
    button.addActionListener { buttons.keys.forEach { other -> if (other !== button) other.isSelected = false } }
  }

  override fun <T> bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup {
    fun selectedValue(): Any? = buttons.entries.firstOrNull { it.key.isSelected }?.value
    fun select() = buttons.forEach { (button, value) -> button.isSelected = value == getter() }
    select()
    @Suppress("UNCHECKED_CAST")
    dialogPanel.registerBinding({ if (buttons.keys.any { it.isSelected }) setter(selectedValue() as T) }, { select() },
                                { buttons.keys.any { it.isSelected } && selectedValue() != getter() })
    return this
  }

  override fun enabledIf(predicate: ComponentPredicate): ButtonsGroup = apply { rows.enabledIf(predicate) }
  override fun visibleIf(predicate: ComponentPredicate): ButtonsGroup = apply { rows.visibleIf(predicate) }
}

private class PanelImpl(private val dialogPanel: DialogPanel, private val group: ButtonsGroupImpl? = null) : Panel {
  val rows = ArrayList<RowImpl>()

  private fun <R : RowImpl> add(row: R, init: R.() -> Unit): R {
    row.group = group
    rows.add(row)
    row.init()
    return row
  }

  private fun nested(group: ButtonsGroupImpl? = this.group, init: Panel.() -> Unit): RowsImpl {
    val inner = PanelImpl(dialogPanel, group)
    inner.init()
    return add(RowsImpl(dialogPanel, inner.rows)) {}
  }

  override fun row(label: String, init: Row.() -> Unit): Row = add(RowImpl(dialogPanel)) {
    if (label.isNotEmpty()) label(label)
    init()
  }

  override fun row(label: JLabel?, init: Row.() -> Unit): Row = add(RowImpl(dialogPanel)) {
    if (label != null) cell(label)
    init()
  }

  /**
   * The title and indent are ignored, so the rows get no titled header or indent, unlike the
   * platform's group.
   */
  override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row = nested(init = init)
  /**
   * Setting expanded on the returned row neither shows nor hides the rows inside, unlike the
   * platform's collapsible group.
   */
  override fun collapsibleGroup(title: String, indent: Boolean, init: Panel.() -> Unit): CollapsibleRow = nested(init = init)

  override fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup {
    val buttonsGroup = ButtonsGroupImpl(dialogPanel)
    buttonsGroup.rows = nested(buttonsGroup, init)
    return buttonsGroup
  }

  override fun rowsRange(init: Panel.() -> Unit): RowsRange = nested(init = init)
  override fun panel(init: Panel.() -> Unit): Row = nested(init = init)
  /**
   * Adds an empty row with no component, where the platform draws a horizontal separator line.
   */
  override fun separator(): Row = add(RowImpl(dialogPanel)) {}
}
