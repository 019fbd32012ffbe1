// Stand-in of the host SDK's game configuration: the ids come from the settings ymn.app_id and ymn.config_id.
package com.renvanex.platform.executor;

public class AppConfig {
    public static String getSdkAppId() {
        return System.getProperty("ymn.app_id", "");
    }

    public static String getConfigId() {
        return System.getProperty("ymn.config_id", "");
    }
}
