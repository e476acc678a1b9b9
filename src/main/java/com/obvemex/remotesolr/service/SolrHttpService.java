/*
 * Sends a named remote method call to the SolrHttpServiceServlet and returns the single object it
 * answers with. Each execute call re-reads the base address through a new PropertiesReader, packs
 * the method name, library name, data source name and the arguments into an ordered map,
 * serializes it with Java object serialization, posts the bytes and deserializes a List from the
 * response. An instance holds only the two names, so it can be reused for any number of calls.
 */
package com.obvemex.remotesolr.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * solr请求门面类。
 * 
 */
public class SolrHttpService {
	/** 请求时使用的solr库名称 */
	private String solrLibName = null;
	/** 数据源名称 */
	private String dataSourceName = null;
	
	/**
	 * solr服务的构造器，solr库仅用一个参数来标示
	 * @param solrLibName solr库名称
	 */
	public SolrHttpService(String solrLibName) {
		super();
		this.solrLibName = solrLibName;
		//默认数据源名称
		this.dataSourceName = "default";
	}
	/**
	 * 已弃用
	 * @param solrLibName
	 * @param dataSourceName
	 */
	@Deprecated
	public SolrHttpService(String solrLibName, String dataSourceName) {
		super();
		this.solrLibName = solrLibName;
		this.dataSourceName = dataSourceName;
	}
	
	/**
	 * 请求远程solr库的公共方法
	 * @param methodName 方法名 
	 * @param args 传入参数集合
	 * @return 请求结果集(至多含一个元素对象),如果无返回据集合中的元素为null
	 */
	public Object execute(String methodName, Object... args) {
		PropertiesReader propReader = new PropertiesReader();
		String baseURL = propReader.getSolrURL();
		if (baseURL == null) {
			throw new NullPointerException("远程solr请求地址未找到!!!请检查solr_db_cfg.xml文件是否正确配置remoteIndexLibURL!!!");
		}
		// The servlet path is appended to the configured address, so a base of host/app becomes
		// host/app/servlet/SolrHttpServiceServlet.
		String solrURL = baseURL+ "/servlet/SolrHttpServiceServlet";
		
		System.out.println("***********************************************************************");
		System.out.println("************************"+baseURL+"*************************************");
		System.out.println("***********************************************************************");
		
		//计时
		Long t = System.currentTimeMillis();
		//传递参数的填充 
		LinkedHashMap<String, Object> reqParas = new LinkedHashMap<String, Object>();
		//必需请求参数的填充
		System.out.println(SolrConstantFront.REQUIRED_REMOTE_REQUEST_METHODNAME.toString());
		System.out.println(SolrConstantFront.REQUIRED_REMOTE_REQUEST_SOLRLIBNAME.toString());
		reqParas.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_METHODNAME.toString(),methodName);
		reqParas.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_SOLRLIBNAME.toString(),solrLibName);
		reqParas.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCENAME.toString(),dataSourceName);
		
		//填充方法对应参数到列表中
		for (Object arg : args) {
			// Each argument is keyed by its runtime class name, a colon and a random UUID, so two
			// arguments of the same type never collide and the LinkedHashMap keeps them in call
			// order after the three fixed keys; an Integer 5, for example, is stored under
			// java.lang.Integer: followed by a UUID. A null argument throws NullPointerException
			// here.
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
			// A null is written after the map, so the request body holds two serialized objects.
			oos.writeObject(null);
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(new ByteArrayInputStream(baos.toByteArray()));
			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			ois = new ObjectInputStream(response.getEntity().getContent());
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) ois.readObject();
			// Only the first element of the returned list is used; an empty list leaves the result
			// null.
			if(list.size() >= 1){
				result = list.get(0);
			}
		} catch (HttpException e) {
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
			 // A new client is built for every call and its connection manager is shut down here,
			 // whether or not the request succeeded.
			 client.getConnectionManager().shutdown();
			 System.out.println("com.obvemex.remotesolr.service.SolrRemoteService.execute耗时：" + (System.currentTimeMillis() - t) + "毫秒.");
		 } 
		return result;
	}
	
}
