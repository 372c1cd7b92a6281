/*
 * Starts an information-extraction form for the current saved bill, and writes the extracted
 * result back into the bill when that form closes. beforeInvokeOperation runs its checks in order,
 * stores the operation key in a distributed cache keyed by form id and page id, and opens the
 * extraction form as a modal. closedCallBack reads that key back to find the operation's configured
 * plugins. If exactly one plugin has a cvp_fill_bill method, that plugin fills the bill; if none
 * does, rewriteBill deserializes the JSON result and passes its text and table values to
 * CommonOperate.
 */
package kd.bos.ext.ai.cvp.operate;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ai.cvp.entity.ResultData;
import kd.bos.ext.ai.cvp.entity.distinguish.AlgoData;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Operate for ie to entity fill...
 */
public class TieEntityOperate extends FormOperate implements ICloseCallBack {

    private static Log logger = LogFactory.getLog(TieEntityOperate.class);

    /**
     * 模板实体
     */
    private static final String MOULD_FORM_ID = "cvp_ie_mouldplan";
    /**
     * Relate-config entity; validRelationConfig treats any row whose businessobj field equals the
     * current entity id as a valid setup.
     */
    private static final String TIE_RELATECONFIG_ENTITY = "cvp_ie_relateconfig";
    /**
     * 文件识别信息提取
     */
    private final static String FORM_ID = "cvp_ie_info";
    /**
     * Custom-parameter key; the extraction form receives ACTION_TYPE_VALUE under it to signal that
     * it should create an extraction task.
     */
    private final static String ACTION_TYPE = "ie_operate_type";
    /**
     * 创建提取任务
     */
    private final static String ACTION_TYPE_VALUE = "ie_create_task";
    /**
     * Custom-parameter keys under which beforeInvokeOperation passes the bill id, name, number,
     * entity id, page id and chosen plan id to the extraction form.
     */
    private final static String BILL_ID = "billid";
    private final static String BILL_NAME = "billName";
    private final static String BILL_NUMBER = "billNumber";
    private final static String BUSINESS_OBJECT = "businessobject";
    private final static String PAGE_ID = "pageId";
    private final static String MOULD_ID = "mouldId";

    /**
     * operate key
     */
    private final static String OPERATE_KEY = "operateKey_%s_%s";

    /**
     * Action id attached to the close callback; closedCallBack ignores every callback with a
     * different action id.
     */
    private final static String ACTION_ID = "infoExtract";
    /**关联配置中的业务对象字段*/
    private final static String KEY_RELATECONFIG_BUSOBJ = "businessobj";


    /**
     * Carries the operation key from beforeInvokeOperation to closedCallBack under
     * operateKey_<formId>_<pageId>, for example operateKey_myform_page1, so each page of a form
     * keeps its own entry.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos-ext-ai");

    /**
     * Always returns false, so the operation itself never proceeds and the work continues in the
     * opened form and in closedCallBack. Each failed check returns before anything is cached or
     * shown.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        if (!AiLicenseUtils.validLicenseNew(this.getView(), new String[]{"AI_CVP_EXT"})) {
            return false;
        }

        // The saved check comes first, so an unsaved bill gets only the save tip and no plan
        // queries run.
        boolean isSaved = this.isSaved();
        if (!isSaved) {
            logger.error("未保存单据，不允许开始提取。");
            return false;
        }
        String entityId = this.getEntityId();
        // Both lookups always run. queryMould shows its own tip when no enabled plan exists, even
        // if a custom plan was found, and the custom plan is preferred when MOULD_ID is set below.
        DynamicObject defaultMouldObj = this.getCustomDefaultIePlan();
        DynamicObject mouldObj = this.queryMould();
        if(defaultMouldObj == null && mouldObj == null) {
            return false;
        }
        boolean relateConfigFlag = this.validRelationConfig(entityId);
        if(!relateConfigFlag) {
            return false;
        }

        // Name and number fall back to empty strings on entities without those fields, so the form
        // always receives both parameters.
        String billName = getBillName(this.getView().getModel());
        Object billNumber = getBillNumber(this.getView().getModel());
        IFormView view = this.getView();
        // Only BillView provides getFormId, which the cache key needs; any other view gets an
        // error notification and nothing is cached.
        if (view instanceof BillView) {
            String formId = ((BillView)this.getView()).getFormId();
            // Written before the form opens so that closedCallBack can load this same operation's
            // plugin configuration.
            cache.put(String.format(OPERATE_KEY, formId, view.getPageId()), this.getOperateKey());
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId(FORM_ID);
            formShow.setCustomParam(ACTION_TYPE, ACTION_TYPE_VALUE);
            formShow.setCustomParam(BILL_ID, this.getView().getModel().getDataEntity().getPkValue());
            formShow.setCustomParam(BILL_NAME, billName);
            formShow.setCustomParam(BILL_NUMBER, billNumber);
            formShow.setCustomParam(BUSINESS_OBJECT, entityId);
            formShow.setCustomParam(PAGE_ID, this.getView().getPageId());
            // The earlier check guarantees that at least one of the two plans is non-null, so the
            // fallback never dereferences null.
            formShow.setCustomParam(MOULD_ID,defaultMouldObj != null ? defaultMouldObj.getPkValue() : mouldObj.getPkValue());
            // 弹出文件信息提取
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("99%");
            styleCss.setHeight("99%");
            formShow.getOpenStyle().setInlineStyleCss(styleCss);
            // The callback names this class and ACTION_ID, which is the pair closedCallBack
            // matches on.
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
            this.getView().showForm(formShow);
        } else {
            view.showErrorNotification(ResManager.loadKDString("不支持当前类型的表单进行提取，请联系管理员。", "TieEntityOperate_1", "bos-ext-ai", new Object[0]));
        }
        return false;
    }

    /**
     * 自定义提取方案
     */
    private DynamicObject getCustomDefaultIePlan() {
        // The plan number comes from the page cache key defaultIePlanNumber; a null or empty value
        // means no custom plan and the caller falls back to queryMould.
        IPageCache pageCache  = this.getView().getPageCache();
        String defaultIePlanNumber = pageCache.get("defaultIePlanNumber");
		if (defaultIePlanNumber == null || defaultIePlanNumber.isEmpty()) {
            return null;
        }

        // Only an enabled plan with exactly that number matches, and only its id is loaded,
        // because the caller needs nothing but the primary key.
        QFilter[] qFilters = {new QFilter("enable", "=", true), new QFilter("number", "=",defaultIePlanNumber)};
        DynamicObject mouldObj = BusinessDataServiceHelper.loadSingle(MOULD_FORM_ID, "id",
                qFilters);
        if(mouldObj == null) {
            logger.info("custom default plannumber is illegal...");
            return null;
        }
        return mouldObj;
    }

    /**
     * 验证当前业务对象是否配置过提取关联设置
     * @param entityKey
     * @return
     */
    private boolean validRelationConfig(String entityKey) {
        // If no row exists, a tip is shown and false is returned, which stops
        // beforeInvokeOperation.
        QFilter filter = new QFilter(KEY_RELATECONFIG_BUSOBJ, "=", entityKey);
        boolean relateConfigExist = QueryServiceHelper.exists(TIE_RELATECONFIG_ENTITY, new QFilter[]{filter});
        if(!relateConfigExist) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("业务对象未做提取关联设置，请先设置。", "TieEntityOperate_2", "ai-cvp-plugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * getValue throws for an entity without a number field; the catch turns that into an empty
     * string. A field that exists but holds null becomes the text "null" through String.valueOf.
     */
    private Object getBillNumber(IDataModel model) {
        Object number;
        try {
            number = String.valueOf(model.getValue("number"));
        } catch (Exception e) {
            number = "";
            logger.info("该单据无编码number属性");
        }
        return number;
    }

    /**
     * Multilingual names arrive as OrmLocaleValue and are reduced to the current locale's text.
     * Other values go through String.valueOf, so a null name becomes "null", while a missing field
     * becomes an empty string.
     */
    private String getBillName(IDataModel model) {
        String billName;
        try {
            Object billNameLocal = model.getValue("name");
            if (billNameLocal instanceof OrmLocaleValue) {
                billName = ((OrmLocaleValue) billNameLocal).getLocaleValue();
            } else {
                billName = String.valueOf(billNameLocal);
            }
        } catch (Exception e) {
            billName = "";
            logger.info("该单据无名称name属性");
        }
        return billName;
    }
    /**
     * 查询第一个可用模板
     * @return
     */
    private DynamicObject queryMould() {
        // Returns the first enabled plan in load order; no sort is applied, so which plan comes
        // first depends on the load.
        QFilter[] qFilters = {new QFilter("enable", "=", true)};
        DynamicObject[] mouldObj = BusinessDataServiceHelper.load(MOULD_FORM_ID, "id,number",
                qFilters);
        if (mouldObj == null || mouldObj.length < 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("不存在任何可用信息提取方案，请联系管理员处理。", "TieEntityOperate_3", "bos-ext-ai", new Object[0]));
            return null;
        }
        logger.info("返回模板的id:{}", mouldObj[0].getPkValue());
        return mouldObj[0];
    }

    /**
     * Checks the database rather than the model: the bill's primary key must already exist in the
     * entity's table. A new, never-saved bill has no row there, so the result is false.
     */
    private boolean isSaved() {
        Object billId = this.getView().getModel().getDataEntity().getPkValue();
        String entityKey = this.getEntityId();
        boolean billExist = QueryServiceHelper.exists(entityKey, billId);
        if (!billExist) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("当前单据内容未保存，请先保存", "TieEntityOperate_1", "ai-cvp-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 取消或者文件提取完成后回调事件
     *
     * @param evt actionId
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();

        IFormView view = evt.getView();
        String formId = null;
        try {
            // Only this class's extraction callback is handled, and only when return data is
            // non-null; a null return changes nothing.
            if (ACTION_ID.equals(actionId)) {
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    logger.info("准备回填：{}", returnData);
                    if (!(view instanceof BillView)) {
                        logger.error("当前视图不是BillView类型，无法获取formId");
                        return;
                    }
                    formId = ((BillView)view).getFormId();
                    // Reads the key written by beforeInvokeOperation for the same form and page, to
                    // find which operation's configuration applies.
                    String operateKey = (String) cache.get(String.format(OPERATE_KEY, formId, view.getPageId()));
                    // 获取当前操作的配置
					Map<String, Object> tieOperate = EntityMetadataCache.getDataEntityOperate(formId, operateKey);
					// 获取自定义回填方法
                    Object pluginsObj = tieOperate != null ? tieOperate.get("plugins") : null;
                    boolean customFilled = false;
                    if (pluginsObj instanceof List) {
                        List<?> plugins = (List<?>) pluginsObj;
                        List<Object[]> matchedPlugins = new ArrayList<>();
                        for (Object pluginItem : plugins) {
                            if (!(pluginItem instanceof Map)) continue;
                            // 提取 className
                            String className = (String) ((LinkedHashMap<?, ?>) pluginItem).get("className");
                            if (className == null || className.isEmpty()) continue;
                            try {
                                // 加载类并查找 cvp_fill_bill 方法
                                Object pluginInstance = TypesContainer.getOrRegisterSingletonInstance(className);
                                if (pluginInstance == null) continue;
                                for (Method m : pluginInstance.getClass().getMethods()) {
                                    if ("cvp_fill_bill".equals(m.getName()) && Modifier.isPublic(m.getModifiers())) {
                                        matchedPlugins.add(new Object[]{pluginInstance, m});
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                logger.warn("加载插件类失败: {}", className, ex);
                            }
                        }
                        // Two or more matches are ambiguous, so an error is shown and neither the
                        // custom fill nor the default fill runs. The finally block still clears
                        // the cache entry.
                        if (matchedPlugins.size() > 1) {
                                view.showErrorNotification(ResManager.loadKDString(
                                        "存在多个插件包含cvp_fill_bill方法，无法确定回填逻辑，请检查插件配置。",
                                        "TieEntityOperate_5", "bos-ext-ai", new Object[0]));
                                return;
                        } else if (matchedPlugins.size() == 1) {
                            Object[] matched = matchedPlugins.get(0);
                            Method fillMethod = (Method) matched[1];
                            // The method is called with the view and the raw return data. Any
                            // exception it throws, wrapped by reflection, reaches the outer catch,
                            // which shows the failure tip instead of the success message.
                            fillMethod.invoke(matched[0], view, returnData);
                            customFilled = true;
                        }
                    }
                    if(!customFilled) {
                        logger.info("fill bill with cvp...");
                        // 原逻辑，仅当未执行自定义回填方法时执行
                        BillModel model = (BillModel) view.getModel();
                        rewriteBill(model, returnData);
                    }
                    // Reached after either the custom fill or the default fill completes without
                    // throwing.
                    view.showSuccessNotification(ResManager
                            .loadKDString("提取成功,并导入数据", "TieEntityOperate_0", "bos-ext-ai", new Object[0]));
                }
            }
         } catch (Exception e) {
            logger.error("TIE,文档信息提取异常,操作异常: " + e.getMessage(), e);
            view.showTipNotification(ResManager
                    .loadKDString("文档信息提取导入异常，请联系管理员处理。", "TieEntityOperate_4", "bos-ext-ai", new Object[0]));
        } finally {
             // Cleanup runs only once formId has been resolved. Before that point no key for this
             // view could have been written, because only BillView views cache one.
             if(formId!=null) cache.remove(String.format(OPERATE_KEY, formId, view.getPageId()));
        }
    }

    /**
     * returnData is parsed as the JSON form of ResultData. A missing result or missing data raises
     * IOException, which closedCallBack catches and reports as an extraction failure.
     */
    private void rewriteBill(BillModel model, Object returnData) throws IOException {
        DynamicObject billObj = model.getDataEntity(true);

        ResultData info = SerializationUtils.fromJsonString(String.valueOf(returnData), ResultData.class);
        if ((info == null) || (info.getData() == null)) {
            logger.error("反序列化提取结果为空, returnData: {}", returnData);
            throw new IOException("提取结果数据解析异常");
        }
        AlgoData data = info.getData();
        Map<String, Object> textOcr = data.getTextOcr();

        Map<String, java.util.List<Map<String, Object>>> tablesOcr = data.getTablesOcr();

        DataEntityPropertyCollection entryType = billObj.getDataEntityType().getProperties();

        Set<Map.Entry<String, Object>> map = textOcr.entrySet();

        // These two collections are passed first to ordinaryTextInsert and then to tableInsert, so
        // both calls share them, in that order.
        List<String> existEntry = new ArrayList<String>();
        Map<String, Object> insertMap = new HashMap<>();

        CommonOperate.ordinaryTextInsert(entryType, billObj, model,map,existEntry,insertMap);

        CommonOperate.tableInsert(model, entryType, tablesOcr, existEntry,insertMap);
    }

}
