/*
 * Builds a settings page of seven checkboxes for PHP editor typing, pasting and find-usages
 * behaviour. The constructor fetches the shared PhpSmartKeysConfiguration once and binds each
 * checkbox to a getter and setter method reference on it. The page also gives its display name and
 * a fixed id.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.openapi.options.ConfigurableBuilder;
import com.intellij.openapi.options.SearchableConfigurable;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSmartKeysConfigurable extends ConfigurableBuilder implements SearchableConfigurable {
  public PhpSmartKeysConfigurable() {
    super(PhpBundle.message("settings.smart.keys.title"));
    // Each checkbox reads its state from this one instance and writes edits back to it through the
    // paired setter, so a new option needs a getter and setter pair here.
    final PhpSmartKeysConfiguration config = PhpSmartKeysConfiguration.getInstance();

    checkBox(PhpBundle.message("settings.smart.keys.enable.smart.function.parameters.completion"), config::isSmartFunctionParametersCompletion,
             config::setSmartFunctionParametersCompletion);
    checkBox(PhpBundle.message("settings.smart.keys.select.variable.name.without.dollar.sign.on.double.click"),
             config::isSelectVariableNameWithoutDollar,
             config::setSelectVariableNameWithoutDollar);

    checkBox(PhpBundle.message("settings.smart.keys.remove.php.open.close.tags.while.pasting.in.php.context"),
             config::isRemovePhpTagsWhilePastingByDefault,
             config::setRemovePhpTagsWhilePastingByDefault);
    checkBox(PhpBundle.message("settings.smart.keys.escape.symbols.on.paste.in.string.literals"), config::isEscapeSymbolsInStringLiterals,
             config::setEscapeSymbolsInStringLiterals);
    checkBox(PhpBundle.message("settings.smart.keys.replace.unnecessary.double.quotes.on.paste"), config::isReplaceUnnecessaryDoubleQuotes,
             config::setReplaceUnnecessaryDoubleQuotes);
    checkBox(PhpBundle.message("settings.smart.keys.auto.insert.tag.after.typing"), config::isAutoInsertFullPhpOpenTag,
             config::setAutoInsertFullPhpOpenTag);
    checkBox(PhpBundle.message("settings.smart.keys.find.usages.of.base.method.prompt"), config::isPromptFindUsagesOfBaseMethod,
             config::setPromptFindUsagesOfBaseMethod);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Title)
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpSmartKeysConfigurable.display.name");
  }

  @Override
  @NotNull
  public String getId() {
    // The id is a fixed literal rather than a bundle message, so it stays the same in every locale
    // and can be used to locate this page.
    return "editor.preferences.phpOptions";
  }
}
