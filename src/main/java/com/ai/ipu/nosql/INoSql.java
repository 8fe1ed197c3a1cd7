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
	 * @param condition
	 * @throws Exception
	 */
	public void executeInsert(JSONObject condition) throws Exception;

	/**
	 * 插入数据，条件方式为JSON形式的String
	 * 
	 * @param condition
	 * @throws Exception
	 */
	public void executeInsert(String condition) throws Exception;
	
	/**
	 * 删除多条数据，条件方式为query或$set结构
	 * 
	 * @param condition
	 * @throws Exception
	 */
	public void executeDeleteMany(String condition) throws Exception;
	
	/**
	 * Value must a JSONArray, [column, order]
	 * column name order by order
	 * e.g.
	 * ["valid_time", "desc"]
	 * 
	 * @param param
	 * @throws Exception
	 */
	public void executeDeleteLast(String param) throws Exception;
	
	/**
	 * 删除单条数据，条件方式为JSON形式的String
	 * 
	 * @param params
	 * @throws Exception
	 */
	public void executeDelete(String params) throws Exception;

	/**
	 * 修改多条数据，条件方式为query或$set结构
	 * 
	 * @param condition
	 * @param params
	 * @throws Exception
	 */
	public void executeUpdateMany(String condition, String params) throws Exception;
	
	/**
	 * 仅修改满足条件的第一条数据
	 * 
	 * @param condition
	 * @param updateData
	 * @throws Exception
	 */
	public void executeUpdateFirst(String condition, String updateData) throws Exception;
	
	/**
	 * 仅修改满足条件的最后一条数据
	 * 
	 * @param condition
	 * @param updateDatas
	 * @throws Exception
	 */
	public void executeUpdateLast(String condition, String updateDatas) throws Exception;
	
	/**
	 * 修改多条数据，条件方式为JSON形式的String
	 * 
	 * @param params
	 * @throws Exception
	 */
	public void executeUpdate(String params) throws Exception;
	
	/**
	 * 获取满足查询条件的记录条数，条件方式为JSON形式的String
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public long takeRecordNum(String param) throws Exception;
	
	/**
	 * 查询单条数据，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public String executeSelectOne(String tableName, String condition) throws Exception;
	
	/**
	 * 查询单条数据，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @param fields 查询的属性域
	 * @return 查询结果
	 * @throws Exception
	 */
	public String executeSelectOne(String tableName, String condition, String fields) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String tableName, String condition) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @param fields 查询字段
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String tableName, String condition, String fields) throws Exception;

	/**
	 * 查询多条数据，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @param count 查询条数
	 * @return 查询结果
	 * @throws Exception
	 */
	public List<String> executeSelect(String tableName, String condition, int count) throws Exception;
		
	/**
	 * 查询多条数据，count为查询条数，条件方式为query或$set结构
	 * 
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @param fields 查询字段
	 * @param count 查询条数
	 * @return
	 * @throws Exception
	 */
	public List<String> executeSelect(String tableName, String condition, String fields, int count) throws Exception;
	
	/**
	 * 查询多条数据，条件方式为JSON形式的String
	 * 
	 * @param param
	 * @return List<String>
	 * @throws Exception
	 */
	public List<String> executeSelect(String param) throws Exception;
	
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
	 * @param tableName 表名
	 * @param condition 查询条件
	 * @param fields 查询字段
	 * @param groupBy 分组字段
	 * @param orderBy 排序字段
	 * @param ascend 排序方式
	 * @return 聚合查询结果
	 * @throws Exception
	 */
	public List<String> executeAggregateSelect(String tableName, String condition, String fields, String groupBy, String orderBy, boolean ascend) throws Exception;
}
