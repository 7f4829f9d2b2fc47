/*
 * Binds to the remote system service by action and package name, and turns the resulting binder
 * into a TSSystemApi handed to the registered OnConnectListener. Callers set the listener and then
 * call bindService. The connection callbacks update a lock-guarded flag, log, and notify the
 * listener. unBindService releases the same ServiceConnection object.
 */
package com.pelmezo.ktv.tssystemapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pelmezo.ktv.systemservice.TsSystemService;

public class TSSystemServiceHelper {

    private Context context;
    private static TSSystemServiceHelper instance;

    public TSSystemServiceHelper(Context context){
        this.context = context;
    }

    /**
     * Creates one shared helper on first use. The Context from that first call is kept, and later
     * Context arguments are ignored.
     */
    public static synchronized TSSystemServiceHelper getInstance(Context context){
        if(instance == null){
            instance = new TSSystemServiceHelper(context);
        }
        return instance;
    }

    private Object lock = new Object();
    private boolean connected = false;

    private void setConnected(boolean state){
        synchronized (lock) {
            connected = state;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            setConnected(true);
            Log.d("TSSystemServiceHelper","onServiceConnected: ");
            if(connectListener != null){
                // Each new binder gets a fresh TSSystemApi. A listener set after this callback has
                // run never receives the handle.
                connectListener.onConnected(new TSSystemApi(TsSystemService.TsSystemServiceStub.asInterface(iBinder)));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            setConnected(false);
            Log.d("TSSystemServiceHelper","onServiceDisconnected: ");
            if(connectListener != null){
                connectListener.onDisconnected();
            }
        }
    };

    /**
     * 绑定服务
     */
    public boolean bindService(){
        Intent intent = new Intent();
        intent.setAction("com.pelmezo.ktv.tssystemservice.TSSystemService");
        intent.setPackage("com.pelmezo.ktv.tssystemservice");
        // The package is set explicitly so the intent targets one app. BIND_AUTO_CREATE starts the
        // service if needed, and false means the bind was refused.
        return context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 设置连接监听器
     */
    public void setOnConnectListener(OnConnectListener listener){
        connectListener = listener;
    }

    /**
     * 断开服务
     */
    public void unBindService(){
        Intent intent = new Intent();
        intent.setAction("com.pelmezo.ktv.tssystemservice.TSSystemService");
        intent.setPackage("com.pelmezo.ktv.tssystemservice");
        // Throws IllegalArgumentException if this connection is not currently bound.
        context.unbindService(connection);
    }

    private OnConnectListener connectListener;
}
