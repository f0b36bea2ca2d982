/*
 * Tests the helpers that parse text typed for a framework tool command. The fixture is a tool with
 * the alias "zf" and a "create project " command with one parameter, path, defaulting to ".". The
 * command also has two options: --env/-e, whose value follows an equals sign, and --config/-c,
 * whose value follows a space. The helpers split the text into parts, count parameters, check the
 * text against the command and pick the matching command from a list.
 */
package com.jetbrains.php.framework;

import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.data.FrameworkOption;
import com.jetbrains.php.framework.parsing.OptionPart;
import com.jetbrains.php.framework.parsing.ParamPart;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkUtilsTest {
  private static final FrameworkDescription ZEND = new FrameworkDescription("Zend", "/opt/zf.sh", "zf", "", true, null, null);
  private static final FrameworkCommand CREATE_PROJECT = new FrameworkCommand(
    "create project ", List.of(new FrameworkCommand.Parameter("path", ".")), false, null,
    List.of(new FrameworkOption("--env", "-e", FrameworkOption.ValuePattern.EQUALS, null),
            new FrameworkOption("--config", "-c", FrameworkOption.ValuePattern.SPACE, null)), ZEND);

  @Test
  void inputSplitsIntoOptionsThenParameters() {
    // Worked example: "-c app.ini" takes the next word as its value, "--env=prod" splits at the
    // equals sign, "myapp" is parameter 0, and the trailing space opens an empty parameter 1. With
    // nothing after the command name the result is the single OptionPart.EMPTY.
    assertEquals(List.of(new OptionPart("-c", "app.ini"), new OptionPart("--env", "prod"), new ParamPart("myapp", 0), new ParamPart("", 1)),
                 FrameworkUtils.parseCurrentInput("zf create project -c app.ini --env=prod myapp ", CREATE_PROJECT));
    assertEquals(List.of(OptionPart.EMPTY), FrameworkUtils.parseCurrentInput("zf create project ", CREATE_PROJECT));
  }

  @Test
  void parametersAreCountedOutsideQuotesAndWithoutOptions() {
    // " a  -v b" counts a and b, skipping the option and the repeated spaces. Each quoted string
    // counts once despite its inner space. "x-y" is one parameter because its dash does not start
    // a word.
    assertEquals(2, FrameworkUtils.getParameterNumber(" a  -v b"));
    assertEquals(2, FrameworkUtils.getParameterNumber("'a b' \"c d\""));
    assertEquals(1, FrameworkUtils.getParameterNumber("x-y"));
  }

  @Test
  void commandTextMustNameTheCommandAndFitItsParameters() {
    assertTrue(FrameworkUtils.isCommandTextValid("zf create project", CREATE_PROJECT));
    assertTrue(FrameworkUtils.isCommandTextValid("zf create project --env=prod app", CREATE_PROJECT));
    // "projects" does not name the command, and "a b" gives two parameters where the command
    // allows at most one. The error message states that range.
    assertFalse(FrameworkUtils.isCommandTextValid("zf create projects", CREATE_PROJECT));
    assertFalse(FrameworkUtils.isCommandTextValid("zf create project a b", CREATE_PROJECT));
    assertEquals("Expected from 0 to 1 parameters", FrameworkUtils.getErrorMessage("zf create project a b", CREATE_PROJECT));
    assertSame(CREATE_PROJECT, FrameworkCurrentInputData.countInputData("zf create project a", List.of(CREATE_PROJECT)).findCommand(true, false));
  }
}
