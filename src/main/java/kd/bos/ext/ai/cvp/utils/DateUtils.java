/*
 * Last try for recognized dates that none of DataConversionUtils' patterns fits: a date with a time
 * without seconds, and dates written with dots. Parsing is non-lenient and must take the whole value.
 */
package kd.bos.ext.ai.cvp.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String[] FALLBACK_DATE_PATTERNS = new String[] {
            "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy年MM月dd日 HH:mm",
            "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd"
    };

    private DateUtils() {

    }

    /**
     * @param value 识别出的日期文本
     * @return 日期，无法解析返回null
     */
    public static Date parseFormatedDate(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setLenient(false);
        for (String pattern : FALLBACK_DATE_PATTERNS) {
            sdf.applyPattern(pattern);
            ParsePosition pos = new ParsePosition(0);
            Date parsed = sdf.parse(value, pos);
            if (parsed != null && pos.getIndex() == value.length()) {
                return parsed;
            }
        }
        return null;
    }
}
