// Stand-in for the platform's app parameter key: parameters are held by app id only, one organization and book.
package kd.bos.entity.param;

public class AppParam {
    private String appId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }

    public void setOrgId(Long orgId) {
    }

    public void setActBookId(Long actBookId) {
    }
}
