/*
 * Implements the TerminalInvoker commands received for this cabinet on the server side. Commands
 * that change settings update the CSCConfigGlobal instance and call save() so the change survives
 * restarts; others reboot the device or show a dialog. Every command returns a text reply echoing
 * its parameters.
 */
package com.dormevan.crystal.server;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.bean.UpdateConfBean;
import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.JsonUtils;

import server.TerminalInvoker;

/**
 * 接收给自提柜发的命令
 * crystalServer端
 */

class CSTerminal implements TerminalInvoker {

    DpsLog log = DpsLog.getLogger(getClass());

    //返回自提柜信息
    @Override
    public String getTerminalinfo(String params) {
        return TerminalInfo.getInstance().getTerminalInfo();
    }

    @Override
    public String monitor(String params) {
        return "monitor ok with param：" + params;
    }

    /**
     * 修改了自提柜的编号
     * 编号变化时启动CheckUpgradeService
     * @param masterIp masterip
     * @param masterPort 端口
     * @param csno 编号
     * @return 执行结果
     */
    @Override
    public String updateMainTerminal(String masterIp, String masterPort, String csno) {
        log.d("updateMainTerminal masterIp：" + masterIp +" masterPort:" + masterPort + " csno:" + csno);
        // The old number is captured before the overwrite so the change check below can compare
        // it. For example, old "A" and new "B" start CheckUpgradeService; an empty new value is
        // still saved but starts nothing.
        String oldCsno = CSCConfigGlobal.getInstance().getCsno();
        CSCConfigGlobal.getInstance().setCsno(csno);
        CSCConfigGlobal.getInstance().save();
        if(!TextUtils.isEmpty(csno) && !csno.equals(oldCsno)){
            Intent intent = new Intent(CrystalServerApp.getAppContext(), CheckUpgradeService.class);
            CrystalServerApp.getAppContext().startService(intent);
            log.d("csno changed,start CheckUpgradeService");
        }
        // masterIp and masterPort are only logged and echoed here, not stored.
        return "updateMainTerminal ok with param ：" + masterIp + " " + masterPort + " " + csno ;
    }


    @Override
    public String reboot(String params) {
        log.d("receive reboot command");
        CrystalUtils.reboot(CrystalServerApp.getAppContext());
        return "reboot ok with param:" + params;
    }

    @Override
    public String updateStoreId(String storeId) {
        log.d("updateStoreId:" + storeId);
        CSCConfigGlobal.getInstance().setStoreId(storeId);
        CSCConfigGlobal.getInstance().save();
        return "updateStoreId ok with param:" + storeId;
    }

    @Override
    public String showHintDialog(String title, String message, String sureBtnMsg) {
        log.d("showHintDialog: title:" + title + " message:" + message + " btnMsg:" + sureBtnMsg);
        // The dialog is built on the main thread via the main looper, so this reply returns before
        // the dialog actually appears.
        new Handler(Looper.getMainLooper()).post(() -> HintDialog.getInstance()
                .setTitle(title)
                .setMessage(message)
                .setSureMessage(sureBtnMsg)
                .show());
        return "showHinntDialog ok with param:" + title + " " + message + " " + sureBtnMsg;
    }

    @Override
    public String updateConf(String confStr) {
        log.d("update Conf:" + confStr);
        UpdateConfBean confBean = JsonUtils.fromJson(confStr,UpdateConfBean.class);
        // If parsing fails, nothing changes but the reply still reports ok.
        if(confBean != null){
            //判断是否启动太吾APP
            if(confBean.extendApps != null){
                boolean titan = false;
                for (String s : confBean.extendApps) {
                    if(Constants.APP_TAIWU.equals(s)){
                        titan = true;
                        break;
                    }
                }

                // Saving and the service status check run only when the flag actually changes,
                // e.g. a list containing APP_TAIWU while the flag is false.
                if(titan != CSCConfigGlobal.getInstance().isNeedStartTitanService()){
                    CSCConfigGlobal.getInstance().setNeedStartTitanService(titan);
                    CSCConfigGlobal.getInstance().save();
                    CrystalUtils.checkTitanServiceStatus();
                }

            }
        }
        return "updateConf ok with params:" + confStr;
    }
}
