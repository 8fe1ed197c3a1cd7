/*
 * Converts SQL, read by Druid's MySQL statement parser, into MongoDB driver structures: documents
 * to insert, a delete filter, an update query with its modification, and a select description.
 * Insert, delete and update take statements the caller has already parsed, while getTable and
 * getMongoSelect parse the text themselves through getQueryBlock. Every WHERE clause goes through
 * getWhere and getCondition, literals go through getValue, and column names go through
 * getFieldName. getMongoSelect picks a count form, a grouped pipeline from getAggregate or a plain
 * find, and tags its map with icount so the caller knows which keys are present.
 */
package com.ai.ipu.nosql.mongodb.mycat;

import com.ai.ipu.nosql.util.MongoConstant;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateOption;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 以Druid的MySQL解析器读取SQL，转换为MongoDB的查询、插入、修改、删除与聚合结构
 */
public class MongoSQLParser {

	/**
	 * 解析单条SQL语句
	 */
	public static SQLStatement parser(String sql) {
		// Only one statement is read; callers cast the result to the kind they expect, so SQL of
		// another kind fails there with a ClassCastException.
		return new MySqlStatementParser(sql).parseStatement();
	}

	/**
	 * INSERT语句转换为文档，VALUES每一行一个文档
	 */
	public static Document[] getMongoInsert(SQLInsertStatement state) {
		// With no column list the inner loop never runs and every row becomes an empty document; a
		// row shorter than the column list throws IndexOutOfBoundsException, and extra values are
		// ignored.
		List<SQLExpr> columns = state.getColumns();
		List<SQLInsertStatement.ValuesClause> rows = state.getValuesList();
		Document[] docs = new Document[rows.size()];
		for (int i = 0; i < docs.length; i++) {
			List<SQLExpr> values = rows.get(i).getValues();
			docs[i] = new Document();
			for (int j = 0; j < columns.size(); j++) {
				// Values pair with columns by position: (name, age) VALUES ('a', 20), ('b', 30)
				// gives {name: "a", age: 20} and {name: "b", age: 30}.
				docs[i].put(getFieldName(columns.get(j)), getValue(values.get(j)));
			}
		}
		return docs;
	}

	/**
	 * DELETE语句的WHERE转换为过滤条件
	 */
	public static Bson getMongoDelete(SQLDeleteStatement state) {
		// A DELETE without WHERE yields an empty filter, which matches every document.
		return getWhere(state.getWhere());
	}

	/**
	 * UPDATE语句转换为query（过滤条件）和mod（$set修改内容）
	 */
	public static Map<String, Bson> getMongoUpdate(SQLUpdateStatement state) {
		Document set = new Document();
		for (SQLUpdateSetItem item : state.getItems()) {
			set.put(getFieldName(item.getColumn()), getValue(item.getValue()));
		}
		Map<String, Bson> result = new HashMap<String, Bson>();
		// Callers read the two entries by the keys "query" and "mod"; SET city = 'z', age = 21
		// puts {city: "z", age: 21} under the ADD_FIELD operator.
		result.put("query", getWhere(state.getWhere()));
		result.put("mod", new Document(MongoConstant.FieldOperator.ADD_FIELD, set));
		return result;
	}

	/**
	 * 获取SELECT语句FROM的表名
	 */
	public static String getTable(String sql) {
		// Only a plain table name is accepted: a join or subquery in FROM is not an
		// SQLExprTableSource, and the cast throws.
		return getFieldName(((SQLExprTableSource) getQueryBlock(sql).getFrom()).getExpr());
	}

	/**
	 * SELECT语句转换为查询结构，icount：0普通查询，1计数（COUNT(DISTINCT 列)时distinct为该列），2分组聚合
	 * 
	 * @param sql SQL语句
	 * @param collectionFields 集合的属性域，select *时作为查询字段
	 * @return 查询结构
	 */
	public static Map<String, Object> getMongoSelect(String sql, List<String> collectionFields) {
		SQLSelectQueryBlock block = getQueryBlock(sql);
		List<SQLSelectItem> items = block.getSelectList();
		SQLSelectGroupByClause groupBy = block.getGroupBy();
		Bson query = getWhere(block.getWhere());
		Map<String, Object> result = new HashMap<String, Object>();
		// The count form needs no GROUP BY and exactly one select item that is COUNT: SELECT
		// COUNT(*) AS total gives icount 1 and totalAsField "total", while a count beside other
		// columns falls through to the plain find.
		if (groupBy == null && items.size() == 1 && isCount(items.get(0).getExpr())) {
			result.put("icount", 1);
			result.put("totalAsField", getAlias(items.get(0)));
			result.put("query", query);
			if (isDistinct(items.get(0).getExpr())) {
				// For COUNT(DISTINCT city) the distinct key holds "city"; plain COUNT(*) leaves
				// the key out.
				result.put("distinct", getFieldName(((SQLAggregateExpr) items.get(0).getExpr()).getArguments().get(0)));
			}
			return result;
		}
		// Any GROUP BY goes to the pipeline, and this map then holds only icount and aggregate,
		// because WHERE, order and limit are already inside the stages.
		if (groupBy != null) {
			result.put("icount", 2);
			result.put("aggregate", getAggregate(block, query));
			return result;
		}
		result.put("icount", 0);
		result.put("query", query);
		// Each listed column gets 1 in the projection; * expands to collectionFields, so the
		// caller must pass the collection's field names whenever * can occur.
		Document fields = new Document();
		for (SQLSelectItem item : items) {
			if (item.getExpr() instanceof SQLAllColumnExpr) {
				for (String field : collectionFields) {
					fields.put(field, 1);
				}
			} else {
				fields.put(getFieldName(item.getExpr()), 1);
			}
		}
		result.put("fields", fields);
		// BasicDBObject keeps insertion order, so ORDER BY a, b DESC becomes {a: 1, b: -1} and
		// sorts by a first.
		BasicDBObject order = new BasicDBObject();
		if (block.getOrderBy() != null) {
			for (SQLSelectOrderByItem item : block.getOrderBy().getItems()) {
				order.put(getFieldName(item.getExpr()), getOrderType(item));
			}
		}
		result.put("order", order);
		SQLLimit limit = block.getLimit();
		// Without LIMIT neither limitoff nor limitnum is set; LIMIT 1, 1 gives offset 1 and count
		// 1, and LIMIT 5 gives limitoff 0 and limitnum 5.
		if (limit != null) {
			result.put("limitoff", limit.getOffset() == null ? 0 : ((Number) getValue(limit.getOffset())).intValue());
			result.put("limitnum", ((Number) getValue(limit.getRowCount())).intValue());
		}
		return result;
	}

	/**
	 * 将JSON中以字符串存放的JSON串还原为嵌套JSON，供Document.parse读取
	 */
	public static String getNormalJson(JSONObject json) {
		return JSON.toJSONString(normalize(json));
	}

	/**
	 * Rebuilds maps recursively with String keys in their original order, replacing a string whose
	 * trimmed text starts with "{" by its parsed JSON: {"a": "{\"b\": 1}"} becomes {"a": {"b":
	 * 1}}. Lists are not maps and come back untouched, so JSON strings inside arrays stay strings.
	 */
	private static Object normalize(Object value) {
		if (value instanceof String && ((String) value).trim().startsWith("{")) {
			// The parse result is normalized again, so a JSON string that holds another JSON
			// string is expanded at every level.
			return normalize(JSON.parse((String) value));
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
			}
			return map;
		}
		return value;
	}

	private static SQLSelectQueryBlock getQueryBlock(String sql) {
		return ((SQLSelectStatement) parser(sql)).getSelect().getQueryBlock();
	}

	/**
	 * 分组查询转换为聚合管道：$match、$group、$addFields（COUNT(DISTINCT 列)取集合大小）、$sort、$skip、$limit
	 */
	private static List<Bson> getAggregate(SQLSelectQueryBlock block, Bson query) {
		// Stage order matters: $match filters raw documents before grouping, $addFields reads the
		// sets that $group builds, $sort uses fields that exist only after $group, and $skip runs
		// before $limit so the offset is dropped first.
		List<Bson> aggregate = new ArrayList<Bson>();
		if (block.getWhere() != null) {
			// Without WHERE no $match stage is added at all.
			aggregate.add(new Document("$match", query));
		}
		Document id = new Document();
		for (SQLExpr expr : block.getGroupBy().getItems()) {
			// GROUP BY city gives _id {city: "$city"}, so in the output the group columns appear
			// only under _id, as _id.city.
			id.put(getFieldName(expr), "$" + getFieldName(expr));
		}
		Document group = new Document("_id", id);
		Document sizes = new Document();
		// Only aggregate select items produce output fields; a plain column such as city in SELECT
		// city, COUNT(*) is reachable only through _id.
		for (SQLSelectItem item : block.getSelectList()) {
			if (item.getExpr() instanceof SQLAggregateExpr) {
				SQLAggregateExpr expr = (SQLAggregateExpr) item.getExpr();
				// The lower-cased method name becomes the operator, so SUM(age) AS ages gives
				// ages: {$sum: "$age"}. COUNT(*) AS n gives n: {$sum: 1}, because its argument is
				// not read. COUNT(DISTINCT city) AS cities gives cities: {$addToSet: "$city"}.
				String method = isDistinct(expr) ? "addToSet" : expr.getMethodName().toLowerCase();
				Object value = "count".equals(method) ? 1 : "$" + getFieldName(expr.getArguments().get(0));
				group.put(getAlias(item), new Document("$" + ("count".equals(method) ? "sum" : method), value));
				if (isDistinct(expr)) {
					// The distinct set is later replaced by its size, cities: {$size: "$cities"},
					// so a group holding only city x yields 1.
					sizes.put(getAlias(item), new Document("$size", "$" + getAlias(item)));
				}
			}
		}
		aggregate.add(new Document("$group", group));
		if (!sizes.isEmpty()) {
			aggregate.add(new Document("$addFields", sizes));
		}
		if (block.getOrderBy() != null) {
			Document sort = new Document();
			for (SQLSelectOrderByItem item : block.getOrderBy().getItems()) {
				String field = getFieldName(item.getExpr());
				// A sort column that is a group key is moved to _id.<column>, where $group put it:
				// ORDER BY city DESC becomes {"_id.city": -1}, while an alias such as n stays as
				// written.
				sort.put(id.containsKey(field) ? "_id." + field : field, getOrderType(item));
			}
			aggregate.add(new Document("$sort", sort));
		}
		SQLLimit limit = block.getLimit();
		if (limit != null) {
			if (limit.getOffset() != null) {
				aggregate.add(new Document("$skip", getValue(limit.getOffset())));
			}
			aggregate.add(new Document("$limit", getValue(limit.getRowCount())));
		}
		return aggregate;
	}

	/**
	 * WHERE条件转换为过滤条件，无条件时匹配全部文档
	 */
	private static Bson getWhere(SQLExpr where) {
		return where == null ? new Document() : getCondition(where, false);
	}

	/**
	 * 转换条件表达式，not为真时取其否定（AND与OR互换，比较条件以$not包装）
	 */
	private static Document getCondition(SQLExpr expr, boolean not) {
		// NOT only flips the flag, so NOT NOT a equals a. NOT (age > 25 OR city = 'y') becomes an
		// AND of both comparisons, each wrapped in the NOT operator.
		if (expr instanceof SQLNotExpr) {
			return getCondition(((SQLNotExpr) expr).getExpr(), !not);
		}
		Document condition;
		String field;
		// IN and NOT IN become one operator over the listed values; an outer NOT wraps that
		// operator as well.
		if (expr instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) expr;
			List<Object> values = new ArrayList<Object>();
			for (SQLExpr value : in.getTargetList()) {
				values.add(getValue(value));
			}
			field = getFieldName(in.getExpr());
			condition = new Document(in.isNot() ? MongoConstant.ConditionalOperator.NOT_IN
					: MongoConstant.ConditionalOperator.IN, values);
		} else {
			// Any other expression is taken as binary: other expression types throw
			// ClassCastException here, and operators without a mapping throw
			// IllegalArgumentException from getOperator.
			SQLBinaryOpExpr binary = (SQLBinaryOpExpr) expr;
			SQLBinaryOperator operator = binary.getOperator();
			if (operator == SQLBinaryOperator.BooleanAnd || operator == SQLBinaryOperator.BooleanOr) {
				List<Document> list = new ArrayList<Document>();
				list.add(getCondition(binary.getLeft(), not));
				list.add(getCondition(binary.getRight(), not));
				// The flag swaps AND and OR: AND with not false stays AND, AND with not true
				// becomes OR, and both sides inherit the flag.
				boolean and = (operator == SQLBinaryOperator.BooleanAnd) != not;
				return new Document(and ? MongoConstant.RelationalOperator.AND : MongoConstant.RelationalOperator.OR, list);
			}
			// The column must be on the left and the literal on the right: age > 20 gives {age:
			// {GREATOR_THAN: 20}}, with the key taken from the constant.
			field = getFieldName(binary.getLeft());
			condition = new Document(getOperator(operator), getValue(binary.getRight()));
		}
		// Under NOT the comparison stays keyed by its field and is wrapped, as {age: {NOT:
		// {GREATOR_THAN: 25}}}.
		return new Document(field, not ? new Document(MongoConstant.RelationalOperator.NOT, condition) : condition);
	}

	private static String getOperator(SQLBinaryOperator operator) {
		switch (operator) {
			case Equality:
				return MongoConstant.ConditionalOperator.EQUAL_TO;
			case NotEqual:
			case LessThanOrGreater:
				return MongoConstant.ConditionalOperator.NOT_EQUAL_TO;
			case LessThan:
				return MongoConstant.ConditionalOperator.LESS_THAN;
			case LessThanOrEqual:
				return MongoConstant.ConditionalOperator.LESS_THAN_OR_EQUAL;
			case GreaterThan:
				return MongoConstant.ConditionalOperator.GREATOR_THAN;
			case GreaterThanOrEqual:
				return MongoConstant.ConditionalOperator.GREATOR_THAN_OR_EQUAL;
			default:
				throw new IllegalArgumentException("不支持的操作符：" + operator.name);
		}
	}

	/**
	 * SQL常量转换为Java值：字符串、整数（Integer或Long）、小数（Double）、NULL
	 */
	private static Object getValue(SQLExpr expr) {
		// Quoted text comes back without its quotes, decimals such as 1.5 come back as Double, and
		// NULL or any non-literal expression comes back as null.
		if (expr instanceof SQLCharExpr) {
			return ((SQLCharExpr) expr).getText();
		}
		if (expr instanceof SQLIntegerExpr) {
			return ((SQLIntegerExpr) expr).getNumber();
		}
		if (expr instanceof SQLNumberExpr) {
			return ((SQLNumberExpr) expr).getNumber().doubleValue();
		}
		return null;
	}

	private static boolean isCount(SQLExpr expr) {
		return expr instanceof SQLAggregateExpr && "count".equalsIgnoreCase(((SQLAggregateExpr) expr).getMethodName());
	}

	private static boolean isDistinct(SQLExpr expr) {
		// DISTINCT counts only for COUNT; SUM(DISTINCT age) is grouped as a plain sum.
		return isCount(expr) && ((SQLAggregateExpr) expr).getOption() == SQLAggregateOption.DISTINCT;
	}

	private static String getAlias(SQLSelectItem item) {
		// An alias is normalized, so AS `total` gives total; without an alias the key is the
		// expression text, such as COUNT(*).
		return item.getAlias() != null ? SQLUtils.normalize(item.getAlias()) : item.getExpr().toString();
	}

	private static int getOrderType(SQLSelectOrderByItem item) {
		// Ascending and an unspecified direction both give 1; only DESC gives -1.
		return item.getType() == SQLOrderingSpecification.DESC ? -1 : 1;
	}

	private static String getFieldName(SQLExpr expr) {
		return SQLUtils.normalize(expr.toString());
	}
}
