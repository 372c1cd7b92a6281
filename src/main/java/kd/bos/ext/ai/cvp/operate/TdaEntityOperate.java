/*
 * Gates a "create text-difference task" operation on the current bill and then opens the analysis
 * page for it. beforeInvokeOperation checks the licence, then that the bill is already saved, then
 * that a plan record in cvp_tda_plan is bound to this entity. It then gathers the bill's name,
 * number and primary key, plus the base and compare file values from the view's show parameters.
 * The alert type from CommonOperate chooses the target: a URL built by buildParamMap, or the modal
 * cvp_tda_info form carrying the same keys as custom parameters.
 */
package kd.bos.ext.ai.cvp.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 文本差异分析交织调用入口
 */

public class TdaEntityOperate extends FormOperate {
    private static Log LOGGER = LogFactory.getLog(TdaEntityOperate.class);
    private static final String FORM_ID = "cvp_tda_info";
    private static final String PAGE_ID = "pageId";
    private static final String BILL_ID = "billid";
    private static final String KEY_BASE_FILE = "baseFile";
    private static final String KEY_COMPARE_FILE = "compareFile";
    private static final String ACTION_TYPE = "tda_operate_type";
    private static final String ACTION_TYPE_VALUE_CREATE_TASK = "tda_create_task";
    private static final String KEY_TDA_BILL_NUMBER = "tda_bill_number";
    private static final String KEY_TDA_PLAN_ID = "tda_plan_id";
    private static final String KEY_TDA_BILL_NAME = "tda_bill_name";
    private static final String TDA_ENTITY_KEY = "cvp_tda_plan";
    private static final String BUSINESS_OBJECT = "businessobject";
    private static final String ALERT_TYPE_NEW_PAGE = "newPage";

    /**
     * The checks run in a fixed order (licence, saved bill, configured plan), and the first
     * failure returns false. The task page is opened only after all three pass, so it is never
     * given an unsaved bill or a plan id of 0.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        try {
            if (!AiLicenseUtils.validLicenseNew(this.getView(), new String[]{"AI_CVP_DIF"})) {
                return false;
            }
            Object billId = this.getView().getModel().getDataEntity().getPkValue();
            String entityKey = this.getEntityId();
            // A new bill that has never been saved has a primary key with no stored row, so exists
            // returns false and the user is asked to save first.
            boolean billExist = QueryServiceHelper.exists(entityKey, billId);
            if (!billExist) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据内容未保存，请先保存", "TdaEntityOperate_1", "bos-ext-ai", new Object[0]));
                return false;
            }
            // The plan is found by matching its businessobject field to this form's entity id. A
            // missing row and an id of 0 are both treated as "no plan configured".
            QFilter filter = new QFilter(BUSINESS_OBJECT, "=", entityKey);
            DynamicObject tdaPlanObj = QueryServiceHelper.queryOne(TDA_ENTITY_KEY, "id,number", new QFilter[]{filter});
            if (tdaPlanObj == null || tdaPlanObj.getLong("id") == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未配置差异分析方案，请先配置", "TdaEntityOperate_2", "bos-ext-ai", new Object[0]));
                return false;
            }
            long planIdObj = tdaPlanObj.getLong("id");
            // This entry always starts a new task; the history entry uses other action values for
            // the same key.
            String actionType = ACTION_TYPE_VALUE_CREATE_TASK;
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // These values are read from the calling view's own show parameters and are passed on
            // unchanged, including null when the view was opened without them.
            String baseFileStr = (String)formShowParameter.getCustomParam(KEY_BASE_FILE);
            String compareFileStr = (String)formShowParameter.getCustomParam(KEY_COMPARE_FILE);
            IDataModel model = this.getView().getModel();
            String billName;
            // A localized name yields the text for the current locale, and any other value goes
            // through String.valueOf, so a null name becomes the text "null". An entity with no
            // name property throws here and falls back to "".
            try {
                Object billNameLocal = model.getValue("name");
                if (billNameLocal instanceof OrmLocaleValue) {
                    billName = ((OrmLocaleValue)billNameLocal).getLocaleValue();
                } else {
                    billName = String.valueOf(billNameLocal);
                }
            } catch (Exception e) {
                billName = "";
                LOGGER.info("该单据无名称name属性");
            }
            String number;
            try {
                number = String.valueOf(model.getValue("number"));
            } catch (Exception e) {
                number = "";
                LOGGER.info("该单据无编码number属性");
            }
            // If getPkValue throws, the default 0 is sent instead.
            Object pkValue = 0;
            try {
                pkValue = model.getDataEntity().getPkValue();
            } catch (Exception e) {
                LOGGER.info("该单据无主键信息PkValue属性");
            }
            String alertType = CommonOperate.getCvpTdaAlertType();
            // 开启TDA新版页面界面
            if (ALERT_TYPE_NEW_PAGE.equalsIgnoreCase(alertType)) {
                // The URL map carries pkValue as the raw object, while the modal branch converts
                // it with String.valueOf.
                Map<String, Object> map = buildParamMap(billName, number, planIdObj, pkValue, actionType, baseFileStr, compareFileStr);
                String tdaUrl = CommonOperate.getTdaOpenUrl(map);
                this.getView().openUrl(tdaUrl);
            } else {
                // 开启TDA原来的界面
                FormShowParameter formShow = new FormShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("99%");
                styleCss.setHeight("99%");
                formShow.setFormId(FORM_ID);
                formShow.setCustomParam(BUSINESS_OBJECT, this.getEntityId());
                formShow.setCustomParam(KEY_TDA_BILL_NAME, billName);
                formShow.setCustomParam(KEY_TDA_BILL_NUMBER, number);
                formShow.setCustomParam(KEY_TDA_PLAN_ID, planIdObj);
                formShow.setCustomParam(BILL_ID, String.valueOf(pkValue));
                formShow.setCustomParam(ACTION_TYPE, actionType);
                formShow.setCustomParam(KEY_BASE_FILE, baseFileStr);
                formShow.setCustomParam(KEY_COMPARE_FILE, compareFileStr);
                // The caller's page id is included so the opened page can tell which view started
                // it.
                formShow.setCustomParam(PAGE_ID, this.getView().getPageId());
                formShow.getOpenStyle().setShowType(ShowType.Modal);
                formShow.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(formShow);
            }
            // Returning true lets the operation continue after the page has been requested.
            return true;
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("文本差异分析比对异常", "TdaEntityOperate_3", "bos-ext-ai", new Object[0]));
            LOGGER.error("TDA-文本差异分析-showForm,操作异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The keys are the same as the custom parameters set in the modal branch, so both targets
     * receive one parameter set.
     */
    private Map<String, Object> buildParamMap(String billName, String number, long planIdObj, Object pkValue,
                                              String actionType, String baseFileStr, String compareFileStr) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(BUSINESS_OBJECT, this.getEntityId());
        map.put(KEY_TDA_BILL_NAME, billName);
        map.put(KEY_TDA_BILL_NUMBER, number);
        map.put(KEY_TDA_PLAN_ID, planIdObj);
        map.put(BILL_ID, pkValue);
        map.put(ACTION_TYPE, actionType);
        map.put(KEY_BASE_FILE, baseFileStr);
        map.put(KEY_COMPARE_FILE, compareFileStr);
        map.put(PAGE_ID, this.getView().getPageId());
        return map;
    }

}
