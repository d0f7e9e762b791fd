/*
 * Checks how DmObjectHelper reads and writes attribute values of each data type, single and
 * repeating, on objects of a docbase into which documents.sql is reloaded before each test. After
 * a write, each check fetches the object again through alpha() or fenneroCase(), so the assertion
 * sees what was stored rather than the object that was written to. Writes take either a value of
 * the attribute's type or a string to convert. In every assertion getAttribute gives a list, even
 * for a single-valued attribute, while getAttributeValue gives one value. The last tests cover
 * refused values and which strings count as ids for DmObjectHelper and WorkflowUtil.
 */
package com.fennero.xcp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.documentum.fc.client.DfSession;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;

/** DmObjectHelper on src/test/resources/documents.sql: document alpha and a fennero_case of repeating attributes. */
public class DmObjectHelperTest {

	/**
	 * The same document ids as in DQLHelperTest, in the same sorted order.
	 */
	private static final String ALPHA = "0900000180000001";

	private static final String BETA = "0900000180000002";

	private static final String GAMMA = "0900000180000003";

	private IDfSession session;

	@Before
	public void openDocbaseWithDocuments() throws DfException {
		session = new DfSession(null, "dmadmin");
		DQLHelper.execQueryQuiet(session, "RUNSCRIPT FROM 'classpath:/documents.sql'");
	}

	private IDfTypedObject alpha() throws DfException {
		// Each call fetches the document again, so a value read afterwards reflects what was
		// written.
		return DmObjectHelper.getObjectByQualification(session, "dm_document WHERE object_name = 'alpha'");
	}

	private IDfTypedObject fenneroCase() throws DfException {
		// No WHERE clause is given: the qualification is expected to match the script's single
		// fennero_case, and the first id found is taken.
		return DmObjectHelper.getObjectByQualification(session, "fennero_case");
	}

	@Test
	public void getAttributeReadsEachDataTypeSingleAndRepeating() throws Exception {
		IDfTypedObject document = alpha();
		// A single-valued attribute comes back as a one-element list: ids as strings, booleans as
		// Boolean, numbers as Integer or Double, times as Date.
		assertEquals(List.of(ALPHA), DmObjectHelper.getAttribute(document, "r_object_id"));
		assertEquals(List.of("alpha"), DmObjectHelper.getAttribute(document, "object_name"));
		assertEquals(List.of(false), DmObjectHelper.getAttribute(document, "a_is_hidden"));
		assertEquals(List.of(1), DmObjectHelper.getAttribute(document, "r_page_cnt"));
		assertEquals(List.of(ALPHA), DmObjectHelper.getAttribute(document, "i_chronicle_id"));
		// The month counts from zero and the time is in the default time zone.
		assertEquals(List.of(new GregorianCalendar(2026, Calendar.JANUARY, 15, 10, 30).getTime()), DmObjectHelper.getAttribute(document, "r_creation_date"));
		assertEquals(List.of(1024.5), DmObjectHelper.getAttribute(document, "r_full_content_size"));
		assertEquals(List.of("draft", "urgent"), DmObjectHelper.getAttribute(document, "keywords"));

		IDfTypedObject fenneroCase = fenneroCase();
		assertEquals(List.of(1, 2), DmObjectHelper.getAttribute(fenneroCase, "counts"));
		assertEquals(List.of(1.5), DmObjectHelper.getAttribute(fenneroCase, "amounts"));
		assertEquals(List.of(true, false), DmObjectHelper.getAttribute(fenneroCase, "flags"));
		assertEquals(List.of(new GregorianCalendar(2026, Calendar.APRIL, 1, 12, 0).getTime()), DmObjectHelper.getAttribute(fenneroCase, "due_dates"));
		// Repeating id values come back as strings in their stored order.
		assertEquals(List.of(ALPHA, GAMMA), DmObjectHelper.getAttribute(fenneroCase, "related_ids"));

		IDfCollection row = DQLHelper.readQuery(session, "SELECT r_page_cnt, keywords FROM dm_document WHERE object_name = 'alpha'");
		// next() must move onto the row before any value can be read from the collection.
		row.next();
		assertEquals(List.of(1), DmObjectHelper.getAttribute(row, "r_page_cnt"));
		assertEquals(List.of("draft", "urgent"), DmObjectHelper.getAttribute(row, "keywords"));
		// Releases the collection once its row has been read.
		DQLHelper.cleanup(row);
	}

	@Test(expected = Exception.class)
	public void getAttributeThrowsForAnAttributeTheObjectLacks() throws Exception {
		// The document in this docbase has no r_version_label attribute, so the read must throw.
		DmObjectHelper.getAttribute(alpha(), "r_version_label");
	}

	@Test
	public void setAttributeAppendsToAndReplacesARepeatingAttribute() throws Exception {
		// Passing true appends to the stored values 1 and 2; the string "4" is converted to the
		// integer 4.
		DmObjectHelper.setAttribute(fenneroCase(), "counts", List.of(3, "4"), true);
		assertEquals(List.of(1, 2, 3, 4), DmObjectHelper.getAttribute(fenneroCase(), "counts"));
		// Passing false replaces every stored value with the list given.
		DmObjectHelper.setAttribute(fenneroCase(), "counts", List.of(7), false);
		assertEquals(List.of(7), DmObjectHelper.getAttribute(fenneroCase(), "counts"));
	}

	@Test
	public void setAttributeReplacesARepeatingAttributeOfEachDataTypeWithAllTheValuesGiven() throws Exception {
		// Midnight on 4 May in the default time zone.
		Date may = new GregorianCalendar(2026, Calendar.MAY, 4).getTime();
		DmObjectHelper.setAttribute(alpha(), "keywords", List.of("x", "y"), false);
		DmObjectHelper.setAttribute(fenneroCase(), "counts", List.of(8, "9"), false);
		DmObjectHelper.setAttribute(fenneroCase(), "amounts", List.of(2.5, "3.5"), false);
		DmObjectHelper.setAttribute(fenneroCase(), "flags", List.of(false, "true"), false);
		// "05.05.2026" is read as day.month.year, giving 5 May, and the XML calendar without a
		// zone gives 6 May at midnight local time.
		DmObjectHelper.setAttribute(fenneroCase(), "due_dates", List.of(may, "05.05.2026",
				DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-05-06T00:00:00")), false);
		// An id may be given as a string or as a DfId; either way it is read back as a string.
		DmObjectHelper.setAttribute(fenneroCase(), "related_ids", List.of(GAMMA, new DfId(BETA)), false);

		assertEquals(List.of("x", "y"), DmObjectHelper.getAttribute(alpha(), "keywords"));
		IDfTypedObject fenneroCase = fenneroCase();
		assertEquals(List.of(8, 9), DmObjectHelper.getAttribute(fenneroCase, "counts"));
		assertEquals(List.of(2.5, 3.5), DmObjectHelper.getAttribute(fenneroCase, "amounts"));
		assertEquals(List.of(false, true), DmObjectHelper.getAttribute(fenneroCase, "flags"));
		// addDays builds 5 and 6 May from the same midnight, matching both parsed inputs.
		assertEquals(List.of(may, DateUtils.addDays(may, 1), DateUtils.addDays(may, 2)), DmObjectHelper.getAttribute(fenneroCase, "due_dates"));
		assertEquals(List.of(GAMMA, BETA), DmObjectHelper.getAttribute(fenneroCase, "related_ids"));
	}

	@Test
	public void anXmlCalendarSetsASingleValuedTime() throws Exception {
		DatatypeFactory datatypes = DatatypeFactory.newInstance();
		// A zoneless XML calendar is read in the default time zone, just as the expected value is
		// built.
		DmObjectHelper.setAttribute(alpha(), "r_creation_date", List.of(datatypes.newXMLGregorianCalendar("2026-05-04T10:00:00")), false);
		assertEquals(new GregorianCalendar(2026, Calendar.MAY, 4, 10, 0).getTime(), DmObjectHelper.getAttributeValue(alpha(), "r_creation_date"));
		DmObjectHelper.setAttributeValue(alpha(), "r_creation_date", datatypes.newXMLGregorianCalendar("2026-06-04T10:00:00"));
		assertEquals(new GregorianCalendar(2026, Calendar.JUNE, 4, 10, 0).getTime(), DmObjectHelper.getAttributeValue(alpha(), "r_creation_date"));
	}

	@Test
	public void setAttributeValueTurnsAStringIntoTheAttributesDataType() throws Exception {
		IDfTypedObject document = alpha();
		// Each string is converted to the attribute's type: "7" to 7 and "2.5" to 2.5, "yes" to
		// true, an ISO date to midnight, an id string to an id.
		DmObjectHelper.setAttributeValue(document, "r_page_cnt", "7");
		DmObjectHelper.setAttributeValue(document, "r_full_content_size", "2.5");
		DmObjectHelper.setAttributeValue(document, "a_is_hidden", "yes");
		DmObjectHelper.setAttributeValue(document, "r_creation_date", "2026-05-04");
		DmObjectHelper.setAttributeValue(document, "i_chronicle_id", GAMMA);

		document = alpha();
		assertEquals(7, DmObjectHelper.getAttributeValue(document, "r_page_cnt"));
		assertEquals(2.5, DmObjectHelper.getAttributeValue(document, "r_full_content_size"));
		assertEquals(true, DmObjectHelper.getAttributeValue(document, "a_is_hidden"));
		assertEquals(new GregorianCalendar(2026, Calendar.MAY, 4).getTime(), DmObjectHelper.getAttributeValue(document, "r_creation_date"));
		assertEquals(GAMMA, DmObjectHelper.getAttributeValue(document, "i_chronicle_id"));
	}

	@Test
	public void setAttributeValueRefusesAnInvalidIdAndAValueOfTheWrongType() throws Exception {
		try {
			// "xy" is not hex, so the id is refused with a DfException whose message starts with
			// the code below.
			DmObjectHelper.setAttributeValue(alpha(), "i_chronicle_id", "09000001800000xy");
			fail();
		} catch (DfException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("MSG_VALUE_INVALID_IDFID"));
		}
		try {
			// A double is not narrowed into an integer attribute; it is refused.
			DmObjectHelper.setAttributeValue(alpha(), "r_page_cnt", 1.5);
			fail();
		} catch (DfException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("MSG_VALUE_INVALID_TYPE2"));
		}
		// Both refused writes left the stored values unchanged.
		assertEquals(ALPHA, DmObjectHelper.getAttributeValue(alpha(), "i_chronicle_id"));
		assertEquals(1, DmObjectHelper.getAttributeValue(alpha(), "r_page_cnt"));
	}

	@Test
	public void onlySixteenHexDigitsOtherThanTheNullIdAreAnId() {
		// Each check is run through both helpers, with a string and with a DfId.
		assertTrue(DmObjectHelper.isIDfId(ALPHA));
		assertTrue(DmObjectHelper.isIDfId(new DfId(ALPHA)));
		assertTrue(WorkflowUtil.isIDfId(ALPHA));
		assertTrue(new WorkflowUtil().isIDfId(new DfId(ALPHA)));
		// The null id, a blank, non-hex digits and fifteen digits are all refused, both as strings
		// and wrapped in a DfId.
		for (String notAnId : new String[] { DfId.DF_NULLID.getId(), " ", "09000001800000xy", "090000018000001" }) {
			assertFalse(notAnId, DmObjectHelper.isIDfId(notAnId));
			assertFalse(notAnId, DmObjectHelper.isIDfId(new DfId(notAnId)));
			assertFalse(notAnId, WorkflowUtil.isIDfId(notAnId));
			assertFalse(notAnId, new WorkflowUtil().isIDfId(new DfId(notAnId)));
		}
	}
}
