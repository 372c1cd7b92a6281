// Stand-in for the platform's licence server: it always refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static CheckResult checkPerformGroup(String groupNumber) {
        return new CheckResult();
    }

    public static String getProductVersion() {
        return null;
    }

    public static String getPubTenantType() {
        return null;
    }

    public static class CheckResult {
        public boolean getHasLicense() {
            return false;
        }
    }
}
