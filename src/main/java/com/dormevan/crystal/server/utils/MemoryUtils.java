/*
 * Logs memory figures at three levels for diagnostics: the JVM heap via Runtime, this process's
 * page usage via ActivityManager.getProcessMemoryInfo, and the whole device via
 * ActivityManager.MemoryInfo. Each method is independent and logs any exception instead of
 * throwing it.
 */
package com.dormevan.crystal.server.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryUtils
{
    static DpsLog log=DpsLog.getLogger(MemoryUtils.class);
    public static void printRuntimeMeminfo()
    {
        try
        {
            Runtime runtime = Runtime.getRuntime() ;
             
            // Runtime reports bytes, so dividing by 1024 logs KiB. "used" is total minus free
            // within the currently allocated heap, not against max.
            log.d("runtime meminfo total:"+runtime.totalMemory()/1024 ) ;
            log.d("runtime meminfo free:"+runtime.freeMemory()/1024 ) ;
            log.d("runtime meminfo used:"+(runtime.totalMemory()-runtime.freeMemory())/1024 ) ;
            log.d("runtime meminfo max:"+runtime.maxMemory()/1024 ) ;
        }
        catch (Exception e)
        {
        	 log.e(e);
        }
    }
    
    /**
     * Reports PSS and clean, dirty and shared page totals for the calling process; these
     * Debug.MemoryInfo values are already in kB, so they are logged without scaling.
     */
    public static void printProcessMeminfo(Context context)
    {
        try
        {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getProcessMemoryInfo returns one entry per pid, so a single-element array makes
            // index 0 this process.
            int pids[] = new int[1];
            pids[0] = android.os.Process.myPid();
            Debug.MemoryInfo[] MemoryInfoArray = mActivityManager.getProcessMemoryInfo(pids);

            log.d("process meminfo total PSS :"+MemoryInfoArray[0].getTotalPss() ) ;
            log.d("process meminfo total PrivateClean :"+MemoryInfoArray[0].getTotalPrivateClean() ) ;
            log.d("process meminfo total PrivateDirty :"+MemoryInfoArray[0].getTotalPrivateDirty() ) ;
            log.d("process meminfo total SwappablePSS :"+MemoryInfoArray[0].getTotalSwappablePss() ) ;
            log.d("process meminfo total SharedClean :"+MemoryInfoArray[0].getTotalSharedClean() ) ;
            log.d("process meminfo total SharedDirty :"+MemoryInfoArray[0].getTotalSharedDirty() ) ;
        }
        catch (Exception e)
        {
            log.e(e);
        }
    }

    public static void printTotalMemory(Context context)
    {
        try {
        	ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            mActivityManager.getMemoryInfo(mi);

            // totalMem, availMem and threshold are bytes, logged here in KiB; lowMemory is the
            // system's flag that available memory has reached the threshold.
            log.d("total total meminfo:" + mi.totalMem/1024) ;
            log.d("total avail meminfo:" + mi.availMem/1024) ;
            log.d("total threshold meminfo :" + mi.threshold/1024) ;
            log.d("total meminfo is lowMemory:" + mi.lowMemory);
        }
        catch (Exception e)
        {
            log.e(e);
        }
    }
}
