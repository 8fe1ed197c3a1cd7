/*
 * Exercises the DAO's JSON-string API against the in-process server: insert, count, select with
 * projection, sort and limit, single select, field listing, first, last and many updates and
 * deletes, and refusals. The server starts once per class, and every test ends by closing all
 * cached DAOs.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.MongoTestServer;
import com.ai.ipu.nosql.util.NosqlException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoCacheJsonTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MongoTestServer.start();
    }

    @After
    public void closeAll() throws Exception {
        MongoCacheFactory.closeAll();
    }

    private static JSONObject user(String name, int age, String city) {
        JSONObject user = new JSONObject();
        user.put("name", name);
        user.put("age", age);
        user.put("city", city);
        return user;
    }

    @Test
    public void insertsSelectsUpdatesAndDeletesByJson() throws Exception {
        // Nothing clears json_users first, so the counts assume it starts empty; the final delete
        // removes all three documents.
        INoSql dao = MongoCacheFactory.getMongoDao("mongo", "ipu_test", "json_users");
        dao.executeInsert(user("a", 20, "x"));
        dao.executeInsert(user("b", 30, "x"));
        dao.executeInsert(user("c", 40, "y"));

        assertEquals(2, dao.takeRecordNum("{\"city\": \"x\"}"));
        // Sorted by age ascending with limit 1, the x rows give only a (20); the projection keeps
        // name, so age is absent.
        List<String> found = dao.executeSelect("{\"city\": \"x\"}", "{\"name\": 1}", "{\"age\": 1}", 1);
        assertEquals(1, found.size());
        assertTrue(found.get(0).contains("\"name\": \"a\""));
        assertFalse(found.get(0).contains("age"));
        // Sorted by age descending, the first x row is b (30).
        assertTrue(dao.executeSelectOne("{\"city\": \"x\"}", "{\"age\": -1}").contains("\"name\": \"b\""));
        assertTrue(dao.getCollectionFields("json_users").containsAll(java.util.Arrays.asList("_id", "name", "age", "city")));

        // First and last follow insertion order among the matches: a was inserted before b, so a
        // gets first and b gets last.
        dao.executeUpdateFirst("{\"city\": \"x\"}", "{\"tag\": \"first\"}");
        dao.executeUpdateLast("{\"city\": \"x\"}", "{\"tag\": \"last\"}");
        assertEquals(1, dao.takeRecordNum("{\"name\": \"a\", \"tag\": \"first\"}"));
        assertEquals(1, dao.takeRecordNum("{\"name\": \"b\", \"tag\": \"last\"}"));
        dao.executeUpdateMany("{\"city\": \"x\"}", "{\"checked\": true}");
        assertEquals(2, dao.takeRecordNum("{\"checked\": true}"));

        // The last x document is b, so a stays.
        dao.executeDeleteLast("{\"city\": \"x\"}");
        assertEquals(0, dao.takeRecordNum("{\"name\": \"b\"}"));
        assertEquals(1, dao.takeRecordNum("{\"name\": \"a\"}"));
        dao.executeDeleteMany("{\"age\": {\"$gte\": 0}}");
        assertEquals(0, dao.takeRecordNum("{\"age\": {\"$gte\": 0}}"));
    }

    @Test
    public void refusesEmptyConditionAndMissingLast() throws Exception {
        INoSql dao = MongoCacheFactory.getMongoDao("mongo", "ipu_test", "json_empty");
        // An empty filter is refused before anything is deleted, and an update of last with no
        // match reports RESULT_IS_NULL.
        IpuException e = assertThrows(IpuException.class, () -> dao.executeDeleteMany("{}"));
        assertEquals(NosqlException.DATA_IS_NULL.getDescription(), e.getMessage());
        e = assertThrows(IpuException.class, () -> dao.executeUpdateLast("{\"name\": \"none\"}", "{\"tag\": 1}"));
        assertEquals(NosqlException.RESULT_IS_NULL.getDescription(), e.getMessage());
    }
}
