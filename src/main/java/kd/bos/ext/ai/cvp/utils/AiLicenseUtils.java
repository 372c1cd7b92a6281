/*
 * Decides, by querying the license service, whether the current tenant may use visual recognition.
 * validLicenseNew first accepts the call if any of the given license groups is held. Otherwise it
 * falls back to checkHasRDLicense, and then to the PROCVPRN group. Only when all three fail does
 * it show a tip on the view and return false.
 */
package kd.bos.ext.ai.cvp.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class AiLicenseUtils {

    private AiLicenseUtils(){

    }

    private static Log logger = LogFactory.getLog(AiLicenseUtils.class);

    private static String PROCVPRN = "PROCVPRN"; // 单图识别有额度
    private static String PROCVPR = "PROCVPR"; // 单图识别包年包月
    private static String PROCVPD = "PROCVPD"; // 文档识别包年包月

    public static final String LIC_GROUP_AI_CVP_EXT = "AI_CVP_EXT";
    public static final String LIC_GROUP_AI_CVP_COM = "AI_CVP_COM";
    public static final String LIC_GROUP_AI_CVP_DIF = "AI_CVP_DIF";
    public static final String LIC_GROUP_AI_CVP_LIC = "AI_CVP_LIC";

    public static boolean checkHasRDLicense(){
        //是否有单据识别包年包月许可
        boolean cvprLicense = LicenseServiceHelper.checkPerformGroup(PROCVPR).getHasLicense();
        //是否有文档识别包年包月许可
        boolean cvpdLicense = LicenseServiceHelper.checkPerformGroup(PROCVPD).getHasLicense();
        //产品版本
        String productVersion = LicenseServiceHelper.getProductVersion();
        //租户环境类型
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
        // tenant type, including null, selects the PROCVPR check below.
        boolean envStatus = Boolean.parseBoolean(pubTenantType);
        logger.info(String.format("许可状态：cvpr:%s,cvpd:%s,productVersion:%s", cvprLicense, cvpdLicense, productVersion));
        //版本为1.0，或按环境类型持有对应的包年包月许可
        if ("1.0".equalsIgnoreCase(productVersion) || (envStatus && cvpdLicense) || (!envStatus && cvprLicense)){
            return true;
        }else {
            return false;
        }
    }


    /**
     * true 有权限
     * view页面,licGroupNumbers组件编码组
     **/
    public static boolean validLicenseNew(IFormView view, String[]  licGroupNumbers){
        //任一许可组有许可即通过
        if(checkLicenseByGroups(licGroupNumbers, true)){
            return true;
        }
        boolean hasRDLicense = AiLicenseUtils.checkHasRDLicense();
        if (!hasRDLicense) {
            //是不是有试用额度
            boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup(PROCVPRN).getHasLicense();
            if (!cvprnLicense) {
                String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common", new Object[0]);
                view.showTipNotification(message);
                return false;
            }
        }
        return true;
    }

    /**
     * With checkAny true it returns true on the first group that holds a license, and false if
     * none does. With checkAny false it stops at the first group without one and returns false,
     * else true. An empty array skips the loop and returns true in either mode, so validLicenseNew
     * passes at once.
     */
    private static boolean checkLicenseByGroups(String[] groupNumbers, boolean checkAny){
        boolean hasAllGroupLicenses = true;
        for (String groupNumber : groupNumbers){
            if (!LicenseServiceHelper.checkPerformGroup(groupNumber).getHasLicense()) {
                hasAllGroupLicenses = false;
                if (!checkAny) {
                    break;
                }
            }else {
                if (checkAny) {
                    return true;
                }
            }
        }
        return hasAllGroupLicenses;
    }

}
