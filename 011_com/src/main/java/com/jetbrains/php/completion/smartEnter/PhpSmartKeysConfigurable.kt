/*
 * Builds the PHP smart keys settings page as a bean-backed form, where each checkbox is bound to
 * one boolean option of the shared PhpSmartKeysConfiguration object. BeanConfigurable applies and
 * resets the form through the getter and setter lambdas registered in the init block. The
 * SearchableConfigurable overrides supply the page title, a stable id and a help topic.
 */
package com.jetbrains.php.completion.smartEnter

import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.options.SearchableConfigurable
import com.jetbrains.php.PhpBundle

/**
 * The bean is fetched once at construction, so every checkbox below reads and writes that same
 * configuration object. The second argument is the title shown above the checkbox group.
 */
class PhpSmartKeysConfigurable : BeanConfigurable<PhpSmartKeysConfiguration>(PhpSmartKeysConfiguration.getInstance(), PhpBundle.message("settings.smart.keys.title")), SearchableConfigurable {
  override fun getDisplayName(): String {
    return PhpBundle.message("configurable.PhpSmartKeysConfigurable.display.name")
  }

  /**
   * The id identifies this page for settings search and navigation, so it should stay unchanged.
   */
  override fun getId(): String {
    return "editor.preferences.phpOptions"
  }

  override fun getHelpTopic(): String {
    return "reference.settings.editor.smart.keys.php"
  }

  /**
   * Init runs after the superclass constructor, so `instance` already holds the bean here. Each
   * checkBox pairs a label with a getter, used when the form is reset, and a setter, used when it
   * is applied.
   */
  init {
    checkBox(PhpBundle.message("settings.smart.keys.enable.smart.function.parameters.completion"),
             { instance.isSmartFunctionParametersCompletion() },
             { b: Boolean -> instance.isSmartFunctionParametersCompletion = b })
    checkBox(PhpBundle.message("settings.smart.keys.select.variable.name.without.dollar.sign.on.double.click"),
             { instance.isSelectVariableNameWithoutDollar() },
             { b: Boolean -> instance.isSelectVariableNameWithoutDollar = b })
    checkBox(PhpBundle.message("settings.smart.keys.remove.php.open.close.tags.while.pasting.in.php.context"),
             { instance.isRemovePhpTagsWhilePastingByDefault() },
             { b: Boolean -> instance.isRemovePhpTagsWhilePastingByDefault = b })
    checkBox(PhpBundle.message("settings.smart.keys.escape.symbols.on.paste.in.string.literals"),
             { instance.isEscapeSymbolsInStringLiterals() },
             { b: Boolean -> instance.isEscapeSymbolsInStringLiterals = b })
    checkBox(PhpBundle.message("settings.smart.keys.replace.unnecessary.double.quotes.on.paste"),
             { instance.isReplaceUnnecessaryDoubleQuotes() },
             { b: Boolean -> instance.isReplaceUnnecessaryDoubleQuotes = b })
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.tag.after.typing"),
             { instance.isAutoInsertFullPhpOpenTag() },
             { b: Boolean -> instance.isAutoInsertFullPhpOpenTag = b })
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.arrow"),
             { instance.isAutoInsertArrow() },
             { b: Boolean -> instance.isAutoInsertArrow = b })
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.semicolon"),
             { instance.isAutoInsertSemicolonAfterFunctionCall() },
             { b: Boolean -> instance.isAutoInsertSemicolonAfterFunctionCall = b })
    checkBox(PhpBundle.message("settings.smart.keys.find.usages.of.base.method.prompt"),
             { instance.isPromptFindUsagesOfBaseMethod() },
             { b: Boolean -> instance.isPromptFindUsagesOfBaseMethod = b })
    // Rows appear in call order, so a new option is placed by where its checkBox call goes.
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.closing.html.tag.in.php.doc"),
             { instance.isInsertClosingHtmlTagInPhpDoc() },
             { b: Boolean -> instance.isInsertClosingHtmlTagInPhpDoc = b })
  }
}
