/*
 * Checks that TdaEntityOperate and TdaHistoryEntityOperate stop at the licence check with a tip.
 * It also checks two CommonOperate helpers: the alert type read from a system parameter, modal by
 * default, and the URL opening cvp_tda_info with the map as URL-encoded JSON in customParams. The
 * parameter entry is removed before each test so the default case starts with no entry.
 */
package kd.bos.ext.ai.cvp.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import standin.Data;
import standin.Example;

public class TdaEntityOperateTest {

    @Before
    public void install() {
        Example.install(8090);
        Data.APP_PARAMS.remove("1/J7/D=83VB9");
    }

    private static void assertStopsAtTheLicenceCheck(FormOperate operate) {
        BillView view = new BillView(Example.BILL, new BillModel(Example.sampleBill()), "page-1");
        operate.setView(view);
        operate.setOperateKey("tda");
        // invokeOperation returns false and the licence tip is the only message shown.
        assertFalse(operate.invokeOperation());
        assertEquals(Arrays.asList("tip: 未获得视觉识别服务许可，请先购买。"), view.shown);
    }

    @Test
    public void taskStopsAtTheLicenceCheck() {
        assertStopsAtTheLicenceCheck(new TdaEntityOperate());
    }

    @Test
    public void historyStopsAtTheLicenceCheck() {
        assertStopsAtTheLicenceCheck(new TdaHistoryEntityOperate());
    }

    @Test
    public void alertTypeComesFromTheSystemParameterOrIsModal() {
        assertEquals("modal", CommonOperate.getCvpTdaAlertType());
        Data.APP_PARAMS.put("1/J7/D=83VB9", new HashMap<>(Collections.singletonMap("other", "x")));
        // An entry without tdaalerttype still gives modal.
        assertEquals("modal", CommonOperate.getCvpTdaAlertType());
        Data.APP_PARAMS.put("1/J7/D=83VB9", new HashMap<>(Collections.singletonMap("tdaalerttype", "newPage")));
        assertEquals("newPage", CommonOperate.getCvpTdaAlertType());
    }

    @Test
    public void openUrlCarriesTheMapAsEncodedJson() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("name", "单据 1");
        // The JSON keeps the map's insertion order and is encoded as form data, so the space
        // becomes + rather than %20.
        assertEquals("?type=form&formId=cvp_tda_info&customParams=%7B%22a%22%3A1%2C%22name%22%3A%22%E5%8D%95%E6%8D%AE+1%22%7D",
                CommonOperate.getTdaOpenUrl(map));
        assertEquals("?type=form&formId=cvp_tda_info&customParams=%7B%7D", CommonOperate.getTdaOpenUrl(new HashMap<>()));
        // An empty map and null both give {} as customParams.
        assertEquals("?type=form&formId=cvp_tda_info&customParams=%7B%7D", CommonOperate.getTdaOpenUrl(null));
    }
}
