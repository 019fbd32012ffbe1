// Stand-in of the host SDK's server addresses: each from the setting ymn.host.<name>.
package com.renvanex.ymnsdk.hostaction;

public class YmnURLManagerV2 {
    public static String getHost(String name) {
        return System.getProperty("ymn.host." + name, "http://localhost:8080");
    }
}
