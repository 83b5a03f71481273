/* Stand-in for the script runtime's table: list is its array part, map its keyed part. */
package com.solvavo.vm;

import java.util.Hashtable;
import java.util.Vector;

public class LuaTable {
    public Vector<Object> list = new Vector<>();
    public Hashtable<Object, Object> map = new Hashtable<>();

    public Object getTable(Object key) {
        return map.get(key);
    }

    /** A null value removes the key, as nil does. */
    public void setTable(Object key, Object value) {
        if (value == null || value == LuaNil.nil) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "{list=" + list + ", map=" + map + "}";
    }
}
