/*
 * Wraps a SolrHttpService built from the given library name and, in the deprecated form, from a
 * data source name as well.
 */
package com.obvemex.remotesolr.service;

public class SolrHttpServiceForCIPG {
	
	private SolrHttpService service = null;
	
	public SolrHttpServiceForCIPG(String solrLibName){
		this.service = new SolrHttpService(solrLibName);
	}
	
	@Deprecated
	public SolrHttpServiceForCIPG(String solrLibName,String dataSourceName){
		this.service = new SolrHttpService(solrLibName, dataSourceName);
	}
}
