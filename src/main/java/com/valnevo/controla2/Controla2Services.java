package com.valnevo.controla2;

public class Controla2Services {
    /**
     * Every endpoint below is built from this base when the class loads, so changing hostURL later
     * does not update them. The JVM system property controla2.host points them at another server.
     */
    private static String hostURL = System.getProperty("controla2.host", "https://mobile-services.timeclock.example");
    public static String mobileLoginURL = hostURL + "/login";
    public static String mobileGetLastActionURL = hostURL + "/getLastAction";
    public static String mobileSetAccessControlURL = hostURL + "/setAccessControl";
    public static String mobileSetOfflineAccessControlsURL = hostURL + "/setOfflineAccessControls";
    public static String mobileGetUserConfigurationURL = hostURL + "/getUserConfiguration";
    public static String mobileGenerateReportURL = hostURL + "/generateReport";
}
