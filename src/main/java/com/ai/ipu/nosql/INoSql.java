package com.ai.ipu.nosql;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 非关系型数据库接口
 */
public interface INoSql {
	
	/**
	 * 开启事务
	 * 
	 * @throws Exception
	 */
	public void startTransaction() throws Exception;
	
	/**
	 * 提交事务
	 * 
	 * @throws Exception
	 */
	public void commitTransaction() throws Exception;
	
	/**
	 * 回滚事务
	 * 
	 * @throws Exception
	 */
	public void abortTransaction() throws Exception;
	
	/**
	 * 插入数据，单条数据插入
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void executeInsert(JSONObject data) throws Exception;

	/**
	 * 插入数据，条件方式为JSON形式的String
	 * 
	 * @param sql
	 * @throws Exception
	 */
	public void executeInsert(String sql) throws Exception;
	
	/**
	 * 删除多条数据，条件方式为query或$set结构
	 * 
	 * @param condParam
	 * @throws Exception
	 */
	public void executeDeleteMany(String condParam) throws Exception;
	
	/**
	 * Value must a JSONArray, [column, order]
	 * column name order by order
	 * e.g.
	 * ["valid_time", "desc"]
	 * 
	 * @param condParam
	 * @throws Exception
	 */
	public void executeDeleteLast(String condParam) throws Exception;
	
	/**
	 * 删除单条数据，条件方式为JSON形式的String
	 * 
	 * @param sql
	 * @throws Exception
	 */
	public void executeDelete(String sql) throws Exception;

	/**
	 * 修改多条数据，条件方式为query或$set结构
	 * 
	 * @param condParam
	 * @param updateField
	 * @throws Exception
	 */
	public void executeUpdateMany(String condParam, String updateField) throws Exception;
	
	/**
	 * 仅修改满足条件的第一条数据
	 * 
	 * @param condParam
	 * @param updateField
	 * @throws Exception
	 */
	public void executeUpdateFirst(String condParam, String updateField) throws Exception;
	
	/**
	 * 仅修改满足条件的最后一条数据
	 * 
	 * @param condParam
	 * @param updateField
	 * @throws Exception
	 */
	public void executeUpdateLast(String condParam, String updateField) throws Exception;
	
	/**
	 * 修改多条数据，条件方式为JSON形式的String
	 * 
	 * @param sql
	 * @throws Exception
	 */
	public void executeUpdate(String sql) throws Exception;
	
	/**
	 * 获取满足查询条件的记录条数，条件方式为JSON形式的String
	 * 
	 * @param condParam
	 * @return
	 * @throws Exception
	 */
	public long takeRecordNum(String condParam) throws Exception;
	
	/**
	 * 查询单条数据，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param sortParam 排序条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public String executeSelectOne(String condParam, String sortParam) throws Exception;
	
	/**
	 * 查询单条数据，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param selectField 查询的属性域
	 * @param sortParam 排序条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public String executeSelectOne(String condParam, String selectField, String sortParam) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param sortParam 排序条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String condParam, String sortParam) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param selectField 查询字段
	 * @param sortParam 排序条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String condParam, String selectField, String sortParam) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param sortParam 排序条件
	 * @param count 查询条数
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String condParam, String sortParam, int count) throws Exception;
		
	/**
	 * 查询多条数据，count为查询条数，条件方式为query或$set结构
	 * 
	 * @param condParam 查询条件
	 * @param selectField 查询字段
	 * @param sortParam 排序条件
	 * @param count 查询条数
	 * @return
	 * @throws Exception
	 */
	public List<String> executeSelect(String condParam, String selectField, String sortParam, int count) throws Exception;
	
	/**
	 * 查询多条数据，条件方式为JSON形式的String
	 * 
	 * @param sql
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> executeSelect(String sql) throws Exception;
	
	/**
	 * 获取集合中的属性域名称，按照首条数据的所有属性域解析
	 * 
	 * @param collectionName 文档名
	 * @return 属性域名称列表
	 */
	public List<String> getCollectionFields(String collectionName);
	
	/**
	 * 聚合查询
	 * 
	 * @param selectField 分组字段
	 * @param condParam 查询条件
	 * @param orderbyParam 排序条件
	 * @param havingParam 分组后的过滤条件
	 * @param sumField 求和字段
	 * @param needCount 是否统计条数
	 * @return 聚合查询结果
	 * @throws Exception
	 */
	public List<String> executeAggregateSelect(String selectField, String condParam, String orderbyParam, String havingParam, String sumField, boolean needCount) throws Exception;
}
