/*
 * Checks KeyChainManager's static calls: put and remove answer with int codes, and get answers
 * with a LuaTable holding identifier and securedata. The codes are 0 on success, -25311 when the
 * value's UTF-8 bytes exceed its key type's limit, and -25300 when removing an identifier that
 * holds nothing. A get that finds nothing gives an empty table.
 */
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
        // A value under key type 2 that contains a non-ASCII character also reads back unchanged.
        assertEquals(0, KeyChainManager.putSecureValue("token", "s3cr\u00e9t", 2));

        LuaTable pin = KeyChainManager.getSecureValue("pin");
        assertEquals("pin", pin.getTable("identifier"));
        assertEquals("1234", pin.getTable("securedata"));
        LuaTable token = KeyChainManager.getSecureValue("token");
        assertEquals("token", token.getTable("identifier"));
        assertEquals("s3cr\u00e9t", token.getTable("securedata"));
    }

    @Test
    public void valueOverItsKeyTypesByteLimitIsRefusedAndNotStored() {
        // Key type 1 refuses 246 one-byte characters and stores nothing for them, while it accepts
        // 245.
        assertEquals(-25311, KeyChainManager.putSecureValue("long", "x".repeat(246), 1));
        assertTrue(KeyChainManager.getSecureValue("long").map.isEmpty());
        assertEquals(0, KeyChainManager.putSecureValue("longest", "x".repeat(245), 1));
        // 123 chars of two UTF-8 bytes each, and 191 bytes for OAEP SHA-256.
        assertEquals(-25311, KeyChainManager.putSecureValue("accents", "\u00e9".repeat(123), 1));
        assertEquals(-25311, KeyChainManager.putSecureValue("oaep", "x".repeat(191), 2));
        // Key type 2's limit is 190 bytes, and a value at that limit reads back whole.
        assertEquals(0, KeyChainManager.putSecureValue("oaepLongest", "x".repeat(190), 2));
        assertEquals("x".repeat(190), KeyChainManager.getSecureValue("oaepLongest").getTable("securedata"));
    }

    @Test
    public void removeGives0ThenMinus25300() {
        KeyChainManager.putSecureValue("card", "4111", 1);

        assertEquals(0, KeyChainManager.removeSecureValue("card"));
        assertTrue(KeyChainManager.getSecureValue("card").map.isEmpty());
        // A second remove of the same identifier gives -25300.
        assertEquals(-25300, KeyChainManager.removeSecureValue("card"));
    }

    @Test
    public void unknownIdentifierGivesEmptyTable() {
        LuaTable table = KeyChainManager.getSecureValue("never-put");

        assertTrue(table.map.isEmpty());
        assertTrue(table.list.isEmpty());
    }
}
