/*
 * Writes OCR recognition results into an open bill model, and also builds a URL for the TDA result
 * form and reads how that result should be shown. Recognized keys are either a header field name
 * or "entry.field". ordinaryTextInsert must run first: it records in existEntry each entry it
 * added a row to, and in insertMap the "entry.field" values it wrote. tableInsert then reads both,
 * so a table's first row can reuse that text row and every row it adds repeats those values. Both
 * writers send multi-category base data fields (ItemClassProp) to handleItemClassPropValue, which
 * finds the record by name, and convert all other values through DataConversionUtils, skipping
 * values that convert to null.
 */
package kd.bos.ext.ai.cvp.operate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.ext.ai.cvp.utils.DataConversionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;

public class CommonOperate {
    
    private static Log logger = LogFactory.getLog(CommonOperate.class);

    /**
     * App id under which getCvpTdaAlertType loads the system parameters.
     */
    private static final String SYSPARAM_APPID = "1/J7/D=83VB9";
    
    /**
     * Default display mode, returned when no display mode is configured.
     */
    private static final String ALERT_TYPE_MODAL = "modal";
    
    /**
     * Builds a relative query string that opens form cvp_tda_info with the map as URL-encoded JSON
     * in customParams; e.g. a map {a=1} gives
     * ?type=form&formId=cvp_tda_info&customParams=%7B%22a%22%3A1%7D.
     */
    public static String  getTdaOpenUrl(Map<String,Object> map) throws UnsupportedEncodingException {
        
        UrlService.getDomainContextUrl();
        
        String params = getMapStr(map);
        String encodeParams = URLEncoder.encode(params, "UTF-8");
        return String.format("?type=%s&formId=cvp_tda_info&customParams=%s", "form", encodeParams);
    }
    
    
    /**
     * Returns "{}" for a null or empty map, so customParams always holds a JSON object.
     */
    private static String getMapStr(Map<String, Object> paramMap) {
        if(paramMap == null || paramMap.isEmpty()) {
            return "{}";
        }
        return JSON.toJSONString(paramMap);
    }
    
    /**
     * 获取系统参数中，TDA查看结果展示方式（弹窗展示或者打开tab页展示）
     */
    public static String getCvpTdaAlertType(){
        // Parameters are loaded for the root organization and account book 0, so every caller gets
        // the same setting whatever its own organization.
        AppParam appParam = new AppParam();
        appParam.setAppId(SYSPARAM_APPID);
        appParam.setViewType("15");
        long paramRootOrgId = OrgUnitServiceHelper.getRootOrgId();
        logger.info("rootorgid:{}", paramRootOrgId);
        appParam.setOrgId(paramRootOrgId);
        appParam.setActBookId(0L);
        Map<String, Object> map = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Falls back to "modal" when the parameter map is null or empty or has no tdaalerttype
        // entry; any other stored value is returned through toString.
        Object alertType = ALERT_TYPE_MODAL;
        if(map != null && !map.isEmpty()) {
            alertType = map.get("tdaalerttype");
            if(alertType == null) {
                alertType = ALERT_TYPE_MODAL;
            }
        }
        return alertType.toString();
    }
    
    /**
     * 普通字段填写回填
     * @param entryType 数据实体属性集合
     * @param billObj 单据对象
     * @param model 单据模型
     * @param map 需要回填的字段集合
     * @param existEntry 已存在的分录
     * @param insertMap 已存在的分录标识符 分录.字段key
     * @throws IOException io异常
     */
    public static void ordinaryTextInsert(DataEntityPropertyCollection entryType, 
            DynamicObject billObj, BillModel model, Set<Map.Entry<String, Object>> map, 
            List<String> existEntry, Map<String, Object> insertMap) throws IOException {
        // Nothing is written when there are no recognized fields or no bill or metadata;
        // existEntry and insertMap then stay as passed in.
        if (map.isEmpty() || billObj == null || entryType == null || entryType.isEmpty()) {
            logger.error("必要参数为空...");
            return;
        }

        logger.info("开始回填普通字段。。。");

        for (Map.Entry<String, Object> obj : map) {
            logger.info("识别字段key:{}", obj.getKey());
            // Null values become the empty string, so matching and conversion always receive text.
            String objValue = obj.getValue() != null ? String.valueOf(obj.getValue()) : "";
            
            // Multi-category base data keys are fully handled there, including row insertion and
            // insertMap. It returns true even when no record matched, so such a key never reaches
            // the generic path below.
            if (tryHandleItemClassProp(entryType, billObj, model, obj.getKey(), objValue, existEntry, insertMap)) {
                continue;
            }
            
            // Conversion uses the full key, and a null result skips the key before any entry row
            // is created.
            Object v = DataConversionUtils.getPropValueToType(entryType, obj.getKey(), objValue);
            if (v == null) {
                logger.info("字段值转换结果为null, 跳过回填, key: {}", obj.getKey());
                continue;
            }
            String entryKey;
            String k;
            // Only the first two segments count: "items.qty" gives entry "items" and field "qty",
            // while a plain "billno" is used as both.
            if (obj.getKey().contains(".")) {
                entryKey = obj.getKey().split("\\.")[0];
                k = obj.getKey().split("\\.")[1];
            } else {
                entryKey = obj.getKey();
                k = obj.getKey();
            }
            
            // The first segment is looked up among the bill's top-level properties, so an unknown
            // entry or header field is skipped with a warning.
            IDataEntityProperty entryProp = entryType.get(entryKey);
            if (entryProp == null) {
                logger.warn("单据元数据中不存在字段: {}, 跳过回填", entryKey);
                continue;
            }
            logger.info("entry key type :{},flag:{}", entryProp.getClass().getName(),(entryProp instanceof EntryProp));
            if (entryProp instanceof EntryProp) {
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryKey);
                // The first value for an entry appends a new row and records the entry in
                // existEntry, and later values for that entry go to the last row, so all text
                // fields of one entry share one row. E.g. with 2 existing rows, "e.a" inserts row
                // 2, and "e.b" then writes row 2 (size 3 - 1).
                if (existEntry.contains(entryKey)) {
                    logger.debug("在单据行中填写其他字段内容，分录key:{},字段key:{}", entryKey, k);
                    model.setValue(k, v, rows.size() - 1);
                } else {
                    existEntry.add(entryKey);
                    int indexN = rows.size();
                    model.insertEntryRow(entryKey, indexN);
                    logger.debug("设置分录：{}，key:{}", entryKey, k);
                    model.setValue(k, v, indexN);
                }
                // Kept as "entry.field" with the converted value, so tableInsert can copy it onto
                // each row it adds to this entry.
                insertMap.put(entryKey + "." + k, v);
                
            } else {
                logger.debug("设置非分录值：key:{}", entryKey);
                // Header fields are set on the model without a row index.
                model.setValue(entryKey, v);
            }
        }
        
        logger.info("回填普通字段完毕。。。");
    }
    
    /**
     * 表格字段回填分录
     * @param model 单据模型
     * @param tableInfo 表格信息
     * @param existEntry 已存在分录
     * @param insertMap 已存在分录标识符 分录.字段key
     * @throws IOException IO异常
     */
    public static void tableInsert(IDataModel model, DataEntityPropertyCollection entryType,
            Map<String, List<Map<String, Object>>> tableInfo, List<String> existEntry, Map<String, Object> insertMap) 
            throws IOException {
        logger.info("开始进行表格字段回填分录。");
        // billObj is used only to check that an entry exists. Row counts are always re-read from
        // getDataEntity(true) after inserts, so they include the newly added row.
        DynamicObject billObj = model.getDataEntity(true);
        if (tableInfo != null) {
            // Entries that some table has already written a cell to. Once an entry is here, each
            // later table row gets a fresh row instead of reusing the row left by
            // ordinaryTextInsert.
            Set<String> lastEntryInsertSet = new HashSet<>();
            for (List<Map<String, Object>> table : tableInfo.values()) {
                if (table != null && !table.isEmpty()) {
                    // 记录优先回填行标识
                    int rowIndex = 0;
                    for (int j = 0; j < table.size(); j++) {
                        // 获取表格所有字段前缀name（表格主键）
                        List<String> tables = new ArrayList<>();
                        // Entry names come only from the keys of row 0, for every j, so rows are
                        // added only to entries named there; e.g. keys "e.a", "e.b" and "f.c" give
                        // [e, f].
                        table.get(0).keySet().forEach(key -> {
                            String tableStr = key.split("\\.")[0];
                            if (!tables.contains(tableStr)) {
                                tables.add(tableStr);
                            }
                        });
                        if (!tables.isEmpty()) {
                            for (String t : tables) {
                                // Entries the bill does not have are skipped, so no row is
                                // inserted for them.
                                DynamicObjectCollection coll = billObj.getDynamicObjectCollection(t);
                                if (coll == null) {
                                    logger.debug("分录不存在。分录：{}", t);
                                    continue;
                                }
                                // 已回填行且未回填分录row=0
                                if (existEntry.contains(t) && j == 0 && !lastEntryInsertSet.contains(t)) {
                                    continue;
                                }
                                // 否则均为新增行（多了一行空行） 
                                DynamicObjectCollection currentColl = model.getDataEntity(true)
                                        .getDynamicObjectCollection(t);
                                // New rows are appended at the current size; e.g. an entry with 3
                                // rows gets index 3.
                                rowIndex = (currentColl != null) ? currentColl.size() : 0;
                                model.insertEntryRow(t, rowIndex);
                                // Every value ordinaryTextInsert wrote for this entry is copied
                                // onto the new last row, so each table row also carries the values
                                // recognized as text; a multi-category base data text is matched
                                // by name again, which also sets its type field.
                                if (!insertMap.isEmpty()) {
                                    List<Map.Entry<String, Object>> entries = insertMap.entrySet().stream()
                                            .filter(entry -> entry.getKey().split("\\.")[0].equals(t))
                                            .collect(Collectors.toList());
                                    DynamicObjectCollection nowObjColl = model.getDataEntity(true).getDynamicObjectCollection(t);
                                    for (Map.Entry<String, Object> entry : entries) {
                                        String key = entry.getKey();
                                        Object value = entry.getValue();
                                        if (resolveProperty(entryType, key) instanceof ItemClassProp) {
                                            handleItemClassPropValue(model, entryType, t, key.split("\\.")[1], String.valueOf(value), nowObjColl.size() - 1);
                                            continue;
                                        }
                                        model.setValue(key.split("\\.")[1], value, nowObjColl.size() - 1);
                                    }
                                }
                            }
                        }

                        // 回填除空行之后所有字段值
                        for (Map.Entry<String, Object> obj : table.get(j).entrySet()) {
                            String key = obj.getKey();
                            String value = obj.getValue() != null ? String.valueOf(obj.getValue()) : "";
                            // Each cell is resolved inside its entry's own properties, so
                            // multi-category base data cells are matched by name instead of
                            // converted.
                            IDataEntityProperty tableResolvedProp = resolveProperty(entryType, key);
                            if (tableResolvedProp instanceof ItemClassProp) {
                                String tblName = key.split("\\.")[0];
                                String fldName = key.split("\\.")[1];
                                // Marking the entry here makes the next table insert a new row for
                                // it instead of reusing the text row.
                                lastEntryInsertSet.add(tblName);
                                DynamicObjectCollection itemClassColl = model.getDataEntity(true)
                                        .getDynamicObjectCollection(tblName);
                                // The cell goes to the entry's last row, which is the row inserted
                                // or reused above; an empty entry is skipped.
                                if (itemClassColl != null && !itemClassColl.isEmpty()) {
                                    int itemClassIdx = itemClassColl.size() - 1;
                                    handleItemClassPropValue(model, entryType, tblName, fldName, value, itemClassIdx);
                                }
                                continue;
                            }
                            // A null conversion skips the cell without marking its entry in
                            // lastEntryInsertSet.
                            Object v = DataConversionUtils.getPropValueToType(entryType, key, value);
                            if (v == null) {
                                logger.info("表格字段值转换结果为null, 跳过回填, key: {}", key);
                                continue;
                            }
                            String tableName = key.split("\\.")[0];
                            lastEntryInsertSet.add(tableName);
                            DynamicObjectCollection coll = model.getDataEntity(true)
                                    .getDynamicObjectCollection(tableName);

                            if (coll != null) {
                                // Targets the last row; e.g. after a fourth row is inserted (size
                                // 4) it writes index 3.
                                int index = coll.size() - 1;
                                String fieldName = key.split("\\.")[1];
                                model.setValue(fieldName, v, index);
                            }
                        }
                    }
                }
            }
        }
        logger.info("表格字段回填分录完毕。");
    }
    
    /**
     * Resolves "entry.field" to the field inside the entry's item type. For a non-entry first
     * segment, or a key without a dot, it returns the top-level property, which may be null.
     */
    private static IDataEntityProperty resolveProperty(DataEntityPropertyCollection ps, String key) {
        String[] propsStr = key.split("\\.");
        String entityName = propsStr[0];
        IDataEntityProperty p = ps.get(entityName);
        if ((p instanceof EntryProp) && propsStr.length > 1) {
            DataEntityPropertyCollection entryProps = ((EntryType) ((EntryProp) p).getItemType()).getProperties();
            return entryProps.get(propsStr[1]);
        }
        return p;
    }

    /**
     * Returns false only when the key does not resolve to an ItemClassProp; otherwise it takes the
     * key over and returns true. It uses the same row rule as ordinaryTextInsert, and stores the
     * recognized text, not the matched record, in insertMap, and only when a record matched.
     */
    private static boolean tryHandleItemClassProp(DataEntityPropertyCollection entryType,
                                                   DynamicObject billObj, BillModel model,
                                                   String fullKey, String value,
                                                   List<String> existEntry, Map<String,Object> insertMap) {
        IDataEntityProperty resolvedProp = resolveProperty(entryType, fullKey);
        if (!(resolvedProp instanceof ItemClassProp)) {
            return false;
        }

        String entryKey;
        String fieldKey;
        if (fullKey.contains(".")) {
            entryKey = fullKey.split("\\.")[0];
            fieldKey = fullKey.split("\\.")[1];
        } else {
            entryKey = fullKey;
            fieldKey = fullKey;
        }
        
        boolean isEntryField = entryType.get(entryKey) instanceof EntryProp;
        // rowIndex stays -1 for header fields, which tells handleItemClassPropValue to set values
        // without a row. An entry row is inserted before matching, so it remains even when no
        // record is found.
        int rowIndex = -1;
        if (isEntryField) {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryKey);
            if (existEntry.contains(entryKey)) {
                rowIndex = rows.size() - 1;
            } else {
                existEntry.add(entryKey);
                rowIndex = rows.size();
                model.insertEntryRow(entryKey, rowIndex);
            }
        }

        boolean matched = handleItemClassPropValue(model, entryType, entryKey, fieldKey, value, rowIndex);
        if (matched && isEntryField) {
            insertMap.put(entryKey + "." + fieldKey, value);
        }
        return true;
    }

    /**
     * 处理多类别基础资料属性的值匹配与回填
     * 通过字段的 typePropName 获取关联的类型字段，根据类型字段的下拉选项
     * 循环查询 cache 中对应实体的 name 匹配识别值，匹配不上则忽略
     */
    private static boolean handleItemClassPropValue(IDataModel model,
                                                     DataEntityPropertyCollection entryType, String entryKey,
                                                     String fieldKey, String value, int rowIndex) {
        // Any failure is logged and reported as false, so callers never receive an exception from
        // here.
        try {
            // 确定字段所属的属性集合
            DataEntityPropertyCollection fieldProps;
            // Entry fields are looked up in the entry's item type, and header fields in the bill's
            // own properties; the linked type field must sit in the same collection.
            if (entryType.get(entryKey) instanceof EntryProp) {
                fieldProps = ((EntryType) ((EntryProp) entryType.get(entryKey)).getItemType()).getProperties();
            } else {
                fieldProps = entryType;
            }
            IDataEntityProperty rawProp = fieldProps.get(fieldKey);
            if (!(rawProp instanceof ItemClassProp)) {
                return false;
            }
            ItemClassProp itemClassProp = (ItemClassProp) rawProp;

            String typeFieldKey = itemClassProp.getTypePropName();
            logger.info("多类别基础资料字段: {}, 关联类型字段: {}", entryKey, typeFieldKey);

            // 获取类型字段的下拉项，得到所有候选实体类型
            IDataEntityProperty typePropRaw = fieldProps.get(typeFieldKey);
            if (!(typePropRaw instanceof ComboProp)) {
                logger.warn("多类别基础资料关联的类型字段非ComboProp类型: {}", typeFieldKey);
                return false;
            }
            ComboProp comboProp = (ComboProp) typePropRaw;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (comboItems == null || comboItems.isEmpty()) {
                logger.warn("多类别基础资料类型字段无可选类型: {}", typeFieldKey);
                return false;
            }

            // 循环查询 cache，用 value 去匹配各类型基础资料的 name 字段
            for (ValueMapItem comboItem : comboItems) {
                String entityIdentifier = comboItem.getValue();
                // A failed lookup for one entity type is logged, and the next type is tried.
                try {
                    QFilter filter = new QFilter("name", "=", value);
                    DynamicObject bd = BusinessDataServiceHelper.loadSingleFromCache(
                            entityIdentifier, new QFilter[]{filter});
                    if (bd != null) {
                        logger.info("多类别基础资料匹配成功, 类型: {}, 值: {}", entityIdentifier, value);
                        // In a row, the type field is set to the entity id and then the field gets
                        // the record object. For a header field, the record's primary key is set
                        // instead.
                        if (rowIndex >= 0) {
                            model.setValue(typeFieldKey, entityIdentifier, rowIndex);
                            model.setValue(fieldKey, bd, rowIndex);
                            return true;
                        } else {
                            model.setValue(typeFieldKey, entityIdentifier);
                            model.setValue(entryKey, bd.getPkValue());
                            return true;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("查询多类别基础资料异常, 实体: {}, 值: {}, 错误: {}",
                            entityIdentifier, value, e.getMessage());
                }
            }

            logger.info("多类别基础资料所有类型均未匹配到值, 字段: {}, 值: {}, 已忽略", fieldKey, value);
            return false;
        } catch (Exception e) {
            logger.error("处理多类别基础资料异常: " + e.getMessage(), e);
            return false;
        }
    }
}
