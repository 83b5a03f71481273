package com.solvavo.js.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyChainManagerTest {
    @Test
    public void valuesPutWithEitherKeyTypeReadBack() {
        assertEquals(0, KeyChainManager.putSecureValue("pin", "1234", 1));
        assertEquals(0, KeyChainManager.putSecureValue("token", "s3cr\u00e9t", 2));

        LuaTable pin = KeyChainManager.getSecureValue("pin");
        assertEquals("pin", pin.getTable("identifier"));
        assertEquals("1234", pin.getTable("securedata"));
        LuaTable token = KeyChainManager.getSecureValue("token");
        assertEquals("token", token.getTable("identifier"));
        assertEquals("s3cr\u00e9t", token.getTable("securedata"));
    }

    @Test
    public void valueOver245CharsIsRefusedAndNotStored() {
        assertEquals(-25311, KeyChainManager.putSecureValue("long", "x".repeat(246), 1));
        assertTrue(KeyChainManager.getSecureValue("long").map.isEmpty());
        assertEquals(0, KeyChainManager.putSecureValue("longest", "x".repeat(245), 1));
    }

    @Test
    public void removeGives0ThenMinus25300() {
        KeyChainManager.putSecureValue("card", "4111", 1);

        assertEquals(0, KeyChainManager.removeSecureValue("card"));
        assertTrue(KeyChainManager.getSecureValue("card").map.isEmpty());
        assertEquals(-25300, KeyChainManager.removeSecureValue("card"));
    }

    @Test
    public void unknownIdentifierGivesEmptyTable() {
        LuaTable table = KeyChainManager.getSecureValue("never-put");

        assertTrue(table.map.isEmpty());
        assertTrue(table.list.isEmpty());
    }
}
