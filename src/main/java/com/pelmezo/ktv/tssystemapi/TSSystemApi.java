package com.pelmezo.ktv.tssystemapi;

import android.os.RemoteException;

import com.pelmezo.ktv.systemservice.TsSystemService;

/**
 * SDK
 */
public class TSSystemApi {

    /**
     * Accepted values for setHDMIFmt; the argument is passed to the service without any range
     * check.
     */
    public static final int HDMI_FMT_480 = 0;
    public static final int HDMI_FMT_720 = 1;
    public static final int HDMI_FMT_1080 = 2;

    /**
     * Must not be null: only RemoteException is caught below, so a null service throws
     * NullPointerException from every method.
     */
    private TsSystemService service;

    public TSSystemApi(TsSystemService service){
        this.service = service;
    }

    /**
     * Every method forwards one call and returns its result unchanged. A RemoteException is logged
     * and turned into -1 for int and long results, or null for String ones. Callers cannot tell
     * that from the same value returned by the service.
     */
    public int doCmd(String cmd){
        try {
            return service.setByName(cmd);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @return Android分辨率
     */
    public String getAndroidDisplay(){
        try {
            return service.getServiceInfo();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return Android型号
     */
    public String getAndroidModel(){
        try {
            return service.getServiceVersion();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return Android版本号
     */
    public String getAndroidVersion(){
        try {
            return service.getServiceDescription();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 总大小
     */
    public long getFlashSpace(){
        try {
            return service.getServiceUptime();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public String getFormattedKernelVersion(){
        try {
            return service.getServiceStatus();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    public String getMacAddress(){
        try {
            return service.getServiceDetail();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 总大小
     */
    public long getRamSpace(){
        try {
            return service.getServiceTimestamp();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public String getRtcTime(){
        try {
            return service.getServiceToken();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return TSSystem版本号
     */
    public String getTSSystemVersion(){
        try {
            return service.getServiceName();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * group and pin are sent as char values exactly as given; no mapping or validation happens
     * here.
     */
    public int gpioBitGet(char group,char pin){
        try {
            return service.queryPairStatus(group,pin);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * bit is forwarded unchanged; -1 signals a failed remote call.
     */
    public int gpioBitSet(char group,char pin,int bit){
        try {
            return service.adjustPairValue(group,pin,bit);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int gpioDirSet(char group,char pin,int state){
        try {
            return service.applyPairValue(group,pin,state);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int powerDown(){
        try {
            return service.getServiceMode();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int reboot(){
        try {
            return service.getServiceState();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * filename is passed to the service as given; a null argument goes through unchecked.
     */
    public  int saveLogcat(String filename){
        try {
            return service.statusByName(filename);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * val is forwarded with no range check here; the same holds for setContrast, setHue and
     * setSatu.
     */
    public int setBright(int val){
        try {
            return service.getValueByIndex(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setContrast(int val){
        try {
            return service.getCountByIndex(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * TSSystemApi.HDMI_FMT_480
     * TSSystemApi.HDMI_FMT_720
     * TSSystemApi.HDMI_FMT_1080
     */
    public int setHDMIFmt(int fmt){
        try {
            return service.getStatusByIndex(fmt);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setHue(int val){
        try {
            return service.getFlagByIndex(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setLandscape(){
        try {
            return service.getServiceCode();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setPortrait(){
        try {
            return service.getServiceIndex();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * On RemoteException this returns 0, not -1 as the other calls do, so a failure is reported
     * differently from setTime.
     */
    public int setRtcTime(int year, int month, int day, int hour, int minute, int second){
        try {
            return service.setSixValues(year,month,day,hour,minute,second);
        }catch (RemoteException e){
            e.printStackTrace();
            return 0;
        }
    }

    public int setSatu(int val){
        try {
            return service.getLevelByIndex(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fields go to the service in this order: year, month, day, hour, minute, second; no calendar
     * validation happens here.
     */
    public int setTime(int year, int month, int day, int hour, int minute, int second){
        try {
            return service.configureSixValues(year,month,day,hour,minute,second);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * packagename is forwarded as given; -1 means the remote call itself failed.
     */
    public int silentInstall(String packagename){
        try {
            return service.countByName(packagename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int silentUnInstall(String filename){
        try {
            return service.flagByName(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Both ADB calls take no argument; the return value is whatever the service reports, or -1 on
     * a failed remote call.
     */
    public int startAdb(){
        try {
            return service.getServiceCount();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int stopAdb(){
        try {
            return service.getServiceLevel();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int takeScreenshot(String filename){
        try {
            return service.levelByName(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int updateRom(String filename){
        try {
            return service.queryByName(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

}
