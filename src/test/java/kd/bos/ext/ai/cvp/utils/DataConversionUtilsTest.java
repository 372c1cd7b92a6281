/*
 * Pins down DataConversionUtils.getPropValueToType against the sample bill's properties. Numbers
 * lose thousands commas and fall back to zero. Dates follow each field's precision and use
 * DateUtils.parseFormatedDate as a last try. Base data is matched exactly unless name correction
 * is on. dtsEnable is switched off after each test, so correction applies only where a test turns
 * it on.
 */
package kd.bos.ext.ai.cvp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Data;
import standin.Example;

public class DataConversionUtilsTest {

    private static final DataEntityPropertyCollection PS = Example.sampleBill().getDataEntityType().getProperties();

    @BeforeClass
    public static void install() {
        Example.install(8090);
    }

    @After
    public void dtsOff() {
        Data.dtsEnable = false;
    }

    private static Object convert(String key, String value) throws Exception {
        return DataConversionUtils.getPropValueToType(PS, key, value);
    }

    private static String format(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) date);
    }

    @Test
    public void numbersDropThousandsCommasAndFallBackToZero() throws Exception {
        assertEquals(new BigDecimal("1234567.89"), convert("amount", "1,234,567.89"));
        // Unparsable or empty text gives zero at the field's scale, 0.00, not null.
        assertEquals(new BigDecimal("0.00"), convert("amount", "12a"));
        assertEquals(new BigDecimal("0.00"), convert("amount", ""));
        assertEquals(1200, convert("count", "1,200"));
        // 3000000000 is beyond int range, so the int field gets 0 while the long field serial
        // keeps the value.
        assertEquals(0, convert("count", "3000000000"));
        assertEquals(3000000000L, convert("serial", "3,000,000,000"));
        assertEquals(5, convert("entryentity.qty", "5"));
        // A key that names no property gives null.
        assertNull(convert("nosuchfield", "5"));
    }

    @Test
    public void datesTakeTheFieldsPrecisionAndUseTheDateUtilsFallback() throws Exception {
        // bizdate keeps only the date, so the time is dropped; signtime keeps the seconds.
        assertEquals("2026-12-01 00:00:00", format(convert("bizdate", "2026-12-01 09:30:15")));
        assertEquals("2026-12-01 09:30:15", format(convert("signtime", "2026年12月01日 09:30:15")));
        // A compact eight-digit date is read as well.
        assertEquals("2026-12-01 00:00:00", format(convert("bizdate", "20261201")));
        // fallback patterns
        assertEquals("2026-12-01 09:30:00", format(convert("signtime", "2026-12-01 09:30")));
        assertEquals("2026-12-01 09:30:00", format(convert("signtime", "2026年12月01日 09:30")));
        assertEquals("2026-12-01 00:00:00", format(convert("bizdate", "2026.12.01")));
        assertEquals("2026-12-01 08:05:09", format(convert("signtime", "2026.12.01 08:05:09")));
        // non-lenient, whole value
        assertNull(convert("bizdate", "2026-13-01"));
        // The trailing x is left over after the date, so the value fails.
        assertNull(convert("bizdate", "2026.12.01x"));
        assertNull(convert("bizdate", ""));
        // Hour 25 fails in the fallback called directly too.
        assertNull(DateUtils.parseFormatedDate("2026-12-01 25:00"));
    }

    @Test
    public void baseDataIsMatchedExactlyUnlessNameCorrectionIsOn() throws Exception {
        assertEquals(1002L, ((DynamicObject) convert("supplier.name", "北方材料有限公司")).getPkValue());
        assertEquals(1001L, ((DynamicObject) convert("supplier.number", "SUP-001")).getPkValue());
        // A name one character short of the record's name finds nothing without correction.
        assertNull(convert("supplier.name", "北方材料有限司"));
        assertNull(convert("contact", "星辰科技有限公司"));

        Data.dtsEnable = true;
        // With correction on, that name is one edit from the 8-character record name, and 1 × 3 ≤
        // 7, so it resolves to 1002.
        assertEquals(1002L, ((DynamicObject) convert("supplier.name", "北方材料有限司")).getPkValue());
        // Base data in entry fields is corrected too.
        assertEquals(3001L, ((DynamicObject) convert("entryentity.material.name", "电阻")).getPkValue());
        // too far from every name: the exact lookup runs and finds nothing
        assertNull(convert("supplier.name", "南方钢铁集团"));
        // correction only for the name field
        assertNull(convert("supplier.number", "SUP-00l"));
    }
}
