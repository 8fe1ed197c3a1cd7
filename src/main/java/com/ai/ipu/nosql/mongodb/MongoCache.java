/*
 * Wraps one MongoDB collection and offers insert, delete, update, count, select and aggregate
 * operations, taking filters, projections and sorts as JSON strings or as SQL text turned into
 * driver objects by MongoSQLParser. When IpuNoSQLConfig.needTranscation(connName) is true, the
 * collection calls pass the ClientSession opened in the constructor so they join its transaction,
 * and commitTransaction or abortTransaction must later end it. The "last" variants first select
 * one document under the default sort, then reuse that document's JSON as the filter for the
 * delete or update. SQL selects become a map that chooses between a count, an aggregation pipeline
 * or a find with projection, sort, skip and limit.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.AbstractNoSql;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.mongodb.mycat.MongoSQLParser;
import com.ai.ipu.nosql.util.MongoConstant;
import com.ai.ipu.nosql.util.NosqlException;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

@NonJavaDoc
public class MongoCache extends AbstractNoSql implements INoSql {

	/**
	 * Database named by dbName; used only to look up the collection.
	 */
	private MongoDatabase database;
	/**
	 * Target of every operation except getCollectionFields, which goes through the legacy DB
	 * handle instead.
	 */
	private MongoCollection<Document> collection;
	/**
	 * Non-null only when transactions were configured for connName at construction; otherwise each
	 * transaction method does nothing.
	 */
	private ClientSession session;
	//原生DB
	private DB _db ;

	public MongoCache(String connName, String dbName, String tableName, MongoClient client) {
		super(connName, dbName, tableName);
		
		// The session is opened and a transaction started right away, so in transactional mode
		// every later call runs inside a transaction without the caller starting one.
		if (IpuNoSQLConfig.needTranscation(connName)) {
			session = client.startSession();
			session.startTransaction();
		}
		
		database = client.getDatabase(dbName);
		collection = database.getCollection(tableName);
		_db = client.getDB(dbName);
	}

	@Override
	public void executeInsert(JSONObject data) throws Exception {
		String json = data.toJSONString();
		// Rejects an empty string or the NULL_STRING constant with a DATA_IS_NULL error before
		// parsing.
		this.checkNullable(json);
		Document doc = Document.parse(json);
		this.insertOne(doc);
	}

	private void insertOne(Document doc) {
		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.insertOne(session, doc);
		else
			collection.insertOne(doc);
	}

	@Override
	public void executeDeleteMany(String condParam) throws Exception {
		this.checkNullable(condParam);
		Document param = Document.parse(condParam);
		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.deleteMany(session, param);
		else
			collection.deleteMany(param);
	}

	@Override
	public void executeDeleteLast(String condParam) throws Exception {
		this.checkNullable(condParam);
		// The condition only picks the document; the returned document's JSON becomes the delete
		// filter, so every document equal to it on all returned fields is removed.
		String result = this.executeSelectOne(condParam, MongoConstant.DEFAULT_SORT_STR);
		// No match yields NULL_STRING, which fails here with RESULT_IS_NULL instead of deleting
		// with an unusable filter.
		this.checkQueryResult(result);
		this.executeDeleteMany(result);
	}

	@Override
	public void executeUpdateMany(String condParam, String updateField) throws Exception {
		// The false flag makes the condition mandatory, the same as for updateField.
		executeUpdateMany(condParam, updateField, false);
	}

	@Override
	public void executeUpdateFirst(String condParam, String updateField) throws Exception {
		executeUpdateFirst(condParam, updateField, false);
	}

	@Override
	public void executeUpdateLast(String condParam, String updateField) throws Exception {
		executeUpdateLast(condParam, updateField, false);
	}

	@Override
	public long takeRecordNum(String condParam) throws Exception {
		this.checkNullable(condParam);
		Document param = Document.parse(condParam);
		long result = 0;
		if (IpuNoSQLConfig.needTranscation(this.connName))
			result = collection.countDocuments(session, param);
		else
			result = collection.countDocuments(param);

		return result;
	}

	@Override
	public String executeSelectOne(String condParam, String sortParam) throws Exception {
		// NULL_STRING as the projection goes through checkFieldStyle and removeFieldNotDisplay, so
		// the driver's default field set is returned.
		return this.executeSelectOne(condParam, MongoConstant.NULL_STRING, sortParam);
	}

	@Override
	public String executeSelectOne(String condParam, String selectField, String sortParam) throws Exception {
		// The limit of 1 means the sort decides which document is returned.
		List<String> result = this.executeSelect(condParam, selectField, sortParam, 1);
		// NULL_STRING stands for "no match" so callers can test it with checkQueryResult.
		return result.size() > 0 ? result.get(0) : MongoConstant.NULL_STRING;
	}

	@Override
	public List<String> executeSelect(String condParam, String sortParam) throws Exception {
		return this.executeSelect(condParam, MongoConstant.NULL_STRING, sortParam);
	}

	@Override
	public List<String> executeSelect(String condParam, String sortParam, int count) throws Exception {
		return this.executeSelect(condParam, MongoConstant.NULL_STRING, sortParam, count);
	}

	@Override
	public List<String> executeSelect(String condParam, String selectField, String sortParam) throws Exception {
		this.checkNullable(condParam);
		Document param = Document.parse(condParam);
		// A blank or NULL_STRING sort is replaced by DEFAULT_SORT_STR, so results are always
		// sorted.
		Document sort = Document.parse(checkSortStyle(sortParam));
		FindIterable<Document> find;
		if (IpuNoSQLConfig.needTranscation(this.connName))
			find = collection.find(session, param).projection(this.removeFieldNotDisplay(this.checkFieldStyle(selectField))).sort(sort);
		else
			find = collection.find(param).projection(this.removeFieldNotDisplay(this.checkFieldStyle(selectField))).sort(sort);
		// Each matching document is added as its JSON text, in sort order.
		final List<String> list = new ArrayList<>();
		find.forEach(new Block<Document>() {
			@Override
			public void apply(final Document _doc) {
				list.add(_doc.toJson());
			}
		});

		return list;
	}

	@Override
	public List<String> executeSelect(String condParam, String selectField, String sortParam, int count) throws Exception {
		this.checkNullable(condParam);
		Document param = Document.parse(condParam);
		Document sort = Document.parse(checkSortStyle(sortParam));
		FindIterable<Document> find;
		// Same as the unlimited overload but capped at count documents.
		if (IpuNoSQLConfig.needTranscation(this.connName))
			find = collection.find(session, param).projection(this.removeFieldNotDisplay(this.checkFieldStyle(selectField))).sort(sort).limit(count);
		else
			find = collection.find(param).projection(this.removeFieldNotDisplay(this.checkFieldStyle(selectField))).sort(sort).limit(count);

		final List<String> list = new ArrayList<>();
		find.forEach(new Block<Document>() {
			@Override
			public void apply(final Document _doc) {
				list.add(_doc.toJson());
			}
		});

		return list;
	}

	/**
	 * Keeps only projection entries whose value is 1, e.g. {"name":1,"age":0} becomes {"name":1};
	 * values must be integers or the cast throws ClassCastException.
	 */
	private Document removeFieldNotDisplay(String selectField) throws Exception {
		Document field = Document.parse(selectField);

		Iterator<Map.Entry<String, Object>> it = field.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			if ((Integer) entry.getValue() != 1)
				it.remove();
		}
		return field;
	}

	private void checkNullable(String value) throws Exception {
		if (StringUtil.isEmpty(value) || MongoConstant.NULL_STRING.equals(value.trim()))
			throw new IpuException(NosqlException.DATA_IS_NULL.getDescription());
	}

	private void checkQueryResult(String value) throws Exception {
		if (StringUtil.isEmpty(value) || MongoConstant.NULL_STRING.equals(value.trim()))
			throw new IpuException(NosqlException.RESULT_IS_NULL.getDescription());
	}

	/**
	 * Unlike checkSortStyle, a value equal to NULL_STRING is passed through unchanged; only a
	 * blank value is replaced.
	 */
	private String checkFieldStyle(String value) {
		if (StringUtil.isEmpty(value))
			return MongoConstant.NULL_STRING;
		return value;
	}

	private String checkSortStyle(String value) {
		if (StringUtil.isEmpty(value) || MongoConstant.NULL_STRING.equals(value.trim()))
			return MongoConstant.DEFAULT_SORT_STR;
		return value;
	}

	/**
	 * isCondNullable lets a caller skip the condition check; updateField is always required.
	 */
	private void executeUpdateMany(String condParam, String updateField, boolean isCondNullable) throws Exception {
		if (!isCondNullable)
			this.checkNullable(condParam);
		this.checkNullable(updateField);

		Document param = Document.parse(condParam);
		// The new values are wrapped under the ADD_FIELD operator key, giving {ADD_FIELD:
		// {...updateField...}}.
		Document field = new Document(MongoConstant.FieldOperator.ADD_FIELD, Document.parse(updateField));

		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.updateMany(session, param, field);
		else
			collection.updateMany(param, field);
	}

	private void executeUpdateFirst(String condParam, String updateField, boolean isCondNullable) throws Exception {
		if (!isCondNullable)
			this.checkNullable(condParam);
		this.checkNullable(updateField);

		Document param = Document.parse(condParam);
		Document field = new Document(MongoConstant.FieldOperator.ADD_FIELD, Document.parse(updateField));
		// updateOne changes only the first document the server matches; no sort is applied here.
		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.updateOne(session, param, field);
		else
			collection.updateOne(param, field);
	}

	private void executeUpdateLast(String condParam, String updateField, boolean isCondNullable) throws Exception {
		if (!isCondNullable)
			this.checkNullable(condParam);
		this.checkNullable(updateField);

		// Finds the first document under the default sort, then updates every document equal to it
		// on the returned fields.
		String result = this.executeSelectOne(condParam, MongoConstant.DEFAULT_SORT_STR);
		this.checkQueryResult(result);
		this.executeUpdateMany(result, updateField);
	}

	/**
	 * Does nothing unless transactions are configured and the constructor opened a session.
	 */
	@Override
	public void startTransaction() throws Exception {
		if (IpuNoSQLConfig.needTranscation(this.connName) && session != null)
			session.startTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		if (IpuNoSQLConfig.needTranscation(this.connName) && session != null)
			session.commitTransaction();
	}

	@Override
	public void abortTransaction() throws Exception {
		if (IpuNoSQLConfig.needTranscation(this.connName) && session != null)
			session.abortTransaction();
	}

	@Override
	public void executeInsert(String sql) throws Exception {
		// The statement is cast to SQLInsertStatement, so any other SQL type fails with
		// ClassCastException.
		SQLStatement state = MongoSQLParser.parser(sql);
		Document[] docs = MongoSQLParser.getMongoInsert((SQLInsertStatement) state);
		// Rows are inserted one at a time; without a transaction, a failure part way through
		// leaves the earlier rows stored.
		for (int i = 0; i < docs.length; i++) {
			this.insertOne(docs[i]);
		}
		
	}

	@Override
	public void executeDelete(String sql) throws Exception {
		SQLStatement state = MongoSQLParser.parser(sql);
		Bson filter = MongoSQLParser.getMongoDelete((SQLDeleteStatement) state);
		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.deleteMany(session, filter);
		else
			collection.deleteMany(filter);
		
	}

	@Override
	public void executeUpdate(String sql) throws Exception {
		SQLStatement state = MongoSQLParser.parser(sql);
		Map<String, Bson> doc = MongoSQLParser.getMongoUpdate((SQLUpdateStatement) state);
		// The parser's map carries the update operators under "mod" and the filter under "query".
		Bson update = doc.get("mod");
		Bson filter = doc.get("query");
		if (IpuNoSQLConfig.needTranscation(this.connName))
			collection.updateMany(session,filter, update);
		else
			collection.updateMany(filter, update);
		
	}

	@Override
	public List<String> executeSelect(String sql) throws Exception {
		// Field names sampled from the table named in the SQL are handed to the parser along with
		// the SQL text.
		Map<String,Object> select = MongoSQLParser.getMongoSelect(sql, this.getCollectionFields(MongoSQLParser.getTable(sql)));
		// icount selects the mode: 1 for a count, 2 for an aggregation pipeline, any other value
		// for a plain find.
		Integer icount = (Integer)select.get("icount");
		//{$count}
		if(icount == 1) {
			String totalAsField = (String) select.get("totalAsField");
			Bson query = (Bson) select.get("query");
			JSONObject _json = new JSONObject();
			String distinct = (String) select.get("distinct");
			// With DISTINCT, the distinct values are collected into a list and its size becomes
			// the count; otherwise matching documents are counted.
			if (distinct != null)
				_json.put(totalAsField.trim(), (IpuNoSQLConfig.needTranscation(this.connName) ? collection.distinct(session, distinct, query, BsonValue.class)
						: collection.distinct(distinct, query, BsonValue.class)).into(new ArrayList<BsonValue>()).size());
			else
				_json.put(totalAsField.trim(), IpuNoSQLConfig.needTranscation(this.connName) ? collection.countDocuments(session, query) : collection.count(query));
			// The count is returned as a one-element list holding {totalAsField: n}.
			List<String> list = new ArrayList<>();
			list.add(_json.toJSONString());
			return list;
		}
		if(icount == 2){
			List<Bson> aggregate = (List<Bson>)select.get("aggregate");
			return this.executeAggregate(aggregate);
			
		}
		
		// Missing offset and limit default to 0, and both being 0 or less means a find with no
		// skip or limit.
		int limitoff = (int)select.getOrDefault("limitoff", 0);
		int limitnum = (int)select.getOrDefault("limitnum", 0);
		
		Bson query = (Bson) select.get("query");
		Bson fields = (Bson) select.get("fields");
		// An empty order object means no sort is applied.
		BasicDBObject order = (BasicDBObject) select.get("order");
		FindIterable<Document> find = null;
		if(limitoff <=0 && limitnum <=0){
			if (IpuNoSQLConfig.needTranscation(this.connName))
				if(order.isEmpty()){ find = collection.find(session, query).projection(fields);}
				else { find = collection.find(session, query).projection(fields).sort(order);}
			else
				if(order.isEmpty()){find = collection.find(query).projection(fields);}
				else {find = collection.find(query).projection(fields).sort(order);}
		}else{		
			
			// The driver treats limit 0 as no limit, so an offset of 10 with no limit skips 10 and
			// returns the rest.
			if (IpuNoSQLConfig.needTranscation(this.connName))
				if(order.isEmpty()){ find = collection.find(session, query).projection(fields).skip(limitoff).limit(limitnum);}
				else{ find = collection.find(session, query).projection(fields).sort(order).skip(limitoff).limit(limitnum);}

			else if(order.isEmpty()){ find = collection.find(query).projection(fields).skip(limitoff).limit(limitnum); }
				 else{ find = collection.find(query).projection(fields).sort(order).skip(limitoff).limit(limitnum);}
		}
		final List<String> list = new ArrayList<>();
		find.forEach(new Block<Document>() {
			@Override
			public void apply(final Document _doc) {
				list.add(_doc.toJson());
			}
		});

		return list;
	}

	@Override
	public List<String> getCollectionFields(String tableName) {
		// Reads through the legacy DB API without the session, looking at no more than one
		// document.
		DBCollection coll = _db.getCollection(tableName);
		DBCursor cursor = coll.find().limit(1);
		Object o = new HashMap<String, String>();
		while (cursor.hasNext()) {
			o = cursor.next();
		}
		// An empty collection leaves o as the empty HashMap, so the result is an empty list.
		Set<String> set = ((Map<String,String>) o).keySet();
		List<String> list = new ArrayList<String>();
		for (String key : set) {
			list.add(key);
		}
		return list;
	}

	@Override
	public List<String> executeAggregateSelect(String selectField, String condParam, String orderbyParam,
			String havingParam,String sumField,boolean needCount) throws Exception {
		// Builds a pipeline of optional $match, $group, optional having $match and optional $sort,
		// in that order.
		this.checkNullable(condParam);
		this.checkNullable(selectField);
		
		Document param = Document.parse(condParam);
		JSONObject groupFieldJsons = new JSONObject();
		Map<String, Object> group = new HashMap<String, Object>();
		JSONObject selectFields = JSONObject.parseObject(selectField);
		Iterator it;
		StringBuffer sb = new StringBuffer();
		it = selectFields.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			// For {"a":1,"b":1} the buffer becomes `a: "$a" , b: "$b" , ` and only the keys are
			// used.
			sb.append(entry.getKey()).append(": \"").append("$").append(entry.getKey()).append("\" , ");
		}
		// Cutting the last three characters drops the trailing " , ", giving {a: "$a" , b: "$b"};
		// an empty selectField object leaves the buffer empty and substring throws.
		group.put("_id", "{" + sb.toString().substring(0, sb.toString().length() -3) + "}");
		if(needCount){
			JSONObject totalFieldJson = new JSONObject();
			totalFieldJson.put("$sum", 1);
			// totalNum counts the documents in each group.
			group.put("totalNum", totalFieldJson.toString());
		}
		if(!StringUtil.isEmpty(sumField)){
			JSONObject sumFields = JSONObject.parseObject(sumField);
			it = sumFields.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				JSONObject sumFieldJson = new JSONObject();
				// sumField maps output names to source fields, so {"total":"amount"} adds total:
				// {"$sum":"$amount"}.
				sumFieldJson.put("$sum", "$" + entry.getValue());
				group.put((String) entry.getKey(), sumFieldJson.toString());
			}
		}
		// Group values are held as JSON text, so the stage passes through
		// MongoSQLParser.getNormalJson before Document.parse.
		groupFieldJsons.put("$group", group);
		
		List<Bson> aggregate = new ArrayList<>();
		// The condition is matched before grouping, and only when it is not an empty document.
		if(!param.isEmpty()){
			JSONObject whereJsons = new JSONObject();
			whereJsons.put("$match", param);
			Document where = Document.parse(MongoSQLParser.getNormalJson(whereJsons));
			aggregate.add(where);
		}
		Document field = Document.parse(MongoSQLParser.getNormalJson(groupFieldJsons));
		aggregate.add(field);

		// Placed after $group, this $match filters on the grouped output fields rather than the
		// source documents.
		if (!StringUtil.isEmpty(havingParam)) {
			JSONObject havingJsons = new JSONObject();
			havingJsons.put("$match", havingParam);
			Document having = Document.parse(MongoSQLParser.getNormalJson(havingJsons));
			aggregate.add(having);
		}
		if (!StringUtil.isEmpty(orderbyParam)) {
			JSONObject orderJsons = new JSONObject();
			orderJsons.put("$sort", orderbyParam);
			Document sort = Document.parse(MongoSQLParser.getNormalJson(orderJsons));
			aggregate.add(sort);
		}
		return this.executeAggregate(aggregate);
	}
	
	/**
	 * Runs the pipeline, inside the session when transactions are configured, and returns each
	 * result document as JSON text.
	 */
	private List<String> executeAggregate(List<Bson> aggregate){
		AggregateIterable<Document> find;
		if (IpuNoSQLConfig.needTranscation(this.connName))
			find = collection.aggregate(session, aggregate);
		else
			find = collection.aggregate(aggregate);
		final List<String> list = new ArrayList<>();
		find.forEach(new Block<Document>() {
			@Override
			public void apply(final Document _doc) {
				list.add(_doc.toJson());
			}
		});
		return list;
	}
}
