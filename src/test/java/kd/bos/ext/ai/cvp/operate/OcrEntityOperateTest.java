/*
 * Drives OcrEntityOperate.closedCallBack with recognition results in the ResultData JSON shape and
 * checks what is written into a sample bill and which messages the view shows. closeWith builds a
 * fresh bill view on page-1 for every call, so cases share no state. The cases cover header and
 * entry fields, numbers with thousands commas, base data matched by name together with its type,
 * unmatched names and unknown keys skipped, malformed JSON, the infoExtract action, and tables
 * without text rows.
 */
package kd.bos.ext.ai.cvp.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import standin.Example;

public class OcrEntityOperateTest {

    @BeforeClass
    public static void install() {
        Example.install(8090);
    }

    /**
     * The action string picks the handling: ocrDistinguish fills the bill, infoExtract leaves
     * nothing shown.
     */
    static BillView closeWith(String action, String result) {
        BillView view = new BillView(Example.BILL, new BillModel(Example.sampleBill()), "page-1");
        new OcrEntityOperate().closedCallBack(new ClosedCallBackEvent(view, action, result));
        return view;
    }

    static String name(Object baseData) {
        return (String) ((DynamicObject) baseData).get("name");
    }

    @Test
    public void fillsHeaderAndEntryFromRecognitionResult() {
        // Header keys are field names, entry keys carry the entryentity prefix, a .name suffix
        // matches base data by name, and nosuchfield is ignored.
        BillView view = closeWith("ocrDistinguish", "{\"data\":{\"textOcr\":{\"billno\":\"INV-1\",\"amount\":\"12,345.60\","
                + "\"status\":\"B\",\"supplier.name\":\"北方材料有限公司\",\"contact\":\"星辰科技有限公司\",\"nosuchfield\":\"x\","
                + "\"entryentity.goods\":\"运费\",\"entryentity.price\":\"50\",\"entryentity.partner\":\"星辰科技有限公司\"},"
                + "\"tablesOcr\":{\"t\":[{\"entryentity.qty\":\"100\",\"entryentity.material.name\":\"电阻\"},"
                + "{\"entryentity.qty\":\"2,000\",\"entryentity.partner\":\"华东电子有限公司\"},{\"entryentity.qty\":\"3\"}]}}}");
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(Arrays.asList("success: 识别成功,并导入数据"), view.shown);
        assertEquals("INV-1", bill.get("billno"));
        assertEquals(new BigDecimal("12345.60"), bill.get("amount"));
        assertEquals("B", bill.get("status"));
        assertEquals("北方材料有限公司", name(bill.get("supplier")));
        // The contact value matched a customer, so contacttype is set to bd_customer and contact
        // holds its id, 2001, rather than a loaded object.
        assertEquals("bd_customer", bill.get("contacttype"));
        assertEquals(2001L, bill.get("contact"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Three table rows give three entry rows, not four: text values alone add no extra row.
        assertEquals(3, rows.size());
        // the first table row reuses the text row; the next one repeats the text values
        assertEquals("运费", rows.get(0).get("goods"));
        assertEquals(100, rows.get(0).get("qty"));
        assertEquals("电阻", name(rows.get(0).get("material")));
        assertEquals("运费", rows.get(1).get("goods"));
        assertEquals(new BigDecimal("50"), rows.get(1).get("price"));
        // "2,000" loses its thousands comma and becomes the integer 2000.
        assertEquals(2000, rows.get(1).get("qty"));
        // A partner named in the row is matched as a supplier, while the third row, naming none,
        // keeps the text value's customer.
        assertEquals("bd_supplier", rows.get(1).get("partnertype"));
        assertEquals("华东电子有限公司", name(rows.get(1).get("partner")));
        assertEquals("bd_customer", rows.get(2).get("partnertype"));
        assertEquals("星辰科技有限公司", name(rows.get(2).get("partner")));
    }

    @Test
    public void skipsUnmatchedBaseDataAndReportsBadInput() {
        BillView view = closeWith("ocrDistinguish",
                "{\"data\":{\"textOcr\":{\"supplier.name\":\"无此供应商\",\"contact\":\"无此客户\",\"billno\":\"INV-2\"}}}");
        DynamicObject bill = view.getModel().getDataEntity();
        // Names that match no record leave the fields null, and billno is still filled.
        assertNull(bill.get("supplier"));
        assertNull(bill.get("contact"));
        assertEquals("INV-2", bill.get("billno"));

        // Truncated JSON shows this tip, trailing space included, instead of throwing.
        assertEquals(Arrays.asList("tip: OCR Exception "), closeWith("ocrDistinguish", "{\"data\":").shown);
        // infoExtract is not handled by this operate, so nothing is shown.
        assertTrue(closeWith("infoExtract", "{\"data\":{\"textOcr\":{\"billno\":\"X\"}}}").shown.isEmpty());
    }

    @Test
    public void tablesWithoutTextRowsAddOneRowEach() {
        BillView view = closeWith("ocrDistinguish", "{\"data\":{\"textOcr\":{},\"tablesOcr\":{"
                + "\"a\":[{\"entryentity.goods\":\"A1\"},{\"entryentity.goods\":\"A2\"}],\"b\":[{\"entryentity.goods\":\"B1\"}]}}}");
        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // With empty textOcr there is no row to reuse: table a adds two rows and table b one.
        assertEquals(3, rows.size());
    }
}
