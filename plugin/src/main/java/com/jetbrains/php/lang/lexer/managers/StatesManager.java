/*
 * Keeps a stack of lexer states so that nested constructs can return to where they started.
 * toState pushes a state and enters it; toPreviousState pops it and enters the state beneath.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.jetbrains.php.lang.lexer._PhpLexer;

import gnu.trove.TIntStack;

public class StatesManager {
  private final TIntStack statesStack;
  private final _PhpLexer lexer;

  public StatesManager(_PhpLexer lexer) {
    this.lexer = lexer;
    statesStack = new TIntStack();
  }

  public void reset() {
    statesStack.reset();
  }

  public void toPreviousState() {
    // Two entries are needed so that a state is left to resume after the pop.
    assert (statesStack.size() >= 2) : statesStack.peek() + ":" + lexer.getBuffer();
    statesStack.pop();
    lexer.yybegin(statesStack.peek());
  }

  public void toState(int state) {
    // e.g. toState(17) pushes and enters 16.
    if (state % 2 == 1) --state; // odd states are mapped to the even state below
    statesStack.push(state);
    lexer.yybegin(state);
  }

  public int getStackSize() {
    return statesStack.size();
  }
}
