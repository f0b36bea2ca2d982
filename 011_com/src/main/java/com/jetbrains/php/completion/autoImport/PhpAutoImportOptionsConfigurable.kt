/*
 * Builds the PHP section of the editor's auto-import settings page with the Kotlin UI DSL. Each
 * control is bound to the state object of PhpAutoImportConfiguration. createContent fetches that
 * state once. Every combo box and checkbox gets a getter and a setter lambda on it, so the DSL
 * fills the controls from it and writes edits back when changes are applied. One shared renderer
 * gives localized labels for the three global-space rows.
 */
package com.jetbrains.php.completion.autoImport

import com.intellij.application.options.editor.AutoImportOptionsProvider
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration.GlobalSymbolBehavior
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration.ImportOnPaste

internal class PhpAutoImportOptionsConfigurable : UiDslUnnamedConfigurable.Simple(), AutoImportOptionsProvider {
  /**
   * The null branch yields an empty label because the renderer's item type admits null. Each of
   * the three enum constants has its own bundle key, so the when needs no else branch.
   */
  private val globalSymbolBehaviorRenderer = textListCellRenderer<GlobalSymbolBehavior?> {
    when (it) {
      null -> ""
      GlobalSymbolBehavior.PREFER_IMPORT -> PhpBundle.message("auto.import.from.global.space.prefer.import")
      GlobalSymbolBehavior.PREFER_FQN -> PhpBundle.message("auto.import.from.global.space.prefer.fqn")
      GlobalSymbolBehavior.PREFER_FALLBACK -> PhpBundle.message("auto.import.from.global.space.prefer.fallback")
    }
  }

  override fun Panel.createContent() {
    // All binding lambdas below capture this single state object, so applied edits land in it.
    val settings = PhpAutoImportConfiguration.getInstance().state
    group(PhpBundle.message("border.title.php")) {
      row(PhpBundle.message("label.insert.imports.on.paste")) {
        comboBox(EnumComboBoxModel(ImportOnPaste::class.java), textListCellRenderer {
          // Labels come from the constant name rather than the bundle, for example FOO_BAR becomes
          // "Foo_bar", with underscores kept.
          it?.let { StringUtil.capitalize(StringUtil.toLowerCase(it.name)) }
        })
          .bindItem({ settings.importOnPaste }, { settings.importOnPaste = it })
      }
      row {
        checkBox(PhpBundle.message("auto.import.in.file.scope"))
          .bindSelected(settings::isAutoImportInFileScope) { settings.isAutoImportInFileScope = it }
      }
      row {
        checkBox(PhpBundle.message("auto.import.in.namespace.scope"))
          .bindSelected(settings::isAutoImportInNamespaceScope) { settings.isAutoImportInNamespaceScope = it }
      }
      // The nested group makes a titled subsection inside the PHP group.
      group(PhpBundle.message("auto.import.from.global.space")) {
        row(PhpBundle.message("auto.import.from.global.space.class")) {
          // Classes offer only the import and FQN choices
          comboBox(listOf(GlobalSymbolBehavior.PREFER_IMPORT, GlobalSymbolBehavior.PREFER_FQN),
                   globalSymbolBehaviorRenderer)
            .bindItem({ settings.globalClassBehavior }, { settings.globalClassBehavior = it })
        }
        row(PhpBundle.message("auto.import.from.global.space.function")) {
          // Functions and constants list every GlobalSymbolBehavior constant, including
          // PREFER_FALLBACK.
          comboBox(EnumComboBoxModel(GlobalSymbolBehavior::class.java), globalSymbolBehaviorRenderer)
            .bindItem({ settings.globalFunctionBehavior }, { settings.globalFunctionBehavior = it })
        }
        row(PhpBundle.message("auto.import.from.global.space.constant")) {
          comboBox(EnumComboBoxModel(GlobalSymbolBehavior::class.java), globalSymbolBehaviorRenderer)
            .bindItem({ settings.globalConstantBehavior }, { settings.globalConstantBehavior = it })
        }
      }
    }
  }
}
