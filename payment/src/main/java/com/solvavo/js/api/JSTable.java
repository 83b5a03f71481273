/*
 * Every subclass must answer each key itself; LuaTable's own lookup is not inherited.
 */
package com.solvavo.js.api;

import com.solvavo.vm.LuaTable;

/**
 * A table handed to script whose entries are computed when they are read, not kept in list or map.
 */
public abstract class JSTable extends LuaTable {
    @Override
    public abstract Object getTable(Object key);
}
