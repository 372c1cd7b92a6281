/*
 * Holds the token endpoint URL, client id and client secret. The constructor reads them from the
 * cached application parameters of a fixed app id under the root org. Callers check isEmpty before
 * using the getters, because any of the three values may be missing.
 */
package kd.bos.ai.h5.auth.appauth;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class HttpBuilder {
    private static final String H5_HOST ="h5host" ;
    private static final String H5_APP_SECRET = "h5appsecret";
    private static final String H5_APP_ID = "h5appid";
    private static final String ASS_BIZ_APP_ID = "3ACHGCGWU9MJ";
    private String url;

    private String clientId;
    private String clientSecret;

    public HttpBuilder(){
        loadProperties();
    }

    /**
     * When the parameter map is empty the three fields stay null, so isEmpty returns true; a
     * non-String value under these keys would throw ClassCastException here.
     */
    private void loadProperties() {
        Map<String, Object> objectMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(ASS_BIZ_APP_ID, OrgUnitServiceHelper.getRootOrgId()));
        if(!objectMap.isEmpty()){
            url=  (String) objectMap.get(H5_HOST);
            clientId =  (String) objectMap.get(H5_APP_ID);
            clientSecret =  (String) objectMap.get(H5_APP_SECRET);
        }
    }

    /**
     * True if any one of the three values is null, empty or whitespace only, so a partly
     * configured app counts as empty.
     */
    public boolean isEmpty(){
        return StringUtils.isBlank(url)
                ||StringUtils.isBlank(clientId)
                ||StringUtils.isBlank(clientSecret);
    }

    public String getUrl() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
