// Stand-in for the platform's DTS switch: off unless the stand-in's data sets it.
package kd.bos.orm.datasync;

import standin.Data;

public class DtsAccountPower {
    public static boolean isAccountDtsEnable() {
        return Data.dtsEnable;
    }
}
