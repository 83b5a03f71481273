/* Stand-in for the script runtime's library interface: one namespace of script calls. */
package com.solvavo.libintf;

public abstract class JSLibrary {
    public abstract Object[] execute(String methodName, Object[] args);

    public abstract String getNameSpace();
}
