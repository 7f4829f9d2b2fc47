/*
 * Shared string constants: model and report identifiers, an app name, a package name and a service
 * class name inside that package, an upgrade API path, a default NTP host, and development host,
 * image CDN and binary CDN addresses.
 */
package com.dormevan.crystal.server.bean;

public class Constants {

    public static final String MODEL_SRC_BAIYUN = "SKYROCKER_KTV_ERP";
    public static final String MODEL_REPORT_BAIYUN = "baiyunerp";

    public static final String APP_TAIWU = "TaiWu";
    public static final String PACKAGE_TITAN = "io.obsavex.service";
    public static final String SERVICE_TITAN = "io.obsavex.service.TitanService";

    public static final String SWITCH_ENV_PWD = "SWITCH_ENV_PWD_PLACEHOLDER";
    public static final String API_UPGRADE = "/api/v1/upgrade/csc";
    public static final String DEFAULT_NTP_SERVER = "ntp.timeserver.example";

    public static final String DEV_CTC = "ctc.dev.example";
    public static final String DEV_CDN_URL = "https://image.cdn.dev.example";
    public static final String DEV_CDN_BURL = "https://binary.cdn.dev.example";

}
