package com.ai.ipu.nosql;

import com.ai.ipu.basic.doc.NonJavaDoc;

/**
 * 非关系型数据库抽象类
 */
@NonJavaDoc
public abstract class AbstractNoSql {
	
	/**
	 * 表名/集合名
	 */
	protected final String tableName;
	
	/**
	 * 数据库名
	 */
	protected final String dbName;
	
	/**
	 * 配置文件映射关系名
	 */
	protected final String connName;
	
	/**
	 * 构造方法
	 * 
	 * @param connName
	 * @param dbName
	 * @param tableName
	 */
	public AbstractNoSql(String connName, String dbName, String tableName) {
		// All three names are stored as given, with no null or empty check, and cannot change
		// afterwards.
		this.connName = connName;
		this.dbName = dbName;
		this.tableName = tableName;
	}
	
	/**
	 * 获取NoSQL连接名
	 * 
	 * @return connName
	 */
	public String getConnName() {
		return connName;
	}
}
