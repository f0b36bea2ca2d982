/*
 * Builds the PHP Smart Keys settings page from one settings bean, with each checkbox reading its
 * state through a getter reference and writing it back through the matching setter, so the page
 * keeps no state of its own. Implementing SearchableConfigurable adds the id, display name and
 * help topic the settings dialog uses to find and open the page.
 */
package com.jetbrains.php.completion.smartEnter

import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.options.SearchableConfigurable
import com.jetbrains.php.PhpBundle

  class PhpSmartKeysConfigurable : BeanConfigurable<PhpSmartKeysConfiguration>(PhpSmartKeysConfiguration.getInstance(), PhpBundle.message("settings.smart.keys.title")),
    SearchableConfigurable {

    init {
      // Unqualified getInstance() resolves to the inherited BeanConfigurable accessor, so every
      // getter and setter pair here targets the bean passed to the constructor, not a fresh
      // lookup.
      checkBox(PhpBundle.message("settings.smart.keys.enable.smart.function.parameters.completion"), getInstance()::isSmartFunctionParametersCompletion,
        getInstance()::setSmartFunctionParametersCompletion
      )
      checkBox(PhpBundle.message("settings.smart.keys.select.variable.name.without.dollar.sign.on.double.click"), getInstance()::isSelectVariableNameWithoutDollar,
        getInstance()::setSelectVariableNameWithoutDollar)
      // The checkbox stores only the default for tag removal on paste in PHP context.
      checkBox(PhpBundle.message("settings.smart.keys.remove.php.open.close.tags.while.pasting.in.php.context"), getInstance()::isRemovePhpTagsWhilePastingByDefault,
        getInstance()::setRemovePhpTagsWhilePastingByDefault)
      checkBox(PhpBundle.message("settings.smart.keys.escape.symbols.on.paste.in.string.literals"), getInstance()::isEscapeSymbolsInStringLiterals,
        getInstance()::setEscapeSymbolsInStringLiterals)
      checkBox(PhpBundle.message("settings.smart.keys.replace.unnecessary.double.quotes.on.paste"), getInstance()::isReplaceUnnecessaryDoubleQuotes,
        getInstance()::setReplaceUnnecessaryDoubleQuotes)
      checkBox(PhpBundle.message("settings.smart.keys.auto.insert.tag.after.typing"), getInstance()::isAutoInsertFullPhpOpenTag,
        getInstance()::setAutoInsertFullPhpOpenTag)
      checkBox(PhpBundle.message("settings.smart.keys.auto.insert.semicolon"), getInstance()::isAutoInsertSemicolonAfterFunctionCall,
        getInstance()::setAutoInsertSemicolonAfterFunctionCall)
      checkBox(PhpBundle.message("settings.smart.keys.find.usages.of.base.method.prompt"), getInstance()::isPromptFindUsagesOfBaseMethod,
        getInstance()::setPromptFindUsagesOfBaseMethod)
      checkBox(PhpBundle.message("settings.smart.keys.auto.insert.closing.html.tag.in.php.doc"), getInstance()::isInsertClosingHtmlTagInPhpDoc,
        getInstance()::setInsertClosingHtmlTagInPhpDoc)
    }


    /**
     * The display name comes from its own bundle key, separate from the title key passed to the
     * BeanConfigurable constructor.
     */
    override fun getDisplayName(): String = PhpBundle.message("configurable.PhpSmartKeysConfigurable.display.name")

    /**
     * The id identifies this page to SearchableConfigurable, so it must stay stable for anything
     * that locates the page by it.
     */
    override fun getId(): String = "editor.preferences.phpOptions"

    override fun getHelpTopic(): String = "reference.settings.editor.smart.keys.php"
  }
