/*
 * Builds MongoDB clients from per-connection configuration and caches them, together with
 * per-table INoSql handles, in thread-local maps, then drives commit, rollback and close over
 * those caches. getMongoDao keys a MongoCache by "conn/db/table" and gets its client from
 * takeMongoClient, which calls createNewClient on first use. rollback and rollbackAll mark a
 * connection in rollbackClientsMap, and close, commitAll and closeAll then skip committing it.
 * commitAll sets commitFlag on full success so that closeAll does not commit a second time.
 * closeAll then closes every client and clears all per-thread state.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.util.MongoConstant;
import com.ai.ipu.nosql.util.NosqlException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * mongodb工厂类
 */
public class MongoCacheFactory {

    /**
     * Logs commit and abort failures that close, closeAll, commitAll and rollbackAll catch and do
     * not rethrow.
     */
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(MongoCacheFactory.class);

    /**
     * Used when the connection config gives no mechanism; createNewClient accepts only
     * "SCRAM-SHA-1" and "SCRAM-SHA-256".
     */
    private static final String DEFAULT_AUTH_MECHANISM = "SCRAM-SHA-1";

    /**
     * These defaults are strings because they go through getConnectionDefaultAttr and are then
     * parsed with Integer.parseInt, so any replacement must stay numeric.
     */
    private static final String DEFAULT_CONNECTIONS_PER_HOST = "100";

    private static final String DEFAULT_THREAD_BLOCK_FOR_CONNECTION = "5";

    private static final String DEFAULT_MAX_WAIT_TIME = "120000";

    private static final String DEFAULT_MAX_CONNECTION_IDLE_TIME = "0";

    private static final String DEFAULT_MAX_CONNECTION_LIFE_TIME = "0";

    private static final String DEFAULT_CONNECT_TIMEOUT = "0";

    private static final String DEFAULT_SOCKET_TIMEOUT = "0";

    private static final String DEFAULT_CURSOR_FINALIZER_ENABLED = "true";

    /**
     * Fallback read preference; it must equal one of the MongoConstant.ReadPreference cases, or
     * createNewClient throws.
     */
    public static final String DEFAULT_READ_PREFERENCE = "primary";

    /**
     * Maps connection name to client separately for each thread, so a client created in one thread
     * is never reused by another.
     */
    private static final ThreadLocal<Map<String, MongoClient>> clientsMap =
        new ThreadLocal<Map<String, MongoClient>>() {
            @Override
            protected Map<String, MongoClient> initialValue() {
                return new HashMap<>();
            }
        };

    /**
     * Set to true only by commitAll after every commit succeeds; null counts as not committed, and
     * closeAll removes it.
     */
    private static final ThreadLocal<Boolean> commitFlag =
        new ThreadLocal<>();

    /**
     * A connection name present here marks it as rolled back in this thread; only the keys are
     * checked, to suppress commits for that connection.
     */
    private static final ThreadLocal<Map<String, MongoClient>> rollbackClientsMap =
        new ThreadLocal<Map<String, MongoClient>>() {
            @Override
            protected Map<String, MongoClient> initialValue() {
                return new HashMap<>();
            }
        };

    /**
     * Maps "conn/db/table" to its handle; the text before the first "/" is taken as the connection
     * name by commitAll and close.
     */
    private static ThreadLocal<Map<String, INoSql>> daosThreadLocal =
        new ThreadLocal<Map<String, INoSql>>() {
            @Override
            protected Map<String, INoSql> initialValue() {
                return new HashMap<>();
            }
        };

    /**
     * 获取数据表操作类实体
     * @param connName
     * @param dbName
     * @param tableName
     * @return INoSql nosql操作接口类
     * @throws Exception
     */
    public static INoSql getMongoDao(String connName, String dbName, String tableName) throws Exception {
        StringBuffer key = new StringBuffer();
        // For example, connName "main", dbName "shop" and tableName "orders" give the key
        // "main/shop/orders".
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        if (!daosThreadLocal.get().containsKey(key.toString())) {
            // The map is thread-local, so the lock only serializes creation across threads;
            // takeMongoClient locks the same monitor again, which is reentrant and cannot
            // deadlock.
            synchronized (MongoCacheFactory.class) {
                if (!daosThreadLocal.get().containsKey(key.toString())) {
                    daosThreadLocal.get().put(key.toString(),
                        new MongoCache(connName, dbName, tableName, takeMongoClient(connName)));
                }
            }
        }
        // Repeat calls in the same thread return the same MongoCache instance.
        return daosThreadLocal.get().get(key.toString());
    }

    /**
     * 获取mongodb连接实例
     * @param connName
     * @return MongoClient
     * @throws Exception
     */
    public static MongoClient takeMongoClient(String connName) throws Exception {
        if (!clientsMap.get().containsKey(connName)) {
            synchronized (MongoCacheFactory.class) {
                if (!clientsMap.get().containsKey(connName)) {
                    // If createNewClient throws, nothing is stored, so the next call tries again.
                    clientsMap.get().put(connName, createNewClient(connName));
                }
            }
        }
        return clientsMap.get().get(connName);
    }

    /**
     * close连接时如果关闭单个则单个进行commit
     * @param connName
     * @param dbName
     * @param tableName
     * @throws Exception
     */
    public static void close(String connName, String dbName, String tableName) throws Exception {
        // With no open client in this thread, the call does nothing, even if handles are cached.
        if (clientsMap.get().isEmpty() == true) {
            return;
        }
        if (clientsMap.get().containsKey(connName)) {
            if (!rollbackClientsMap.get().containsKey(connName)) {
                try {
                    // commit only finds the exact conn/db/table key, so other tables on the same
                    // connection are closed below without being committed; a failed commit is
                    // logged so the close still happens.
                    commit(connName, dbName, tableName);
                } catch (Exception e) {
                    log.error("commit error in close!", e);
                }
            } else {
                // Clears the rollback mark, so reusing this connection name later starts without
                // it.
                rollbackClientsMap.get().remove(connName);
            }
            clientsMap.get().get(connName).close();
            clientsMap.get().remove(connName);
            // Handles built on the closed client are dropped; matching "main/" rather than "main"
            // keeps keys of a connection such as "main2" in place.
            daosThreadLocal.get().keySet().removeIf(key -> key.startsWith(connName + "/"));
        }
    }

    /**
     *关闭全部连接，如果未进行单个提交，closeAll时会将所有事务进行提交，但是如果有回滚的事务则不会对该事务进行提交
     * @throws Exception
     */
    public static void closeAll() throws Exception {
        if (clientsMap.get().isEmpty() == true) {
            return;
        }
        // commitFlag未设置时视为未提交
        if (!Boolean.TRUE.equals(commitFlag.get())) {
            try {
                // Rolled-back connections are skipped inside commitAll; a failure is logged and
                // closing continues.
                commitAll();
            } catch (Exception e) {
                log.error("commit error in closeAll!", e);
            }

        }
        // Transaction state is reset before the clients are closed, so the next unit of work in
        // this thread starts clean.
        rollbackClientsMap.get().clear();
        commitFlag.remove();
        Iterator<MongoClient> it = clientsMap.get().values().iterator();
        while (it.hasNext()) {
            it.next().close();
        }
        clientsMap.get().clear();
        // 清空cache中内容
        if (daosThreadLocal.get() == null) {
            return;
        }
        // Emptying the cache makes the next getMongoDao build a fresh MongoCache on a new client.
        daosThreadLocal.get().clear();
    }

    /**
     * 提交操作库dbName 例如 enodemationattr 下的xxx数据表
     *
     * @deprecated
     * @param connName
     * @param dbName
     * @param tableName
     * @throws Exception
     */
    @Deprecated
    public static void commit(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get().isEmpty() == true) {
            return;
        }
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        //提交实际执行的操作，如果没有操作不会提交
        INoSql noSql = daosThreadLocal.get().get(key.toString());
        // Commits only when the handle exists and the config requires transactions for this
        // connection; otherwise the call returns without doing anything.
        if (noSql != null && IpuNoSQLConfig.needTranscation(connName)) {
            noSql.commitTransaction();
        }
    }

    /**
     * 提交该连接涉及到的所有数据操作，已回滚的连接不提交；有提交失败时抛出第一个异常
     * @throws Exception
     */
    public static void commitAll() throws Exception {
        if (daosThreadLocal.get().isEmpty() == true) {
            return;
        }

        // Errors are collected so that every eligible handle still gets a commit attempt before
        // the first error is thrown.
        final List<Exception> errors = new ArrayList<>();
        //提交全部操作
        daosThreadLocal.get().forEach((key, value) -> {
            // For a key "main/shop/orders" the connection is "main"; it is committed only if it
            // was not rolled back and needs transactions.
            if (!rollbackClientsMap.get().containsKey(key.substring(0, key.indexOf("/")))
                && IpuNoSQLConfig.needTranscation(key.substring(0, key.indexOf("/")))) {
                try {
                    value.commitTransaction();
                } catch (Exception e) {
                    log.error("commit error in commitAll!", e);
                    errors.add(e);
                }
            }
        });
        // When any commit fails, commitFlag stays unset, so a later closeAll calls commitAll
        // again.
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        commitFlag.set(true);
    }

    /**
     * 回滚该连接数据库dbName 例如 enodemationattr 下的xxx数据表
     * @param connName
     * @param dbName
     * @param tableName
     * @throws Exception
     */
    public static void rollback(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get().isEmpty() == true) {
            return;
        }
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        INoSql noSql = daosThreadLocal.get().get(key.toString());
        // If the handle is not cached, nothing is marked or aborted.
        if (noSql != null) {
            // The mark is placed before aborting, so even if the abort throws, close and commitAll
            // will not commit this connection; it covers every table on the connection, not only
            // this one.
            rollbackClientsMap.get().put(connName, clientsMap.get().get(connName));
            noSql.abortTransaction();
        }
    }

    /**
     * 回滚该连接数据库涉及到的所有数据操作，记录该连接，如果调用单个的rollback则连接存在rollbackClientsMap中清除将不进行commit操作
     * @throws Exception
     */
    public static void rollbackAll() throws Exception {
        if (daosThreadLocal.get().isEmpty() == true) {
            return;
        }

        // 放弃全部操作
        daosThreadLocal.get().forEach((key, value) -> {
            try {
                // The cast holds for entries created by getMongoDao, which stores only MongoCache;
                // each connection is marked before its abort.
                rollbackClientsMap.get().put(((MongoCache) value).getConnName(),
                    clientsMap.get().get(((MongoCache) value).getConnName()));
                value.abortTransaction();
            } catch (Exception e) {
                // A failed abort is logged and the remaining handles are still aborted; commitFlag
                // is left alone, so closeAll still calls commitAll, which skips the marked
                // connections.
                log.error("abort error in rollbackAll!", e);
            }
        });
    }

    /**
     * Drops one cached handle without committing, aborting or closing its client, which stays in
     * clientsMap; a missing key is a no-op.
     */
    public static void clear(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get().isEmpty() == true) {
            return;
        }

        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        if (daosThreadLocal.get().containsKey(key.toString())) {
            daosThreadLocal.get().remove(key.toString());
        }
    }

    /**
     * create mongdb connection
     * @param connName
     * @return
     * @throws Exception
     */
    public static MongoClient createNewClient(String connName) throws Exception {
        // 获取mongodb集群中带ip和端口信息
        List<Map<String, String>> clusterList = IpuNoSQLConfig.getConnectionServers(connName);
        // With no configured servers, no client can be built, so the call fails before any options
        // are read.
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException(NosqlException.IPU_NOSQL_SERVER_PROPERTIES_ERR.getDescription());
        }
        // 提供给构造使用
        List<ServerAddress> addresses = new ArrayList<ServerAddress>();
        // Each server entry needs IP and PORT; a non-numeric port makes Integer.parseInt throw
        // NumberFormatException.
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            ServerAddress address =
                new ServerAddress(server.get(MongoConstant.MongoDb.IP), Integer.parseInt(server
                    .get(MongoConstant.MongoDb.PORT)));
            addresses.add(address);
        }

        //默认配置
        MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
        //每个主机的最大连接数目
        builder.connectionsPerHost(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName,
            MongoConstant.MongoDb.CONNECTIONS_PER_HOST, DEFAULT_CONNECTIONS_PER_HOST)));
        // 一个线程等待连接可用，该线程可以被阻塞掉的最大线程数 为该值乘以 每个连接可以等待的线程数
        builder.threadsAllowedToBlockForConnectionMultiplier(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(
                    connName,
                    MongoConstant.MongoDb.THREAD_BLOCK_FOR_CONNECTION,
                    DEFAULT_THREAD_BLOCK_FOR_CONNECTION)));
        //一个线程等待一个连接的最大时长（毫秒）
        builder.maxWaitTime(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(connName, MongoConstant.MongoDb.MAX_WAIT_TIME,
                    DEFAULT_MAX_WAIT_TIME)));
        // 连接达到最大空闲时间后关闭连接 默认0为不关闭
        builder.maxConnectionIdleTime(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(connName,
                    MongoConstant.MongoDb.MAX_CONNECTION_IDLE_TIME, DEFAULT_MAX_CONNECTION_IDLE_TIME)));
        //连接最大生存时间，并将从池中删除
        builder.maxConnectionLifeTime(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(connName,
                    MongoConstant.MongoDb.MAX_CONNECTION_LIFE_TIME, DEFAULT_MAX_CONNECTION_LIFE_TIME)));
        //socket连接超时时间
        builder.connectTimeout(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(connName, MongoConstant.MongoDb.CONNECT_TIMEOUT,
                    DEFAULT_CONNECT_TIMEOUT)));
        //执行命令socket超时时间
        builder.socketTimeout(
            Integer.parseInt(
                IpuNoSQLConfig.getConnectionDefaultAttr(connName, MongoConstant.MongoDb.SOCKET_TIMEOUT,
                    DEFAULT_SOCKET_TIMEOUT)));

        // 如果游标不在使用中将通知服务器关闭游标
        builder.cursorFinalizerEnabled(
            Boolean.parseBoolean(
                IpuNoSQLConfig.getConnectionDefaultAttr(
                    connName,
                    MongoConstant.MongoDb.CURSOR_FINALIZER_ENABLED,
                    DEFAULT_CURSOR_FINALIZER_ENABLED)));
        // 读取偏好
        String readPreference =
            IpuNoSQLConfig.getConnectionDefaultAttr(connName, MongoConstant.MongoDb.READ_PREFERENCE,
                DEFAULT_READ_PREFERENCE);
        // The configured value is matched case-sensitively against the
        // MongoConstant.ReadPreference constants; any other value throws IpuException.
        switch (readPreference) {
            case MongoConstant.ReadPreference.NEAREST:
                builder.readPreference(ReadPreference.nearest());
                break;
            case MongoConstant.ReadPreference.PRIMARY:
                builder.readPreference(ReadPreference.primary());
                break;
            case MongoConstant.ReadPreference.PRIMARY_PREFERRED:
                builder.readPreference(ReadPreference.primaryPreferred());
                break;
            case MongoConstant.ReadPreference.SECONDARY:
                builder.readPreference(ReadPreference.secondary());
                break;
            case MongoConstant.ReadPreference.SECONDARY_PREFERRED:
                builder.readPreference(ReadPreference.secondaryPreferred());
                break;
            default:
                throw new IpuException(NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR.getDescription());
        }

        // Options are built once and shared by the client whether or not credentials are used.
        MongoClientOptions options = builder.build();
        String passwd = IpuNoSQLConfig.getConnectionAttr(connName, MongoConstant.MongoDb.PASSWD);
        String userName = IpuNoSQLConfig.getConnectionAttr(connName, MongoConstant.MongoDb.USER_NAME);
        // The client connects without credentials only when both values are empty; if either one
        // is set, the authenticated branch is taken.
        if (StringUtil.isEmpty(passwd) && StringUtil.isEmpty(userName)) {
            // 无账号密码
            return new MongoClient(addresses, options);
        } else {
            // 存在账号密码
            String authMechanism =
                IpuNoSQLConfig.getConnectionDefaultAttr(connName, MongoConstant.MongoDb.AUTH_MECHANISM,
                    DEFAULT_AUTH_MECHANISM);
            // An empty configured mechanism is rejected rather than replaced by the default.
            if (StringUtil.isEmpty(authMechanism)) {
                throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_IS_NULL.getDescription());
            }
            // Matching is exact and case-sensitive, so for example "scram-sha-1" falls through to
            // the error.
            switch (authMechanism) {
                case "SCRAM-SHA-1":
                    // The user is authenticated against the database named by the AUTH_SOURCE
                    // attribute of this connection.
                    MongoCredential scramSha1Credential =
                        MongoCredential.createScramSha1Credential(userName, IpuNoSQLConfig.getConnectionAttr(connName,
                            MongoConstant.MongoDb.AUTH_SOURCE), passwd.toCharArray());
                    return new MongoClient(addresses, scramSha1Credential, options);
                case "SCRAM-SHA-256":
                    MongoCredential scramSha256Credential =
                        MongoCredential.createScramSha256Credential(userName, IpuNoSQLConfig.getConnectionAttr(connName,
                            MongoConstant.MongoDb.AUTH_SOURCE), passwd.toCharArray());
                    return new MongoClient(addresses, scramSha256Credential, options);
                default:
                    // Any mechanism other than the two SCRAM variants is rejected.
                    throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR.getDescription());
            }
        }

    }

}
