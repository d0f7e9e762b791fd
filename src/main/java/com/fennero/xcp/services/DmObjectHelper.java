/*
 * Reads and writes attributes of Documentum typed objects through DFC, converting between Java
 * values and each attribute's declared data type, and fetches a sysobject by DQL qualification.
 * The public getters and setters all route into one of two private attrHandler overloads: the list
 * form handles repeating and single-valued attributes and returns a List, and the single form
 * handles one value and returns it directly. In both forms, a null value or list means read and
 * anything else means write. The handler then switches on the attribute's DFC data type to pick
 * the matching get, set or append call. Failures inside a handler's try block are rethrown as
 * DfException, and no method here saves the object, so written changes stay on the in-memory
 * object until the caller persists them.
 */
package com.fennero.xcp.services;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.client.IDfTypedObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * Holder of static helpers with no per-call state; the only shared field written to at runtime is
 * the logger.
 */
public class DmObjectHelper
{

    /**
     * Shared logger, written to only by getObjectByQualification at debug level.
     */
    private static Logger log = Logger.getLogger(DmObjectHelper.class);
    private static String SELECT = "SELECT";
    /**
     * Exactly sixteen lowercase hexadecimal characters; both isIDfId overloads apply it with
     * Pattern.matches, so the whole string must fit, and uppercase hex or surrounding spaces fail.
     */
    public static final String IDFID_REGEX = "[a-f0-9]{16}";

    /**
     * 
     * Get the attribute value.
     * 
     * @param obj
     *            - IDfTypedObject
     * @param attribute
     *            - Attribute name
     * @return - Attribute value
     * @throws Exception
     */
    public static List<? extends Object> getAttribute(IDfTypedObject obj, String attribute)
            throws Exception
    {
        // Spring's Assert throws IllegalArgumentException here, before any DFC call, so these
        // checks are not wrapped into DfException the way failures inside attrHandler are.
        Assert.notNull(obj, "IDfTypedObject cannot be null");
        Assert.hasText(attribute,
                "'attribute' parameter must not be null or empty");
        // r_object_id passes even if hasAttr does not report it, because the handler reads it
        // through getId ahead of the type switch. Any other unknown name ends in an Exception with
        // no message.
        if ((obj.hasAttr(attribute))
                || (StringUtils.equals(attribute, "r_object_id")))
        {
            // Null values select the read path, and the append flag has no effect when reading.
            // The result holds one entry for a single-valued attribute, and one per stored value
            // for a repeating one, possibly none.
            return attrHandler(obj, attribute, null, true);
        }
        else
        {

            throw new Exception();
        }
    }

    /**
     * 
     * Set the multi-valued attribute value.
     * 
     * @param obj
     *            - IDfTypedObject
     * @param attribute
     *            - Attribute name
     * @param values
     *            - Attribute values
     * @param isAppendRepatingAttribute
     *            - Boolean flag. True for appending repeating attributes.
     * @throws DfException
     */
    public static void setAttribute(IDfTypedObject obj, String attribute,
            List<?> values, boolean isAppendRepatingAttribute) throws DfException
    {
        // Writes go through the list handler: a repeating attribute gets every element of values,
        // a single-valued one only the first. Passing null values does not clear anything; it
        // turns the call into a read whose result is discarded.
        attrHandler(obj, attribute, values, isAppendRepatingAttribute);
    }

    /**
     * 
     * Set the single-valued attribute value.
     * 
     * @param obj
     *            - IDfTypedObject
     * @param attribute
     *            - Attribute name
     * @param value
     *            - Attribute value
     * @throws DfException
     */
    public static void setAttributeValue(IDfTypedObject obj, String attribute,
            Object value) throws DfException
    {
        // A null value makes the handler take its read branch, so the attribute is left unchanged
        // rather than set to null. To write, pass a non-null value of a type that the attribute's
        // data type accepts.
        attrHandler(obj, attribute, value);
    }

    /**
     * 
     * Get the single-valued attribute value.
     * 
     * @param obj
     *            - IDfTypedObject
     * @param attribute
     *            - Attribute name
     * @return - Attribute value
     * @throws DfException
     */
    public static Object getAttributeValue(IDfTypedObject obj, String attribute)
            throws DfException
    {
        // Returns a boxed Boolean, Integer or Double, a String, the id as a String for ID
        // attributes, or a java.util.Date for time attributes; r_object_id is answered before the
        // type switch.
        return attrHandler(obj, attribute, null);
    }

    /**
     * 
     * Get / Set the multi-valued attribute value.
     * 
     * @param typedObject
     *            - IDfTypedObject
     * @param attr
     *            - Attribute name
     * @param attrVals
     *            - Attribute values
     * @param isAppendRepatingAttribute
     *            - Boolean flag. True for appending repeating attributes.
     * @return - Resulting values.
     * @throws DfException
     */
    @SuppressWarnings("deprecation")
    private static List<Object> attrHandler(IDfTypedObject typedObject,
            String attr, List<?> attrVals, boolean isAppendRepatingAttribute)
            throws DfException
    {
        // Stays empty on every write path, so callers of setAttribute get nothing back; only the
        // read branches add to it.
        List<Object> returnVals = new ArrayList<Object>();
        boolean set = false;

        Assert.notNull(typedObject, "IDfTypedObject cannot be null");
        Assert.hasText(attr, "'attr' parameter must not be null or empty");

        // r_object_id
        if ((!set) && (StringUtils.equals(attr, "r_object_id")))
        {
            // Handled ahead of the try block, so a DfException from getId reaches the caller
            // unwrapped. The id is returned as its string form in a one-element list whatever
            // attrVals holds, so r_object_id is never written through this method.
            returnVals.add(typedObject.getId(attr).getId());
            return returnVals;
        }
        try
        {
            // Decides between the per-element append loop and the single set call for writes, and
            // between indexed getRepeating calls and plain get calls for reads.
            boolean isRepeating = typedObject.isAttrRepeating(attr);
            if (attrVals != null)
            {
                // A repeating attribute accepts an empty list: when not appending, the truncate
                // below clears all values and nothing is appended, leaving it empty. A
                // single-valued attribute needs at least one element, since only element 0 is
                // used.
                if (isRepeating || attrVals.size() >= 1)
                {
                    set = true;
                    // Truncating to zero removes every stored value, so the append calls that
                    // follow build the new list from scratch. Example: stored [a, b] and values
                    // [c] give [c] with the flag false, and [a, b, c] with it true. This runs
                    // before any element is type-checked, so a bad element later still leaves the
                    // old values removed.
                    if (isRepeating && !isAppendRepatingAttribute)
                    {
                        // Replacing the values: first truncate the attribute, then append each value
                        typedObject.truncate(attr, 0);
                    }
                }
                else
                {
                    // Reached only for a single-valued attribute with an empty list; the catch at
                    // the end turns it into a DfException carrying this message.
                    throw new RuntimeException(
                            "Must provide at least one value for attrValues to set the attribute. To get the value of the attribute, set attrValues to null.");
                }
            }
            // Only boolean, integer, string, ID, time and double attributes are handled; any other
            // data type goes to the default branch and fails.
            switch (typedObject.getAttrDataType(attr))
            {
                case IDfValue.DF_BOOLEAN:
                    // Write path for booleans; set was raised above only when a non-null list was
                    // given.
                    if (set)
                    {
                        // Both branches of the append flag below call appendBoolean; the replace
                        // case differs only by the truncate done earlier.
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {

                                Object value = itr.next();
                                // Elements are converted one at a time, so if a later element has
                                // an unsupported type, the earlier ones are already appended on
                                // the object when the exception is thrown.
                                if (value instanceof Boolean)
                                {
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendBoolean(attr,
                                                (Boolean) value);

                                    }
                                    else
                                    {
                                        typedObject.appendBoolean(attr,
                                                (Boolean) value);
                                    }
                                }
                                else if (value instanceof String)
                                {
                                    // BooleanUtils.toBoolean maps strings such as true, yes or on,
                                    // in any case, to true, and every other string, such as no or
                                    // a misspelling like tru, to false; text is never rejected
                                    // here.
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendBoolean(attr,
                                                BooleanUtils
                                                        .toBoolean((String) value));

                                    }
                                    else
                                    {
                                        typedObject.appendBoolean(attr,
                                                BooleanUtils
                                                        .toBoolean((String) value));
                                    }
                                }
                                else
                                {
                                    // Any element that is neither Boolean nor String, including a
                                    // null element, ends here; nullSafeClassName puts the actual
                                    // class name, or null, into the message.
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE2"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + Boolean.class.getName()
                                                    + String.class.getName());
                                }
                            }
                        }
                        else
                        {
                            // Single-valued write: only element 0 is used and the rest of the list
                            // is ignored, so [true, false] sets true.
                            if (attrVals.get(0) instanceof Boolean)
                            {
                                typedObject.setBoolean(attr,
                                        (Boolean) attrVals.get(0));
                            }
                            else if (attrVals.get(0) instanceof String)
                            {
                                typedObject.setBoolean(attr,
                                        BooleanUtils
                                                .toBoolean((String) attrVals
                                                        .get(0)));
                            }
                            else
                            {
                                throw new RuntimeException(
                                        "MSG_VALUE_INVALID_TYPE2"
                                                + ObjectUtils
                                                        .nullSafeClassName(attrVals
                                                                .get(0))
                                                + Boolean.class.getName()
                                                + String.class.getName());
                            }
                        }
                    }

                    else
                    {
                        // Read path: getValueCount gives the number of stored values, each read by
                        // index from 0; an empty repeating attribute yields an empty list.
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {

                                returnVals.add(typedObject.getRepeatingBoolean(
                                        attr, i));
                            }
                        }
                        else
                        {
                            returnVals.add(typedObject.getBoolean(attr));
                        }
                    }
                    break;
                case IDfValue.DF_INTEGER:

                    if (set)
                    {
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {
                                Object value = itr.next();
                                // Integer objects are taken as they are; Long, Short or Double
                                // elements are not instances of Integer and fail, even when their
                                // value would fit.
                                if (value instanceof Integer)
                                {
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendInt(attr,
                                                (Integer) value);

                                    }
                                    else
                                    {
                                        typedObject.appendInt(attr,
                                                (Integer) value);
                                    }
                                }
                                else if (value instanceof String)
                                {
                                    // parseInt accepts only plain decimal text with an optional
                                    // sign; 12.5, a value with spaces, or one past
                                    // Integer.MAX_VALUE throws NumberFormatException, which the
                                    // catch wraps into DfException.
                                    int val = Integer.parseInt((String) value);
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendInt(attr, val);

                                    }
                                    else
                                    {
                                        typedObject.appendInt(attr, val);
                                    }
                                }
                                else
                                {
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE2"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + Integer.class.getName()
                                                    + String.class.getName());
                                }
                            }
                        }
                        else
                        {
                            // Single-valued integer write takes element 0 only, as an Integer or
                            // as numeric text.
                            if (attrVals.get(0) instanceof Integer)
                            {
                                typedObject.setInt(attr,
                                        (Integer) attrVals.get(0));
                            }
                            else if (attrVals.get(0) instanceof String)
                            {
                                int val =
                                        Integer.parseInt((String) attrVals
                                                .get(0));
                                typedObject.setInt(attr, val);
                            }
                            else
                            {
                                throw new RuntimeException(
                                        "MSG_VALUE_INVALID_TYPE2"
                                                + ObjectUtils
                                                        .nullSafeClassName(attrVals
                                                                .get(0))
                                                + Integer.class.getName()
                                                + String.class.getName());
                            }
                        }
                    }
                    else
                    {
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {
                                // Primitive ints are boxed so that the list holds Integer objects.
                                returnVals.add(new Integer(typedObject
                                        .getRepeatingInt(attr, i)));
                            }
                        }
                        else
                        {
                            returnVals.add(new Integer(typedObject.getInt(attr)));
                        }

                    }
                    break;
                case IDfValue.DF_STRING:

                    if (set)
                    {
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {
                                Object value = itr.next();

                                // Only String elements are accepted; a null element is not an
                                // instance of String and fails, unlike in the single-valued branch
                                // below.
                                if (value instanceof String)
                                {
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendString(attr,
                                                (String) value);

                                    }
                                    else
                                    {
                                        typedObject.appendString(attr,
                                                (String) value);

                                    }
                                }
                                else
                                {
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + String.class.getName());
                                }
                            }
                        }
                        else
                        {

                            // Null is allowed here and passed to setString as it is.
                            Object attributeValue = attrVals.get(0);
                            if ((attributeValue instanceof String)
                                    || (attributeValue == null))
                            {
                                typedObject.setString(attr,
                                        (String) attributeValue);
                            }
                            else
                            {
                                throw new RuntimeException(
                                        "MSG_VALUE_INVALID_TYPE"
                                                + ObjectUtils
                                                        .nullSafeClassName(attrVals
                                                                .get(0))
                                                + String.class.getName());
                            }
                        }
                    }
                    else
                    {
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {
                                returnVals.add(typedObject.getRepeatingString(
                                        attr, i));
                            }

                        }
                        else
                        {
                            returnVals.add(typedObject.getString(attr));
                        }
                    }
                    break;
                // ID attributes accept a String or an IDfId; reads return each id's string form,
                // not the IDfId itself.
                case IDfValue.DF_ID:

                    if (set)
                    {
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {
                                Object value = itr.next();
                                if (value instanceof String)
                                {
                                    // The string is wrapped first so that it can be compared with
                                    // DfId.DF_NULLID; a value equal to it is skipped without error
                                    // and without appending anything.
                                    IDfId objectId = new DfId((String) value);
                                    if (!DfId.DF_NULLID.equals(objectId))
                                    {
                                        // A string that passed the null-id test must also match
                                        // IDFID_REGEX; for example 0900000180001234 passes, while
                                        // a 15-character or uppercase value fails here with the
                                        // attribute name in the message.
                                        if (isIDfId((String) value))
                                        {

                                            if (isAppendRepatingAttribute)
                                            {

                                                typedObject.appendId(attr,
                                                        objectId);

                                            }
                                            else
                                            {
                                                typedObject.appendId(attr,
                                                        objectId);
                                            }
                                        }
                                        else
                                        {
                                            throw new RuntimeException(
                                                    "MSG_VALUE_INVALID_IDFID"
                                                            + ObjectUtils
                                                                    .nullSafeClassName(value)
                                                            + attr);
                                        }
                                    }
                                }
                                else if (value instanceof IDfId)
                                {
                                    // For an IDfId element the checks are the same, but one that
                                    // fails isIDfId is skipped silently instead of raising an
                                    // error.
                                    IDfId objectId = (IDfId) value;
                                    if (!DfId.DF_NULLID.equals(objectId))
                                    {
                                        if (isIDfId((IDfId) value))
                                        {

                                            typedObject.appendId(attr, objectId);

                                        }

                                    }
                                }

                                else
                                {
                                    // Elements that are neither String nor IDfId, null included,
                                    // are rejected.
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + String.class.getName());
                                }

                            }
                        }
                        else
                        {

                            // A single-valued ID write uses the same rules as the loop: a null id
                            // leaves the attribute untouched, an invalid string fails, and an
                            // invalid IDfId is ignored.
                            if (attrVals.get(0) instanceof String)
                            {
                                IDfId objectId = new DfId((String) attrVals
                                        .get(0));
                                if (!DfId.DF_NULLID.equals(objectId))
                                {
                                    if (isIDfId((String) attrVals.get(0)))
                                    {
                                        typedObject.setId(attr, objectId);
                                    }
                                    else
                                    {
                                        throw new RuntimeException(
                                                "MSG_VALUE_INVALID_IDFID"
                                                        + ObjectUtils
                                                                .nullSafeClassName(attrVals
                                                                        .get(0))
                                                        + attr);
                                    }
                                }
                            }
                            else if (attrVals.get(0) instanceof IDfId)
                            {
                                IDfId objectId = (IDfId) attrVals.get(0);
                                if (!DfId.DF_NULLID.equals(objectId))
                                {
                                    if (isIDfId(objectId))
                                    {
                                        typedObject.setId(attr, objectId);
                                    }

                                }
                            }
                            else
                            {
                                // Here a null first element, or any other type, fails.
                                throw new RuntimeException("MSG_VALUE_INVALID_TYPE"
                                        + ObjectUtils
                                                .nullSafeClassName(attrVals
                                                        .get(0))
                                        + String.class.getName());
                            }
                        }
                    }
                    else
                    {
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {

                                // Each stored id is converted with getId, so the list holds
                                // strings.
                                returnVals.add(typedObject.getRepeatingId(attr,
                                        i).getId());
                            }
                        }
                        else
                        {
                            returnVals.add(typedObject.getId(attr).getId());
                        }
                    }
                    break;
                case IDfValue.DF_TIME:

                    if (set)
                    {
                        // DateUtils.parseDateStrictly tries these patterns in this order, parses
                        // non-leniently, and takes the first pattern that consumes the whole
                        // string. A value fitting none throws ParseException, which the catch
                        // wraps into DfException. The array is rebuilt on each write call.
                        String[] datePatterns =
                                StringUtils
                                        .split(
                                                "EEE MMM dd HH:mm:ss z yyyy|yyyy.MM.dd HH:mm:ss|dd.MM.yyyy|yyyy-MM-dd'T'HH:mm:ss|yyyy-MM-dd'T'HH:mm:ssZZ|dd/MM/yyyy|dd-MM-yyyy|yyyy-MM-dd|d.MMMMM yyyy|yyyy-MM-dd|dd.MM.yyyy HH:mm:ss|yyyy-MM-dd HH:mm:ss z|yyyyMMdd|M/d/yyyy|dd MMMMM yyyy|MMMMM dd, yyyy|EEE MMM dd HH:mm:ss z yyyy",
                                                "|");
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {
                                Object value = itr.next();
                                // Date, String and XMLGregorianCalendar elements are accepted; a
                                // DfTime element is not, although the single-valued branch takes
                                // one.
                                if (value instanceof Date)
                                {
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendTime(attr,
                                                new DfTime((Date) value));

                                    }
                                    else
                                    {
                                        typedObject.appendTime(attr, new DfTime(
                                                (Date) value));
                                    }
                                }
                                else if (value instanceof String)
                                {
                                    // Example: text in yyyy-MM-dd form fails the earlier patterns
                                    // and matches the yyyy-MM-dd entry, which gives midnight of
                                    // that day in the JVM's default time zone.
                                    Date date =
                                            DateUtils.parseDateStrictly((String) value,
                                                    datePatterns);
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendTime(attr,
                                                new DfTime(date));

                                    }
                                    else
                                    {
                                        typedObject.appendTime(attr,
                                                new DfTime(date));
                                    }
                                }
                                else if (value instanceof XMLGregorianCalendar)
                                {
                                    // The calendar is converted to a Date through
                                    // toGregorianCalendar, which keeps the same instant, including
                                    // any time zone offset the XML value carries.
                                    XMLGregorianCalendar xmlCaledar =
                                            (XMLGregorianCalendar) value;
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject
                                                .appendTime(attr, new DfTime(
                                                        xmlCaledar
                                                                .toGregorianCalendar()
                                                                .getTime()));

                                    }
                                    else
                                    {
                                        typedObject.appendTime(attr, new DfTime(
                                                xmlCaledar
                                                        .toGregorianCalendar()
                                                        .getTime()));
                                    }
                                }
                                else
                                {
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE2"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + Date.class.getName()
                                                    + String.class.getName());
                                }
                            }
                        }
                        else
                        {

                            if (attrVals.get(0) instanceof Date)
                            {
                                typedObject.setTime(attr, new DfTime(
                                        (Date) attrVals.get(0)));
                            }
                            else if (attrVals.get(0) instanceof String)
                            {
                                Date date =
                                        DateUtils.parseDateStrictly(
                                                (String) attrVals.get(0),
                                                datePatterns);
                                typedObject.setTime(attr, new DfTime(date));
                            }
                            else if (attrVals.get(0) instanceof XMLGregorianCalendar)
                            {

                                XMLGregorianCalendar xmlCaledar =
                                        (XMLGregorianCalendar) attrVals.get(0);
                                typedObject.setTime(attr,
                                        new DfTime(xmlCaledar
                                                .toGregorianCalendar()
                                                .getTime()));

                            }
                            else if (attrVals.get(0) instanceof DfTime)
                            {
                                // Only this single-valued branch accepts a DfTime, and passes it
                                // through without conversion.
                                typedObject.setTime(attr,
                                        (DfTime) attrVals.get(0));
                            }
                            else
                            {
                                throw new RuntimeException(
                                        "MSG_VALUE_INVALID_TYPE2"
                                                + ObjectUtils
                                                        .nullSafeClassName(attrVals
                                                                .get(0))
                                                + Date.class.getName()
                                                + String.class.getName());
                            }
                        }
                    }
                    else
                    {
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {

                                // getDate turns each stored DfTime into a java.util.Date for the
                                // result list.
                                returnVals.add(typedObject
                                        .getRepeatingTime(attr, i).getDate());
                            }
                        }
                        else
                        {
                            returnVals.add(typedObject.getTime(attr).getDate());
                        }
                    }
                    break;
                case IDfValue.DF_DOUBLE:

                    if (set)
                    {
                        if (isRepeating)
                        {
                            Iterator<?> itr = attrVals.iterator();
                            while (itr.hasNext())
                            {
                                Object value = itr.next();
                                // Doubles only: an Integer element such as 5 is not a Double and
                                // is rejected, so numeric callers must box as Double or pass a
                                // string.
                                if (value instanceof Double)
                                {
                                    if (isAppendRepatingAttribute)
                                    {
                                        typedObject.appendDouble(attr,
                                                (Double) value);
                                    }
                                    else
                                    {
                                        typedObject.appendDouble(attr,
                                                (Double) value);
                                    }
                                }
                                else if (value instanceof String)
                                {
                                    // parseDouble accepts forms such as 2.5, -1e3 or NaN; any
                                    // other text throws NumberFormatException, which is wrapped
                                    // below.
                                    double val =
                                            Double.parseDouble((String) value);
                                    if (isAppendRepatingAttribute)
                                    {

                                        typedObject.appendDouble(attr, val);

                                    }
                                    else
                                    {
                                        typedObject.appendDouble(attr, val);
                                    }
                                }
                                else
                                {
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_TYPE2"
                                                    + ObjectUtils
                                                            .nullSafeClassName(value)
                                                    + Integer.class.getName()
                                                    + String.class.getName());
                                }
                            }
                        }
                        else
                        {
                            if (attrVals.get(0) instanceof Double)
                            {
                                typedObject.setDouble(attr,
                                        (Double) attrVals.get(0));
                            }
                            else if (attrVals.get(0) instanceof String)
                            {
                                double val =
                                        Double.parseDouble((String) attrVals
                                                .get(0));
                                typedObject.setDouble(attr, val);
                            }
                            else
                            {
                                throw new RuntimeException(
                                        "MSG_VALUE_INVALID_TYPE2"
                                                + ObjectUtils
                                                        .nullSafeClassName(attrVals
                                                                .get(0))
                                                + Integer.class.getName()
                                                + String.class.getName());
                            }
                        }
                    }
                    else
                    {
                        if (isRepeating)
                        {
                            int valCount = typedObject.getValueCount(attr);
                            for (int i = 0; i < valCount; i++)
                            {
                                returnVals.add(new Double(typedObject
                                        .getRepeatingDouble(attr, i)));
                            }
                        }
                        else
                        {
                            returnVals.add(new Double(typedObject
                                    .getDouble(attr)));
                        }
                    }
                    break;
                default:
                    // Reached for any data type outside the five cases above, and it ends in an
                    // exception on both the read and the write path.
                    throw new RuntimeException(
                            "MSG_VALUE_INVALID_TYPE2"
                                    + attr
                                    + ObjectUtils.nullSafeClassName(attrVals
                                            .get(0)));
            }
            // Reads return the filled list; writes return it empty.
            return returnVals;
        }
        catch (Exception e)
        {
            // Every failure from the try block, DFC's own DfException included, is rewrapped with
            // the cause's message and the original exception as cause, so callers see a single
            // checked type.
            throw new DfException(e.getMessage(), e);
        }

    }

    /**
     * 
     * Get / Set the single-valued attribute value.
     * 
     * @param typedObject
     *            - IDfTypedObject
     * @param attr
     *            - Attribute name
     * @param attrVal
     *            - Attribute value
     * @return - Resulting value.
     * @throws DfException
     */
    @SuppressWarnings("deprecation")
    private static Object attrHandler(IDfTypedObject typedObject, String attr,
            Object attrVal) throws DfException
    {
        // Unlike the list overload, read or write is decided only by attrVal being null. There is
        // no repeating check, so writes use the plain set calls and reads use the plain get calls.
        boolean set = false;

        Assert.notNull(typedObject, "IDfTypedObject cannot be null");
        Assert.hasText(attr, "'attr' parameter must not be null or empty");

        // r_object_id
        if ((!set) && (StringUtils.equals(attr, "r_object_id")))
        {
            // Same shortcut as in the list form, outside the try; the id comes back as a bare
            // string.
            return typedObject.getId(attr).getId();
        }
        try
        {

            if (attrVal != null)
            {
                set = true;
            }
            // Each read branch returns from inside the switch, while each write branch falls to
            // break, and the method then returns null.
            switch (typedObject.getAttrDataType(attr))
            {
                case IDfValue.DF_BOOLEAN:
                    if (set)
                    {

                        if (attrVal instanceof Boolean)
                        {
                            typedObject.setBoolean(attr, (Boolean) attrVal);
                        }
                        else if (attrVal instanceof String)
                        {
                            // Same string conversion as in the list handler: unrecognised text
                            // becomes false.
                            typedObject.setBoolean(attr,
                                    BooleanUtils
                                            .toBoolean((String) attrVal));
                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE2"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + Boolean.class.getName()
                                            + String.class.getName());
                        }

                    }

                    else
                    {

                        // getBoolean returns a primitive, which autoboxing turns into a Boolean.
                        return typedObject.getBoolean(attr);

                    }
                    break;
                case IDfValue.DF_INTEGER:

                    if (set)
                    {

                        if (attrVal instanceof Integer)
                        {
                            typedObject.setInt(attr, (Integer) attrVal);
                        }
                        else if (attrVal instanceof String)
                        {

                            // Same parsing limits as in the list handler: decimal text only,
                            // within int range.
                            int val = Integer.parseInt((String) attrVal);
                            typedObject.setInt(attr, val);
                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE2"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + Integer.class.getName()
                                            + String.class.getName());
                        }

                    }
                    else
                    {

                        return new Integer(typedObject.getInt(attr));

                    }
                    break;
                case IDfValue.DF_STRING:

                    if (set)
                    {

                        if ((attrVal instanceof String)
                                || (attrVal == null))
                        {
                            typedObject.setString(attr,
                                    (String) attrVal);
                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + String.class.getName());
                        }

                    }
                    else
                    {

                        return typedObject.getString(attr);

                    }
                    break;
                case IDfValue.DF_ID:

                    if (set)
                    {

                        if (attrVal instanceof String)
                        {
                            IDfId objectId = new DfId((String) attrVal);
                            // A string equal to DfId.DF_NULLID is ignored, and the attribute keeps
                            // its old value.
                            if (!DfId.DF_NULLID.equals(objectId))
                            {
                                if (isIDfId((String) attrVal))
                                {

                                    typedObject.setId(attr, objectId);

                                }
                                else
                                {
                                    throw new RuntimeException(
                                            "MSG_VALUE_INVALID_IDFID"
                                                    + ObjectUtils
                                                            .nullSafeClassName(attrVal)
                                                    + attr);
                                }
                            }
                        }
                        else if (attrVal instanceof IDfId)
                        {
                            IDfId objectId = (IDfId) attrVal;
                            if (!DfId.DF_NULLID.equals(objectId))
                            {
                                // An IDfId that fails the pattern check is ignored without error,
                                // while a bad string in the branch above throws.
                                if (isIDfId(objectId))
                                {
                                    typedObject.setId(attr, objectId);
                                }

                            }
                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + String.class.getName());
                        }

                    }
                    else
                    {

                        // Returns the id's string form, not the IDfId object.
                        return typedObject.getId(attr).getId();
                    }
                    break;
                case IDfValue.DF_TIME:

                    if (set)
                    {
                        // Same pattern list and strict parsing as in the list handler; unlike
                        // there, a DfTime value is not accepted here and falls to the error
                        // branch.
                        String[] datePatterns =
                                StringUtils
                                        .split(
                                                "EEE MMM dd HH:mm:ss z yyyy|yyyy.MM.dd HH:mm:ss|dd.MM.yyyy|yyyy-MM-dd'T'HH:mm:ss|yyyy-MM-dd'T'HH:mm:ssZZ|dd/MM/yyyy|dd-MM-yyyy|yyyy-MM-dd|d.MMMMM yyyy|yyyy-MM-dd|dd.MM.yyyy HH:mm:ss|yyyy-MM-dd HH:mm:ss z|yyyyMMdd|M/d/yyyy|dd MMMMM yyyy|MMMMM dd, yyyy|EEE MMM dd HH:mm:ss z yyyy",
                                                "|");

                        if (attrVal instanceof Date)
                        {
                            typedObject.setTime(attr, new DfTime((Date) attrVal));
                        }
                        else if (attrVal instanceof String)
                        {
                            Date date =
                                    DateUtils.parseDateStrictly((String) attrVal,
                                            datePatterns);
                            typedObject.setTime(attr, new DfTime(date));
                        }
                        else if (attrVal instanceof XMLGregorianCalendar)
                        {

                            XMLGregorianCalendar xmlCaledar =
                                    (XMLGregorianCalendar) attrVal;
                            typedObject.setTime(attr, new DfTime(xmlCaledar
                                    .toGregorianCalendar().getTime()));

                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE2"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + Date.class.getName()
                                            + String.class.getName());
                        }
                    }
                    else
                    {

                        // getDate converts the stored DfTime into a java.util.Date.
                        return typedObject.getTime(attr).getDate();

                    }
                    break;
                case IDfValue.DF_DOUBLE:

                    if (set)
                    {

                        // As in the list handler, only Double or String values are accepted; an
                        // Integer or Float value is rejected.
                        if (attrVal instanceof Double)
                        {
                            typedObject.setDouble(attr, (Double) attrVal);
                        }
                        else if (attrVal instanceof String)
                        {
                            double val = Double.parseDouble((String) attrVal);
                            typedObject.setDouble(attr, val);
                        }
                        else
                        {
                            throw new RuntimeException(
                                    "MSG_VALUE_INVALID_TYPE2"
                                            + ObjectUtils
                                                    .nullSafeClassName(attrVal)
                                            + Integer.class.getName()
                                            + String.class.getName());
                        }
                    }
                    else
                    {

                        return new Double(typedObject.getDouble(attr));

                    }
                    break;

                default:
                    throw new RuntimeException(
                            "MSG_VALUE_INVALID_TYPE2"
                                    + attr
                                    + ObjectUtils.nullSafeClassName(attrVal));
            }
            // Reached after every successful write, so the setter path always yields null.
            return null;
        }
        catch (Exception e)
        {
            // Assertion failures and the r_object_id read sit before this try, so they are not
            // wrapped.
            throw new DfException(e.getMessage(), e);
        }

    }

    /**
     * Check if the string object id is valid object ID.
     * 
     * @param value
     *            - Object ID as string
     * @return - True if the value is a non-null 16 digit hex object ID
     */
    public static boolean isIDfId(String value)
    {
        boolean isId = false;

        // hasText rejects null, empty and whitespace-only strings before the pattern is tried.
        if (org.springframework.util.StringUtils.hasText(value))
        {
            // That literal is rejected by this explicit comparison before the pattern is applied.
            if (!StringUtils.equals(value, "0000000000000000"))
            {
                // Pattern.matches compiles the expression on each call and requires the entire
                // string to match.
                isId = Pattern.matches(IDFID_REGEX, value);
            }
        }

        return isId;
    }

    /**
     * Check if the object id is valid object ID.
     * 
     * @param value
     *            - Object ID
     * @return - True if the value is a non-null 16 digit hex object ID
     */
    public static boolean isIDfId(IDfId value)
    {
        boolean isId = false;
        // The null check on value comes first, so getId is called only on a non-null id; after
        // that, the same text, literal and pattern checks as in the string overload apply to its
        // string form.
        if ((value != null)
                && (org.springframework.util.StringUtils.hasText(value.getId())))
        {
            if (!StringUtils.equals(value.getId(), "0000000000000000"))
            {
                isId = Pattern.matches(IDFID_REGEX, value.getId());
            }
        }
        return isId;
    }

    /**
     * Looks up one object by a DQL qualification, the query text that would follow SELECT, such as
     * a type name with a where clause, and returns it as a sysobject.
     */
    public static IDfSysObject getObjectByQualification(
            IDfSession dfSession, String qualification) throws DfException
    {
        // The qualification is logged before it is validated, so a null one is logged as null just
        // before the assertion fails.
        log.debug("Getting Object by qualification '" + qualification + "'");
        Assert.notNull(dfSession, "IDfSession cannot be null");
        Assert.hasText(qualification,
                "'qualification' parameter must not be null or empty");
        // The cast succeeds only if the matched object is a sysobject; a qualification that
        // selects some other kind of object fails with ClassCastException, which is not wrapped. A
        // null result passes the cast unchanged.
        IDfSysObject sysObject =
                (IDfSysObject) dfSession.getObjectByQualification(qualification);

        return sysObject;
    }

}
