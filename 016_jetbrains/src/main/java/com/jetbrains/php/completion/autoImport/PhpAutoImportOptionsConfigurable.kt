/*
 * Builds the PHP part of the auto-import settings page with the Kotlin UI DSL. It binds each
 * control to a field of the state object of PhpAutoImportConfiguration. Every getter and setter
 * lambda reads or writes that one state object, so resetting the panel fills the controls from it
 * and applying the panel writes into it. One shared renderer turns GlobalSymbolBehavior values
 * into bundle messages for the three global-space combo boxes.
 */
package com.jetbrains.php.completion.autoImport

import com.intellij.application.options.editor.AutoImportOptionsProvider
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.listCellRenderer
import com.jetbrains.php.PhpBundle

class PhpAutoImportOptionsConfigurable : UiDslUnnamedConfigurable.Simple(), AutoImportOptionsProvider {
  /**
   * The when assigns text, so it must cover every GlobalSymbolBehavior constant. A new constant
   * will not compile until it gets a branch here.
   */
  private val globalSymbolBehaviorRenderer = listCellRenderer<PhpAutoImportConfiguration.GlobalSymbolBehavior> { value ->
    text = when (value) {
      PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_IMPORT -> PhpBundle.message("auto.import.from.global.space.prefer.import")
      PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN -> PhpBundle.message("auto.import.from.global.space.prefer.fqn")
      PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FALLBACK -> PhpBundle.message("auto.import.from.global.space.prefer.fallback")
    }
  }

  override fun Panel.createContent() {
    // The state is fetched once when the content is built, and all bindings below capture that
    // instance.
    with(PhpAutoImportConfiguration.getInstance().state) {
      group(PhpBundle.message("border.title.php")) {
        row(PhpBundle.message("label.insert.imports.on.paste")) {
          // The renderer lower-cases the enum name and then capitalizes it, so ASK shows as "Ask".
          // A null selection on apply is stored as ASK.
          comboBox(
            model = EnumComboBoxModel(PhpAutoImportConfiguration.ImportOnPaste::class.java),
            renderer = listCellRenderer { value ->
              text = StringUtil.capitalize(StringUtil.toLowerCase(value.name))
            }
          ).bindItem({ importOnPaste },
                     { importOnPaste = it ?: PhpAutoImportConfiguration.ImportOnPaste.ASK })
        }
        // The file-scope and namespace-scope checkboxes are bound to separate flags, and nothing
        // here keeps them consistent.
        row {
          checkBox(PhpBundle.message("auto.import.in.file.scope"))
            .bindSelected({ insertImportsToFileScope }, { insertImportsToFileScope = it })
        }
        row {
          checkBox(PhpBundle.message("auto.import.in.namespace.scope"))
            .bindSelected({ insertImportsToNamespaceScope }, { insertImportsToNamespaceScope = it })
        }
        group(PhpBundle.message("auto.import.from.global.space")) {
          row(PhpBundle.message("auto.import.from.global.space.class")) {
            // Classes offer only the import and FQN choices, not the fallback one
            comboBox(
              items = listOf(PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_IMPORT,
                             PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN),
              renderer = globalSymbolBehaviorRenderer
            ).bindItem({ classBehavior },
                       { classBehavior = it ?: PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN })
          }
          // Functions list every GlobalSymbolBehavior constant through EnumComboBoxModel,
          // including PREFER_FALLBACK. A null selection is stored as PREFER_FQN, the same default
          // used for classes.
          row(PhpBundle.message("auto.import.from.global.space.function")) {
            comboBox(
              model = EnumComboBoxModel(PhpAutoImportConfiguration.GlobalSymbolBehavior::class.java),
              renderer = globalSymbolBehaviorRenderer
            ).bindItem({ functionBehavior },
                       { functionBehavior = it ?: PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN })
          }
          // Constants follow the same rules as functions: all three choices, with PREFER_FQN
          // stored for null.
          row(PhpBundle.message("auto.import.from.global.space.constant")) {
            comboBox(
              model = EnumComboBoxModel(PhpAutoImportConfiguration.GlobalSymbolBehavior::class.java),
              renderer = globalSymbolBehaviorRenderer
            ).bindItem({ constantBehavior },
                       { constantBehavior = it ?: PhpAutoImportConfiguration.GlobalSymbolBehavior.PREFER_FQN })
          }
        }
      }
    }
  }
}
