/*
 * Starts the in-process server, takes the DAO for connection mongo, database example and
 * collection users, inserts two documents, then prints them as read by a JSON filter, projection
 * and sort and by an equivalent SQL select.
 */
package com.ai.ipu.nosql.example;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.MongoTestServer;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;
import com.alibaba.fastjson.JSONObject;

/**
 * 示例：如调用方一样取DAO，插入两条文档，按JSON条件和SQL读回并打印
 */
public class MongoExample {

    public static void main(String[] args) throws Exception {
        MongoTestServer.start();
        try {
            INoSql dao = MongoCacheFactory.getMongoDao("mongo", "example", "users");
            JSONObject alice = new JSONObject();
            alice.put("name", "alice");
            alice.put("age", 30);
            dao.executeInsert(alice);
            JSONObject bob = new JSONObject();
            bob.put("name", "bob");
            bob.put("age", 25);
            dao.executeInsert(bob);

            System.out.println("by JSON: " + dao.executeSelect("{\"age\": {\"$gte\": 18}}", "{\"name\": 1, \"age\": 1}", "{\"age\": 1}"));
            System.out.println("by SQL:  " + dao.executeSelect("SELECT name, age FROM users WHERE age >= 18 ORDER BY age DESC"));
            // Clients close while the server is still up; finally stops the server even when a
            // step fails.
            MongoCacheFactory.closeAll();
        } finally {
            MongoTestServer.stop();
        }
    }
}
