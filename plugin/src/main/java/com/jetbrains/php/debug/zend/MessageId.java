/*
 * Holds the short message ids of the Zend debugger protocol, which ZendDebugUtil switches on to
 * decode and route packets. Each reply id is its request id plus 1000: MSG_START 1 gives
 * MSG_START_R 1001, and MSG_SET_PROTOCOL 10000 gives MSG_SET_PROTOCOL_R 11000. Ids in the 2000
 * range are notifications that carry no request/response pairing.
 */
package com.jetbrains.php.debug.zend;

/**
 * Every constant is a short, so a new id above 32767 will not compile here.
 */
public final class MessageId {
  // internal ids
  public static final short MSG_SCRIPT_END = 2002;
  public static final short MSG_READY = 2003;
  public static final short MSG_OUTPUT = 2004;
  public static final short MSG_SESS_START = 2005;
  public static final short MSG_PHP_ERROR = 2006;
  public static final short MSG_ERROR = 2007;
  public static final short MSG_HEADER_OUTPUT = 2008;
  /**
   * MSG_START_PROCESS_FILE arrives at the IDE through readMessage, and MSG_CONTINUE_PROCESS_FILE
   * is decoded in parsePacketToDebugger.
   */
  public static final short MSG_START_PROCESS_FILE = 2009;
  public static final short MSG_CONTINUE_PROCESS_FILE = 2010;

  /**
   * The debugger sends the GET id as a notification, and the SEND id is the matching reply, again
   * offset by 1000.
   */
  public static final short MSG_GET_FILE_CONTENT = 10001;
  public static final short MSG_SEND_FILE_CONTENT = 11001;

  /**
   * The fast pair follows the same +1000 rule: 10002 gives 11002.
   */
  public static final short MSG_GET_FILE_CONTENT_FAST = 10002;
  public static final short MSG_SEND_FILE_CONTENT_FAST = 11002;

  // to server

  public static final short MSG_START = 1;
  /**
   * Requests are grouped by tens: session control from 1, stepping from 11, breakpoints from 21,
   * inspection from 31.
   */
  public static final short MSG_STOP = 2;
  public static final short MSG_SESS_CLOSE = 3;
  public static final short MSG_SET_OPTIONS = 4;

  public static final short MSG_STEP_INTO = 11;
  public static final short MSG_STEP_OVER = 12;
  public static final short MSG_STEP_OUT = 13;
  public static final short MSG_GO = 14;

  public static final short MSG_ADD_BREAKPOINT = 21;
  public static final short MSG_DEL_BREAKPOINT = 22;
  public static final short MSG_DEL_ALL_BREAKPOINTS = 23;

  public static final short MSG_EVAL = 31;
  public static final short MSG_GET_VAR = 32;
  public static final short MSG_ASSIGN_VAR = 33;
  public static final short MSG_GET_CALL_STACK = 34;
  public static final short MSG_GET_STACK_VAR = 35;
  public static final short MSG_GET_CWD = 36;
  /**
   * Still reserves 37, so its reply id 1037 stays taken.
   */
  @Deprecated
  public static final short MSG_GET_CALL_STACK_LITE = 37;

  /**
   * Profiler and coverage requests start at 10011, and their replies sit 1000 higher, at 11011 to
   * 11014.
   */
  public static final short MSG_GET_PROFILER_INFO = 10011;
  public static final short MSG_GET_SCRIPT_PROFILER_INFO = 10012;
  public static final short MSG_GET_CALL_TRACE = 10013;
  public static final short MSG_GET_CODE_COVERAGE = 10014;

  public static final short MSG_SET_PROTOCOL = 10000;

  // from server

  public static final short MSG_DONT_UNDERSTAND_R = 1000;

  /**
   * MSG_DONT_UNDERSTAND_R (1000) is the reply base with no request added.
   */
  public static final short MSG_START_R = 1001;
  public static final short MSG_STOP_R = 1002;
  public static final short MSG_SESS_CLOSE_R = 1003;
  public static final short MSG_SET_OPTIONS_R = 1004;

  public static final short MSG_STEP_INTO_R = 1011;
  public static final short MSG_STEP_OVER_R = 1012;
  public static final short MSG_STEP_OUT_R = 1013;
  public static final short MSG_GO_R = 1014;

  public static final short MSG_ADD_BREAKPOINT_R = 1021;
  public static final short MSG_DEL_BREAKPOINT_R = 1022;
  public static final short MSG_DEL_ALL_BREAKPOINTS_R = 1023;

  public static final short MSG_EVAL_R = 1031;
  public static final short MSG_GET_VAR_R = 1032;
  public static final short MSG_ASSIGN_VAR_R = 1033;
  public static final short MSG_GET_CALL_STACK_R = 1034;
  public static final short MSG_GET_STACK_VAR_R = 1035;
  public static final short MSG_GET_CWD_R = 1036;
  @Deprecated
  public static final short MSG_GET_CALL_STACK_LITE_R = 1037;

  public static final short MSG_GET_PROFILER_INFO_R = 11011;
  public static final short MSG_GET_SCRIPT_PROFILER_INFO_R = 11012;
  public static final short MSG_GET_CALL_TRACE_R = 11013;
  public static final short MSG_GET_CODE_COVERAGE_R = 11014;

  public static final short MSG_SET_PROTOCOL_R = 11000;

  /**
   * Private so the holder of constants cannot be instantiated.
   */
  private MessageId() {

  }
}
