/*
 * Seeds an ARTICLE table in the database named by PropertiesReader and starts the local
 * SolrServiceServer over HTTP. It then uses SolrRemoteService to index the table, run a keyword
 * query and look up similar titles. The finally block stops the server even if a call fails.
 */
package com.obvemex.remotesolr.service;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.obvemex.remotesolr.stub.SolrServiceServer;
import com.sun.net.httpserver.HttpServer;

/**
 * 示例：向solr-db-cfg.xml的数据库写入几行文章，启动远程solr服务替身，
 * 通过SolrRemoteService建立索引、关键字查询并查找相似记录
 */
public class SolrRemoteServiceExample {

	public static void main(String[] args) throws Exception {
		Connection conn = SolrServiceServer.connect(new PropertiesReader().getDataSourceInfo());
		conn.createStatement().execute("create table ARTICLE (ID varchar(10), TITLE varchar(100), CONTENT varchar(200))");
		PreparedStatement ps = conn.prepareStatement("insert into ARTICLE values (?, ?, ?)");
		String[][] rows = { { "1", "Remote index service", "The client posts each call to the remote index" },
				{ "2", "Index rebuild", "Rebuild the index of a table from the database" },
				{ "3", "Weekly menu", "Rice and fish on Monday" } };
		for (String[] row : rows) {
			ps.setString(1, row[0]);
			ps.setString(2, row[1]);
			ps.setString(3, row[2]);
			ps.execute();
		}
		// The connection is closed before the server starts, because the server opens its own
		// connections when it indexes.
		conn.close();

		HttpServer server = SolrServiceServer.start();
		try {
			SolrRemoteService service = new SolrRemoteService("ARTICLE");
			System.out.println("索引记录数: " + service.initIndexLib());
			System.out.println("查询\"index\": " + service.baseQuery("index", "TITLE,CONTENT", "TITLE", "CONTENT", 0, 10));
			// With that server's case-sensitive word match, row 1 shares Remote and index out of
			// four distinct words, giving 0.5. Row 2 shares only rebuild, since Index differs in
			// case, giving 0.25. Both pass 0.2.
			System.out.println("相似记录: " + service.getSimilarityRecordsFromIndexLib("Remote index rebuild", "TITLE", 0.2));
		} finally {
			server.stop(0);
		}
	}
}
