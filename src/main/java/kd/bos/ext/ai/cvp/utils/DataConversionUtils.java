/*
 * Converts text recognized by OCR into the Java value a form field expects, choosing the
 * conversion by the runtime type of the target property. getPropValueToType resolves a header or
 * entry field from a dotted key. It then parses numbers, passes text and combo values through,
 * looks up base data records (optionally via NLP name correction when DTS is enabled) and hands
 * dates to valueToDateType. Conversion failures are logged and turned into a default value or null
 * rather than thrown.
 */
package kd.bos.ext.ai.cvp.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.ai.cvp.utils.es.OcrEsUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class DataConversionUtils {
    private static Log logger = LogFactory.getLog(DataConversionUtils.class);

    private static final String ERROR_CORRECTION_FIELD = "name"; // 参与NLP纠错的字段值（属性）

    /**
     * 回填值转换成对应的数据类型
     * @param ps      entity属性集合
     * @param propKey 属性key 表名.字段名
     * @param value   填充的值
     * @return 转换后的值，无法转换的类型返回null
     * @throws IOException
     */
    public static Object getPropValueToType(DataEntityPropertyCollection ps,String propKey,String value) throws IOException {
        // The first key segment names a header field or an entry. For an entry the second segment
        // names the field inside it, so entry keys need at least two segments: for "entry.amount"
        // the entry's item type is searched for "amount".
        String[] propsStr = propKey.split("\\.");
        //取表名
        String entityName = propsStr[0];
        // 根据实体名称获取实体
        IDataEntityProperty prop = ps.get(entityName);
        // 分录类型
        if (prop instanceof EntryProp) {
            EntryProp entryProp = (EntryProp)prop;
            DataEntityPropertyCollection entryType = ((EntryType) entryProp.getItemType()).getProperties();
            // 根据属性名称取该属性
            prop = entryType.get(propsStr[1]);
        }
        // 金额类型
        if (prop instanceof DecimalProp) {
            // Thousands separators are removed first, so "1,234.50" becomes 1234.50. An empty
            // string yields 0.00, and unparsable text such as "12a" lands in the catch and also
            // yields 0.00. The value must not be null, since replaceAll runs outside the try.
            value = value.replaceAll(",", ""); //去除OCR识别出来的","
            try {
                return new BigDecimal(StringUtils.isEmpty(value) ? "0.00" : value);
            } catch (Exception e) {
                logger.error("BigDecimal类型转换异常,回填默认值0", e);
                return new BigDecimal("0.00");
            }
            // 整型
        } else if (prop instanceof IntegerProp) {
            value = value.replaceAll(",", "");
            // Integer.valueOf rejects values beyond the int range, e.g. "3000000000", which then
            // falls back to 0; the Long branch below accepts that value.
            try {
                return Integer.valueOf(StringUtils.isEmpty(value) ? "0" : value);
            } catch (Exception e) {
                logger.error("int类型转换异常,回填默认值0", e);
                return Integer.valueOf("0");
            }
            // 长整型
        } else if (prop instanceof LongProp) {
            value = value.replaceAll(",", "");
            try {
                return Long.valueOf(StringUtils.isEmpty(value) ? "0" : value);
            } catch (Exception e) {
                logger.error("Long类型转换异常,回填默认值0", e);
                return Long.valueOf("0");
            }
            // 文本
        } else if (prop instanceof TextProp) {
            return value;
            // 下拉
        } else if (prop instanceof ComboProp) {
            return value;
            // 多类别基础资料类别，不返回
        } else if (prop instanceof ItemClassProp) {
            logger.info("多类别基础资料字段跳过通用类型转换, key: {}", propKey);
            return null;
            // 基础资料
        } else if (prop instanceof BasedataProp) {
            DynamicObject bd = null;
            BasedataProp basedataProp = (BasedataProp) prop;
            String basedataName = basedataProp.getComplexType().getName();// 取该基础资料的基础资料名
            logger.info("OCR 回填基础资料信息 start 单据标识 : " + basedataName);
            // The last key segment is both the base data field matched against value and the
            // switch that decides whether name correction is tried.
            String property = propsStr[propsStr.length-1];
            boolean enable = DtsAccountPower.isAccountDtsEnable();
            // 基础资料纠错判断
            if (enable && property.equals(ERROR_CORRECTION_FIELD)) {
                Long pkId = null;
                try {
                    // Any failure from the correction call is logged by the catches below and
                    // leaves pkId null, so the code falls back to the exact-match lookup instead
                    // of aborting the conversion.
                    pkId = OcrEsUtils.errorCorrectionOnlyEntityPkId(basedataName, value);
                } catch (KDBizException ex) {
                    // MC服务异常在工具类吞掉
                    logger.warn("DTS 配置警告: CVP应用 MC未配置 DTS 参数,将无法使用NLP纠错功能:" + ex.getMessage(), ex);
                } catch (KDException ex){
                    // 参数配置有错误,单独设置信息记录日志
                    String errormsg = ResManager.loadKDString("DTS 参数配置有误:" + ex.getMessage(),
                            "OcrPlanPlugin_8", "ai-cvp-plugin", new Object[0]);
                    logger.warn(errormsg, ex);
                }
                catch (Exception ex) {
                    logger.warn("DTS 新增配置异常:" + ex.getMessage(), ex);
                }
                logger.info("OCR 纠错处理获得到的基础资料信息 PKID : " +  pkId);
                if (pkId != null) {
                    try {
                        // Unlike a correction failure, a corrected id that cannot be loaded is
                        // raised as KDBizException, so this path does reach the caller.
                        bd =  BusinessDataServiceHelper.loadSingle(pkId, basedataName);
                    } catch (Exception ex) {
                        throw new KDBizException("OCR 纠错处理获得到的基础资料信息 PKID : " +  pkId);
                    }

                }else {
                    QFilter filter = new QFilter(property, "=", value);
                    // 根据属性值从缓存中取该基础资料
                    bd = BusinessDataServiceHelper.loadSingleFromCache(basedataName, new QFilter[] { filter });
                }
            }else {
                QFilter filter = new QFilter(property, "=", value);
                // 根据属性值从缓存中取该基础资料
                bd = BusinessDataServiceHelper.loadSingleFromCache(basedataName, new QFilter[] { filter });
            }
            // null is returned both for unmatched base data and for property types no branch
            // handles.
            if (bd == null) {
                logger.warn("OCR 基础资料未匹配到数据, 实体: {}, 值: {}, 跳过回填", basedataName, value);
            }
            return bd;
            // 时分秒
        } else if (prop instanceof TimeProp) {
            DateFormat dateFormat = ((TimeProp) prop).getDateFormat();
            return valueToDateType(dateFormat, value);
            // 日期时间
        } else if (prop instanceof DateTimeProp) {
            DateFormat dateFormat = ((DateTimeProp) prop).getDateFormat();
            return valueToDateType(dateFormat, value);
            // 日期
        } else if (prop instanceof DateProp) {
            DateFormat dateFormat = ((DateProp) prop).getDateFormat();
            return valueToDateType(dateFormat, value);
        }else {
            return null;
        }
    }

    /**
     * Date-time patterns come before date-only ones. Because a match must consume the whole value,
     * a pattern that fits only a prefix is rejected and the next one is tried.
     */
    private static final String[] ORDERED_DATE_PATTERNS = new String[] {
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy年MM月dd日 HH:mm:ss",
            "yyyy年MM月dd日 HH时mm分ss秒", "yyyy-MM-dd", "yyyyMMdd",
            "yyyy/MM/dd", "yyyy年MM月dd日"
    };

    /**
     * 时间类型转换
     * @param dateFormat
     * @param value
     * @return 日期类型
     */
    public static Date valueToDateType(DateFormat dateFormat, String value){
        try {
            if (StringUtils.isNotEmpty(value)) {
                SimpleDateFormat sdf = new SimpleDateFormat();
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                sdf.setLenient(false);

                Date date = null;
                for (String pattern : ORDERED_DATE_PATTERNS) {
                    sdf.applyPattern(pattern);
                    ParsePosition pos = new ParsePosition(0);
                    Date parsed = sdf.parse(value, pos);
                    // parse succeeds even when text remains after the match, so the position check
                    // is what makes "yyyyMMdd" reject a longer run of digits. It also makes
                    // "yyyy-MM-dd" reject a value carrying a time without seconds.
                    if (parsed != null && pos.getIndex() == value.length()) {
                        date = parsed;
                        break;
                    }
                }

                if (date == null) {
                    // Values that fit none of the patterns get one last attempt through
                    // DateUtils.parseFormatedDate.
                    date = DateUtils.parseFormatedDate(value);
                }

                if (date != null) {
                    // Formatting with the field's own format and parsing back trims the date to
                    // that format's precision. For example, a date-only field drops the time that
                    // a date-time pattern captured.
                    String dateStr = dateFormat.format(date);
                    return dateFormat.parse(dateStr);
                }
                return null;
            } else
                return null;
        } catch (Exception e) {
            // Any exception, including a parse failure in the field's format, yields null.
            logger.error("时间类型转换异常,回填默认值 null", e);
            return null;
        }
    }
}
