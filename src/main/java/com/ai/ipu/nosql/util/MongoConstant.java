/*
 * String constants for building MongoDB queries and updates: an empty filter, a default sort,
 * update and query operator names, client setting keys and read preference mode names. Nested
 * interfaces group them by purpose, so callers write forms such as
 * MongoConstant.ConditionalOperator.IN. Interface fields are implicitly public static final, so
 * every value here is a compile-time constant.
 */
package com.ai.ipu.nosql.util;

public interface MongoConstant {
    /**
     * 空字符串
     */
    String NULL_STRING = "{}";

    /**
     * 查询条件默认排序
     */
    String DEFAULT_SORT_STR = "{\"_id\": -1}";

    /**
     * 修改字段的属性
     */
    interface FieldOperator {
        /**
         * $set writes a field value and creates the field if it is absent. $unset deletes the
         * field, and $rename changes the field's name.
         */
        String ADD_FIELD = "$set";
        String REMOVE_FIELD = "$unset";
        String RENAME_FIELD = "$rename";
    }


    /**
     * 关系操作符
     */
    interface RelationalOperator {
        /**
         * 与
         */
        String AND = "$and";

        /**
         * 或
         */
        String OR = "$or";

        /**
         * 非
         */
        String NOT = "$not";
    }

    /**
     * 条件操作符
     */
    interface ConditionalOperator {
        /**
         * 小于
         */
        String LESS_THAN = "$lt";

        /**
         * 小于等于
         */
        String LESS_THAN_OR_EQUAL = "$lte";

        /**
         * 大于
         */
        String GREATOR_THAN = "$gt";

        /**
         * 大于等于
         */
        String GREATOR_THAN_OR_EQUAL = "$gte";

        /**
         * 等于
         */
        String EQUAL_TO = "$eq";

        /**
         * 不等于
         */
        String NOT_EQUAL_TO = "$ne";

        /**
         * in匹配
         */
        String IN = "$in";

        /**
         * not in匹配
         */
        String NOT_IN = "$nin";
    }

    /**
     * Keys of MongoDB client settings. Many share their names with MongoDB connection-string
     * options such as authSource, replicaSet and maxPoolSize.
     */
    interface MongoDb {
        String AUTH_SOURCE = "authSource";
        String AUTH_MECHANISM = "authMechanism";
        String USER_NAME = "userName";
        String ENCRYPTED_PASSWD = "encryptedPasswd";
        String DECRYPTED_KEY = "decryptedKey";
        String DECRYPTED_CLASS = "decryptedClass";
        String DECRYPTED_METHOD = "decryptedMethod";
        String NEED_TRANSCATION = "needTranscation";
        String REPLICA_SET = "replicaSet";
        String MAX_POOL_SIZE = "maxPoolSize";
        String CONNECTIONS_PER_HOST = "connectionsPerHost";
        String MIN_CONNECTIONS_PER_HOST = "minConnectionsPerHost";
        String THREAD_BLOCK_FOR_CONNECTION = "threadAllowedToBlockForConnectionMultiplier";
        String MAX_WAIT_TIME = "maxWaitTime";
        String MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
        String MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
        String CONNECT_TIMEOUT = "connectTimeout";
        String SOCKET_TIMEOUT = "socketTimeout";
        String CURSOR_FINALIZER_ENABLED = "cursorFinalizerEnabled";
        String READ_PREFERENCE = "readPreference";
        String IP = "ip";
        String PORT = "port";
        String PASSWD = "passwd";
    }

    /**
     * MongoDB read preference mode names. Each chooses whether reads go to the primary, to
     * secondaries or to the lowest-latency member.
     */
    interface ReadPreference {
        String PRIMARY = "primary";
        String PRIMARY_PREFERRED = "primaryPreferred";
        String SECONDARY = "secondary";
        String SECONDARY_PREFERRED = "secondaryPreferred";
        String NEAREST = "nearest";
    }
}
