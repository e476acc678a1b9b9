/*
 * Parses the solr-db-cfg.xml classpath resource with dom4j when constructed and answers lookups
 * against that tree: the data source connection settings as a map, the data source name attribute,
 * and the remote Solr base address. Every lookup uses an absolute path under /solr, so the
 * document's root element must be solr. Nothing is shared between instances, so each new reader
 * parses the file again.
 */
package com.obvemex.remotesolr.service;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PropertiesReader {
	private Element root = null;//根节点

	public PropertiesReader() {
		try {
			SAXReader reader = new SAXReader();
			URL xmlURL = SolrRemoteService.class.getClassLoader().getResource(
					SolrConstantFront.DEFAULT_SOLR_PROP_FILE_NAME.toString());
			// A parse failure is rethrown as an unchecked exception naming the file, so
			// construction either leaves a usable root or fails.
			root = reader.read(xmlURL).getRootElement();
		} catch (DocumentException e) {
			throw new RuntimeException("读取" + SolrConstantFront.DEFAULT_SOLR_PROP_FILE_NAME + "失败", e);
		}
	}

	/**
	 * 获取远程请求solr库时所需datasource的info
	 * 
	 * @return
	 */
	public Map<String, String> getDataSourceInfo() {
		Map<String, String> result = new HashMap<String, String>();
		// Each value is the element text with surrounding whitespace trimmed; a missing element
		// makes selectSingleNode return null and the chained getTextTrim throw
		// NullPointerException.
		String driverClassName = ((Element) root.selectSingleNode(
				"/solr/datasource/driverClassName")).getTextTrim();
		String url = ((Element) root.selectSingleNode("/solr/datasource/url"))
				.getTextTrim();
		String username = ((Element) root
				.selectSingleNode("/solr/datasource/username")).getTextTrim();
		String password = ((Element) root
				.selectSingleNode("/solr/datasource/password")).getTextTrim();
		// The map keys are the enum constants' stored strings, not their constant names.
		result.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_DRIVERCLASSNAME.toString(), driverClassName);
		result.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_URL.toString(), url);
		result.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_USERNAME.toString(), username);
		result.put(SolrConstantFront.REQUIRED_REMOTE_REQUEST_DATASOURCE_INFO_PASSWORD.toString(), password);
		return result;
	}

	/**
	 * 获取DataSource名字
	 * 
	 * @return
	 */
	public String getDataSourceName() {
		// Returns null when the datasource element has no name attribute.
		return ((Element) root.selectSingleNode("/solr/datasource"))
				.attributeValue("name");
	}

	/**
	 * 获取solr远程请求地址
	 * 
	 * @return
	 */
	public String getSolrURL() {
		return ((Element) root.selectSingleNode("/solr/remoteIndexLibURL"))
				.getTextTrim();
	}
}
