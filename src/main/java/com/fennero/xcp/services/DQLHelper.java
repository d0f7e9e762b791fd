/*
 * Runs DQL statements against a Documentum session and either hands back the raw IDfCollection or
 * copies its rows into plain Java lists, maps and ids; it also builds DQL text fragments such as
 * quoted literals, IN lists, DATE() calls and WHERE qualifications. Every query goes through
 * doQuery, which receives a query-type code from the wrappers query, readQuery, cacheQuery and
 * execQuery, and readQuery also rewrites SELECT statements to carry a SQL_DEF_RESULT_SET hint.
 * Methods that run a query and return lists, maps or ids read the collection with next() and close
 * it through cleanup in a finally block, so callers get detached data. The map readers feed
 * toListOfMaps, whose rows the toListOfLists overloads reshape into positional rows. The class
 * keeps no state besides the static logger.
 */
package com.fennero.xcp.services;

import com.documentum.com.DfClientX;
import com.documentum.com.IDfClientX;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.impl.util.StringUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class DQLHelper {

    /**
     * Shared by all methods for the slow-query warning, trace output and the logging of
     * DfExceptions before they are rethrown.
     */
    private static Logger log = Logger.getLogger(DQLHelper.class);

    /**
     * Java-side SimpleDateFormat pattern used by formatDateForDqlStatement; H gives a 24-hour hour
     * without a leading zero.
     */
    public static final String CONVERT_DATE_TO_DQL_FRIENDLY_DATE_PATTERN = "MM/dd/yyyy H:mm:ss";

    /**
     * Already wrapped in single quotes, so getDateFunctionClause can append it directly as the
     * second DATE() argument.
     */
    public static final String DEFAULT_DQL_DATE_PATTERN = "'mm/dd/yyyy hh:mi:ss'";

    /**
     * Delimiter used between values in IN lists, in joined repeating values and when locating the
     * first column of a select list.
     */
    public static final String COMMA = ",";

    /**
     * Prefix and suffix placed around each escaped value in IN lists.
     */
    public static final String SINGLE_QUOTE = "'";

    /**
     * Always-true predicate text.
     */
    public static final String DUMMY_CONDITION = "1 = 1";

    public static final String EQUAL_TO = "=";

    /**
     * Captures the text inside the first ENABLE(...) hint, case-insensitively and with optional
     * whitespace before the parenthesis; group 1 stops at the first ')', so a nested parenthesis
     * would end the match early.
     */
    private static final Pattern ENABLE_HINTS = Pattern.compile("\\bENABLE\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Runs the statement unchanged with query-type code 1; the returned collection is open and the
     * caller must pass it to cleanup.
     */
    public static IDfCollection query(IDfSession dfSession, String query) throws DfException {
        return doQuery(dfSession, query, 1);
    }

    /**
     * Rewrites only the hint text, then runs with type code 0; the caller owns the returned
     * collection and must close it.
     */
    public static IDfCollection readQuery(IDfSession dfSession, String query) throws DfException {
        // SELECT statements get the SQL_DEF_RESULT_SET hint, merged into any existing ENABLE(...) hints
        if (StringUtils.containsIgnoreCase(query, "SELECT")) {
            Matcher hints = ENABLE_HINTS.matcher(query);
            if (hints.find()) {
                // If the statement already names SQL_DEF_RESULT_SET anywhere, it is left untouched
                // so the hint is not added twice.
                if (!StringUtils.containsIgnoreCase(query, "SQL_DEF_RESULT_SET")) {
                    // Everything from the start of the matched ENABLE onwards is replaced: "SELECT
                    // r_object_id FROM dm_document ENABLE(RETURN_TOP 10)" becomes "SELECT
                    // r_object_id FROM dm_document  ENABLE(SQL_DEF_RESULT_SET 0, RETURN_TOP 10)",
                    // and any text after the closing parenthesis is not carried over.
                    String tmpQuery = query.substring(0, hints.start());
                    query = tmpQuery + " ENABLE(SQL_DEF_RESULT_SET 0, " + hints.group(1) + ")";
                }
            } else {
                // Without any hint, " ENABLE(SQL_DEF_RESULT_SET 0)" is appended to the end, so the
                // statement must not already end in a clause that cannot be followed by a hint.
                query = query + " ENABLE(SQL_DEF_RESULT_SET 0)";
            }
        }
        return doQuery(dfSession, query, 0);
    }

    /**
     * Runs unchanged with type code 2; the caller must close the returned collection.
     */
    public static IDfCollection cacheQuery(IDfSession dfSession, String query) throws DfException {
        return doQuery(dfSession, query, 2);
    }

    /**
     * Runs unchanged with type code 3 with no hint rewriting; the caller must close the returned
     * collection.
     */
    public static IDfCollection execQuery(IDfSession dfSession, String query) throws DfException {
        return doQuery(dfSession, query, 3);
    }
    
    /**
     * For statements whose result rows are not needed: the collection is closed at once, but a
     * DfException from the execute call still propagates.
     */
    public static void execQueryQuiet(IDfSession dfSession, String query) throws DfException {
        IDfCollection coll = doQuery(dfSession, query, 3);
        DQLHelper.cleanup(coll);
    }

    /**
     * Single execution point for every query here; it validates arguments, runs the DQL with the
     * given type code and warns when the execute call is slow.
     */
    protected static IDfCollection doQuery(IDfSession dfSession, String query, int queryType) throws DfException {
        // Spring Assert throws IllegalArgumentException here, before any server call, for a blank
        // query or a null session.
        Assert.hasText(query, "'query' parameter must not be null or empty");
        Assert.notNull(dfSession, "DfSession cannot be null");

        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format("EXECUTE QUERY = ''{0}''", query));
        }

        // A fresh client and query object are built on every call, so no query object is shared
        // between calls or threads.
        IDfClientX clientx = new DfClientX();
        IDfQuery queryObj = clientx.getQuery();
        queryObj.setDQL(query);

        // Only the execute call is timed; rows read later through next() are not included.
        long startTime = System.currentTimeMillis();
        IDfCollection coll = queryObj.execute(dfSession, queryType);
        long endTime = System.currentTimeMillis();

        // The report is logged only when execution takes strictly more than 2000 ms; exactly 2000
        // ms stays silent.
        if ((endTime - startTime) > 2000) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n\n\n");
            builder.append(StringUtils.center("     DQL EXECUTION REPORT     ", 150, "#")).append("\n\n");
            builder.append("\n\n");
            builder.append(StringUtils.rightPad("DQL = ", 30, " "));
            // rightPad never shortens its input, so a query longer than 120 characters appears in
            // full.
            builder.append(StringUtils.rightPad(query, 120, " "));
            builder.append("\n\n");
            builder.append(StringUtils.rightPad("Execution time(ms) = ", 30, " "));
            builder.append(StringUtils.rightPad(String.valueOf(endTime - startTime), 120, " "));
            builder.append("\n\n");
            builder.append(StringUtils.center("     END     ", 150, "¤"));
            builder.append("\n\n");
            log.warn(builder.toString());
        }

        return coll;
    }

    /**
     * Returns one string per row from the named column, defaulting to the first selected column;
     * the collection is closed whether reading succeeds or fails.
     */
    public static List<String> readQueryAsListOfStrings(IDfSession dfSession, String query, String selectAttribute) throws DfException {
        List<String> listOfStrings = new ArrayList<String>();
        IDfCollection coll = null;

        // The default column is derived from the query text as passed in, before readQuery appends
        // its hint.
        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = DQLHelper.readQuery(dfSession, query);

            String selectAttributeValue = null;

            // One entry per row, so duplicate values are kept and the list order follows the row
            // order.
            while (coll.next()) {
                selectAttributeValue = coll.getString(selectAttribute);
                listOfStrings.add(selectAttributeValue);
            }

            return listOfStrings;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }
    
    /**
     * Builds one list per requested repeating attribute, in argument order, holding the first
     * value of that attribute from each row; empty or null first values are dropped, and with no
     * attribute names it returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<List<? extends Object>> readQueryAsListOfListsOfRepeatingAttributeValues(IDfSession dfSession,
    		String query, String... repeatingAttributes) throws DfException {
    	
    	ArrayList<List<? extends Object>> returnList = new ArrayList<List<? extends Object>>();
    	ArrayList<String> repAttrList = null;
    	
    	IDfCollection coll = null;
		
		// Position in returnList matches the position of the name in repeatingAttributes, which is
		// why it resets to 0 for every row.
		int counter=0;
		String valueHolder = null;
        // Lists are created up front so every requested attribute has a list even when the query
        // returns no rows.
        for(int k=0;k<repeatingAttributes.length;k++){
        	returnList.add(new ArrayList<Object>());
        }

        try {
            coll = DQLHelper.readQuery(dfSession, query);

            while (coll.next()) {
            	counter=0;
				for (String attrName : repeatingAttributes) {
					repAttrList = (ArrayList<String>) returnList.get(counter);
					// Only index 0 of each repeating attribute is read; later values in the same
					// row are ignored.
					valueHolder = coll.getRepeatingString(attrName, 0);
					// Because empty values are skipped, lists can differ in length: if row 1 has
					// a=x, b=empty and row 2 has a=y, b=z, the result is [[x, y], [z]], so entries
					// do not line up by row.
					if(!StringUtil.isEmptyOrNull(valueHolder))
					repAttrList.add(valueHolder);
					counter++;
				}
            }
            
            return returnList;
            
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }
    
    /**
     * Same as the three-argument form with the column taken from the first select-list entry.
     */
    public static List<String> readQueryAsListOfStrings(IDfSession dfSession, String query) throws DfException {
        return readQueryAsListOfStrings(dfSession,query,null);
    }

    /**
     * Collects every element of the list DmObjectHelper.getAttribute returns for the chosen column
     * in each row into one flat list, so a multi-valued column contributes all its returned
     * values.
     */
    @SuppressWarnings("unchecked")
    public static List<? extends Object> readQueryAsListWithAttributeAssist(IDfSession dfSession, String query, String selectAttribute) throws Exception {
        List<? extends Object> listOfValues = new ArrayList<Object>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = DQLHelper.readQuery(dfSession, query);

            Object selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = DmObjectHelper.getAttribute(coll, selectAttribute);
                ((Collection<Object>) listOfValues).addAll((Collection<Object>) selectAttributeValue);
            }

            return listOfValues;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Like readQueryAsListOfStrings, but each row's value comes from DmObjectHelper.getAttribute
     * and only its first element is kept, converted with toString().
     */
    public static List<String> readQueryAsListOfStringsWithAttributeAssist(IDfSession dfSession, String query, String selectAttribute) throws Exception {
        List<String> listOfStrings = new ArrayList<String>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = DQLHelper.readQuery(dfSession, query);

            String selectAttributeValue = null;

            while (coll.next()) {
                // An empty list for a row makes get(0) throw IndexOutOfBoundsException, which is
                // not a DfException, so it escapes without the error log though the collection is
                // still closed.
                selectAttributeValue = DmObjectHelper.getAttribute(coll, selectAttribute).get(0).toString();
                listOfStrings.add(selectAttributeValue);
            }

            return listOfStrings;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Uses the first selected column as the attribute.
     */
    public static List<String> readQueryAsListOfStringsWithAttributeAssist(IDfSession dfSession, String query) throws Exception {
        return readQueryAsListOfStringsWithAttributeAssist(dfSession, query, null);
    }

    /**
     * Returns the chosen column of each row as an IDfId; the default column comes from the select
     * list as in the string readers.
     */
    public static List<IDfId> readQueryAsListOfIDfIds(IDfSession dfSession, String query, String selectAttribute) throws DfException {
        List<IDfId> listOfIDfIds = new ArrayList<IDfId>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = readQuery(dfSession, query);

            IDfId selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = coll.getId(selectAttribute);
                listOfIDfIds.add(selectAttributeValue);
            }

            return listOfIDfIds;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Always reads r_object_id, so the query must select that column under that name.
     */
    public static List<IDfId> readQueryAsListOfDescendIDfIds(IDfSession dfSession, String query) throws DfException {

        List<IDfId> listOfIDfIds = new ArrayList<IDfId>();
        IDfCollection coll = null;

        try {
            // Calls doQuery directly with the same type code readQuery uses, so unlike readQuery
            // no SQL_DEF_RESULT_SET hint is added.
            coll = doQuery(dfSession, query, 0);

            IDfId selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = coll.getId("r_object_id");
                listOfIDfIds.add(selectAttributeValue);
            }

            return listOfIDfIds;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Uses the first selected column for the ids.
     */
    public static List<IDfId> readQueryAsListOfIDfIds(IDfSession dfSession, String query) throws DfException {
        return readQueryAsListOfIDfIds(dfSession, query, null);
    }

    /**
     * Same column-reading logic as readQueryAsListOfStrings, but runs through execQuery, so the
     * statement is sent without hint rewriting.
     */
    public static List<String> execQueryAsListOfStrings(IDfSession dfSession, String query, String selectAttribute) throws DfException {
        List<String> listOfStrings = new ArrayList<String>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = DQLHelper.execQuery(dfSession, query);

            String selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = coll.getString(selectAttribute);
                listOfStrings.add(selectAttributeValue);
            }

            return listOfStrings;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Uses the first selected column.
     */
    public static List<String> execQueryAsListOfStrings(IDfSession dfSession, String query) throws DfException {
        return execQueryAsListOfStrings(dfSession, query, null);
    }

    /**
     * Id-returning counterpart run through execQuery; the default column is the first select-list
     * entry.
     */
    public static List<IDfId> execQueryAsListOfIDfIds(IDfSession dfSession, String query, String selectAttribute) throws DfException {
        List<IDfId> listOfIDfIds = new ArrayList<IDfId>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = execQuery(dfSession, query);

            IDfId selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = coll.getId(selectAttribute);
                listOfIDfIds.add(selectAttributeValue);
            }

            return listOfIDfIds;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Uses the first selected column for the ids.
     */
    public static List<IDfId> execQueryAsListOfIDfIds(IDfSession dfSession, String query) throws DfException {
        return execQueryAsListOfIDfIds(dfSession, query, null);
    }

    /**
     * Exec-typed counterpart of readQueryAsListOfStringsWithAttributeAssist; only the first
     * returned value of each row is kept, and an empty value list throws.
     */
    public static List<String> execQueryAsListOfStringsWithAttributeAssist(IDfSession dfSession, String query, String selectAttribute) throws Exception {
        List<String> listOfStrings = new ArrayList<String>();
        IDfCollection coll = null;

        if (!org.springframework.util.StringUtils.hasText(selectAttribute)) {
            selectAttribute = getFirstColumnInDqlSelectStatement(query);
        }

        try {
            coll = DQLHelper.execQuery(dfSession, query);

            String selectAttributeValue = null;

            while (coll.next()) {
                selectAttributeValue = DmObjectHelper.getAttribute(coll, selectAttribute).get(0).toString();
                listOfStrings.add(selectAttributeValue);
            }

            return listOfStrings;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

    /**
     * Uses the first selected column.
     */
    public static List<String> execQueryAsListOfStringsWithAttributeAssist(IDfSession dfSession, String query) throws Exception {
        return execQueryAsListOfStringsWithAttributeAssist(dfSession, query, null);
    }

    /**
     * Runs the query with type code 1 and copies every row into a map keyed by column name; the
     * collection is closed before returning.
     */
    public static List<Map<String, ? extends Object>> queryAsListOfMaps(IDfSession dfSession, String query) throws Exception {

        List<Map<String, ? extends Object>> listOfMaps = null;

        IDfCollection coll = null;

        try {
            coll = DQLHelper.query(dfSession, query);
            listOfMaps = toListOfMaps(coll);
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }

        return listOfMaps;
    }

    /**
     * Same row-to-map copy, run through readQuery, so SELECT statements get the result-set hint.
     */
    public static List<Map<String, ? extends Object>> readQueryAsListOfMaps(IDfSession dfSession, String query) throws Exception {

        List<Map<String, ? extends Object>> listOfMaps = null;

        IDfCollection coll = null;

        try {
            coll = DQLHelper.readQuery(dfSession, query);
            listOfMaps = toListOfMaps(coll);
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }

        return listOfMaps;
    }

    /**
     * Same row-to-map copy, run through cacheQuery with type code 2.
     */
    public static List<Map<String, ? extends Object>> cacheQueryAsListOfMaps(IDfSession dfSession, String query) throws Exception {

        List<Map<String, ? extends Object>> listOfMaps = null;

        IDfCollection coll = null;

        try {
            coll = DQLHelper.cacheQuery(dfSession, query);
            listOfMaps = toListOfMaps(coll);
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }

        return listOfMaps;
    }

    /**
     * Same row-to-map copy, run through execQuery with type code 3.
     */
    public static List<Map<String, ? extends Object>> execQueryAsListOfMaps(IDfSession dfSession, String query) throws Exception {

        List<Map<String, ? extends Object>> listOfMaps = null;

        IDfCollection coll = null;

        try {
            coll = DQLHelper.execQuery(dfSession, query);
            listOfMaps = toListOfMaps(coll);

            // Traces the whole converted result, which can be large for big result sets.
            if (log.isTraceEnabled()) {
                log.trace(MessageFormat.format("listOfMaps={0}", listOfMaps));
            }
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }

        return listOfMaps;
    }

    /**
     * Rows become positional lists whose columns are in sorted column-name order; see
     * toListOfLists for the null return on no rows.
     */
    public static List queryAsListOfLists(IDfSession dfSession, String query) throws Exception {
        return toListOfLists(queryAsListOfMaps(dfSession, query));
    }

    public static List readQueryAsListOfLists(IDfSession dfSession, String query) throws Exception {
        return toListOfLists(readQueryAsListOfMaps(dfSession, query));
    }

    public static List cacheQueryAsListOfLists(IDfSession dfSession, String query) throws Exception {
        return toListOfLists(cacheQueryAsListOfMaps(dfSession, query));
    }

    public static List execQueryAsListOfLists(IDfSession dfSession, String query) throws Exception {
        return toListOfLists(execQueryAsListOfMaps(dfSession, query));
    }

    /**
     * Each row list follows the order of propertiesToCopy; names absent from a row yield null at
     * that position.
     */
    public static List queryAsListOfLists(IDfSession dfSession, String query, String[] propertiesToCopy) throws Exception {
        return toListOfLists(queryAsListOfMaps(dfSession, query), propertiesToCopy);
    }

    public static List readQueryAsListOfLists(IDfSession dfSession, String query, String[] propertiesToCopy) throws Exception {
        return toListOfLists(readQueryAsListOfMaps(dfSession, query), propertiesToCopy);
    }

    public static List cacheQueryAsListOfLists(IDfSession dfSession, String query, String[] propertiesToCopy) throws Exception {
        return toListOfLists(cacheQueryAsListOfMaps(dfSession, query), propertiesToCopy);
    }

    public static List execQueryAsListOfLists(IDfSession dfSession, String query, String[] propertiesToCopy) throws Exception {
        return toListOfLists(execQueryAsListOfMaps(dfSession, query), propertiesToCopy);
    }

	/**
	 * Extracts the first column name from a SELECT statement by text slicing, dropping any
	 * DISTINCT and keeping an AS alias; for "select distinct r_object_id, object_name from
	 * dm_document" the select part is cut before FROM, the first comma sits at index 27,
	 * characters 7 to 27 of the original text give "distinct r_object_id", and removing "distinct
	 * " leaves "r_object_id"; blank input returns null.
	 */
	public static String getFirstColumnInDqlSelectStatement(String query) {

        String firstColumnInDqlSelectStatement = null;

        if (org.springframework.util.StringUtils.hasText(query)) {

            query = org.springframework.util.StringUtils.trimWhitespace(query);

            String upperCaseQuery = StringUtils.upperCase(query);

            // FROM is found in the upper-cased copy but slices are taken from the original text,
            // so the returned name keeps its original case; the two strings have the same length,
            // which keeps the indexes valid.
            String selectStatement = StringUtils.substring(upperCaseQuery, 0, StringUtils.indexOf(upperCaseQuery, "FROM"));

            selectStatement = StringUtils.trim(selectStatement);

            // Without a comma the first column runs to the end of the select part.
            int substringLength = (StringUtils.indexOf(selectStatement, COMMA) < 0) ? selectStatement.length() : StringUtils.indexOf(selectStatement, COMMA);

            // Assumes the statement starts with the seven characters "SELECT " after trimming;
            // those are skipped by position, not by matching.
            firstColumnInDqlSelectStatement = StringUtils.substring(query, "SELECT ".length(), substringLength);

            int asIndx = StringUtils.indexOf(StringUtils.upperCase(firstColumnInDqlSelectStatement), " AS ");

            // With "r_object_id AS id" the alias "id" is returned, since collections expose
            // columns under their aliases.
            if (asIndx > -1) {
                firstColumnInDqlSelectStatement = StringUtils.substring(firstColumnInDqlSelectStatement, asIndx + 4);
            }

            int distIndx = StringUtils.indexOf(StringUtils.upperCase(firstColumnInDqlSelectStatement), "DISTINCT ");

            // 9 is the length of "DISTINCT ".
            if (distIndx > -1) {
                firstColumnInDqlSelectStatement = StringUtils.substring(firstColumnInDqlSelectStatement, distIndx + 9);
            }

            firstColumnInDqlSelectStatement = org.springframework.util.StringUtils.trimWhitespace(firstColumnInDqlSelectStatement);
        }

        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format("First column in dql select statement=''{0}''", firstColumnInDqlSelectStatement));
        }

        return firstColumnInDqlSelectStatement;
    }

    /**
     * Copies each remaining row of the collection into a HashMap keyed by attribute name, without
     * closing the collection; the caller keeps ownership.
     */
    public static List<Map<String, ? extends Object>> toListOfMaps(IDfCollection coll) throws Exception {

        Assert.notNull(coll, "IDfCollection cannot be null");

        List<Map<String, ? extends Object>> collList = new ArrayList<Map<String, ? extends Object>>();

        while (coll.next()) {
            // Attribute names are read per row, and HashMap gives no key order, which is why
            // toListOfLists sorts the keys.
            Enumeration<IDfAttr> columns = coll.enumAttrs();
            Map<String, Object> columnsMap = new HashMap<String, Object>();

            while (columns.hasMoreElements()) {
                IDfAttr attr = columns.nextElement();
                @SuppressWarnings("rawtypes")
				List attrList = DmObjectHelper.getAttribute(coll, attr.getName());

                // Several values are joined with bare commas, so a repeating keywords value of a
                // and b is stored as the string "a,b".
                if (attrList.size() > 1) {
                    Iterator<Object> it = attrList.iterator();
                    StringBuilder repAttrVal = new StringBuilder();

                    while (it.hasNext()) {
                        repAttrVal.append(it.next());

                        if (it.hasNext()) {
                            repAttrVal.append(",");
                        }
                    }

                    columnsMap.put(attr.getName(), repAttrVal.toString());
                } else if (attrList.size() < 1) {
                    // An empty value list is accepted only for repeating attributes, which map to
                    // an empty string; for a single-valued attribute it raises a RuntimeException
                    // naming the attribute.
                    if (!coll.isAttrRepeating(attr.getName())) {
                        throw new RuntimeException(new StringBuilder("MSG_ATTRIBUTE_NOT_FOUND_IN_COLLECTION").append(attr.getName()).toString());
                    } else {
                        columnsMap.put(attr.getName(), new String());
                    }
                } else {
                    // A single value is stored as returned, without conversion to a string.
                    columnsMap.put(attr.getName(), attrList.get(0));
                }
            }

            collList.add(columnsMap);
        }

        return collList;
    }

    /**
     * Converts the rows of an open collection without closing it; columns come out in sorted name
     * order.
     */
    public static List<List<? extends Object>> toListOfLists(IDfCollection coll) throws Exception {
        Assert.notNull(coll, "IDfCollection cannot be null");
        return toListOfLists(toListOfMaps(coll));
    }

    /**
     * Converts the rows of an open collection into lists ordered by propertiesToCopy, without
     * closing the collection.
     */
    public static List<List<? extends Object>> toListOfLists(IDfCollection coll, String[] propertiesToCopy) throws Exception {
        Assert.notNull(coll, "IDfCollection cannot be null");
        Assert.notEmpty(propertiesToCopy, "propertiesToCopy cannot be null or empty");
        return toListOfLists(toListOfMaps(coll), propertiesToCopy);
    }

    /**
     * Takes the key set of the first Map in the list, sorts it, and uses it as the column order
     * for every row.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<List<? extends Object>> toListOfLists(List listOfMaps) {

        Assert.notNull(listOfMaps, "listOfMaps cannot be null");

        // Elements that are not Maps are skipped when looking for the column names.
        for (int i = 0; i < (listOfMaps.size()); i++) {
            if (listOfMaps.get(i) instanceof Map) {
                // Keys are sorted in natural String order, so upper-case names come before
                // lower-case ones; if that first map has no keys, the empty array fails the
                // assertion in the two-argument overload.
                String[] keys = (String[]) ((Map) listOfMaps.get(i)).keySet().toArray(new String[] {});
                Arrays.sort(keys);
                return toListOfLists(listOfMaps, keys);
            }
        }

        // A list with no Map elements, including an empty list, yields null rather than an empty
        // list.
        return null;
    }

    /**
     * Turns each Map in the list into a row list with one entry per name in propertiesToCopy, in
     * that order.
     */
    public static List<List<? extends Object>> toListOfLists(List listOfMaps, String[] propertiesToCopy) {

        Assert.notNull(listOfMaps, "listOfMaps cannot be null");
        Assert.notEmpty(propertiesToCopy, "propertiesToCopy cannot be null or empty");

        List<List<? extends Object>> listOfLists = new ArrayList<List<? extends Object>>();

        for (Iterator<Map<String,? extends Object>> it = listOfMaps.iterator(); it.hasNext();) {

            Object o = it.next();

            // Non-Map elements are silently dropped, so the output can have fewer rows than the
            // input.
            if (o instanceof Map) {

                Map<String, Object> rowMap = (Map<String, Object>) o;
                List<Object> rowList = new ArrayList<Object>();

                for (int i = 0; i < propertiesToCopy.length; i++) {
                    // A missing key yields null at that position.
                    rowList.add(rowMap.get(propertiesToCopy[i]));
                }

                listOfLists.add(rowList);
            }
        }

        // Callers receive null, not an empty list, when no rows were produced.
        if (listOfLists.size() > 0) {
            return listOfLists;
        } else {
            return null;
        }
    }

    /**
     * Closes a collection unless it is null or getState() reports 2; a DfException from closing is
     * logged, not thrown, so this can run from finally blocks without hiding the original
     * exception.
     */
    public static void cleanup(IDfCollection coll) {

        try {

            if ((coll != null) && (coll.getState() != 2)) {
                coll.close();
            }
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
        }
    }

    /**
     * Returns null for a null date; a new SimpleDateFormat is made per call because instances are
     * not thread-safe.
     */
    public static String formatDateForDqlStatement(Date date) {

        String dqlDate = null;

        if (date != null) {
            // The month and day come out as two digits each; the hour has no leading zero, so
            // 9:07:03 in the morning prints as "9:07:03".
            SimpleDateFormat sdf = new SimpleDateFormat(CONVERT_DATE_TO_DQL_FRIENDLY_DATE_PATTERN);
            dqlDate = sdf.format(date);
        }

        return dqlDate;
    }

    /**
     * Wraps a date in a DQL DATE() call with surrounding spaces, or returns null for a null date.
     */
    public static String getDateFunctionClause(Date date) {

        String dateFunction = null;

        String cleanDate = formatDateForDqlStatement(date);

        if (org.springframework.util.StringUtils.hasText(cleanDate)) {

            StringBuilder dql = new StringBuilder();
            // Output has the form " DATE('<date text>', 'mm/dd/yyyy hh:mi:ss') "; escape supplies
            // the quotes around the formatted date.
            dql.append(" DATE(").append(escape(cleanDate)).append(", ").append(DEFAULT_DQL_DATE_PATTERN).append(") ");

            dateFunction = dql.toString();
        }

        return dateFunction;
    }

    /**
     * Returns a single-quoted DQL string literal with embedded single quotes doubled, so "it's"
     * becomes 'it''s'.
     */
    @SuppressWarnings("deprecation")
	public static String escape(String value) {

        String escapedValue = null;

        // Null, empty or whitespace-only input yields a quoted single space, not an empty literal.
        if (!org.springframework.util.StringUtils.hasText(value)) {
            escapedValue = "' '";
        } else {
            escapedValue = new StringBuilder("'").append(StringEscapeUtils.escapeSql(value)).append("'").toString();
        }

        return escapedValue;
    }

    /**
     * Same as escape but uses double quotes as delimiters; only single quotes inside the value are
     * doubled, double quotes are left as they are.
     */
    @SuppressWarnings("deprecation")
	public static String wrapEscapedQuotes(String value) {

        String escapedValue = null;

        if (!org.springframework.util.StringUtils.hasText(value)) {
            escapedValue = "\" \"";
        } else {
            // "it's" becomes "it''s" in double quotes.
            escapedValue = new StringBuilder("\"").append(StringEscapeUtils.escapeSql(value)).append("\"").toString();
        }

        return escapedValue;
    }

    /**
     * Builds the inside of an IN list without parentheses: {"a", "b'c"} gives 'a','b''c'.
     */
    public static String getINClause(String[] values) {

        String value = null;

        @SuppressWarnings("rawtypes")
		List liValues = CollectionUtils.arrayToList(values);

        // A null array becomes an empty list, so the result is an empty string.
        value = org.springframework.util.StringUtils.collectionToDelimitedString(escapeSqlValues(liValues), COMMA, SINGLE_QUOTE, SINGLE_QUOTE);

        return value;
    }

    /**
     * Converts each element with String.valueOf before escaping, so a null element becomes the
     * text null.
     */
    @SuppressWarnings("deprecation")
    private static List<String> escapeSqlValues(Collection<?> values) {
        List<String> escapedValues = new ArrayList<String>();
        if (values != null) {
            for (Object item : values) {
                // escapeSql doubles single quotes; it does not add the surrounding quotes.
                escapedValues.add(StringEscapeUtils.escapeSql(String.valueOf(item)));
            }
        }
        return escapedValues;
    }

    /**
     * List form of getINClause with the same quoting and comma joining; the caller adds the
     * parentheses.
     */
    @SuppressWarnings("unchecked")
	public static String getINClause(@SuppressWarnings("rawtypes") List values) {

        String value = null;
        value = org.springframework.util.StringUtils.collectionToDelimitedString(escapeSqlValues(values), COMMA, SINGLE_QUOTE, SINGLE_QUOTE);
        return value;
    }

    /**
     * Collects r_object_id of each remaining row as a string and then closes the passed
     * collection, so the caller must not use it afterwards.
     */
    @SuppressWarnings("rawtypes")
    public static List toListOfObjectIds(IDfCollection coll) throws DfException {

        List<String> objectIds = new ArrayList<String>();

        try {
            while (coll.next()) {
                objectIds.add(coll.getString("r_object_id"));
            }

            return objectIds;
        } finally {
            // Runs even when reading fails, so the collection is closed on every path.
            DQLHelper.cleanup(coll);
        }
    }

    /**
     * Builds "<type> WHERE ..." with one condition per map entry joined by AND; each value is a
     * List, one element gives "=" and more give IN, Strings are escaped and quoted while Integer
     * and Double values are written bare; {object_name: ["a"], status: [1, 2]} on dm_document can
     * give "dm_document WHERE object_name = 'a' AND status IN (1,2)", with condition order
     * following the map's key iteration.
     */
    @SuppressWarnings("unchecked")
	public static String getQualification(String typeName, Map<String, Object> attributesMap) {

        boolean isMultivalue = false;
        Object attributeValues = null;
        Object attributeValue = null;
        String[] attributes = null;
        int counter = 0;
        boolean isNumber = false;

        if (log.isTraceEnabled()) {
            log.trace(MessageFormat.format("typeName=''{0}'', attributesMap=''{1}''", typeName, attributesMap));
        }

        Assert.hasText(typeName, "'typeName' parameter must not be null or empty");
        Assert.notEmpty(attributesMap, "'attributesMap' parameter must not be null or empty");

        StringBuilder qualification = new StringBuilder();
        qualification.append(typeName).append(" WHERE ");

        // The one-element array is only a type hint to toArray; the key count comes from the
        // non-empty map.
        attributes = attributesMap.keySet().toArray(new String[] { "" });

        for (String attribute : attributes) {
            counter++;
            qualification.append(attribute);

            attributeValues = attributesMap.get(attribute);

            if (attributeValues instanceof List) {

                // An empty List is not multi-valued and then fails at get(0) with
                // IndexOutOfBoundsException.
                isMultivalue = ((List<Object>) attributeValues).size() > 1;

                if (isMultivalue) {

                    // Only the first element decides quoting for the whole IN list, so lists
                    // should not mix strings and numbers.
                    if (((List<Object>) attributeValues).get(0) instanceof String) {
                        isNumber = false;
                    } else if ((((List<Object>) attributeValues).get(0) instanceof Integer) || (((List<Object>) attributeValues).get(0) instanceof Double)) {
                        isNumber = true;
                    }

                    qualification.append(" IN (");

                    if (isNumber) {
                        // Numbers are joined bare with commas, without quoting or escaping.
                        qualification.append(org.springframework.util.StringUtils.collectionToDelimitedString((List<Object>) attributeValues, COMMA, "", ""));
                    } else {
                        // Strings are escaped and single-quoted individually, as in getINClause.
                        qualification.append(org.springframework.util.StringUtils.collectionToDelimitedString(escapeSqlValues((List<Object>) attributeValues), COMMA, SINGLE_QUOTE, SINGLE_QUOTE));
                    }

                    qualification.append(")");
                } else {

                    attributeValue = ((List<Object>) attributeValues).get(0);

                    qualification.append(" = ");

                    if (attributeValue instanceof String) {
                        isNumber = false;
                    } else if ((attributeValue instanceof Integer) || (((List<Object>) attributeValues).get(0) instanceof Double)) {
                        isNumber = true;
                    }

                    if (isNumber) {
                        qualification.append(attributeValue);
                    } else {
                        qualification.append(escape(String.valueOf(attributeValue)));
                    }
                }

                // AND is added only between conditions, never after the last attribute.
                if (counter < attributes.length) {
                    qualification.append(" AND ");
                }
            }
        }

        return qualification.toString();
    }

    /**
     * Returns r_object_id from the first row, or null when there are no rows; the query must
     * select that column, and the collection is closed whether or not it succeeds.
     */
    public static IDfId getObjectId(IDfSession dfSession, String query) throws DfException {
        IDfId objectId = null;
        IDfCollection coll = null;

        try {
            coll = readQuery(dfSession, query);

            // Only the first row is read; any further rows are discarded when the collection is
            // closed.
            if (coll.next()) {
                objectId = coll.getId("r_object_id");
            }
        } finally {
            cleanup(coll);
        }

        return objectId;
    }

	/**
	 * Reads the ids from the first selected column and reports true as soon as one passes
	 * DmObjectHelper.isIDfId; all rows are fetched before checking.
	 */
	public static boolean doesRecordExists(IDfSession session, String query) throws DfException {
        List<IDfId> liIDfIds = null;
        IDfId idfId = null;

        // The column comes from the first select-list entry, so the query should select an id
        // column first.
        liIDfIds = readQueryAsListOfIDfIds(session, query);

        if (liIDfIds.size() == 0) {
            return false;
        }

        for (Iterator<IDfId> itr = liIDfIds.iterator(); itr.hasNext();) {
            idfId = itr.next();

            // Returns on the first accepted id; if none is accepted, the method falls through to
            // false.
            if (DmObjectHelper.isIDfId(idfId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a map from the first value of keyAttr to the first value of valueAttr for each row;
     * despite the method name it runs through execQuery, so no read hint is added.
     */
    @SuppressWarnings({ "unused", "unchecked" })
	public static Map readQueryAsKeyValueMap(IDfSession dfSession, String query, String keyAttr, String valueAttr) throws Exception {
        IDfCollection coll = null;

        Object keyAttrValue = null;
        Object valueAttrValue = null;
        Map keyValues = new HashMap();

        try {
            coll = DQLHelper.execQuery(dfSession, query);

            while (coll.next()) {
                keyAttrValue = DmObjectHelper.getAttribute(coll, keyAttr).get(0);
                valueAttrValue = DmObjectHelper.getAttribute(coll, valueAttr).get(0);

                // Later rows with a key already present overwrite the earlier value, so the map
                // can hold fewer entries than there are rows.
                keyValues.put(keyAttrValue, valueAttrValue);
            }

            return keyValues;
        } catch (DfException dfe) {
            log.error(dfe.getMessage(), dfe);
            throw dfe;
        } finally {
            cleanup(coll);
        }
    }

}
