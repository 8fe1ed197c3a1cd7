/*
 * Error codes, each pairing a numeric code with a Chinese message about empty data, a missing
 * result or a MongoDB setting to check. It is an enum, not a Throwable, so it cannot be thrown
 * itself.
 */
package com.ai.ipu.nosql.util;

public enum NosqlException {
    DATA_IS_NULL(1L, "数据串不能为空"),
    RESULT_IS_NULL(2L, "找不到符合条件的记录"),


    IPU_NOSQL_SERVER_PROPERTIES_ERR(3L, "请确认server是否配置正确"),
    IPU_NOSQL_READ_PREFERENCE_ERR(4L, "请确认readPreference是否配置正确"),
    IPU_NOSQL_DECRYPTED_CLASS_IS_NULL(5L, "请确认encryptedClass是否配置"),
    IPU_NOSQL_DECRYPTED_METHOD_IS_NULL(6L, "请确认encryptedMethod是否配置"),
    IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR(7L, "请确认encryptedPasswd是否配置正确"),
    IPU_NOSQL_AUTH_MECHANISM_IS_NULL(8L, "请确认authMechanism是否配置"),
    IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR(9L, "请确认authMechanism是否配置正确");


    /**
     * Codes run from 1 to 9 in declaration order.
     */
    private Long code;
    private String description;

    private NosqlException(Long code, String description) {
        this.code = code;
        this.description = description;
    }

    public Long getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
