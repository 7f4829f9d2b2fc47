/*
 * Wraps a remote TsSystemService handle so that callers get plain return values instead of a
 * checked RemoteException. Each public method forwards its arguments unchanged to the service
 * method of the same name. When that binder call throws RemoteException, the stack trace is
 * printed and a sentinel comes back: -1 for int and long results, null for strings, and 0 for
 * setRtcTime. The only state is the service reference, which TSSystemServiceHelper builds from the
 * bound binder and passes in.
 */
package com.pelmezo.ktv.tssystemapi;

import android.os.RemoteException;

import com.pelmezo.ktv.systemservice.TsSystemService;

/**
 * SDK
 */
public class TSSystemApi {

    /**
     * Format codes for setHDMIFmt. They travel to the service as plain ints, and nothing here
     * checks the range, so any other int reaches the service too.
     */
    public static final int HDMI_FMT_480 = 0;
    public static final int HDMI_FMT_720 = 1;
    public static final int HDMI_FMT_1080 = 2;

    /**
     * Set once in the constructor. Only RemoteException is caught below, so a null service makes
     * every method throw NullPointerException to the caller.
     */
    private TsSystemService service;

    public TSSystemApi(TsSystemService service){
        this.service = service;
    }

    /**
     * The command string goes through untouched. A -1 from a failed binder call looks the same as
     * a -1 reported by the service itself.
     */
    public int doCmd(String cmd){
        try {
            return service.doCmd(cmd);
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
            // Null means the remote call threw, so callers must null-check before using the
            // string; the same holds for every String getter here.
            return service.getAndroidDisplay();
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
            return service.getAndroidModel();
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
            return service.getAndroidVersion();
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
            // The service's number comes back unchanged, with no unit conversion on this side; -1
            // replaces it only when the binder call throws.
            return service.getFlashSpace();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public String getFormattedKernelVersion(){
        try {
            return service.getFormattedKernelVersion();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    public String getMacAddress(){
        try {
            return service.getMacAddress();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 总大小
     */
    public long getRamSpace(){
        // Same sentinel as getFlashSpace: -1 only when the binder call throws.
        try {
            return service.getRamSpace();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public String getRtcTime(){
        try {
            return service.getRtcTime();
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
            return service.getTSSystemVersion();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The group and pin chars are forwarded as given, so any validation happens in the service; -1
     * on RemoteException.
     */
    public int gpioBitGet(char group,char pin){
        try {
            return service.gpioBitGet(group,pin);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The bit value passes straight through with group and pin; the result is the service's own
     * code, or -1 if the binder call fails.
     */
    public int gpioBitSet(char group,char pin,int bit){
        try {
            return service.gpioBitSet(group,pin,bit);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The state int is not interpreted here; it goes to the service unchanged.
     */
    public int gpioDirSet(char group,char pin,int state){
        try {
            return service.gpioDirSet(group,pin,state);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns -1 only when the binder call itself throws; any other value comes from the service.
     */
    public int powerDown(){
        try {
            return service.powerDown();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int reboot(){
        try {
            return service.reboot();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The filename string is sent as given, with no path handling on this side.
     */
    public  int saveLogcat(String filename){
        try {
            return service.saveLogcat(filename);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setBright(int val){
        try {
            return service.setBright(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setContrast(int val){
        try {
            return service.setContrast(val);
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
            return service.setHDMIFmt(fmt);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setHue(int val){
        try {
            return service.setHue(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes no arguments; setPortrait below follows the same pattern with its own service call.
     */
    public int setLandscape(){
        try {
            return service.setLandscape();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int setPortrait(){
        try {
            return service.setPortrait();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }


    public int setRtcTime(int year, int month, int day, int hour, int minute, int second){
        try {
            // The six date and time fields are passed in the given order, year first and second
            // last.
            return service.setRtcTime(year,month,day,hour,minute,second);
        }catch (RemoteException e){
            e.printStackTrace();
            // Returns 0 on RemoteException rather than -1, so a caller that tests for -1 does not
            // detect a failed call here.
            return 0;
        }
    }

    public int setSatu(int val){
        try {
            return service.setSatu(val);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the same six fields as setRtcTime but calls the service's setTime, and reports a
     * binder failure as -1.
     */
    public int setTime(int year, int month, int day, int hour, int minute, int second){
        try {
            return service.setTime(year,month,day,hour,minute,second);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The packagename argument reaches the service verbatim.
     */
    public int silentInstall(String packagename){
        try {
            return service.silentInstall(packagename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int silentUnInstall(String filename){
        try {
            return service.silentUnInstall(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int startAdb(){
        try {
            return service.startAdb();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int stopAdb(){
        try {
            return service.stopAdb();
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The filename is forwarded unchanged, and so is the one for updateRom below.
     */
    public int takeScreenshot(String filename){
        try {
            return service.takeScreenshot(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

    public int updateRom(String filename){
        try {
            return service.updateRom(filename);
        }catch (RemoteException e){
            e.printStackTrace();
            return -1;
        }
    }

}
