/*
 * Checks what TieEntityOperate does when its extraction form closes: the default fill, a fill
 * handed to one configured operation plug-in with a cvp_fill_bill method, the error when two
 * plug-ins have one, a result without data, and the licence check before the operation. Each close
 * first puts the operation key into the bos-ext-ai cache as operateKey_<form>_<page>. The tests
 * expect the close to remove its own key and leave other pages' keys alone.
 */
package kd.bos.ext.ai.cvp.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import standin.Data;
import standin.Example;

public class TieEntityOperateTest {

    /**
     * A header with billno and a supplier name, plus one table of two rows for the entry.
     */
    private static final String RESULT = "{\"data\":{\"textOcr\":{\"billno\":\"CT-1\",\"supplier.name\":\"华东电子有限公司\"},"
            + "\"tablesOcr\":{\"t\":[{\"entryentity.goods\":\"服务费\"},{\"entryentity.goods\":\"差旅费\"}]}}}";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos-ext-ai");
    /**
     * The key for page-1 of the sample bill, the page closeWith uses.
     */
    private static final String KEY = "operateKey_" + Example.BILL + "_page-1";

    /** A configured operation plug-in with its own fill. */
    public static class FillPlugin {
        /**
         * Ignores the returned data and writes a fixed billno, so the test can tell this fill from
         * the default one.
         */
        public void cvp_fill_bill(IFormView view, Object returnData) {
            view.getModel().setValue("billno", "filled by plug-in");
        }
    }

    /**
     * Inherits cvp_fill_bill, so configuring it beside FillPlugin gives two plug-ins with the
     * method.
     */
    public static class OtherFillPlugin extends FillPlugin {
    }

    @Before
    public void install() {
        Example.install(8090);
    }

    /**
     * Registers the classes, in the given order and each as a map with its className, as the
     * plug-ins of the bill's tie operation.
     */
    private static void configurePlugins(Class<?>... plugins) {
        List<Object> list = new ArrayList<>();
        for (Class<?> plugin : plugins) {
            list.add(new LinkedHashMap<>(Collections.singletonMap("className", plugin.getName())));
        }
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("plugins", list);
        Data.OPERATIONS.put(Example.BILL + ".tie", operation);
    }

    /** Closes the extraction form behind the licence check: the key beforeInvokeOperation caches is put first. */
    private static BillView closeWith(String result) {
        BillView view = new BillView(Example.BILL, new BillModel(Example.sampleBill()), "page-1");
        CACHE.put(KEY, "tie");
        new TieEntityOperate().closedCallBack(new ClosedCallBackEvent(view, "infoExtract", result));
        return view;
    }

    @Test
    public void defaultFillWritesTheExtractionResult() {
        BillView view = closeWith(RESULT);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(Arrays.asList("success: 提取成功,并导入数据"), view.shown);
        assertEquals("CT-1", bill.get("billno"));
        // The supplier name was matched to the record with id 1001.
        assertEquals(1001L, ((DynamicObject) bill.get("supplier")).getPkValue());
        assertEquals(2, bill.getDynamicObjectCollection("entryentity").size());
        // A finished close removes its key.
        assertNull(CACHE.get(KEY));

        // A result without data shows the import tip and still removes the key.
        assertEquals(Arrays.asList("tip: 文档信息提取导入异常，请联系管理员处理。"), closeWith("{\"other\":1}").shown);
        assertNull(CACHE.get(KEY));
    }

    @Test
    public void oneConfiguredFillPluginFillsInsteadOfTheDefault() {
        // String has no cvp_fill_bill, so FillPlugin is the only fill found.
        configurePlugins(String.class, FillPlugin.class);
        // another page of the form started another operation: each page reads and removes its own key
        CACHE.put("operateKey_" + Example.BILL + "_page-2", "other");
        BillView view = closeWith(RESULT);
        assertEquals("other", CACHE.get("operateKey_" + Example.BILL + "_page-2"));
        assertEquals(Arrays.asList("success: 提取成功,并导入数据"), view.shown);
        assertEquals("filled by plug-in", view.getModel().getValue("billno"));
        // The default fill did not run, so supplier stays empty.
        assertNull(view.getModel().getValue("supplier"));
    }

    @Test
    public void twoFillPluginsGiveTheErrorTipAndNoFill() {
        configurePlugins(FillPlugin.class, OtherFillPlugin.class);
        BillView view = closeWith(RESULT);
        assertEquals(Arrays.asList("error: 存在多个插件包含cvp_fill_bill方法，无法确定回填逻辑，请检查插件配置。"), view.shown);
        // With two candidates nothing is filled and billno keeps the sample value.
        assertEquals("DEMO-0001", view.getModel().getValue("billno"));
        assertNull(CACHE.get(KEY));
    }

    @Test
    public void beforeInvokeOperationStopsAtTheLicenceCheck() {
        BillView view = new BillView(Example.BILL, new BillModel(Example.sampleBill()), "page-1");
        TieEntityOperate operate = new TieEntityOperate();
        operate.setView(view);
        operate.setOperateKey("tie");
        // The key is removed first, so the null check shows the stopped operation cached nothing.
        CACHE.remove(KEY);
        assertFalse(operate.invokeOperation());
        assertEquals(Arrays.asList("tip: 未获得视觉识别服务许可，请先购买。"), view.shown);
        assertNull(CACHE.get(KEY));
    }
}
