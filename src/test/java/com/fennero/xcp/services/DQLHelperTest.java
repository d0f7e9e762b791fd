/*
 * Runs DQLHelper's query, conversion and DQL-text methods against a session into which
 * documents.sql is loaded before each test, and compares the results with plain lists, maps and
 * strings. Because the @Before step opens a new session and reruns the script, each test starts
 * from the same three documents, so the updates in the first test do not reach the others. The
 * first test also captures DQLHelper's log at TRACE to see the DQL that readQuery sends. The
 * expected values come from the script's rows: alpha, beta and gamma with 1, 2 and 3 pages, beta
 * hidden, and alpha keyworded draft and urgent.
 */
package com.fennero.xcp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.documentum.fc.client.DfSession;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfId;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

/** DQLHelper on the documents of src/test/resources/documents.sql: alpha, beta and gamma. */
public class DQLHelperTest {

	/**
	 * The three document ids sort as alpha, beta, gamma, so ORDER BY r_object_id returns the names
	 * in that order.
	 */
	private static final String ALPHA = "0900000180000001";

	private static final String BETA = "0900000180000002";

	private static final String GAMMA = "0900000180000003";

	private IDfSession session;

	@Before
	public void openDocbaseWithDocuments() throws DfException {
		session = new DfSession(null, "dmadmin");
		// The script is read from the classpath, so documents.sql must sit in the test resources.
		DQLHelper.execQueryQuiet(session, "RUNSCRIPT FROM 'classpath:/documents.sql'");
	}

	@Test
	public void queriesOfEachTypeRunAndReadQueryMergesItsHintIntoAnEnableClause() throws Exception {
		StringWriter trace = new StringWriter();
		// Collects DQLHelper's log lines in memory so that the assertion below can read the DQL
		// text that was actually built.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), trace);
		Logger log = Logger.getLogger(DQLHelper.class);
		log.addAppender(appender);
		log.setLevel(Level.TRACE);
		List<?> rows = DQLHelper.toListOfLists(DQLHelper.readQuery(session,
				"SELECT object_name FROM dm_document WHERE r_page_cnt > 1 ORDER BY object_name ENABLE(RETURN_TOP 2)"));
		log.removeAppender(appender);
		// A null level makes the logger inherit its parent's level again, so later tests do not
		// log at TRACE.
		log.setLevel(null);
		// readQuery is expected to fold its SQL_DEF_RESULT_SET 0 hint into the query's own
		// ENABLE(RETURN_TOP 2) rather than add a second ENABLE; the trace is the failure message.
		assertTrue(trace.toString(), trace.toString().contains(" ENABLE(SQL_DEF_RESULT_SET 0, RETURN_TOP 2)"));
		// Only beta (2 pages) and gamma (3 pages) have more than one page.
		assertEquals(List.of(List.of("beta"), List.of("gamma")), rows);

		// Beta is the only hidden document.
		assertEquals(List.of(List.of("beta")), DQLHelper.toListOfLists(DQLHelper.query(session, "SELECT object_name FROM dm_document WHERE a_is_hidden")));
		// Only alpha has exactly one page.
		assertEquals(List.of(List.of("alpha")), DQLHelper.toListOfLists(DQLHelper.cacheQuery(session, "SELECT object_name FROM dm_document WHERE r_page_cnt = 1")));
		// An UPDATE gives one row holding the number of rows changed: alpha (1) and beta (2) are
		// under 3, so 2.
		assertEquals(List.of(List.of(2)), DQLHelper.toListOfLists(DQLHelper.execQuery(session, "UPDATE dm_document SET r_page_cnt = 5 WHERE r_page_cnt < 3")));
		// Renames the two documents that the previous update set to 5 pages, alpha and beta.
		DQLHelper.execQueryQuiet(session, "UPDATE dm_document SET object_name = 'delta' WHERE r_page_cnt = 5");
		// Ordered by id, the two renamed documents come before gamma.
		assertEquals(List.of("delta", "delta", "gamma"), DQLHelper.readQueryAsListOfStrings(session, "SELECT object_name FROM dm_document ORDER BY r_object_id"));
		// A lowercase enable(...) hint must not break the query, and all three names are still
		// expected back.
		assertEquals(List.of("delta", "delta", "gamma"), DQLHelper.readQueryAsListOfStrings(session, "SELECT object_name FROM dm_document ORDER BY r_object_id enable(return_top 2)"));
		// The alias enabled_name contains the letters of ENABLE, yet the query must still return
		// gamma, the only document with three pages.
		assertEquals(List.of("gamma"), DQLHelper.readQueryAsListOfStrings(session, "SELECT object_name AS enabled_name FROM dm_document WHERE r_page_cnt = 3"));
	}

	@Test
	public void resultsAsListsOfValuesAndIds() throws Exception {
		// The id is the first column, so readers that take the first column see ids, not names.
		String query = "SELECT r_object_id, object_name FROM dm_document WHERE r_page_cnt > 1 ORDER BY r_object_id";
		List<IDfId> ids = List.of(new DfId(BETA), new DfId(GAMMA));
		// readQueryAsListOfStrings takes the first selected column, here r_object_id.
		assertEquals(List.of(BETA, GAMMA), DQLHelper.readQueryAsListOfStrings(session, query));
		assertEquals(ids, DQLHelper.readQueryAsListOfIDfIds(session, query));
		assertEquals(ids, DQLHelper.execQueryAsListOfIDfIds(session, query));
		// Expected in the query's own ORDER BY order as well: beta, then gamma.
		assertEquals(ids, DQLHelper.readQueryAsListOfDescendIDfIds(session, query));
		assertEquals(List.of(BETA, GAMMA), DQLHelper.toListOfObjectIds(DQLHelper.readQuery(session, query)));
		// getObjectId gives the first row's id, beta.
		assertEquals(new DfId(BETA), DQLHelper.getObjectId(session, query));
		assertTrue(DQLHelper.doesRecordExists(session, query));
		// No document has more than three pages, so no row comes back.
		assertFalse(DQLHelper.doesRecordExists(session, "SELECT r_object_id FROM dm_document WHERE r_page_cnt > 3"));

		String pages = "SELECT r_page_cnt, object_name FROM dm_document WHERE r_page_cnt > 1 ORDER BY r_page_cnt";
		// With a null attribute the first column is read in its own type, giving integers 2 and 3.
		assertEquals(List.of(2, 3), DQLHelper.readQueryAsListWithAttributeAssist(session, pages, null));
		assertEquals(List.of("2", "3"), DQLHelper.readQueryAsListOfStringsWithAttributeAssist(session, pages));
		// Naming object_name picks the second column instead of the first.
		assertEquals(List.of("beta", "gamma"), DQLHelper.execQueryAsListOfStringsWithAttributeAssist(session, pages, "object_name"));
		// One inner list comes back per attribute named, in the order named.
		assertEquals(List.of(List.of("draft", "final"), List.of("alpha", "beta", "gamma")), DQLHelper.readQueryAsListOfListsOfRepeatingAttributeValues(
				session, "SELECT keywords, object_name FROM dm_document ORDER BY r_object_id", "keywords", "object_name"));
	}

	@Test
	public void resultsAsMapsAndListsJoinRepeatingValues() throws Exception {
		// Excludes beta, leaving alpha and gamma in id order.
		String query = "SELECT r_object_id, keywords FROM dm_document WHERE r_object_id <> '" + BETA + "' ORDER BY r_object_id";
		// Repeating values are joined with commas: alpha's keywords draft and urgent become
		// "draft,urgent".
		List<Map<String, String>> maps = List.of(Map.of("r_object_id", ALPHA, "keywords", "draft,urgent"), Map.of("r_object_id", GAMMA, "keywords", "final"));
		// Each query kind (plain, read, cache, exec) must give the same maps.
		assertEquals(maps, DQLHelper.queryAsListOfMaps(session, query));
		assertEquals(maps, DQLHelper.readQueryAsListOfMaps(session, query));
		assertEquals(maps, DQLHelper.cacheQueryAsListOfMaps(session, query));
		assertEquals(maps, DQLHelper.execQueryAsListOfMaps(session, query));

		// Without properties, each row's values are expected ordered by column name, keywords
		// before r_object_id.
		List<List<String>> sortedKeys = List.of(List.of("draft,urgent", ALPHA), List.of("final", GAMMA));
		assertEquals(sortedKeys, DQLHelper.queryAsListOfLists(session, query));
		assertEquals(sortedKeys, DQLHelper.readQueryAsListOfLists(session, query));
		assertEquals(sortedKeys, DQLHelper.cacheQueryAsListOfLists(session, query));
		assertEquals(sortedKeys, DQLHelper.execQueryAsListOfLists(session, query));
		// The properties choose which columns go into each row's list, and in what order.
		String[] properties = { "r_object_id" };
		List<List<String>> propertiesGiven = List.of(List.of(ALPHA), List.of(GAMMA));
		assertEquals(propertiesGiven, DQLHelper.queryAsListOfLists(session, query, properties));
		assertEquals(propertiesGiven, DQLHelper.readQueryAsListOfLists(session, query, properties));
		assertEquals(propertiesGiven, DQLHelper.cacheQueryAsListOfLists(session, query, properties));
		assertEquals(propertiesGiven, DQLHelper.execQueryAsListOfLists(session, query, properties));
		// An empty result gives null rather than an empty list.
		assertNull(DQLHelper.readQueryAsListOfLists(session, "SELECT r_object_id FROM dm_document WHERE r_page_cnt > 3", properties));

		// Integer repeating values are joined the same way as strings: counts 1 and 2 become
		// "1,2".
		assertEquals(List.of(Map.of("r_object_id", "0800000180000001", "counts", "1,2")),
				DQLHelper.readQueryAsListOfMaps(session, "SELECT r_object_id, counts FROM fennero_case"));

		// Each row's object_name becomes a key mapped to its r_page_cnt, kept as an integer.
		assertEquals(Map.of("alpha", 1, "beta", 2, "gamma", 3),
				DQLHelper.readQueryAsKeyValueMap(session, "SELECT object_name, r_page_cnt FROM dm_document", "object_name", "r_page_cnt"));
	}

	@Test
	public void dqlTextOfColumnsValuesQualificationsAndDates() throws Exception {
		// DISTINCT is skipped, and the first column before the comma is returned.
		assertEquals("object_name", DQLHelper.getFirstColumnInDqlSelectStatement("SELECT DISTINCT object_name, r_object_id FROM dm_document"));
		// An alias takes the place of the column it renames.
		assertEquals("name", DQLHelper.getFirstColumnInDqlSelectStatement("SELECT object_name AS name FROM dm_document"));
		// Wraps the value in single quotes and doubles any single quote inside it.
		assertEquals("'O''Brien'", DQLHelper.escape("O'Brien"));
		// A blank value is kept as it is, not trimmed to nothing.
		assertEquals("' '", DQLHelper.escape(" "));
		assertEquals("\"O''Brien\"", DQLHelper.wrapEscapedQuotes("O'Brien"));
		// Null gives a single space between the double quotes.
		assertEquals("\" \"", DQLHelper.wrapEscapedQuotes(null));
		// An array and a list give the same comma-separated, escaped values.
		assertEquals("'alpha','O''Brien'", DQLHelper.getINClause(new String[] { "alpha", "O'Brien" }));
		assertEquals("'alpha','O''Brien'", DQLHelper.getINClause(List.of("alpha", "O'Brien")));

		// A LinkedHashMap keeps the insertion order, which the exact qualification string below
		// depends on.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("object_name", List.of("alpha", "beta"));
		attributes.put("r_page_cnt", List.of(1));
		attributes.put("i_chronicle_id", List.of(ALPHA));
		// A list of several values becomes IN (...) and a single value becomes =; strings are
		// quoted and numbers are not.
		String qualification = DQLHelper.getQualification("dm_document", attributes);
		assertEquals("dm_document WHERE object_name IN ('alpha','beta') AND r_page_cnt = 1 AND i_chronicle_id = '" + ALPHA + "'", qualification);
		// The built qualification is accepted by getObjectByQualification and finds alpha.
		assertEquals(new DfId(ALPHA), DmObjectHelper.getObjectByQualification(session, qualification).getObjectId());
		// Numbers inside IN stay unquoted too.
		assertEquals("dm_document WHERE r_page_cnt IN (2,3)", DQLHelper.getQualification("dm_document", Map.of("r_page_cnt", List.of(2, 3))));

		// Calendar months count from zero, hence the FEBRUARY constant; the time is in the default
		// time zone.
		Date date = new GregorianCalendar(2026, Calendar.FEBRUARY, 1, 8, 0, 0).getTime();
		// Month/day/year, with the hour not padded with a zero.
		assertEquals("02/01/2026 8:00:00", DQLHelper.formatDateForDqlStatement(date));
		String dateClause = DQLHelper.getDateFunctionClause(date);
		// The clause has a space on each side, so it can be joined straight onto the text around
		// it, as the query below does.
		assertEquals(" DATE('02/01/2026 8:00:00', 'mm/dd/yyyy hh:mi:ss') ", dateClause);
		// Beta and gamma are expected to be created on or after 1 February 2026 at 8:00, and alpha
		// before it.
		assertEquals(List.of("beta", "gamma"), DQLHelper.readQueryAsListOfStrings(session,
				"SELECT object_name FROM dm_document WHERE r_creation_date >=" + dateClause + "ORDER BY object_name"));
	}
}
