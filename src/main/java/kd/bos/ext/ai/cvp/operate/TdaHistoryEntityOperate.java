/*
 * Opens the text-difference history for the current bill, either directly on the last task run
 * from this page or as the bill's task list. A JSON entry in the page cache under "lastTaskId_"
 * plus the page id supplies taskId and planNumber. When both are present, the target is set to
 * show that single task by its plan id. Otherwise getParam collects the bill's name, number and
 * key, and getPlanId requires a saved bill and a bound plan. Business errors raised by these
 * lookups are thrown as KDBizException and shown to the user as their own message.
 */
package kd.bos.ext.ai.cvp.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 查看历史任务交织调用入口
 */
public class TdaHistoryEntityOperate extends FormOperate {
    private static Log LOGGER = LogFactory.getLog(TdaHistoryEntityOperate.class);
    private static final String FORM_ID = "cvp_tda_info";
    private static final String PAGE_ID = "pageId";
    private static final String BILL_ID = "billid";
    private static final String ACTION_TYPE = "tda_operate_type";
    private static final String ACTION_TYPE_VALUE = "taskhistoryview";
    private static final String ACTION_TYPE_SHOW_ONE_HISTORY_DETAIL = "tda_show_task";
    private static final String KEY_TDA_PLAN_ID = "tda_plan_id";
    private static final String KEY_TDA_BILL_NUMBER = "tda_bill_number";
    private static final String KEY_TDA_BILL_NAME = "tda_bill_name";
    private static final String TDA_ENTITY_KEY = "cvp_tda_plan";
    private static final String BUSINESS_OBJECT = "businessobject";
    private static final String PAGE_CACHE = "ai_cvp_tda_attachment_source";
    private static final String ALERT_TYPE_NEW_PAGE = "newPage";

    /**
     * The method returns false on every path, including after the page has been opened. Opening
     * the URL or the form is the only effect it has.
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
            IFormView view = this.getView();
            IDataModel model = view.getModel();
            String pageId = view.getPageId();
            // The cached value is JSON holding taskId and planNumber for this page. An absent or
            // empty entry leaves the defaults (empty strings and plan id 0), which select the
            // task-list path.
            String cacheTaskInfo = view.getPageCache().get("lastTaskId_" + pageId);
            String planNumber = "";
            String lastTaskId = "";
            long tdaPlanId = 0L;
            if (StringUtils.isNotEmpty(cacheTaskInfo)) {
                JSONObject jsonObject = JSON.parseObject(cacheTaskInfo);
                lastTaskId = jsonObject.getString("taskId");
                planNumber = jsonObject.getString("planNumber");
                // A cached plan number that no longer matches a plan throws KDBizException here,
                // so neither page is opened.
                tdaPlanId = getPlanIdByPlanNumber(planNumber);
            }

            String alertType = CommonOperate.getCvpTdaAlertType();
            // 开启TDA新版页面界面
            if (ALERT_TYPE_NEW_PAGE.equalsIgnoreCase(alertType)) {
                Map<String, Object> map = buildHistoryParamMap(lastTaskId, planNumber, tdaPlanId, model);
                String tdaHistoryUrl = CommonOperate.getTdaOpenUrl(map);
                this.getView().openUrl(tdaHistoryUrl);
            } else {
                // 开启TDA原来的界面
                FormShowParameter formShow = new FormShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("99%");
                styleCss.setHeight("99%");
                formShow.setFormId(FORM_ID);
                formShow.setCustomParam(BUSINESS_OBJECT, this.getEntityId());
                // Both values must be non-empty to show one task. A cache entry with only a plan
                // number still runs the plan lookup above but then falls through to the task list.
                if (StringUtils.isNotEmpty(lastTaskId) && StringUtils.isNotEmpty(planNumber)) {
                    formShow.setCustomParam(ACTION_TYPE, ACTION_TYPE_SHOW_ONE_HISTORY_DETAIL);
                    formShow.setCustomParam("taskId", lastTaskId);
                    formShow.setCustomParam("useTaskId", true);
                    // A single task is found by its id, so the bill name and number are left empty
                    // and the bill id is the string "0".
                    formShow.setCustomParam(KEY_TDA_BILL_NAME, "");
                    formShow.setCustomParam(KEY_TDA_BILL_NUMBER, "");
                    formShow.setCustomParam(KEY_TDA_PLAN_ID, tdaPlanId);
                    formShow.setCustomParam(BILL_ID, "0");
                } else {
                    formShow.setCustomParam("useTaskId", false);
                    // This path runs getPlanId through getParam, so an unsaved bill or a missing
                    // plan raises KDBizException here.
                    setFormParam(model, formShow);
                }
                formShow.setCustomParam(PAGE_ID, this.getView().getPageId());
                formShow.getOpenStyle().setShowType(ShowType.Modal);
                formShow.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(formShow);
            }

        } catch (KDBizException bizException) {
            String message = bizException.getMessage();
            this.getView().showTipNotification(message);
            LOGGER.error("TDA-文本差异分析-showForm,操作异常:" + message, bizException);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("文本差异分析比对异常", "TdaEntityOperate_3", "ai-cvp-plugin", new Object[0]));
            LOGGER.error("TDA-文本差异分析-showForm,操作异常: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Builds the same choice as the modal branch for the URL target. The single-task case puts in
     * empty name and number and bill id "0"; otherwise it uses the current bill's values with the
     * task-list action.
     */
    private Map<String, Object> buildHistoryParamMap(String lastTaskId, String planNumber, long tdaPlanId, IDataModel model) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(BUSINESS_OBJECT, this.getEntityId());
        map.put(PAGE_ID, this.getView().getPageId());
        if (StringUtils.isNotEmpty(lastTaskId) && StringUtils.isNotEmpty(planNumber)) {
            map.put(ACTION_TYPE, ACTION_TYPE_SHOW_ONE_HISTORY_DETAIL);
            map.put("taskId", lastTaskId);
            map.put("useTaskId", true);
            map.put(KEY_TDA_BILL_NAME, "");
            map.put(KEY_TDA_BILL_NUMBER, "");
            map.put(KEY_TDA_PLAN_ID, tdaPlanId);
            map.put(BILL_ID, "0");
        } else {
            map.put("useTaskId", false);
            Map<String, Object> param = getParam(model);
            map.put(KEY_TDA_BILL_NAME, param.get("billName"));
            map.put(KEY_TDA_BILL_NUMBER, param.get("number"));
            map.put(KEY_TDA_PLAN_ID, param.get("planIdObj"));
            map.put(BILL_ID, param.get("pkValue"));
            map.put(ACTION_TYPE, ACTION_TYPE_VALUE);
        }
        return map;
    }

    /**
     * Looks up the plan by its number and returns the plan id. A missing plan or an id of 0 is
     * raised as KDBizException, not returned as 0.
     */
    private long getPlanIdByPlanNumber(String planNumber) {
        QFilter qFilter = new QFilter("number", "=", planNumber);
        DynamicObject tdaPlanObj = QueryServiceHelper.queryOne(TDA_ENTITY_KEY, "id,number", new QFilter[]{qFilter});
        if (tdaPlanObj == null || tdaPlanObj.getLong("id") == 0) {
            throw new KDBizException(ResManager.loadKDString("未配置差异分析方案，请先配置", "TdaEntityOperate_2", "ai-cvp-plugin", new Object[0]));
        }
        return tdaPlanObj.getLong("id");
    }

    /**
     * Copies getParam's values onto the form under the TDA keys and sets the task-list action.
     */
    private void setFormParam(IDataModel model, FormShowParameter formShow) {
        Map<String, Object> param = getParam(model);
        formShow.setCustomParam(KEY_TDA_BILL_NAME, param.get("billName"));
        formShow.setCustomParam(KEY_TDA_BILL_NUMBER, param.get("number"));
        formShow.setCustomParam(KEY_TDA_PLAN_ID, param.get("planIdObj"));
        formShow.setCustomParam(BILL_ID, param.get("pkValue"));
        formShow.setCustomParam(ACTION_TYPE, ACTION_TYPE_VALUE);
    }

    /**
     * getPlanId runs first, so an unsaved bill or a missing plan aborts before any field is read.
     * Name, number and key each fall back on their own: "" for a missing name or number, and 0 for
     * a missing key.
     */
    private Map<String, Object> getParam(IDataModel model) {
        long planIdObj = getPlanId();
        String billName;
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
        Object pkValue = 0;
        try {
            pkValue = model.getDataEntity().getPkValue();
        } catch (Exception e) {
            LOGGER.info("该单据无主键信息PkValue属性");
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("billName", billName);
        map.put("number", number);
        map.put("planIdObj", planIdObj);
        // The key is stored as a string here, so both the form branch and the URL branch receive
        // the bill id as text, for example "0" when getPkValue failed.
        map.put("pkValue", String.valueOf(pkValue));
        return map;
    }

    /**
     * Requires the current bill to be saved and a plan to be bound to this form's entity, and
     * returns that plan's id. Each failure throws KDBizException with a message the caller can
     * show directly.
     */
    private long getPlanId() {
        Object billId = this.getView().getModel().getDataEntity().getPkValue();
        String entityKey = this.getEntityId();
        boolean billExist = QueryServiceHelper.exists(entityKey, billId);
        if (!billExist) {
            throw new KDBizException(ResManager.loadKDString("当前单据内容未保存，请先保存", "TdaEntityOperate_1", "ai-cvp-plugin", new Object[0]));
        }
        QFilter filter = new QFilter(BUSINESS_OBJECT, "=", entityKey);
        DynamicObject tdaPlanObj = QueryServiceHelper.queryOne(TDA_ENTITY_KEY, "id,number", new QFilter[]{filter});
        if (tdaPlanObj == null || tdaPlanObj.getLong("id") == 0) {
            throw new KDBizException(ResManager.loadKDString("未配置差异分析方案，请先配置", "TdaEntityOperate_2", "ai-cvp-plugin", new Object[0]));
        }
        return tdaPlanObj.getLong("id");
    }

}
