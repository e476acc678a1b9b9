/*
 * Builds the NEWS, NOTICE and three theme tables once and starts the server from
 * SolrServiceServer.start once. The tests then drive SolrRemoteService and SolrHttpServiceForGZPG
 * against that server. Its indexes live in static maps that outlast each test: initNews rebuilds
 * only NEWS before every test, while NOTICE and the theme libraries keep what earlier tests left.
 * Expected values follow that server's case-insensitive matching and insertion order.
 */
package com.obvemex.remotesolr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvemex.remotesolr.stub.SolrServiceServer;
import com.sun.net.httpserver.HttpServer;

/**
 * 通过SolrRemoteService与SolrHttpServiceForGZPG调用远程solr服务替身，检验各项功能
 */
public class SolrServiceTest {
	private static HttpServer server = null;
	/**
	 * JUnit creates a new instance per test method, so each test gets a fresh client, but the NEWS
	 * index it uses is shared on the server.
	 */
	private SolrRemoteService news = new SolrRemoteService("NEWS");

	@BeforeClass
	public static void setUp() throws Exception {
		Connection conn = SolrServiceServer.connect(new PropertiesReader().getDataSourceInfo());
		// The first element names the target table, and copyOfRange cuts it off before insert, so
		// the NOTICE row lands only in NOTICE.
		Object[][] newsRows = { { "NEWS", "1", "Solr search engine", "Solr is a search server", "tech", 30 },
				{ "NEWS", "2", "Spring cooking", "search for recipes in spring", "food", 10 },
				{ "NEWS", "3", "Search tips", "how to search the web", "tech", 5 },
				{ "NOTICE", "10", "Library notice", "search the catalog", "news", 1 } };
		// THEME, SUBJECT and TOPIC all get these rows. Theme 100 holds resources 5 and 6, theme
		// 200 holds 7 and 8, and only row 7 lacks Guizhou in its title.
		Object[][] themeRows = { { 1, 100L, 2, 5L, "Guizhou rivers", "east" }, { 1, 100L, 2, 6L, "Guizhou mountains", "west" },
				{ 1, 200L, 2, 7L, "Other theme", "south" }, { 1, 200L, 2, 8L, "Guizhou caves", "east" } };
		for (String table : new String[] { "NEWS", "NOTICE" }) {
			conn.createStatement().execute("drop table if exists " + table);
			conn.createStatement().execute("create table " + table + " (ID varchar(10), TITLE varchar(100), CONTENT varchar(200), CATEGORY varchar(20), HITS int)");
		}
		for (Object[] row : newsRows) {
			insert(conn, "insert into " + row[0] + " values (?, ?, ?, ?, ?)", Arrays.copyOfRange(row, 1, row.length));
		}
		for (String table : new String[] { "THEME", "SUBJECT", "TOPIC" }) {
			conn.createStatement().execute("drop table if exists " + table);
			conn.createStatement().execute("create table " + table + " (themeLibID int, themeID bigint, SYS_RESLIB int, SYS_RESID bigint, TITLE varchar(100), REGION varchar(20))");
			for (Object[] row : themeRows) {
				insert(conn, "insert into " + table + " values (?, ?, ?, ?, ?, ?)", row);
			}
		}
		conn.close();
		server = SolrServiceServer.start();
	}

	private static void insert(Connection conn, String sql, Object[] values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.execute();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Before
	public void initNews() {
		// Clears the NEWS index and reloads all three rows, so deletions made in one test never
		// reach the next.
		news.initIndexLib();
	}

	/** 分页结果中各文档的某字段值 */
	@SuppressWarnings("unchecked")
	private static List<String> values(Map<String, Object> page, String field) {
		List<String> result = new ArrayList<String>();
		for (Map<String, Object> doc : (List<Map<String, Object>>) page.get("list")) {
			result.add(String.valueOf(doc.get(field)));
		}
		return result;
	}

	private List<String> allIDs() {
		return news.complexQueryWithAllResultIDs("*:*", true);
	}

	@Test
	public void initIndexLibCountsRows() {
		assertEquals(3, news.initIndexLib());
		assertEquals(Arrays.asList("1", "2", "3"), allIDs());
		//表不存在时远程服务出错，须抛出异常而非返回null
		try {
			new SolrRemoteService("NO_SUCH_TABLE").initIndexLib();
			fail();
		} catch (RuntimeException e) {
			// The server answers a failed call with status 500 and no body, and the client must
			// surface that as a RuntimeException caused by an IOException.
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void addOrUpdateIndexFromDBByID() {
		news.deleteIndexByID("2");
		// Re-adding ID 2 appends it to the end of the index, which gives the order 1, 3, 2. ID 99
		// matches no row, so it indexes nothing.
		assertEquals(1, news.addOrUpdateIndexFromDBByID("2"));
		assertEquals(0, news.addOrUpdateIndexFromDBByID("99"));
		assertEquals(Arrays.asList("1", "3", "2"), allIDs());
	}

	@Test
	public void deleteByIDAndByIDs() {
		news.deleteIndexByID("1");
		assertEquals(Arrays.asList("2", "3"), allIDs());
		news.deleteIndexByIDs(new String[] { "2", "3" });
		assertEquals(0, allIDs().size());
	}

	@Test
	public void baseQueryPagesAndHighlights() {
		// SEARCH matches all three rows in TITLE or CONTENT, with the space after the comma
		// trimmed, so total is 3. Start 1 with 1 row picks row 2, whose content keeps its own
		// lower-case spelling inside the em tags. Its title lacks the word and stays unchanged.
		// Page copies ignore key case, so "content" finds CONTENT.
		Map<String, Object> page = news.baseQuery("SEARCH", "TITLE, CONTENT", "TITLE", "CONTENT", 1, 1);
		assertEquals(3L, page.get("total"));
		assertEquals(Arrays.asList("<em>search</em> for recipes in spring"), values(page, "content"));
		assertEquals(Arrays.asList("Spring cooking"), values(page, "TITLE"));
	}

	@Test
	public void baseQueryFromAllTables() {
		new SolrRemoteService("NOTICE").initIndexLib();
		Map<String, Object> page = news.baseQueryFromAll(new String[] { "NEWS", "NOTICE" }, "catalog", "CONTENT", "TITLE", "CONTENT", 0, 10);
		assertEquals(Arrays.asList("10"), values(page, "ID"));
	}

	@Test
	public void commonQueryAndGroupQuery() {
		new SolrRemoteService("NOTICE").initIndexLib();
		HashMap<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("CATEGORY", "tech");
		// Rows 1 and 3 are tech, and ascending HITS puts 3 (5 hits) before 1 (30 hits).
		Map<String, Object> page = news.commonQueryFromAll(new String[] { "NEWS", "NOTICE" }, queryMap, "TITLE", "CONTENT", 0, 10, new String[] { "HITS" }, new Boolean[] { true });
		assertEquals(Arrays.asList("3", "1"), values(page, "ID"));
		queryMap.clear();
		queryMap.put("CONTENT", "search");
		// Every NEWS row and the NOTICE row contain search. The server counts them in a sorted
		// map, so the categories print alphabetically.
		Map<String, Long> groups = news.commonGroupQueryFromAll(new String[] { "NEWS", "NOTICE" }, queryMap, "CATEGORY");
		assertEquals("{food=1, news=1, tech=2}", groups.toString());
	}

	@Test
	public void complexQueryWithAllResultIDs() {
		assertEquals(Arrays.asList("2"), news.complexQueryWithAllResultIDs("spring", false));
		// The query splits on " AND ". CATEGORY:tech keeps rows 1 and 3, then solr, searched in
		// every field, keeps only row 1.
		assertEquals(Arrays.asList("1"), news.complexQueryWithAllResultIDs("CATEGORY:tech AND solr", true));
	}

	@Test
	public void complexQueryWithOrderBySortsAndPages() {
		// All three rows match. Descending HITS gives 1 (30), 2 (10), 3 (5), so the page holds the
		// first two while total still counts 3.
		Map<String, Object> page = news.complexQueryWithOrderBy("CONTENT:search", "TITLE", "CONTENT", new String[] { "HITS" }, new boolean[] { false }, 0, 2);
		assertEquals(3L, page.get("total"));
		assertEquals(Arrays.asList("1", "2"), values(page, "ID"));
		//不排序时orderby与flag可为null
		assertEquals(3L, news.complexQueryWithOrderBy("CONTENT:search", "TITLE", "CONTENT", null, null, 0, 2).get("total"));
	}

	@Test
	public void baseQueryByIDs() {
		// The ID list admits all rows, the filter keeps tech rows 1 and 3, and ascending HITS
		// orders them 3 then 1. The result has no paging.
		Map<String, Object> page = news.baseQueryByIDs(Arrays.asList("1", "2", "3"), "CATEGORY:tech", new String[] { "HITS" }, new Boolean[] { true }, "TITLE", "CONTENT");
		assertEquals(Arrays.asList("3", "1"), values(page, "ID"));
	}

	@Test
	public void similarityRecords() {
		// Words are compared case-sensitively. Source {Solr, search, tips} shares 2 of 4 distinct
		// words with row 1, giving 0.5. Row 3's {Search, tips} shares only tips, giving 1/4 =
		// 0.25, which meets the threshold. Row 2 shares nothing.
		List<Map<String, Object>> records = news.getSimilarityRecordsFromIndexLib("Solr search tips", "TITLE", 0.25);
		assertEquals(2, records.size());
		Map<String, Object> first = records.get(0);
		assertEquals("1", first.get(SolrConstantFront.SIM_INFO_ID.toString()));
		assertEquals(0.5, first.get(SolrConstantFront.SIM_INFO_SIMILARITY.toString()));
		assertEquals(Arrays.asList("Solr", "search"), first.get(SolrConstantFront.SIM_INFO_SAME_WORD_LIST.toString()));
		assertEquals(Arrays.asList("tips", "engine"), first.get(SolrConstantFront.SIM_INFO_DIFF_WORD_LIST.toString()));
		assertEquals("3", records.get(1).get(SolrConstantFront.SIM_INFO_ID.toString()));
	}

	@Test
	public void themeLibraryThroughSolrRemoteService() {
		SolrRemoteService theme = new SolrRemoteService("THEME");
		theme.initByCondionForGZPG(1, 100L);
		assertEquals(2L, theme.complexQueryForGZPG("*:*", "TITLE", "REGION", new String[0], new Boolean[0], 0, 10).get("total"));
		theme.addOrUpdateByContionForGZPG(1, 200L, 2, 7L);
		theme.deleteByCondionForGZPG(1, 100L, 2, 5L);
		// After adding resource 7 and removing 5, descending SYS_RESID gives 7 then 6.
		Map<String, Object> page = theme.complexQueryForGZPG("*:*", "TITLE", "REGION", new String[] { "SYS_RESID" }, new Boolean[] { false }, 0, 10);
		assertEquals(Arrays.asList("7", "6"), values(page, "SYS_RESID"));
	}

	@Test
	public void themeLibraryThroughSolrHttpServiceForGZPG() {
		SolrHttpServiceForGZPG subject = new SolrHttpServiceForGZPG("SUBJECT");
		subject.initSolrLibForGZPG(1, 100L);
		subject.addOrUpdateSolrIndexForGZPG(1, 200L, 2, 7L);
		subject.deleteSolrIndexByPKForGZPG(1, 100L, 2, 5L);
		Map<String, Object> page = subject.complexQueryForGZPG("*:*", "TITLE", "REGION", null, null, 0, 10);
		// With no sort fields the order is insertion order: 6 from the initial load, then 7 added
		// later.
		assertEquals(Arrays.asList("6", "7"), values(page, "SYS_RESID"));
	}

	@Test
	public void distinctFieldValues() {
		SolrHttpServiceForGZPG topic = new SolrHttpServiceForGZPG("TOPIC");
		topic.initSolrLibForGZPG(1, 100L);
		topic.initSolrLibForGZPG(1, 200L);
		// TITLE:guizhou keeps resources 5, 6 and 8. Descending REGION gives west, east, east,
		// which is reduced to distinct values in first-seen order.
		assertEquals(Arrays.asList("west", "east"), topic.getDistinctFieldValueForGZPG("TITLE:guizhou", new String[] { "REGION" }, new Boolean[] { false }));
	}
}
