/*
 * Defines the string constants shared by the remote Solr clients: request-parameter keys,
 * result-map field names, the configuration file name and a default base address. Each constant
 * carries its own string, returned by toString, and callers use that string rather than the
 * constant name as a map key or file name. getRequiredRemoteRequestParameters scans all constants
 * and collects those strings that carry the required-request prefix.
 */
package com.obvemex.remotesolr.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Solr的公用属性常量枚举类
 *
 */
public enum SolrConstantFront {

	CACHE_MAP("CACHE_MAP"),
	JOIN_CHAR("`"),
	ID("ID"),
	
	/** 相似度记录名:相似度值 */
	SIM_INFO_SIMILARITY("similarity"),
	/** 相似度记录名:记录ID */
	SIM_INFO_ID("id"),
	/** 相似度记录名:相同词语列表 */
	SIM_INFO_SAME_WORD_LIST("sameWordList"),
	/** 相似度记录名:不同词语列表 */
	SIM_INFO_DIFF_WORD_LIST("differentWordList"),
	
	DEFAULT_BASE_ROOT_URL("http://localhost:8080/SolrServiceServer/"),

	DEFAULT_SOLR_PROP_FILE_NAME("solr-db-cfg.xml"),//默认的SOLR框架配置文件名
	
	//请求远程solr服务器时，必须的变量及其名字
	REQUIRED_REMOTE_REQUEST_TABLENAME("REQUIRED_REMOTE_REQUEST_TABLENAME"),
	REQUIRED_REMOTE_REQUEST_METHODNAME("REQUIRED_REMOTE_REQUEST_METHODNAME"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_NAME("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_NAME"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_DRIVERCLASSNAME("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_NAME"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_URL("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_URL"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_USERNAME("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_USERNAME"),
	REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_PASSWORD("REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_PASSWORD"),
	/** 远程SOLR地址全路径 */
	SOLR_URL("SOLR_URL"),
	/** solr home路径 */
	SOLR_HOME("SOLR_HOME"),

	/** 请求远程solr服务器时所需的solr库名 */
	REQUIRED_REMOTE_REQUEST_SOLRLIBNAME("REQUIRED_REMOTE_REQUEST_SOLRLIBNAME"), 
	/** 请求数据源名称 */
	REQUIRED_REMOTE_REQUEST_DATASOURCENAME("REQUIRED_REMOTE_REQUEST_DATASOURCENAME"), 
	DISTINCT_CAT_MAP("DISTINCT_CAT_MAP");
	
	
	private String value = null;
	
	private SolrConstantFront(String value){
		this.value = value;
	}
	
	/**
	 * Returning the stored value instead of the constant name is what lets
	 * DEFAULT_SOLR_PROP_FILE_NAME.toString() yield the file name that PropertiesReader loads.
	 */
	@Override
	public String toString(){
		return value;
	}
	/**
	 * 获取请求远程solr服务时必需传递的参数
	 * @return
	 */
	public static List<String> getRequiredRemoteRequestParameters() {
		List<String> result = new ArrayList<String>();
		for(SolrConstantFront con : SolrConstantFront.values()){
			// The test runs on the stored value, not the constant name, so SOLR_URL is skipped
			// while every string starting with REQUIRED_REMOTE_REQUEST_ is kept, in declaration
			// order.
			if(con.toString().startsWith("REQUIRED_REMOTE_REQUEST_")){//获取名字以REQUIRED_REMOTE_REQUEST_开头的元素
				result.add(con.toString());
			}
		}
		return result;
	}
	
}
