/*
 * Runs one in-process mongo-java-server on a TransactionalMemoryBackend, bound to the first server
 * configured for the connection named mongo.
 */
package com.ai.ipu.nosql;

import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.stub.TransactionalMemoryBackend;
import de.bwaldvogel.mongo.MongoServer;

import java.util.Map;

/**
 * 在本进程内启动MongoDB替身，地址取自ipu-nosql.xml中连接mongo的server
 */
public class MongoTestServer {

    private static MongoServer server;

    public static synchronized void start() throws Exception {
        // A second start while running does nothing; stop resets the field, so a later start binds
        // again.
        if (server == null) {
            Map<String, String> address = IpuNoSQLConfig.getConnectionServers("mongo").get(0);
            server = new MongoServer(new TransactionalMemoryBackend());
            server.bind(address.get("ip"), Integer.parseInt(address.get("port")));
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }
}
