/*
 * Base for outgoing debugger commands: holds a command name and an ordered list of name/value
 * options, and writes them as the name followed by one group of space, dash, name, space, value
 * for each option. Values that contain a space or a double quote are escaped and quoted, so the
 * receiver reads them as one token. The addParameter overloads all end in the String form, so int
 * and boolean values are turned into text before they are stored.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.OutputMessage;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class DbgpOutputMessage implements OutputMessage {
  public static final String PROXYINIT_REQUEST = "proxyinit";
  public static final String PROXYSTOP_REQUEST = "proxystop";

  private static final String PARAMETER_FORMAT = " -{0} {1}";

  protected static final String PARAMETER_PORT = "p";
  protected static final String PARAMETER_IDE_KEY = "k";
  protected static final String PARAMETER_MULTIPLE_SESSIONS = "m";

  protected final String myName;
  protected final List<Pair<String, String>> myParameters;

  public DbgpOutputMessage(@NotNull final String name) {
    myParameters = new ArrayList<>();
    myName = name;
  }

  public void serialize(final Writer out) throws IOException {
    out.write(myName);
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
  }

  protected static void writeOption(@NotNull final Writer out, @NotNull final String optionName, @NotNull final String optionValue) throws IOException {
    out.write(MessageFormat.format(PARAMETER_FORMAT, optionName, encodeValue(optionValue)));
  }

  @NotNull
  private static String encodeValue(@NotNull final String optionValue) {
    // For example, the value a b is written wrapped in double quotes, while abc is written as it
    // is.
    if (optionValue.contains(" ") || optionValue.contains("\"")) {
      return StringUtil.QUOTER.fun(StringUtil.escapeQuotes(optionValue));
    }
    return optionValue;
  }

  public DbgpOutputMessage addParameter(@NonNls @NotNull final String name, final int value) {
    return addParameter(name, String.valueOf(value));
  }

  public DbgpOutputMessage addParameter(@NonNls @NotNull final String name, final boolean value) {
    // Booleans go out as 1 or 0, so addParameter("m", true) serializes as -m 1.
    return addParameter(name, value ? 1 : 0);
  }

  public DbgpOutputMessage addParameter(@NonNls @NotNull final String name, @NonNls @NotNull final String value) {
    myParameters.add(Pair.create(name, value));
    return this;
  }
}
