/*
 * Serves index calls over HTTP, holding every index in static in-memory maps. Each library maps
 * document IDs to rows read from the table of the same name, keyed by the ID column or by the four
 * theme columns. handle reads a serialized parameter map and takes the library name and data
 * source out of it. It passes the remaining values, in map order, to every public method with the
 * requested name and argument count, then writes the results back as a serialized list. Any
 * failure becomes status 500 with no body.
 */
package com.obvemex.remotesolr.stub;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.obvemex.remotesolr.service.PropertiesReader;
import com.obvemex.remotesolr.service.SolrConstantFront;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 替身：代替远程solr索引服务(SolrServiceServer)，该服务在此无法获得。
 * 索引保存在内存中，文档为数据库表的行，接收SolrRemoteService与SolrHttpService发送的序列化请求，
 * 按方法名和参数个数反射调用本类的同名公共方法，返回序列化的结果列表。
 */
public class SolrServiceServer implements HttpHandler {
	/** 内存索引库：库名 -> (文档ID -> 文档) */
	private static final Map<String, Map<String, Map<String, Object>>> INDEXES = new HashMap<String, Map<String, Map<String, Object>>>();
	/** 各索引库的DISTINCT_CAT_MAP：字段 -> 去重值 */
	private static final Map<String, Map<String, Set<String>>> DISTINCT_CAT_MAPS = new HashMap<String, Map<String, Set<String>>>();

	/** 请求中索引库名(同时是表名)的参数名 */
	private String libParameter = null;
	/** 本次请求的索引库名 */
	private String lib = null;
	/** 本次请求的数据源信息 */
	private Map<String, String> dataSourceInfo = null;

	private SolrServiceServer(String libParameter) {
		this.libParameter = libParameter;
	}

	/**
	 * 在solr-db-cfg.xml的remoteIndexLibURL所指的主机、端口和路径上启动替身
	 */
	public static HttpServer start() throws IOException {
		URL url = new URL(new PropertiesReader().getSolrURL());
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath() + "/servlet/SolrServiceServlet", new SolrServiceServer(SolrConstantFront.REQUIRED_REMOTE_REQUEST_TABLENAME.toString()));
		server.createContext(url.getPath() + "/servlet/SolrHttpServiceServlet", new SolrServiceServer(SolrConstantFront.REQUIRED_REMOTE_REQUEST_SOLRLIBNAME.toString()));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("SolrServiceServer替身已启动: " + new PropertiesReader().getSolrURL());
	}

	@SuppressWarnings("unchecked")
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, Object> reqParas = (Map<String, Object>) new ObjectInputStream(exchange.getRequestBody()).readObject();
			SolrServiceServer call = new SolrServiceServer(libParameter);
			call.lib = (String) reqParas.get(libParameter);
			call.dataSourceInfo = (Map<String, String>) reqParas.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO.toString());
			if (call.dataSourceInfo == null) {
				call.dataSourceInfo = new PropertiesReader().getDataSourceInfo();
			}
			//必需参数以外的参数按顺序即为方法参数
			List<String> required = SolrConstantFront.getRequiredRemoteRequestParameters();
			List<Object> args = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : reqParas.entrySet()) {
				if (!required.contains(e.getKey())) {
					args.add(e.getValue());
				}
			}
			String methodName = (String) reqParas.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_METHODNAME.toString());
			List<Object> result = new ArrayList<Object>();
			for (Method m : SolrServiceServer.class.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == args.size()) {
					result.add(m.invoke(call, args.toArray()));
				}
			}
			if (result.isEmpty()) {
				throw new NoSuchMethodException(methodName + ", " + args.size() + "个参数");
			}
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream oos = new ObjectOutputStream(exchange.getResponseBody());
			oos.writeObject(result);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** 名为name的索引库，不存在时新建 */
	private static Map<String, Map<String, Object>> index(String name) {
		if (!INDEXES.containsKey(name)) {
			INDEXES.put(name, new LinkedHashMap<String, Map<String, Object>>());
		}
		return INDEXES.get(name);
	}

	/** 多个索引库中的全部文档 */
	private static List<Map<String, Object>> docs(String... libs) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (String name : libs) {
			result.addAll(index(name).values());
		}
		return result;
	}

	/** 文档ID：专题库为themeLibID-themeID-SYS_RESLIB-SYS_RESID，否则为ID列 */
	private static String id(Map<String, Object> doc) {
		if (doc.containsKey("themeLibID")) {
			return doc.get("themeLibID") + "-" + doc.get("themeID") + "-" + doc.get("SYS_RESLIB") + "-" + doc.get("SYS_RESID");
		}
		return String.valueOf(doc.get(SolrConstantFront.ID.toString()));
	}

	/** 按数据源信息(PropertiesReader.getDataSourceInfo的格式)连接数据库 */
	public static Connection connect(Map<String, String> dataSourceInfo) throws Exception {
		Class.forName(dataSourceInfo.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_DRIVERCLASSNAME.toString()));
		return DriverManager.getConnection(dataSourceInfo.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_URL.toString()),
				dataSourceInfo.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_USERNAME.toString()),
				dataSourceInfo.get(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_PASSWORD.toString()));
	}

	/**
	 * 从表中读出满足"列 = 值"条件的行并(重新)建立索引
	 * @return 索引的行数
	 */
	private int indexRows(Map<String, Object> condition) throws Exception {
		StringBuilder sql = new StringBuilder("select * from " + lib);
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : condition.entrySet()) {
			sql.append(values.isEmpty() ? " where " : " and ").append(e.getKey()).append(" = ?");
			values.add(e.getValue());
		}
		Connection conn = connect(dataSourceInfo);
		try {
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int count = 0;
			for (; rs.next(); count++) {
				Map<String, Object> doc = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					doc.put(meta.getColumnLabel(c), rs.getObject(c));
				}
				index(lib).put(id(doc), doc);
			}
			return count;
		} finally {
			conn.close();
		}
	}

	private static Map<String, Object> condition(Object... columnsAndValues) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			result.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return result;
	}

	private static boolean contains(Object value, String word) {
		return value != null && value.toString().toLowerCase().contains(word.toLowerCase());
	}

	/** 关键字：所查字段之一包含关键字(忽略大小写)即匹配 */
	private static List<Map<String, Object>> byKeyword(List<Map<String, Object>> docs, String keyword, String[] fields) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> doc : docs) {
			for (String field : fields == null ? doc.keySet().toArray(new String[0]) : fields) {
				if (contains(doc.get(field.trim()), keyword)) {
					result.add(doc);
					break;
				}
			}
		}
		return result;
	}

	/** 查询串的子句：以" AND "连接，"字段:值"或任一字段包含的词；空串或*:*无子句，匹配全部 */
	private static List<String> clauses(String query) {
		if (query == null || query.trim().length() == 0 || query.trim().equals("*:*")) {
			return new ArrayList<String>();
		}
		return Arrays.asList(query.split(" AND "));
	}

	private static List<Map<String, Object>> byQuery(List<Map<String, Object>> docs, String query) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(docs);
		for (String clause : clauses(query)) {
			int colon = clause.indexOf(':');
			result = byKeyword(result, clause.substring(colon + 1).trim(), colon < 0 ? null : new String[] { clause.substring(0, colon) });
		}
		return result;
	}

	/** 查询串中需高亮的词 */
	private static List<String> words(String query) {
		List<String> result = new ArrayList<String>();
		for (String clause : clauses(query)) {
			result.add(clause.substring(clause.indexOf(':') + 1).trim());
		}
		return result;
	}

	/** 排序：依次按各字段，true升序，false降序，数值按大小 */
	private static List<Map<String, Object>> sort(List<Map<String, Object>> docs, final String[] orderby, final Boolean[] flag) {
		Collections.sort(docs, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				for (int i = 0; i < orderby.length; i++) {
					Object x = a.get(orderby[i]);
					Object y = b.get(orderby[i]);
					int c;
					if (x == null || y == null) {
						c = (x == null ? 0 : 1) - (y == null ? 0 : 1);
					} else if (x instanceof Number && y instanceof Number) {
						c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
					} else {
						c = x.toString().compareTo(y.toString());
					}
					if (c != 0) {
						return flag[i] ? c : -c;
					}
				}
				return 0;
			}
		});
		return docs;
	}

	/** 分页：total为全部匹配数，list为从start起至多rows条文档的高亮副本 */
	private static Map<String, Object> page(List<Map<String, Object>> docs, Integer start, Integer rows, String titleField, String contentField, List<String> words) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = start; i < docs.size() && i - start < rows; i++) {
			Map<String, Object> copy = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			copy.putAll(docs.get(i));
			for (String field : new String[] { titleField, contentField }) {
				if (field != null && copy.get(field) instanceof String) {
					String text = (String) copy.get(field);
					for (String word : words) {
						if (word.length() > 0) {
							text = text.replaceAll("(?i)" + java.util.regex.Pattern.quote(word), "<em>$0</em>");
						}
					}
					copy.put(field, text);
				}
			}
			list.add(copy);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("total", Long.valueOf(docs.size()));
		result.put("list", list);
		return result;
	}

	public Integer initIndexLib() throws Exception {
		index(lib).clear();
		return indexRows(condition());
	}

	public Integer addOrUpdateIndexFromDBByID(String id) throws Exception {
		return indexRows(condition(SolrConstantFront.ID.toString(), id));
	}

	public void deleteIndexByID(String id) {
		index(lib).remove(id);
	}

	public void deleteIndexByIDs(String[] ids) {
		index(lib).keySet().removeAll(Arrays.asList(ids));
	}

	public List<Map<String, Object>> getAllIndexes(Integer id) {
		List<Map<String, Object>> result = docs(lib);
		for (Map<String, Object> doc : result) {
			System.out.println(lib + ": " + doc);
		}
		return result;
	}

	public Map<String, Object> baseQuery(String keyword, String fields, String titleField, String contentField, Integer start, Integer rows) {
		return baseQueryFromAll(new String[] { lib }, keyword, fields, titleField, contentField, start, rows);
	}

	public Map<String, Object> baseQueryFromAll(String[] tables, String keyword, String fields, String titleField, String contentField, Integer start, Integer rows) {
		return page(byKeyword(docs(tables), keyword, fields.split(",")), start, rows, titleField, contentField, Arrays.asList(keyword));
	}

	/** 各字段包含其值的文档 */
	private static List<Map<String, Object>> byFields(String[] tables, HashMap<String, String> queryMap) {
		List<Map<String, Object>> result = docs(tables);
		for (Map.Entry<String, String> e : queryMap.entrySet()) {
			result = byKeyword(result, e.getValue(), new String[] { e.getKey() });
		}
		return result;
	}

	public Map<String, Object> commonQueryFromAll(String[] tables, HashMap<String, String> queryMap, String titleField, String contentField, Integer start, Integer rows, String[] orderFields, Boolean[] orderFlags) {
		return page(sort(byFields(tables, queryMap), orderFields, orderFlags), start, rows, titleField, contentField, new ArrayList<String>(queryMap.values()));
	}

	public Map<String, Long> commonGroupQueryFromAll(String[] tables, HashMap<String, String> queryMap, String groupField) {
		Map<String, Long> result = new TreeMap<String, Long>();
		for (Map<String, Object> doc : byFields(tables, queryMap)) {
			String value = String.valueOf(doc.get(groupField));
			result.put(value, result.containsKey(value) ? result.get(value) + 1 : 1L);
		}
		return result;
	}

	public List<String> complexQueryWithAllResultIDs(String keyword, Boolean isComplexSyntax) {
		List<String> result = new ArrayList<String>();
		for (Map<String, Object> doc : isComplexSyntax ? byQuery(docs(lib), keyword) : byKeyword(docs(lib), keyword, null)) {
			result.add(id(doc));
		}
		return result;
	}

	public Map<String, Object> complexQueryWithOrderBy(String keyword, String titleField, String contentField, String[] orderby, boolean[] flag, Integer start, Integer rows) {
		Boolean[] flags = new Boolean[flag.length];
		for (int i = 0; i < flag.length; i++) {
			flags[i] = flag[i];
		}
		return complexQueryForGZPG(keyword, titleField, contentField, orderby, flags, start, rows);
	}

	public Map<String, Object> baseQueryByIDs(List<String> ids, String queryStr, String[] orderby, Boolean[] flag, String titleField, String contentField) {
		List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> doc : docs(lib)) {
			if (ids.contains(id(doc))) {
				docs.add(doc);
			}
		}
		return page(sort(byQuery(docs, queryStr), orderby, flag), 0, Integer.MAX_VALUE, titleField, contentField, words(queryStr));
	}

	/** 词语：既非字母也非数字的字符之间的部分 */
	private static Set<String> wordSet(Object text) {
		Set<String> result = new LinkedHashSet<String>();
		for (String word : String.valueOf(text).split("[^\\p{L}\\p{N}]+")) {
			if (word.length() > 0) {
				result.add(word);
			}
		}
		return result;
	}

	public List<Map<String, Object>> getSimilarityRecordsFromIndexLib(String source, String field, Double similarity) {
		Set<String> sourceWords = wordSet(source);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> doc : docs(lib)) {
			Set<String> all = new LinkedHashSet<String>(sourceWords);
			Set<String> docWords = wordSet(doc.get(field));
			all.addAll(docWords);
			List<String> same = new ArrayList<String>(docWords);
			same.retainAll(sourceWords);
			List<String> different = new ArrayList<String>(all);
			different.removeAll(same);
			double value = (double) same.size() / all.size();
			if (value >= similarity) {
				Map<String, Object> record = new HashMap<String, Object>();
				record.put(SolrConstantFront.SIM_INFO_SIMILARITY.toString(), value);
				record.put(SolrConstantFront.SIM_INFO_ID.toString(), id(doc));
				record.put(SolrConstantFront.SIM_INFO_SAME_WORD_LIST.toString(), same);
				record.put(SolrConstantFront.SIM_INFO_DIFF_WORD_LIST.toString(), different);
				result.add(record);
			}
		}
		sort(result, new String[] { SolrConstantFront.SIM_INFO_SIMILARITY.toString() }, new Boolean[] { false });
		return result;
	}

	public Integer initByCondionForGZPG(Integer themeLibID, Long themeID) throws Exception {
		return indexRows(condition("themeLibID", themeLibID, "themeID", themeID));
	}

	public Integer addOrUpdateByContionForGZPG(Integer themeLibID, Long themeID, Integer resLibID, Long resID) throws Exception {
		return indexRows(condition("themeLibID", themeLibID, "themeID", themeID, "SYS_RESLIB", resLibID, "SYS_RESID", resID));
	}

	public void deleteByCondionForGZPG(Long themeID, Integer themeLibID, Integer resLibID, Long resID) {
		index(lib).remove(themeLibID + "-" + themeID + "-" + resLibID + "-" + resID);
	}

	public Map<String, Object> complexQueryForGZPG(String queryStr, String titleField, String contentField, String[] orderby, Boolean[] flag, Integer start, Integer rows) {
		return page(sort(byQuery(docs(lib), queryStr), orderby, flag), start, rows, titleField, contentField, words(queryStr));
	}

	public Integer initSolrLib(HashMap<String, Object> condition) throws Exception {
		return indexRows(condition);
	}

	public Integer addOrUpdateSolrIndex(HashMap<String, Object> condition) throws Exception {
		return indexRows(condition);
	}

	public void deleteSolrIndexByPK(String id) {
		index(lib).remove(id);
	}

	public List<String> getDistinctFieldValueForGZPG(String filterCondition, String[] orderby, Boolean[] flag) {
		Set<String> result = new LinkedHashSet<String>();
		for (Map<String, Object> doc : sort(byQuery(docs(lib), filterCondition), orderby, flag)) {
			result.add(String.valueOf(doc.get(orderby[0])));
		}
		return new ArrayList<String>(result);
	}

	public void updateDistinctCatInfoMap() {
		Map<String, Set<String>> catMap = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		for (Map<String, Object> doc : docs(lib)) {
			for (Map.Entry<String, Object> e : doc.entrySet()) {
				if (!catMap.containsKey(e.getKey())) {
					catMap.put(e.getKey(), new TreeSet<String>());
				}
				catMap.get(e.getKey()).add(String.valueOf(e.getValue()));
			}
		}
		DISTINCT_CAT_MAPS.put(lib, catMap);
		System.out.println(SolrConstantFront.DISTINCT_CAT_MAP + "(" + lib + "): " + catMap);
	}
}
