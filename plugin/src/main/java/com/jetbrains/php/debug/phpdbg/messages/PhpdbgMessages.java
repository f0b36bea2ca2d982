/*
 * Shared string constants for the phpdbg protocol: command texts written to the debugger, element
 * names of its XML replies, and the attribute names and values that the notification classes read
 * from those elements. Request and reply names often differ for the same operation, so keep both
 * sides of a pair in step when changing one.
 */
package com.jetbrains.php.debug.phpdbg.messages;

public class PhpdbgMessages {
  /**
   * Attribute names on reply elements; ATTR_FILE is read by the execution break notification and
   * ATTR_TYPE by the script end and output notifications.
   */
  public static final String ATTR_REQUEST_ID = "req";
  public static final String ATTR_ID = "id";
  public static final String ATTR_FILE = "file";
  public static final String ATTR_LINE = "line";
  public static final String ATTR_TYPE = "type";

  /**
   * Compared against the import attribute by the incoming connection notification; any other value
   * counts as failure there.
   */
  public static final String SUCCESS = "success";
  public static final String FAIL = "fail";
  public static final String SEVERITY = "severity";
  public static final String SEVERITY_NOTICE_VALUE = "notice";
  public static final String SEVERITY_FAIL_VALUE = "error";

  public static final String INFO = "intros";
  public static final String INTRO = "intro";

  public static final String COMPILE = "compile";

  /**
   * Attribute holding the file path in a context notification.
   */
  public static final String ATTR_CONTEXT = "context";

  public static final String WAIT = "wait";

  public static final String ATTR_IMPORT = "import";

  public static final String RUN = "run";
  public static final String CONTINUE = "continue";
  public static final String STEP = "step";
  public static final String LEAVE = "leave";
  public static final String STOP = "stop";
  /**
   * Four characters of text (backslash, x, 0, 3), not the control character itself;
   * PhpdbgBreakCommand writes the raw 0x03 value on its own.
   */
  public static final String SIGINT = "\\x03";

  public static final String QUIT = "quit";

  public static final String LIST = "list";
  /**
   * Used twice in execution break packets: as the name of each child element and as the attribute
   * holding its line number.
   */
  public static final String LINE = "line";
  /**
   * Serves as both the attribute name and the value that marks the current line, for example
   * current="current".
   */
  public static final String CURRENT = "current";

  public static final String BREAKPOINT_SET = "break";
  /**
   * Command text shares the break prefix with BREAKPOINT_SET, followed by a space and del.
   */
  public static final String BREAKPOINT_REMOVE = "break del";
  public static final String ATTR_ADD = "add";
  public static final String ATTR_DELETE = "deleted";

  public static final String BREAKPOINT_RESPONSE = "breakpoint";

  public static final String BREAKPOINT_HITS = "hits";

  /**
   * Request text "back" is answered by an element named by STACK_TRACE_RESPONSE, not by the same
   * word.
   */
  public static final String GET_STACK_TRACE = "back";
  public static final String STACK_TRACE_RESPONSE = "backtrace";

  public static final String FRAME = "frame";
  public static final String ATTR_INTERNAL = "internal";
  public static final String ATTR_FUNCTION_NAME = "symbol";

  /**
   * Short command "ev" pairs with the "eval" reply element below.
   */
  public static final String EVALUATE = "ev";
  public static final String EVALUATE_RESPONSE = "eval";

  public static final String GET_VARIABLES = "info vars";
  public static final String GET_GLOBALS = "info globals";
  public static final String VARIABLE = "variable";

  public static final String GET_CONSTANTS = "info constants";
  public static final String CONSTANT = "constant";

  public static final String OUTPUT = "stream";
  /**
   * Only this value of the type attribute marks output as an error; STDOUT and a missing attribute
   * both count as normal output.
   */
  public static final String STDERR = "stderr";
  public static final String STDOUT = "stdout";
  public static final String PHP_ERROR = "php";

  /**
   * Attribute carrying the message text of a script error notification.
   */
  public static final String ATTR_MSG = "msg";
}
