/*
 * Runs SQL text through the DAO against the in-process server: insert with NULL and decimals,
 * select with projection, order and limit, combined and negated WHERE clauses, counts, GROUP BY,
 * and a grouped select built from JSON arguments.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.MongoTestServer;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoCacheSqlTest {

    private INoSql dao;

    @BeforeClass
    public static void startServer() throws Exception {
        MongoTestServer.start();
    }

    @Before
    public void insertUsers() throws Exception {
        dao = MongoCacheFactory.getMongoDao("mongo", "ipu_test", "sql_users");
        // A DELETE without WHERE clears the collection, so each test starts from the same three
        // rows: a 20 x 1.5, b 30 x 2.5, and c 40 y NULL.
        dao.executeDelete("DELETE FROM sql_users");
        dao.executeInsert("INSERT INTO sql_users (name, age, city, score) VALUES "
            + "('a', 20, 'x', 1.5), ('b', 30, 'x', 2.5), ('c', 40, 'y', NULL)");
    }

    @After
    public void closeAll() throws Exception {
        MongoCacheFactory.closeAll();
    }

    /**
     * Concatenates the name of each result in order, so "abc" checks both the content and the
     * order.
     */
    private String names(String sql) throws Exception {
        StringBuilder names = new StringBuilder();
        for (String doc : dao.executeSelect(sql)) {
            names.append(JSONObject.parseObject(doc).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void insertsSelectsUpdatesAndDeletesBySql() throws Exception {
        assertEquals(3, dao.takeRecordNum("{\"age\": {\"$gte\": 0}}"));
        assertEquals(1, dao.takeRecordNum("{\"name\": \"a\", \"age\": 20, \"score\": 1.5}"));
        // NULL was stored as a null field, so {score: null} matches c.
        assertEquals(1, dao.takeRecordNum("{\"name\": \"c\", \"score\": null}"));

        // All three rows pass age > 15; descending gives c, b, a, and LIMIT 1, 1 skips c and keeps
        // b, projected to name only.
        List<String> found = dao.executeSelect("SELECT name FROM sql_users WHERE age > 15 ORDER BY age DESC LIMIT 1, 1");
        assertEquals(1, found.size());
        assertTrue(found.get(0).contains("\"name\": \"b\""));
        assertFalse(found.get(0).contains("age"));
        assertEquals("abc", names("SELECT * FROM sql_users ORDER BY name"));

        dao.executeUpdate("UPDATE sql_users SET city = 'z', age = 21 WHERE name = 'a'");
        assertEquals(1, dao.takeRecordNum("{\"name\": \"a\", \"city\": \"z\", \"age\": 21}"));
        // Only c has age 40, so a and b remain.
        dao.executeDelete("DELETE FROM sql_users WHERE age >= 40");
        assertEquals("ab", names("SELECT name FROM sql_users ORDER BY name"));
    }

    @Test
    public void combinesWhereConditions() throws Exception {
        // The AND side matches a (x, 20), the IN side matches c, giving "ac".
        assertEquals("ac", names("SELECT name FROM sql_users WHERE (city = 'x' AND age < 25) OR name IN ('c') ORDER BY name"));
        // The negation means age <= 25 and city not y, which only a satisfies.
        assertEquals("a", names("SELECT name FROM sql_users WHERE NOT (age > 25 OR city = 'y')"));
        // NOT IN leaves b, which is in x with age 30 <= 30.
        assertEquals("b", names("SELECT name FROM sql_users WHERE name NOT IN ('a', 'c') AND city <> 'y' AND age <= 30"));
    }

    @Test
    public void countsAndGroups() throws Exception {
        // Two rows are in x; the count comes back as one document keyed by the alias.
        assertEquals("[{\"total\":2}]", dao.executeSelect("SELECT COUNT(*) AS total FROM sql_users WHERE city = 'x'").toString());
        // The distinct cities are x and y, giving 2.
        assertEquals("[{\"cities\":2}]", dao.executeSelect("SELECT COUNT(DISTINCT city) AS cities FROM sql_users").toString());
        List<String> groups = dao.executeSelect("SELECT city, COUNT(*) AS n, COUNT(DISTINCT city) AS cities, SUM(age) AS ages "
            + "FROM sql_users GROUP BY city ORDER BY city DESC");
        // Descending by city puts y first with n 1 and ages 40; x has n 2, a distinct count of 1
        // and ages 20 + 30 = 50, and city sits under _id.
        assertEquals(2, groups.size());
        JSONObject first = JSONObject.parseObject(groups.get(0));
        assertEquals("y", first.getJSONObject("_id").getString("city"));
        assertEquals(1, first.getIntValue("n"));
        assertEquals(40, first.getIntValue("ages"));
        JSONObject second = JSONObject.parseObject(groups.get(1));
        assertEquals(2, second.getIntValue("n"));
        assertEquals(1, second.getIntValue("cities"));
        assertEquals(50, second.getIntValue("ages"));
    }

    @Test
    public void runsAggregateSelect() throws Exception {
        List<String> groups = dao.executeAggregateSelect("{\"city\": 1}", "{\"age\": {\"$gte\": 20}}",
            "{\"totalNum\": -1}", "{\"totalNum\": {\"$gte\": 2}}", "{\"ages\": \"age\"}", true);
        // Only x has two rows with age >= 20, so it alone passes the {totalNum: {$gte: 2}}
        // argument, with ages 20 + 30 = 50.
        assertEquals(1, groups.size());
        JSONObject group = JSONObject.parseObject(groups.get(0));
        assertEquals("x", group.getJSONObject("_id").getString("city"));
        assertEquals(2, group.getIntValue("totalNum"));
        assertEquals(50, group.getIntValue("ages"));
    }
}
