/*
 * Checks that createNewClient rejects an unknown read preference or auth mechanism with the
 * matching NosqlException description, builds its credential from the secured connection with the
 * decrypted password, and that a DAO asked for again after close still works.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.MongoTestServer;
import com.ai.ipu.nosql.util.NosqlException;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;

import org.junit.Test;

public class MongoCacheFactoryTest {

    @Test
    public void refusesUnknownReadPreferenceAndAuthMechanism() {
        IpuException e = assertThrows(IpuException.class, () -> MongoCacheFactory.createNewClient("badPreference"));
        assertEquals(NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR.getDescription(), e.getMessage());
        e = assertThrows(IpuException.class, () -> MongoCacheFactory.createNewClient("badMechanism"));
        assertEquals(NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR.getDescription(), e.getMessage());
    }

    @Test
    public void createsClientWithConfiguredCredential() throws Exception {
        MongoClient client = MongoCacheFactory.createNewClient("secured");
        try {
            MongoCredential credential = client.getCredential();
            // The password expected here is the decrypted value that IpuNoSQLConfigTest also
            // checks.
            assertEquals(MongoCredential.SCRAM_SHA_256_MECHANISM, credential.getMechanism());
            assertEquals("ipu", credential.getUserName());
            assertEquals("admin", credential.getSource());
            assertArrayEquals("secret-pass".toCharArray(), credential.getPassword());
        } finally {
            client.close();
        }
    }

    @Test
    public void handsOutWorkingDaoAfterClose() throws Exception {
        MongoTestServer.start();
        // The first call creates and caches a DAO; after close the same triple must give a working
        // one, and the count is 0 because nothing was inserted.
        MongoCacheFactory.getMongoDao("mongo", "ipu_test", "closed_docs").takeRecordNum("{\"a\": 1}");
        MongoCacheFactory.close("mongo", "ipu_test", "closed_docs");
        assertEquals(0, MongoCacheFactory.getMongoDao("mongo", "ipu_test", "closed_docs").takeRecordNum("{\"a\": 1}"));
        MongoCacheFactory.closeAll();
    }
}
