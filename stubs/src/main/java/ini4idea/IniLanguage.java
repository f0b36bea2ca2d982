// Stand-in for the INI plug-in's IniLanguage: the language of .ini files, which other plug-ins inject into text.
package ini4idea;

import com.intellij.lang.Language;

public class IniLanguage extends Language {
  public static final IniLanguage INSTANCE = new IniLanguage();

  private IniLanguage() {
    super("Ini");
  }
}
