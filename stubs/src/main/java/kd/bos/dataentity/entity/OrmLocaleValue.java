// Stand-in for the platform's multilingual text: the text of the current locale.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String localeValue;

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }
}
