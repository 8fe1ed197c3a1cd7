/*
 * Loads connection settings from ipu-nosql.xml on the classpath into a singleton created on first
 * use, and answers static lookups by connection name. Parsing turns each connection entry into a
 * map holding its name, type, config attributes and server list. That map is stored under the
 * connection name with its Version attribute appended (default 0.0), so lookups go through
 * getFixedName. Transaction flags share that suffixed key, while decrypt flags and versions use
 * the bare name. Passwords written as @algorithm@cipher are decrypted while parsing, and extra
 * Map-form configuration can later be merged into the same singleton.
 */
package com.ai.ipu.nosql.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nosql.util.MongoConstant;
import com.ai.ipu.nosql.util.NosqlException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取ipu-nosql.xml配置文件并解析所有数据库连接相关的字段，包含连接名、连接类型、属性和配置
 */
@NonJavaDoc
public class IpuNoSQLConfig {
	protected final static transient ILogger log = IpuLoggerFactory.createLogger(IpuNoSQLConfig.class);
	
	/**
	 * 以连接名为key存储连接是否需要事务
	 */
	private static Map<String,Boolean> needTranscations = new HashMap<String,Boolean>();
	
	/**
	 * 标识当前连接是否支持解密密码操作
	 */
	private static Map<String,Boolean> decryptPasswds = new HashMap<String,Boolean>();
	
	/**
	 * nosql的XML文件名
	 */
    private static final String DATABASE_CONFIG_FILE = "ipu-nosql.xml";
    
    // NoSQL配置文件的XML节点名
	public static final String ROOT_PATH = "connections";

	public static final String CONFIG_PATH = "connection";
	
	public static final String CONFIG_PATH_ARRT = "connection_attr";

	public static final String SERVERS_PATH = "servers";

	public static final String CONFIG_ATTR = "config_attr";

	public static final String SERVER_ATTR = "server_attr";
	
	// NoSQL中需要用到的字段
	public static final String CONN_NAME = "conn_name";

	public static final String CONN_TYPE = "conn_type";
	
	public static final String CONN_SERVER = "conn_server";
	
	public static final String CONN_ATTR = "conn_attr";

	public static final String ATTR_NAME = "name";
	
	public static final String ATTR_VALUE = "value";
	
	public static final String ATTR_TYPE = "type";

	private static IpuNoSQLConfig config;

	/**
	 * Keyed by name plus version suffix, for example "mongo1" with Version 1.0 becomes
	 * "mongo11.0"; each value is the map built in parseIpuConfig.
	 */
	private Map<String, Object> connectionsMap;
	
	/**
	 * Bare connection name to its Version attribute, filled by setVersion during parsing;
	 * getFixedName depends on it.
	 */
	private Map<String, String> versionsMap;
	
	private String configSource;
	
	private static final String LOCAL_FILE = "localFile";
	
	private static final String DEFAULT_VERSION="0.0";
	
	private static final String CONFIG_VERSION="Version";
	
	/**
	 * The maps must exist before parseIpuConfig runs, because parsing calls setVersion on
	 * versionsMap. The parsed connections and transaction flags are then copied into this
	 * instance's map and the static map.
	 */
	private IpuNoSQLConfig() throws Exception {
		   Dom4jHelper dh =new  Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(DATABASE_CONFIG_FILE));
		   configSource=LOCAL_FILE;
	        connectionsMap = new HashMap<String, Object>();
	       versionsMap=new HashMap<String, String>();
	        
	        List<Map> list=parseIpuConfig(dh.getAll());
	        connectionsMap.putAll(list.get(0));
	        needTranscations.putAll(list.get(1));
	        System.out.println("connectionsMap:"+connectionsMap.keySet());
	}

	/**
	 * Created lazily with no locking; the first call reads and parses the XML file, and any parse
	 * or decrypt failure propagates from here.
	 */
	public static IpuNoSQLConfig getInstance() throws Exception {
		if (config == null) {
			config = new IpuNoSQLConfig();
		}
		return config;
	}

	public Map<String, Object> getConnectionMap() {
		return connectionsMap;
	}
	
	public Map<String, Boolean> getTranscationMap() {
		return needTranscations;
	}
	
	public Map<String, Boolean> getDecryptMap() {
		return decryptPasswds;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getConnectionEntity(String connName) throws Exception {
		// Looks up by the suffixed key, so callers pass the bare name; a name never parsed becomes
		// name plus "null" and yields null.
		return (Map<String, Object>) getInstance().getConnectionMap().get(getInstance().getFixedName(connName));
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> getConnectionServers(String connName) throws Exception {
		return (List<Map<String, String>>) getConnectionEntity(connName).get(CONN_SERVER);
	}

	@SuppressWarnings("unchecked")
	public static String getConnectionAttr(String connName, String attrName) throws Exception {
		return ((Map<String, String>) getConnectionEntity(connName).get(CONN_ATTR)).get(attrName);
	}
	
	public static String getConnectionDefaultAttr(String connName, String attrName,String defaultValue) throws Exception {
		// getConnectionAttr resolves the versioned name itself
		String value= getConnectionAttr(connName,attrName);
		return value==null?defaultValue:value;
	}
	

	@SuppressWarnings("unchecked")
	public static String getConnectionType(String connName) throws Exception {
		// Returns null rather than failing when the connection is unknown, unlike
		// getConnectionEntity's callers.
		Object conn=getInstance().getConnectionMap().get(getInstance().getFixedName(connName));
		if(conn==null){
			return null;
		}
			
		return ((Map<String, String>) conn).get(CONN_TYPE);
	}
	
	public static Boolean needTranscation(String connName){
		Boolean result=false;
		try {
			// The false default only survives when getInstance throws; an unknown name yields the
			// map's null. A missing or non-"true" flag was stored as false by Boolean.valueOf.
			result = getInstance().getTranscationMap().get(getInstance().getFixedName(connName));
		} catch (Exception e) {
			log.error("Exception is {}", e);
		}
		return result;
	}
	
	/**
	 * 判断连接是否支持解密密码操作
	 * @param connName
	 * @return
	 */
	public static Boolean isDecrypted(String connName){
		Boolean result=false;
		try {
			// Uses the bare connection name, matching how decryptPasswd records the flag, not the
			// versioned key.
			result = getInstance().getDecryptMap().get(connName);
		} catch (Exception e) {
			log.error("Exception is {}", e);
		}
		return result;
	}
	
	/**
	 * 解密数据库密码
	 * 
	 * @param connName 连接名
	 * @param configAttr 已经解析后的数据库配置
	 * @return 数据库连接密码
	 */
	public static String decryptPasswd(String connName,Map<String, String> configAttr) throws Exception {
		
		String passwd = configAttr.get(MongoConstant.MongoDb.ENCRYPTED_PASSWD);
		String userName=configAttr.get(MongoConstant.MongoDb.USER_NAME);
		// Marks the connection as not decrypted first; the flag turns true only after the
		// encrypted format has been validated.
		decryptPasswds.put(connName,false);
		//无用户名和密码，也就不存在解密密码一说
		if (StringUtil.isEmpty(passwd)&&StringUtil.isEmpty(userName)) {
			log.debug("用户、密码为空，不需要解密密码");
			return null;
		}
		
		// A password not starting with "@" is treated as plain text and returned unchanged; an
		// empty one is returned as is when only the user name is set.
		if (StringUtil.isEmpty(passwd)||!passwd.startsWith("@")) {
			return passwd;
		}

		String decryptedClass = configAttr.get(MongoConstant.MongoDb.DECRYPTED_CLASS);
		if (StringUtil.isEmpty(decryptedClass)) {
			throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL.getDescription());
		}

		String decryptedMethod = configAttr.get(MongoConstant.MongoDb.DECRYPTED_METHOD);
		if (StringUtil.isEmpty(decryptedMethod)) {
			throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL.getDescription());
		}
		
		// Expects the form @ALG@cipher: for "@ALG@abc" endIdx is 4, the algorithm is "ALG" and the
		// cipher "abc". "@@abc" gives 1 and a missing second "@" gives -1; both are rejected.
		int endIdx = passwd.indexOf("@", 1);
		if (endIdx <= 1) {
			throw new IpuException(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR.getDescription());
		}
		decryptPasswds.put(connName,true);
		String encryptedAlgorithm = passwd.substring(1, endIdx);
		passwd = passwd.substring(endIdx + 1);

		log.debug("正在解密加密密码");
		log.debug("解密类：" + decryptedClass);
		log.debug("解密方法：" + decryptedMethod);
		log.debug("解密算法：" + encryptedAlgorithm);

		String decryptedKey=configAttr.get(MongoConstant.MongoDb.DECRYPTED_KEY);
		
		Object obj = ReflectUtil.newInstance(decryptedClass);
		
		String[] param;
		// With a configured key the method is called as (key, cipher), otherwise as (cipher); the
		// algorithm text is only logged, never passed.
		if(StringUtil.isEmpty(decryptedKey)){
			param = new String[]{passwd};
		}else{
			param = new String[]{decryptedKey, passwd};
		}
		
		
		Object result = ReflectUtil.invokeMethod(obj, decryptedMethod, param);

		// A null result from the decrypt method leaves the cipher text as the returned password.
		if (result != null) passwd = result.toString();

		return passwd;
	}
	
	/**
	 * 获取连接版本
	 * @param connName
	 * @return
	 * @throws Exception
	 */
	public static String getVersion(String connName) throws Exception{
		return getInstance().versionsMap.get(connName);
	}

	/**
	 * Appends the stored version to the name; setVersion must already have run for this name or
	 * the suffix is "null".
	 */
	private String getFixedName(String connName) throws Exception{
		return connName+versionsMap.get(connName);
	}
	private void setConfigSource(String source) { this.configSource=source; }
	private void setVersion(String connName,String version) throws Exception{ this.versionsMap.put(connName, version); }
	
	

	/**
	 * 解析Map形式的配置信息，此配置信息来源于XML文件
	 * 
	 * @param data 解析后的XML文件内容
	 * @param source 配置来源
	 * @return List<Map>	第一个元素为连接配置（key为连接名），第二个元素为连接是否需要事务
	 */
	public static List<Map> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception{
		// Calling getInstance here may first load the XML file. The new entries are then merged
		// into the singleton's maps, replacing any with the same suffixed key.
		List<Map> list = getInstance().parseIpuConfig(data);
		getInstance().setConfigSource(source);
		getInstance().getConnectionMap().putAll(list.get(0));
		getInstance().getTranscationMap().putAll(list.get(1));
		
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public List<Map> parseIpuConfig(Map<String, ?> data) throws Exception {
		// Each element under connections carries a connection_attr map (name, type) and a
		// connection list whose items hold either a config_attr name/value pair or a servers list.
		List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);

		Map connectionsMap = new HashMap<String, Object>();
		Map needTranscations = new HashMap<String, Boolean>();
		for (Map<String, Object> config : configs) {
			Map<String, Object> dbMap = new HashMap<String, Object>();

			List<Map<String, String>> dbServer = new ArrayList<Map<String, String>>();
			Map<String, String> configAttr = new HashMap<String, String>();

			Map<String, String> dbAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ARRT);
			List<Map<String, Object>> dbList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
			// Entries with neither config_attr nor servers are skipped; a repeated config_attr
			// name keeps the last value.
			for (final Map<String, Object> map : dbList) {
				if (map.get(CONFIG_ATTR) != null) {
					Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
					configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
				} else if (map.get(SERVERS_PATH) != null) {
					List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
					for (final Map<String, Object> server : serverList) {
						dbServer.add((Map<String, String>) server.get(SERVER_ATTR));
					}
				}
			}
			
			// Must precede the getFixedName calls below, which read this version to build the
			// keys.
			setVersion(dbAttrMap.get(ATTR_NAME),configAttr.getOrDefault(CONFIG_VERSION, DEFAULT_VERSION));
			dbMap.put(CONN_NAME, dbAttrMap.get(ATTR_NAME));
			dbMap.put(CONN_TYPE, dbAttrMap.get(ATTR_TYPE));
			dbMap.put(CONN_ATTR, configAttr);
			dbMap.put(CONN_SERVER, dbServer);
			// Boolean.valueOf returns true only for "true" ignoring case, so an absent attribute
			// gives false.
			needTranscations.put(getFixedName(dbAttrMap.get(ATTR_NAME)), Boolean.valueOf(configAttr.get(MongoConstant.MongoDb.NEED_TRANSCATION)));
			
			// configAttr is the same map already placed in dbMap, so the decrypted password added
			// here is visible through the connection entity.
			String passwd = decryptPasswd(dbAttrMap.get(ATTR_NAME),configAttr);
			if (!StringUtil.isEmpty(passwd)) 
				configAttr.put(MongoConstant.MongoDb.PASSWD, passwd);
			
			
			// A second connection with the same name and version overwrites the first in the
			// returned map.
			connectionsMap.put(getFixedName(dbAttrMap.get(ATTR_NAME)), dbMap);
		}
		
		List result = new ArrayList();
		result.add(connectionsMap);
		result.add(needTranscations);

		return result;
	}
}
