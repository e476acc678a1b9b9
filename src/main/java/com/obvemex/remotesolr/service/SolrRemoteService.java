/*
 * Client for the SolrServiceServlet that runs remote index operations for one table. The
 * constructor reads the base address, data source name and data source settings from
 * PropertiesReader once and keeps them. Every public method then hands a remote method name and
 * its arguments to the private execute, which puts them into an ordered map behind the fixed
 * request keys, posts the serialized map over HTTP and returns the first object of the List sent
 * back. Public methods cast that object to their declared return type, so a mismatch appears as
 * ClassCastException at the caller.
 */
package com.obvemex.remotesolr.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SolrRemoteService {

	private String dataSourceName = null;
	private String tableName = null;
	private String solrURL = null;
	private Map<String,String> dataSourceInfo = null;
	/**
	 * The reader is initialized before the constructor body runs, so the file is parsed when the
	 * object is created and getSolrURL is available to both the constructor and execute.
	 */
	private PropertiesReader reader = new PropertiesReader();
	/**
	 * 请求远程solr时必需参数的名字
	 */
	private static final String REQUIRED_REMOTE_REQUEST_METHODNAME = SolrConstantFront.REQUIRED_REMOTE_REQUEST_METHODNAME.toString();
	/**
	 * Fixed key names for the entries that execute puts ahead of the arguments, copied once from
	 * the enum's stored strings at class load.
	 */
	private static final String REQUIRED_REMOTE_REQUEST_DATASOURCE_NAME = SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_NAME.toString();
	private static final String REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO = SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO.toString();
	private static final String REQUIRED_REMOTE_REQUEST_TABLENAME = SolrConstantFront.REQUIRED_REMOTE_REQUEST_TABLENAME.toString();

	
	public SolrRemoteService(String tableName){
		String baseURL = reader.getSolrURL();
		if (baseURL == null) {
			throw new NullPointerException("远程solr请求地址未找到!!!请检查solr_db_cfg.xml文件是否正确配置remoteIndexLibURL!!!");
		}
		// The post target is fixed here at construction; execute reads the address again only for
		// its null check and log line, so changing the file does not redirect an existing
		// instance.
		this.solrURL = reader.getSolrURL()+"/servlet/SolrServiceServlet";
		this.dataSourceName = reader.getDataSourceName();
		this.tableName = tableName;
		// The settings map is built once and sent whole with every request under the
		// DATASOURCE_INFO key.
		this.dataSourceInfo = reader.getDataSourceInfo();
	}
	
	/**
	 * 获取solr索引库中所有的数据记录
	 */
	public void getAllIndexes(Integer id){
		execute("getAllIndexes",id);
	}
	
	/**
	 * 贵州专题库的初始化solr库
	 * @param themeLibID LIBNAME 
	 * @param themeID 库ID
	 */
	public void initByCondionForGZPG(Integer themeLibID,Long themeID) {
		execute("initByCondionForGZPG",themeLibID,themeID);
	}

	/**
	 * 贵州专题库的多字段复合查询
	 * @param queryStr 查询字符串
	 * @param titleField 比较特殊的字段:标题(用来得到高亮等)field
	 * @param contentField 比较特殊的字段:内容(用来得到高亮等)field
	 * @param orderby 排序参数
	 * @param flag 排序参数
	 * @param start 起始记录数
	 * @param rows 返回记录条数
	 * @return 封装了总记录条数及每页记录集合的Map
	 */
	public Map<String, Object> complexQueryForGZPG(String queryStr,String titleField,String contentField,String[] orderby,Boolean[] flag,Integer start,Integer rows) {
		if(orderby == null){orderby = new String[0];}
		if(flag == null){flag = new Boolean[0];}
		return (Map<String, Object>)execute("complexQueryForGZPG", queryStr,titleField,contentField,orderby,flag,start,rows);
	}
	
	/**
	 * 贵州专题库的add或update方法
	 */
	public void addOrUpdateByContionForGZPG(Integer themeLibID,Long themeID,Integer resLibID,Long resID){
		execute("addOrUpdateByContionForGZPG",themeLibID,themeID,resLibID,resID);
	}
	
	/**
	 * 贵州专题库的delete方法
	 */
	public void deleteByCondionForGZPG(Integer themeLibID,Long themeID,Integer resLibID,Long resID){
		execute("deleteByCondionForGZPG",themeID,themeLibID,resLibID,resID);
	}
	
	/**
	 * 根据表中主键id添加索引
	 * @param id
	 */
	public int addOrUpdateIndexFromDBByID(String id) {
		// An empty response list makes execute return null, and unboxing that to int then throws
		// NullPointerException.
		return (Integer)execute("addOrUpdateIndexFromDBByID",id);
	}
	
	/**
	 * 根据表中主键id删除索引
	 * @param id
	 */
	public void deleteIndexByID(String id) {
		execute("deleteIndexByID",id);
	}
	
	/**
	 * 根据表中主键id删除索引
	 * @param ids
	 */
	public void deleteIndexByIDs(String[] ids) {
		// Casting to Object keeps the array as a single argument; without it varargs would spread
		// the ids into separate entries.
		execute("deleteIndexByIDs", (Object)ids);
	}
	
	/**
	 * 初始化solr库
	 * @return 记录条数
	 */
	public int initIndexLib() {
		// Same unboxing rule as addOrUpdateIndexFromDBByID: a null result throws
		// NullPointerException.
		return (Integer)execute("initIndexLib");
	}
	

	/**
	 * 从索引库中获取相似度大于预设阀值的记录对象
	 * @param source 被比较的记录对象
	 * @param field 检测的字段
	 * @param similarity 相似度阀值
	 * @return 每条记录信息封装到一个Map中
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getSimilarityRecordsFromIndexLib(String source, String field, double similarity) {
		// The double threshold is boxed to Double, so it travels under a java.lang.Double key.
		return (List<Map<String,Object>>)execute("getSimilarityRecordsFromIndexLib",source,field,similarity);
	}
	
	/**
	 * baseQuery
	 * @param keyword 查询字符串
	 * @param fields 字段名
	 * @param start 起始记录数
	 * @param rows 返回记录数
	 * @return 封装了总记录条数及每页记录集合的Map
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> baseQuery(String keyword,String fields,String titleField,String contentField,int start,int rows) {
		// The int start and rows are boxed to Integer before they are keyed.
		return (Map<String, Object>)execute("baseQuery",keyword,fields, titleField,contentField,start,rows);
	}
	
	/**
	 * 全库通用查询方法,
	 * @param keyword 查询字符串
	 * @param start 起始记录数
	 * @param rows
	 * @return 封装了返回的列表和总记录数的Map
	 */
	public Map<String, Object>  baseQueryFromAll(String[] tables,String keyword,String fields,String titleField,String contentField, Integer start, Integer rows) {
		return (Map<String, Object> )execute("baseQueryFromAll",tables,keyword,fields,titleField,contentField,start,rows);
	}
	
	/**
	 * 分组查询
	 * @param tables 要查询的表
	 * @param queryMap 过滤条件的Map
	 * @param groupField 分组字段名
	 * @return 分组的结果集合，key为分组出的字段名，value为该字段值的个数
	 */
	public Map<String,Long> commonGroupQueryFromAll(String[] tables,HashMap<String, String> queryMap, String groupField){
		return (Map<String,Long>) execute("commonGroupQueryFromAll",tables,queryMap,groupField); 
		
	}
	
	/**
	 * 复合查询方法,
	 * @param queryMap 查询条件的Map
	 * @param titleField 标题字段
	 * @param contentField 内容字段
	 * @param start 起始行号
	 * @param rows 返回记录数
	 * @param orderFields 排序字段
	 * @param orderFlags 排序参数
	 * @return
	 */
	public Map<String, Object> commonQueryFromAll(String[] tables,HashMap<String, String> queryMap,String titleField,String contentField,Integer start, Integer rows,String[] orderFields,Boolean[] orderFlags) {
		// Null sort arrays become empty arrays because execute reads each argument's class; tables
		// and queryMap are not replaced and must be non-null.
		if(orderFields == null){orderFields = new String[0];}
		if(orderFlags == null){orderFlags = new Boolean[0];}
		return (Map<String, Object> )execute("commonQueryFromAll",tables,queryMap,titleField,contentField,start,rows,orderFields,orderFlags);
	}
	
	/**
	 * 单字段全文检索,复杂语法.返回所有符合条件的id
	 * @param keyword 检索关键字
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<String> complexQueryWithAllResultIDs(String keyword, boolean isComplexSyntax) {
		return (List<String>)execute("complexQueryWithAllResultIDs",keyword,isComplexSyntax);
	}
	
	/**
	 * 该方法用于全文检索设定的库,多字段复杂查询，分页
	 * @param keyword 查询字符串
	 * @param titleField 比较特殊的字段:一般是标题字段(用来得到高亮等)field
	 * @param contentField 比较特殊的字段:一般是内容字段(用来得到高亮等)field
	 * @param orderby 排序参数
	 * @param flag 排序参数
	 * @param start 起始记录数
	 * @param rows 返回记录条数
	 * @return 封装了总记录条数及每页记录集合的Map
	 */
	public Map<String, Object> complexQueryWithOrderBy(String keyword,String titleField,String contentField,String[] orderby,boolean[] flag,Integer start,Integer rows) {
		if(orderby == null){orderby = new String[0];}
		// Unlike the other query methods this one sends a primitive boolean array, so the server
		// receives boolean[] rather than Boolean[] and the key carries that array class name.
		if(flag == null){flag = new boolean[0];}
		return (Map<String, Object> )execute("complexQueryWithOrderBy",keyword,titleField,contentField,orderby, flag,start, rows);
	}
	
	/**
	 * 根据ID列表类型的查询字符串返回查询结果
	 * @param ids 主键ID值列表
	 * @param queryStr
	 * @param orderby 排序参数
	 * @param flag 排序参数
	 * @param titleField 比较特殊的字段:标题(用来得到高亮等)field
	 * @param contentField 比较特殊的字段:内容(用来得到高亮等)field
	 * @return 封装了查询结果的Map
	 */
	public Map<String, Object> baseQueryByIDs(List<String> ids, String queryStr,String[] orderby,Boolean[] flag,String titleField,String contentField) {
		// Same null-array replacement; ids is sent as a single List argument.
		if(orderby == null){orderby = new String[0];}
		if(flag == null){flag = new Boolean[0];}
		return (Map<String, Object>)execute("baseQueryByIDs",ids,queryStr,orderby,flag,titleField,contentField);
	}
	
	/**
	 * 请求远程solr库的公共方法
	 * @param methodName 方法名 
	 * @param args 传入参数集合
	 * @return 请求结果集(至多含一个元素对象),如果无返回据集合中的元素为null
	 */
	private Object execute(String methodName, Object... args) {
		// Used only for the null check and the log banner; the request goes to the solrURL built
		// by the constructor.
		String url = reader.getSolrURL();
		if (url == null) {
			throw new NullPointerException("远程solr请求地址未找到!!!请检查solr_db_cfg.xml文件是否正确配置remoteIndexLibURL!!!");
		}
		
		System.out.println("***********************************************************************");
		System.out.println("************************"+url+"*************************************");
		System.out.println("***********************************************************************");
		
		//计时
		Long t = System.currentTimeMillis();
		//传递参数的填充 
		LinkedHashMap<String, Object> reqParas = new LinkedHashMap<String, Object>();
		//必需请求参数的填充
		reqParas.put(REQUIRED_REMOTE_REQUEST_DATASOURCE_NAME,dataSourceName);
		reqParas.put(REQUIRED_REMOTE_REQUEST_TABLENAME, tableName);
		reqParas.put(REQUIRED_REMOTE_REQUEST_METHODNAME,methodName);
		reqParas.put(REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO,dataSourceInfo);
		
		//填充方法对应参数到列表中
		for (Object arg : args) {
			// Each argument key is its runtime class name, a colon and a random UUID, so
			// same-typed arguments never overwrite each other and insertion order keeps argument
			// order after the four fixed keys; deleteIndexByID("a7"), for example, sends a7 under
			// java.lang.String: followed by a UUID. A null argument throws NullPointerException at
			// getClass.
			reqParas.put(arg.getClass().getName()+":"+UUID.randomUUID().toString(),arg);
		}
		
		Object result = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(solrURL);
		try {
			//序列化请求参数
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(reqParas);
			// A null is written after the map, so the body holds two serialized objects.
			oos.writeObject(null);
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(new ByteArrayInputStream(baos.toByteArray()));
			post.setEntity(entity);
			//执行
			HttpResponse response = client.execute(post);
			// The response body must be a serialized List; any other type fails the cast with a
			// ClassCastException, which is not wrapped like the other failures.
			ois = new ObjectInputStream(response.getEntity().getContent());
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) ois.readObject();
			// Only the first element is returned; an empty list yields null.
			if(list.size() >= 1){
				result = list.get(0);
			}
		} catch (HttpException e) {
			// Checked failures from sending, reading or resolving classes are rethrown unchecked,
			// with the target address in the message.
			throw new RuntimeException("远程solr请求失败:" + solrURL, e);
		} catch (IOException e) {
			throw new RuntimeException("远程solr请求失败:" + solrURL, e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("远程solr请求失败:" + solrURL, e);
		}
		 finally{
			 try {
				 if(oos != null){
					 oos.close();
				 }
				 if(ois != null){
					 ois.close();
				 }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 // Each call owns its client, so the connection manager is shut down after every
			 // request, successful or not; errors while closing the streams are only printed.
			 client.getConnectionManager().shutdown();
			 System.out.println("com.obvemex.remotesolr.service.SolrRemoteService.execute耗时：" + (System.currentTimeMillis() - t) + "毫秒.");
		 } 
		return result;
	}
	
}
