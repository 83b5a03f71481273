/*
 * Stand-in for the script runtime's handle on a script function: whoever hands one in (the
 * runtime, the example, a test) says what running it does.
 */
package com.solvavo.vm;

public interface Function {
    void executeAsync(Object[] args);
}
