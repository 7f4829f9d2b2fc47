/*
 * Checks for a newer app version and installs it silently. onStartCommand runs checkUpgrade unless
 * CrystalUtils.checkUpgradeResult() returns true. checkUpgrade posts terminal info to the
 * configured upgrade API and falls back to the last saved upgradeInfo.json after three failed
 * attempts. handleUpgradeInfo checks the task, compares versions, skips an ignored version and
 * saves online replies, then startDownload fetches the package from cdnBUrl with a resumable Range
 * request and a hash check. The static bRun flag, guarded by the class lock, allows one download
 * at a time; doInstallApkWithSysFunction arms a one-minute restart alarm before installing.
 */
package com.dormevan.crystal.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.bean.HttpRet;
import com.dormevan.crystal.server.net.Request;
import com.dormevan.crystal.server.net.RetrofitUtils;
import com.dormevan.crystal.server.utils.ActivityUtils;
import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.Etag;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.JsonUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.yaml.snakeyaml.Yaml;

import retrofit2.Response;

/**
 * Started service with no binding; all work is driven from onStartCommand and the asynchronous
 * callbacks it sets up.
 */
public class CheckUpgradeService extends Service {

    DpsLog log = DpsLog.getLogger(getClass());

    @Override
    public void onCreate() {
        log.d("onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.d("onStart");
        // The check only runs when CrystalUtils.checkUpgradeResult() returns false, and the first
        // request counts as attempt 0.
        if (!CrystalUtils.checkUpgradeResult()) {
            checkUpgrade(0);
        }
        // START_NOT_STICKY means the system will not recreate this service on its own after
        // killing it, unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy");
        super.onDestroy();
    }

    static String ctcAddress;
    /**
     * tryTimes counts the attempts already made; each failure calls back with tryTimes + 1, and
     * tryAgain allows 1 and 2, so at most three requests are sent before the local fallback.
     */
    private void checkUpgrade(final int tryTimes) {
        String params = TerminalInfo.getInstance().getTerminalInfo();
        // The config is read only while the address is still empty, so a successful read is reused
        // by later calls; the same read also fills cdnBUrl, which startDownload depends on.
        if (TextUtils.isEmpty(ctcAddress)) {
            initCtcAddress();
        }
        // Without an upgrade server, the task cached from an earlier successful reply can still
        // drive the upgrade.
        if (TextUtils.isEmpty(ctcAddress)) {
            log.e("未配置ctc地址,不请求升级任务");
            handleLocalUpgradeInfo();
            return;
        }
        String url = ctcAddress + Constants.API_UPGRADE;
        Request request = new Request.Builder().url(url).post(params).build();
        log.d("request upgrade tryTimes:" + tryTimes + " url :" + url + " params:" + params);
        // The request runs on a new thread and results arrive on the main thread, so
        // handleUpgradeInfo and its file write run there.
        RetrofitUtils.getInstance().httpRequest(request).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                try {
                    if (response != null && response.isSuccessful()) {
                        // A successful body is passed as online data, which lets handleUpgradeInfo
                        // save it to upgradeInfo.json once it passes the checks.
                        String retinfo = response.body().string();
                        handleUpgradeInfo(retinfo, false);
                    } else {
                        String retinfo = response != null ? response.errorBody().string() : "response is null";
                        log.e(retinfo);
                        int newTryTimes = tryTimes + 1;

                        // Example: after the third failure newTryTimes is 3, tryAgain returns
                        // false and the cached task is used instead of another request.
                        if (!tryAgain(newTryTimes)) {
                            log.e("请求在线升级任务失败");
                            handleLocalUpgradeInfo();
                            return;
                        }
                        checkUpgrade(newTryTimes);
                        return;
                    }
                } catch (Exception e) {
                    // An exception while reading a body ends the retries at once and falls back to
                    // the local file.
                    log.e(e);
                    log.e("请求在线升级任务失败");
                    handleLocalUpgradeInfo();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Transport errors follow the same three-attempt rule as unsuccessful HTTP
                // replies.
                log.e(e);
                int newTryTimes = tryTimes + 1;
                if (!tryAgain(newTryTimes)) {
                    log.e("请求在线升级任务失败");
                    handleLocalUpgradeInfo();
                    return;
                }
                checkUpgrade(newTryTimes);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void handleLocalUpgradeInfo() {
        // Reads the copy saved by handleUpgradeInfo from an earlier online reply; it is flagged as
        // local so it is not written back.
        String runPath = PathUtils.getCrystalServerPath("upgradeInfo.json");
        String localUpgradeInfo = FileUtils.readFileContent(runPath);
        log.d("local upgradeInfo:" + localUpgradeInfo);
        handleUpgradeInfo(localUpgradeInfo, true);
    }

    private boolean tryAgain(int tryTimes) {
        // Returns true for 1 and 2 and false from 3 on.
        if (tryTimes < 3) {
            return true;
        }
        return false;
    }

    /**
     * Parses the JSON into HttpRet and passes it through a chain of checks. A failed parse or a
     * nonzero errcode stops quietly. A task with no version, package or file name counts as no
     * upgrade and clears cached .apk files. Only a newer version that is not ignored goes on to
     * the download.
     */
    private void handleUpgradeInfo(String upgradeInfo, boolean isLocalData) {
        log.d("isLocalData:" + isLocalData + " upgradeInfo:" + upgradeInfo);
        HttpRet upgradeTask = JsonUtils.fromJson(upgradeInfo, HttpRet.class);
        if (upgradeTask == null) {
            log.e("covert upgradeInfo into HttpRet failed");
            return;
        }
        if (upgradeTask.errcode != 0) {
            log.e("请求升级任务失败,errorcode:" + upgradeTask.errcode + " msg:" + upgradeTask.errmsg + " detail:" + upgradeTask.errdetail);
            return;
        }
        if (TextUtils.isEmpty(upgradeTask.appVersion) || TextUtils.isEmpty(upgradeTask.packageName) || TextUtils.isEmpty(upgradeTask.name)) {
            log.d("当前不存在升级任务");
            clearTempUpdateFile();
            return;
        }
        String curVersion = TerminalInfo.getInstance().getAppVersion();
        String remoteVersion = upgradeTask.appVersion;
        log.d("curVersion:" + curVersion + " remoteVersion:" + remoteVersion);
        // A compareVersion result of 1 is treated as remote newer than current; any other value,
        // including equal versions, clears temporary packages and stops.
        int compareVersionResult = ActivityUtils.compareVersion(remoteVersion, curVersion);
        log.d("compare version result:" + compareVersionResult);
        if (compareVersionResult != 1) {
            log.d("平台的升级包版本 小于或者等于 当前终端版本，终端不予升级");
            clearTempUpdateFile();
            return;
        }
        // A version stored under the ignoreVersion preference is skipped, and existing downloads
        // are left in place.
        String ignoreVersion = CrystalUtils.getUpgradePrefValue("ignoreVersion");
        if (!TextUtils.isEmpty(ignoreVersion) && ignoreVersion.equals(upgradeTask.appVersion)) {
            log.d("该版本不在提醒升级:" + ignoreVersion);
            return;
        }
        // Only online replies are saved, and only after the version checks, so the cache receives
        // only tasks that were newer when they arrived.
        if (!isLocalData) {
            String runPath = PathUtils.getCrystalServerPath("upgradeInfo.json");
            FileUtils.write2File(upgradeInfo, runPath);
        }
        // Without a hash the downloaded file could not be verified, so the task is dropped before
        // any download starts.
        if (CrystalUtils.isDealSysFunction()) {
            if (TextUtils.isEmpty(upgradeTask.hash)) {
                log.e("升级任务没有哈希,无法校验升级文件,终端不予升级");
                return;
            }
            CrystalUtils.showToast("正在下载新版本");
            startDownload(upgradeTask, 0);
        } else {
            CrystalUtils.showToast("非系统签名版不支持静默升级");
            log.d("非系统签名版不支持静默升级");
        }
    }

    /**
     * Class-wide flag marking a download in progress; failure branches reset it under the same
     * lock before retrying, so the retry's own check can pass.
     */
    private static boolean bRun = false;
    /**
     * alreadyTryTimes counts failed download rounds; each failed round calls back with one more,
     * and the guard stops at 3, so there are at most three rounds, each also retried twice by Rx
     * on transport errors.
     */
    private void startDownload(final HttpRet httpRet, final int alreadyTryTimes) {
        int localFileReady = 0;
        // cdnBUrl is set only by initCtcAddress; if the config lacks it, nothing is downloaded.
        if (TextUtils.isEmpty(cdnBUrl)) {
            log.e("未配置cdnBUrl,无法下载升级文件");
            return;
        }
        // The check and the set happen under one lock, so two callers cannot both start a
        // download.
        synchronized (CheckUpgradeService.class) {
            if (bRun) {
                log.d("bRun == true,return");
                return;
            }
            if (alreadyTryTimes >= 3) {
                log.d("已经达到最大尝试次数3次，already tryTimes:" + alreadyTryTimes);
                return;
            }
            bRun = true;
        }
        log.d("正在下载新版本");
        String fileName = httpRet.name;
        log.d("fileName:" + fileName);
        String apkFileAbsPath = PathUtils.getUpdatePath(fileName);
        File apkFile = new File(apkFileAbsPath);
        // The file name comes from the server or the cache; comparing canonical paths rejects
        // names that resolve outside the update directory, such as ones containing ../.
        if (!isInsideUpdateDir(apkFile)) {
            log.e("升级文件名不合法:" + fileName);
            synchronized (CheckUpgradeService.class) {
                bRun = false;
            }
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        long localFileLength = 0L;
        // The length of any existing file decides whether to install directly, resume or start
        // over.
        if (apkFile.exists() && apkFile.isFile()) {
            localFileLength = apkFile.length();
        }
        // Example: with size 5000000 and a 5000000-byte file on disk, a matching hash installs at
        // once with no network; a mismatch deletes the file and the download starts from byte 0.
        if (httpRet.size > 0 && httpRet.size == localFileLength) {
            localFileReady = 1;
            if (!TextUtils.isEmpty(httpRet.hash)) {
                String fileHash = null;
                try {
                    fileHash = Etag.file(apkFile);
                } catch (Exception e) {
                    log.e(e);
                }
                if (!httpRet.hash.equals(fileHash)) {
                    localFileReady = 0;
                    log.d("升级文件哈希校验失败");
                    apkFile.delete();
                    localFileLength = 0;
                }
            }
            if (localFileReady == 1) {
                doInstallApkWithSysFunction(CrystalServerApp.getAppContext(), apkFile, httpRet);
                synchronized (CheckUpgradeService.class) {
                    bRun = false;
                }
                return;
            }
        }
        // A matching file was already installed above, so a file reaching this check is longer
        // than expected; it cannot be resumed and is discarded, so the Range starts at 0.
        if (httpRet.size > 0 && localFileLength >= httpRet.size) {
                apkFile.delete();
                localFileLength = 0;
        }
        String downloadUrl = cdnBUrl + File.separator + httpRet.name;
        log.d("downloadUrl:" + downloadUrl);
        // The Range header asks only for the missing bytes; with 300000 bytes on disk it sends
        // bytes=300000-.
        headers.put("Range", "bytes=" + localFileLength + "-");
        Request request = new Request.Builder().url(downloadUrl).headers(headers).get().build();
        // Callbacks run on a new background thread so the file is written off the main thread;
        // retry(2) resubscribes up to two more times on error before onError is reached.
        RetrofitUtils.getInstance().httpRequest(request).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).retry(2L).subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                boolean bFinish = false;
                FileOutputStream fos = null;
                try {
                    if (response != null && response.isSuccessful()) {
                        if (response.code() == 200 || response.code() == 206) {
                            // A 200 reply means the server sent the whole file and ignored Range,
                            // so any partial file is replaced by an empty one before appending.
                            if (response.code() == 200) {
                                if (apkFile.exists()) {
                                    apkFile.delete();
                                    apkFile.createNewFile();
                                }
                            }
                            // The total size is the part after / in Content-Range for a 206 (bytes
                            // 300000-4999999/5000000 gives 5000000) or Content-Length for a 200,
                            // and stays -1 when the header is absent.
                            long remoteFileSize = -1;
                            if (response.code() == 206) {
                                if (response.headers().get("Content-Range") != null) {
                                    String contentRange = response.headers().get("Content-Range");
                                    remoteFileSize = Long.parseLong(contentRange.substring(contentRange.indexOf("/") + 1));
                                }
                            } else {
                                if (response.headers().get("Content-Length") != null) {
                                    remoteFileSize = Long.parseLong(response.headers().get("Content-Length"));
                                }
                            }

                            // Append mode continues a partial file; after a 200 the file was
                            // emptied above.
                            fos = new FileOutputStream(apkFile, true);
                            InputStream in = response.body().byteStream();
                            byte[] buf = new byte[1024];
                            int len = 0;
                            int progress = 0;
                            long finishBytes = apkFile.length();

                            // Reading is skipped when the file already has the total size reported
                            // by the server.
                            if (remoteFileSize != apkFile.length()) {
                                while ((len = in.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    fos.flush();
                                    finishBytes += len;
                                    progress += len;
                                    // Logs after each tenth of the total, each 1 MiB, or on the
                                    // final byte; progress counts only the bytes since the last
                                    // log line.
                                    if (progress * 100 / remoteFileSize >= 10 || progress >= 1048576 || finishBytes == httpRet.size) {
                                        progress = 0;
                                        log.d("下载进度:" + 100L * finishBytes / httpRet.size);
                                    }
                                }
                            }
                            fos.close();
                            response.body().close();
                            // Completion is judged by the task's size, not the header size; any
                            // mismatch counts as a failed round.
                            if (httpRet.size > 0 && httpRet.size == apkFile.length()) {
                                log.d("升级文件下载完成");
                                bFinish = true;
                                if (!TextUtils.isEmpty(httpRet.hash)) {
                                    String fileHash = null;
                                    try {
                                        fileHash = Etag.file(apkFile);
                                    } catch (Exception e) {
                                        log.e(e);
                                    }
                                    if (!httpRet.hash.equals(fileHash)) {
                                        log.d("升级文件哈希校验失败");
                                        bFinish = false;
                                        apkFile.delete();
                                    }
                                }
                                // The flag is cleared before the install or the retry so the
                                // retry's guard can pass.
                                synchronized (CheckUpgradeService.class) {
                                    bRun = false;
                                }
                                if (bFinish) {
                                    doInstallApkWithSysFunction(CrystalServerApp.getAppContext(), apkFile, httpRet);
                                } else {
                                    // A hash failure deleted the file, so the next round downloads
                                    // from the start.
                                    startDownload(httpRet, alreadyTryTimes + 1);
                                }
                            } else {
                                log.e("升级文件大小不符,size:" + httpRet.size + " file length:" + apkFile.length());
                                synchronized (CheckUpgradeService.class) {
                                    bRun = false;
                                }
                                startDownload(httpRet, alreadyTryTimes + 1);
                            }
                        } else {
                            log.e("升级文件下载失败,http request error:code:" + response.code());
                            synchronized (CheckUpgradeService.class) {
                                bRun = false;
                            }
                            startDownload(httpRet, alreadyTryTimes + 1);
                        }
                    } else {
                        String errmsg = response != null ? response.errorBody().string() : "response is null";
                        log.e("升级文件下载失败，error code:" + response.code() + " errmsg:" + errmsg);
                        synchronized (CheckUpgradeService.class) {
                            bRun = false;
                        }
                        startDownload(httpRet, alreadyTryTimes + 1);
                    }
                } catch (Exception e) {
                    // Any I/O or parse error closes the stream and counts as a failed round; the
                    // partial file is kept, so the next round resumes from its length.
                    log.e(e);
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {
                            log.e(e1);
                        }
                    }
                    synchronized (CheckUpgradeService.class) {
                        bRun = false;
                    }
                    startDownload(httpRet, alreadyTryTimes + 1);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached once retry(2) is exhausted, and counts as one failed round.
                log.e(e);
                synchronized (CheckUpgradeService.class) {
                    bRun = false;
                }
                startDownload(httpRet, alreadyTryTimes + 1);
            }

            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Canonical paths resolve .. and symbolic links; the trailing separator stops a sibling
     * directory whose name merely starts with the same text from matching. A resolution error
     * counts as outside.
     */
    private boolean isInsideUpdateDir(File file) {
        try {
            String base = new File(PathUtils.getUpdatePath()).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            log.e(e);
            return false;
        }
    }

    /**
     * Deletes only .apk files directly inside the update directory; if a plain file sits at that
     * path, it is deleted instead.
     */
    private void clearTempUpdateFile() {
        File fileDir = new File(PathUtils.getUpdatePath());
        if (!fileDir.exists()) {
            return;
        }
        if (fileDir.isFile()) {
            fileDir.delete();
            return;
        }
        File[] files = fileDir.listFiles();
        for (File apkFile : files) {
            if (apkFile.exists() && apkFile.isFile() && apkFile.getName().endsWith(".apk")) {
                log.d("删除临时升级文件:" + apkFile.getAbsolutePath());
                apkFile.delete();
            }
        }
    }

    /**
     * Schedules MainActivity one minute ahead with an RTC alarm before installing, so the app is
     * launched again after the install. On failure an equal PendingIntent is rebuilt, which
     * AlarmManager matches, to cancel that alarm.
     */
    private void doInstallApkWithSysFunction(Context context, final File apkFile, final HttpRet httpRet) {
        try {
            Intent intent = new Intent(CrystalServerApp.getAppContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent restartIntent = PendingIntent.getActivity(CrystalServerApp.getAppContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager) CrystalServerApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, restartIntent);
            PackageManager pm = new PackageManager(context);
            IPackageInstallObserver installObserver = new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                    log.i("apk install complete: " + apkFile.getAbsolutePath() + " packageName: " + packageName + " returnCode: " + returnCode);
                    // Any code other than INSTALL_SUCCEEDED clears the pending version and cancels
                    // the restart alarm.
                    if(returnCode == PackageManager.INSTALL_SUCCEEDED) {
                        log.d("安装成功:" + apkFile.getAbsolutePath());
                    } else {
                        CrystalUtils.updateUpgradePrefValue("beUpdateVersion", "");
                        log.d("安装失败:" + apkFile.getAbsolutePath());
                        Intent intent = new Intent(CrystalServerApp.getAppContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent restartIntent = PendingIntent.getActivity(CrystalServerApp.getAppContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlarmManager mgr = (AlarmManager) CrystalServerApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
                        mgr.cancel(restartIntent);
                    }
                }
            };
            pm.setInstallObserver(installObserver);
            // beUpdateVersion records the version being installed before the call, and is reset to
            // empty when the observer reports failure or the call throws.
            CrystalUtils.updateUpgradePrefValue("beUpdateVersion", httpRet.appVersion);
            pm.installPackage(apkFile);
            log.d("after install invoke");
        } catch (Exception e) {
            log.e(e);
            CrystalUtils.updateUpgradePrefValue("beUpdateVersion", "");
            Intent intent = new Intent(CrystalServerApp.getAppContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent restartIntent = PendingIntent.getActivity(CrystalServerApp.getAppContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager) CrystalServerApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(restartIntent);
        }
    }

    /**
     * Download base URL, read from the erp section of the same config as ctcAddress.
     */
    static String cdnBUrl;
    private void initCtcAddress() {
        String runPath = PathUtils.getCrystalServerPath("global_config.yaml");
        Map<String, Object> config = new Yaml().loadAs(FileUtils.readFileContent(runPath), Map.class);
        try {
            Map ctc = (Map)config.get("ctc");
            ctcAddress = (String)ctc.get("ip_and_port");
            if (!ctcAddress.startsWith("http://") && !ctcAddress.startsWith("https://")) {
                ctcAddress = "http://" + ctcAddress;
            }
        } catch (Exception e) {
            log.e(e);
        }
        try {
            Map erp = (Map)config.get("erp");
            cdnBUrl = (String)erp.get("cdnBUrl");
            if (!cdnBUrl.startsWith("http://") && !cdnBUrl.startsWith("https://")) {
                cdnBUrl = "http://" + cdnBUrl;
            }
        } catch (Exception e) {
            log.e(e);
        }
    }
}
