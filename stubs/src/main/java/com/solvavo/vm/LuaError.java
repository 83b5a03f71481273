/* Stand-in for the script runtime's error, thrown back to the script with its code and name. */
package com.solvavo.vm;

public class LuaError extends RuntimeException {
    public final int code;
    public final String name;

    public LuaError(int code, String name, String message) {
        super(message);
        this.code = code;
        this.name = name;
    }
}
