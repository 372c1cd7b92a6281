/*
 * Replaces the form operation with opening a recognition form. It first checks the CVP license and
 * that a cvp_plan record exists for this bill's entity, then opens cvp_distinguish as a near
 * full-screen modal. When that form closes with action ocrDistinguish and return data, the JSON is
 * parsed into ResultData and written into the current bill model: text fields first through
 * CommonOperate.ordinaryTextInsert, then tables through tableInsert, which share existEntry and
 * insertMap. Errors during the write are logged and shown to the user as a tip.
 */
package kd.bos.ext.ai.cvp.operate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ai.cvp.entity.ResultData;
import kd.bos.ext.ai.cvp.entity.distinguish.AlgoData;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcrEntityOperate extends FormOperate implements ICloseCallBack {

    private static Log logger = LogFactory.getLog(OcrEntityOperate.class);
    private static final String FORM_ID = "cvp_distinguish";
    /**
     * Custom parameter key under which the bill's entity id is passed to the recognition form.
     */
    private static final String BUSINESS_OBJECT = "businessobject";
    private static final String PAGE_ID = "pageId";
    /**
     * Action id carried by the close callback; closedCallBack compares it.
     */
    private static final String ACTION_ID = "ocrDistinguish";

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // Stops at once when the base class's checks fail.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // 验证CVP产品license
        if (!AiLicenseUtils.validLicenseNew(getView(), new String[] { "AI_CVP_EXT", "AI_CVP_LIC" })) {
            return false;
        }

        if (!validPlan(getView())) {
            return false;
        }

        
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId(FORM_ID);
        formShow.setCustomParam(BUSINESS_OBJECT, getEntityId());
        //增加pageId 关联对应的OCR识别界面
        formShow.setCustomParam(PAGE_ID, getView().getPageId());
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("99%");
        styleCss.setHeight("99%");

        formShow.getOpenStyle().setInlineStyleCss(styleCss);
        // The callback names this class and ACTION_ID, so closedCallBack below receives the data
        // returned by the recognition form.
        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
        getView().showForm(formShow);
        // Always false: the operation itself never runs, and its only effect is the opened form.
        return false;
    }

    private boolean validPlan(IFormView view) {
        // 查询关联表
        DynamicObject plan = getObjByPlanBusinessObject(getEntityId());
        if (plan == null) {
            view.showTipNotification(
                    ResManager.loadKDString("该单据未配置识别关联设置,请先配置。", "OcrUploadPlugin_0", "ai-cvp-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    private DynamicObject getObjByPlanBusinessObject(String entityId) {
        QFilter filter = new QFilter("businessobject", "=", entityId);
        QFilter[] filters = new QFilter[] { filter };
        String selectFields = "id,number,description,templateconfig,createdate,modifydate,templatenumber";
        return QueryServiceHelper.queryOne("cvp_plan", selectFields, filters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();

        IFormView view = evt.getView();
        try {
            // A close without return data writes nothing.
            if (ACTION_ID.equals(actionId)) {
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    logger.info("进入回填位置，开始准备回填。");
                    // The cast requires the view's model to be a BillModel; any failure here or in
                    // the write is caught below.
                    BillModel model = (BillModel) view.getModel();
                    createBillObj(model, returnData);
                    view.showSuccessNotification(ResManager.loadKDString("识别成功,并导入数据", "OcrEntityOperate_0",
                            "bos-ext-ai", new Object[0]));
                }
            }
        } catch (Exception e) {
            view.showTipNotification("OCR Exception ");
            logger.error("OCR,智能识别异常,操作异常: ", e);
        }
    }

    
    private DynamicObject createBillObj(BillModel model, Object returnData) throws IOException {

        logger.info("开始回填单据。");
        DynamicObject billObj = model.getDataEntity(true);

        // The return data is turned into a string and parsed as JSON into ResultData, whose data
        // part holds the text and table results.
        ResultData info = SerializationUtils.fromJsonString(String.valueOf(returnData), ResultData.class);
        AlgoData data = info.getData();

        // 文本回填
        Map<String, Object> textOcr = data.getTextOcr();
        // Both write steps resolve recognized keys against these top-level bill properties.
        DataEntityPropertyCollection entryType = billObj.getDataEntityType().getProperties();
        Set<Map.Entry<String, Object>> map = textOcr.entrySet();

        // 记录插入的分录
        List<String> existEntry = new ArrayList<>();
        // 记录插入分录标识符 分录.key：值
        Map<String, Object> insertMap = new HashMap<>();
        // The text step fills existEntry and insertMap. It must run before tableInsert so table
        // rows can reuse or repeat the text values.
        CommonOperate.ordinaryTextInsert(entryType, billObj, model, map, existEntry, insertMap);

        // 分录字段回填
        CommonOperate.tableInsert(model, entryType, data.getTablesOcr(), existEntry, insertMap);
        return billObj;

    }

}
