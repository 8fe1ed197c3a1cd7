/*
 * Checks that inserts through the mongoTx connection disappear on rollback and persist on commit
 * or on a later closeAll, reading each result through the mongo connection. count calls closeAll
 * after reading, which also ends any DAO still open on mongoTx, so each step rolls back or commits
 * before counting.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ai.ipu.nosql.MongoTestServer;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class MongoTransactionTest {

    private static final String CONN = "mongoTx";
    private static final String DB = "ipu_test";
    private static final String TABLE = "tx_docs";

    @BeforeClass
    public static void startServer() throws Exception {
        MongoTestServer.start();
    }

    private static void insert(String name) throws Exception {
        insert(CONN, name);
    }

    private static void insert(String conn, String name) throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("name", name);
        MongoCacheFactory.getMongoDao(conn, DB, TABLE).executeInsert(doc);
    }

    /** 通过不带事务的连接读回 */
    private static long count(String name) throws Exception {
        long count = MongoCacheFactory.getMongoDao("mongo", DB, TABLE).takeRecordNum("{\"name\": \"" + name + "\"}");
        MongoCacheFactory.closeAll();
        return count;
    }

    @Test
    public void rollsBackAllOrOne() throws Exception {
        insert("rolledBack");
        MongoCacheFactory.rollbackAll();
        MongoCacheFactory.closeAll();
        assertEquals(0, count("rolledBack"));

        insert("rolledBackOne");
        // Rolling back one DAO by its triple, then closing and clearing it, must discard just that
        // insert.
        MongoCacheFactory.rollback(CONN, DB, TABLE);
        MongoCacheFactory.close(CONN, DB, TABLE);
        MongoCacheFactory.clear(CONN, DB, TABLE);
        assertEquals(0, count("rolledBackOne"));

        insert("rolledBackBeside");
        insert("otherTx", "committedBeside");
        // The rollback targets only the mongoTx DAO; the otherTx insert is still visible after
        // closeAll.
        MongoCacheFactory.rollback(CONN, DB, TABLE);
        MongoCacheFactory.closeAll();
        assertEquals(0, count("rolledBackBeside"));
        assertEquals(1, count("committedBeside"));
    }

    @Test
    public void commitsOnCommitAllAndLaterCloseAll() throws Exception {
        insert("committed");
        MongoCacheFactory.commitAll();
        MongoCacheFactory.closeAll();
        assertEquals(1, count("committed"));

        // No explicit commit here: closeAll alone must make the insert visible.
        insert("committedOnClose");
        MongoCacheFactory.closeAll();
        assertEquals(1, count("committedOnClose"));

        insert("abortedBeforeCommit");
        // After the DAO's transaction is aborted, commitAll throws IllegalStateException; closeAll
        // then releases the DAOs.
        MongoCacheFactory.getMongoDao(CONN, DB, TABLE).abortTransaction();
        assertThrows(IllegalStateException.class, MongoCacheFactory::commitAll);
        MongoCacheFactory.closeAll();
    }
}
