/*
 * Keeps the server's own settings (cabinet number, store id, a development flag and whether to
 * start the Titan service) in one lazily created shared object. init() loads them once, preferring
 * the JSON stored under key "config" in the private "Config" SharedPreferences and falling back to
 * a JSON file at the "Config" path from PathUtils, which is then copied into the preferences.
 * save() serializes the current fields with JsonUtils.toJsonByAnnotation and writes the same
 * string to both places, so later init() calls read back what was last saved.
 */
package com.dormevan.crystal.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.JsonUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import java.io.File;

/**
 * 用于存放crystalserver 自身的配置
 */
public class CSCConfigGlobal {

    DpsLog log = DpsLog.getLogger(getClass());


    static CSCConfigGlobal instance;

    /**
     * Builds the object on first call; every caller then shares it, so a setter followed by save()
     * persists the change for all of them.
     */
    public static CSCConfigGlobal getInstance(){
        if(instance == null){
            instance = new CSCConfigGlobal();
        }
        return instance;
    }

    //自提柜编号
    @Expose
    private String csno;

    @Expose
    private String storeId;

    //是否为开发环境
    @Expose
    private boolean isDevEnviroment = false;

    //是否启动太吾服务
    @Expose
    private boolean needStartTitanService = false;




    public String getCsno() {
        return csno;
    }

    public void setCsno(String csno) {
        this.csno = csno;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public boolean isDevEnviroment() {
        return isDevEnviroment;
    }

    public void setDevEnviroment(boolean devEnviroment) {
        isDevEnviroment = devEnviroment;
    }

    /**
     * 初始化AC配置
     * 这里首先尝试sharedPref 中寻找,如果找到则不在使用文件
     * 否则从config文件中寻找,如果找到则保存至sharedPref
     */
    public void init() {
        // Preferences win over the file: the file is read only when the preferences are missing,
        // empty or unparsable. For example, on first boot with empty preferences and a valid file,
        // the file is loaded and copied into preferences, and later boots ignore the file.
        if(!initFromSharedPref()){
            if(initFromFile()){
                saveToSharedPref(JsonUtils.toJsonByAnnotation(this));
            }
        }
        log.d("init CSConfig:" + JsonUtils.toJsonByAnnotation(this));

    }


    //从SharedPref中初始化ACConfig
    private boolean initFromSharedPref() {

        log.d("init ACConfig from sharedPref");
        // Uses the same preferences name and key that saveToSharedPref writes; the null default
        // makes a missing key fail the empty check below.
        String configJson = CrystalServerApp.getAppContext().getSharedPreferences("Config",Context.MODE_PRIVATE).getString("config",null);
        log.d("sharedPref config:" + configJson);

        if(TextUtils.isEmpty(configJson)){
            return false;
        }

        // Parses into a separate object and copies its four fields onto this instance, so a failed
        // parse leaves the current values untouched.
        CSCConfigGlobal config = JsonUtils.fromJson(configJson,CSCConfigGlobal.class);
        if(config == null){
            return false;
        }

        setCsno(config.getCsno());
        setStoreId(config.getStoreId());
        setDevEnviroment(config.isDevEnviroment());
        setNeedStartTitanService(config.isNeedStartTitanService());

        return true;

    }

    //从config中初始化ACConfig
    private boolean initFromFile() {
        log.d("init ACConfig from file");
        File configFile = new File(PathUtils.getCrystalServerPath("Config"));


        //配置路径是文件夹时删除
        if(configFile.isDirectory()){
            // File.delete only removes an empty directory; either way the directory case then
            // fails the isFile check below.
            configFile.delete();
        }

        //如果文件不存在,返回false
        if(!(configFile.exists() && configFile.isFile())){
            return false;
        }

        // A zero-length file is rejected and logged as an error before any read is attempted.
        if(configFile.length() == 0){
            log.e("配置文件大小为0");
            return false;
        }

        String configStr = FileUtils.readFileContent(configFile.getAbsolutePath());

        if(TextUtils.isEmpty(configStr)){
            return false;
        }

        CSCConfigGlobal config = JsonUtils.fromJson(configStr,CSCConfigGlobal.class);
        if(config == null){
            return false;
        }
        setCsno(config.getCsno());
        setStoreId(config.getStoreId());
        setDevEnviroment(config.isDevEnviroment());
        setNeedStartTitanService(config.isNeedStartTitanService());
        return true;

    }


    public void save(){
        String str = JsonUtils.toJsonByAnnotation(this);
        log.d("save ACConfig:" + str);
        // Both stores are written with one string so that prefs and file hold identical content.
        saveToSharedPref(str);
        saveToFile(str);
    }

    private void saveToSharedPref(String str){
        log.d("save ACConfig to SharedPref");
        SharedPreferences sp = CrystalServerApp.getAppContext().getSharedPreferences("Config",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Clearing first drops any other keys in the "Config" preferences, leaving only "config".
        editor.clear();
        editor.putString("config",str);

        // commit() writes synchronously and returns success; the result is only logged and does
        // not stop saveToFile.
        boolean commit = editor.commit();
        log.d("save ACConfig to sharedPref result:" + commit);
    }


    private void saveToFile(String str){
        // Writes to the same path initFromFile reads.
        FileUtils.write2File(str,PathUtils.getCrystalServerPath("Config"));
    }

    public boolean isNeedStartTitanService() {
        return needStartTitanService;
    }

    public void setNeedStartTitanService(boolean needStartTitanService) {
        this.needStartTitanService = needStartTitanService;
    }
}
