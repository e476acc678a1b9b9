/*
 * Exposes typed calls for the GZPG library on top of SolrHttpService, each forwarding a remote
 * method name and its arguments to execute and casting the returned object. Composite keys are
 * sent either as a map of named parts or as one hyphen-joined string, depending on the remote
 * method.
 */
package com.obvemex.remotesolr.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolrHttpServiceForGZPG {
	
	private SolrHttpService service = null;
	
	public SolrHttpServiceForGZPG(String solrLibName){
		this.service = new SolrHttpService(solrLibName);
	}
	
	@Deprecated
	public SolrHttpServiceForGZPG(String solrLibName,String dataSourceName){
		this.service = new SolrHttpService(solrLibName, dataSourceName);
	}
	
	public void getAllIndexes(Integer id){
		// The remote result is discarded; only failures surface, as a RuntimeException from
		// execute.
		service.execute("getAllIndexes", id);
	}
	
	public void updateDistinctCatInfoMap(){
		service.execute("updateDistinctCatInfoMap");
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
		// Null sort arrays become empty arrays because execute reads each argument's class and
		// would throw on null.
		if(orderby == null){orderby = new String[0];}
		if(flag == null){flag = new Boolean[0];}
		return (Map<String, Object>)service.execute("complexQueryForGZPG", queryStr,titleField,contentField,orderby,flag,start,rows);
	}
	
	/**
	 * 贵州专题库的add或update方法
	 * @param themeLibID   主键1
	 * @param themeID 主键2
	 * @param resLibID 	主键3
	 * @param resID 	主键4
	 */
	public void addOrUpdateSolrIndexForGZPG(Integer themeLibID,Long themeID,Integer resLibID,Long resID){
		// The four parts travel as one map argument; resLibID and resID are stored under
		// SYS_RESLIB and SYS_RESID rather than under their parameter names.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("themeLibID", themeLibID);
		map.put("themeID", themeID);
		map.put("SYS_RESLIB", resLibID);
		map.put("SYS_RESID", resID);
		service.execute("addOrUpdateSolrIndex", map);
	}
	
	/**
	 * 贵州专题库的delete方法
	 * @param themeLibID    主键1
	 * @param themeID 主键2
	 * @param resLibID 	主键3
	 * @param resID 	主键4
	 */
	public void deleteSolrIndexByPKForGZPG(Integer themeLibID,Long themeID,Integer resLibID,Long resID){
		// String concatenation builds the id, so 1, 2, 3, 4 gives 1-2-3-4; a null part appears as
		// the text null.
		String id = themeLibID+"-"+ themeID+"-"+resLibID+"-"+resID;
		service.execute("deleteSolrIndexByPK", id);
	}
	
	/**
	 * 贵州专题库的solr库初始化
	 * @param themeLibID SOLR索引库名 
	 * @param themeID 库ID
	 */
	public void initSolrLibForGZPG(Integer themeLibID,Long themeID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("themeLibID", themeLibID);
		map.put("themeID", themeID);
		service.execute("initSolrLib",map);
	}
	
	/**
	 * 获取字段的去重值
	 * @param filterCondition 过滤条件
	 * @param orderby
	 * @param flag
	 * @return
	 */
	public List<String> getDistinctFieldValueForGZPG(String filterCondition,String[] orderby,Boolean[] flag) {
		// Same null-array replacement as in complexQueryForGZPG.
		if(orderby == null){orderby = new String[0];}
		if(flag == null){flag = new Boolean[0];}
		return (List<String>)service.execute("getDistinctFieldValueForGZPG",filterCondition, orderby, flag);
	}
}
