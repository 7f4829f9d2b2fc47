/*
 * Public-field result: an error code (zero by default), a message and a detail, plus a package
 * name, version, size and hash.
 */
package com.dormevan.crystal.server.bean;

public class HttpRet {
    public int errcode = 0;
    public String errmsg;
    public String errdetail;

    public String model;
    public String packageName;
    public String appVersion;
    public String name;
    public long size = 0;
    public String hash;
}
