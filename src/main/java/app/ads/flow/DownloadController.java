/*
 * Runs an ad's app download and install in response to action objects passed to handleAction, and
 * reports progress and outcome to registered DownloadListener callbacks. Each start builds a
 * DownloadTask whose listener stores progress and moves the DownloadState through changeState.
 * Every task is kept in a set so that a release action can free them all together. A task failing
 * with code 3 or 0 leads to fetching fresh apk details and starting a second task, while other
 * failures set ERROR and send a report event.
 */
package app.ads.flow;

import android.app.Activity;
import android.content.Context;

import app.ads.AdMaterialFetcher;
import app.ads.InstallGuard;
import app.ads.RecentStrings;
import app.ads.config.ConfigReader;
import app.ads.install.Installer;
import app.ads.install.InstallerFactory;
import app.ads.monitor.MonitorClient;
import app.ads.params.ReportParams;
import app.ads.report.EventReporter;
import app.ads.util.ActivityResolver;
import app.ads.util.ApkInstaller;
import app.ads.util.UriResolver;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadController {

    /**
     * Requests a download of the app described by adInfo; it is ignored while the state is
     * STARTED.
     */
    public static class StartAction extends AdAction{
        public AdInfo adInfo;

        public StartAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public static class CancelAction extends AdAction{}

    public static class InstallAction extends AdAction{
        public AdInfo adInfo;

        public InstallAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * Like StartAction, but the state is first reset to DEFAULT, so the start is accepted and
     * listeners get onStarted again.
     */
    public static  class RetryAction extends AdAction{
        public AdInfo adInfo;

        public RetryAction(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * onStarted, onCompleted and onFailed come only from changeState, so each fires only on a
     * transition it accepts; onProgress, onInstalled and onInstallFailed are sent directly.
     */
    public interface DownloadListener {

        void onStarted();

        void onProgress(int progress);

        void onInstalled();

        void onInstallFailed();

        void onCompleted();

        void onFailed();
    }

    /**
     * changeState accepts only DEFAULT to STARTED, STARTED to COMPLETE or ERROR, and ERROR to
     * STARTED; apart from that, only retryDownload writes the field, and it writes DEFAULT.
     */
    public enum DownloadState {
        DEFAULT, STARTED, COMPLETE, ERROR
    }

    private final AdMaterialFetcher materialFetcher = new AdMaterialFetcher();

    /**
     * Holds the task most recently created by a start or by the alternate url path; cancel and the
     * listeners' release calls read this field rather than the task that reported.
     */
    private DownloadTask currentTask;

    WeakReference<Context> contextRef;
    /**
     * Each task is added before it starts, fallback tasks once their apk details arrive, and stays
     * here until releaseTasks releases the tasks and clears the set.
     */
    private final Set<DownloadTask> downloadTasks = new HashSet<>();
    /**
     * Volatile so getState reads the latest value from any thread.
     */
    private volatile DownloadState state = DownloadState.DEFAULT;

    /**
     * Holds the alternate-detail fetch subscriptions; clearing it in releaseTasks disposes any
     * that are still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Notified in insertion order; a listener added twice is called twice.
     */
    private final List<DownloadListener> listeners = new ArrayList<>();

    private int progress = 0;

    /**
     * Set only after a successful install and its listener calls, so isInstalled still reads false
     * inside onInstalled.
     */
    private boolean installed = false;


    public DownloadController(Context context, DownloadListener listener){
        contextRef = new WeakReference<>(context);
        listeners.add(listener);
    }

    /**
     * Skips the cancel when download_cancelable_switch is 1; any other value, including the
     * fallback -1, cancels the current task if there is one. State and listeners are not touched
     * here.
     */
    private void cancelDownload() {
        int downloadCancelableSwitch = ConfigReader.getValue(
                "download_cancelable_switch", Integer.class, -1);
        if (downloadCancelableSwitch == 1) {
            return;
        }
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }
    }

    /**
     * Callers pass the current state as oldState. The field is set before listeners are notified,
     * so a listener that reads getState sees the new value; a pair outside the allowed set, such
     * as COMPLETE arriving while in ERROR, changes nothing and calls nobody.
     */
    private void changeState(DownloadState oldState, DownloadState newState) {
        if (oldState == DownloadState.DEFAULT) {
            if (newState == DownloadState.STARTED) {
                this.state = newState;
                for (DownloadListener listener : this.listeners) {
                    listener.onStarted();
                }
            }
        } else if (oldState == DownloadState.STARTED) {
            if (newState == DownloadState.COMPLETE) {
                this.state = newState;
                for (DownloadListener listener : this.listeners) {
                    listener.onCompleted();
                }
            } else if (newState == DownloadState.ERROR) {
                this.state = newState;
                for (DownloadListener listener : this.listeners) {
                    listener.onFailed();
                }
            }
        } else if (oldState == DownloadState.ERROR) {
            if (newState == DownloadState.STARTED) {
                this.state = newState;
                for (DownloadListener listener : this.listeners) {
                    listener.onStarted();
                }
            }
        }
    }

    /**
     * Called only from the first task's failure with code 3 or 0. The fetch runs on an io thread
     * and its result is handled on the main thread, where the apk urls, size, md5 and package name
     * are written into adInfo.appInfo before the new task gets its listener and starts.
     */
    private void downloadWithOtherUrl(AdInfo adInfo) {
        TapADLogger.d("download With OtherUrl");
        // The task is created before the fetch, so the fetch error handler releases this new,
        // unstarted task and not the first one.
        currentTask = new DownloadTask(contextRef.get(), adInfo, true);
        Disposable getInfoSub = materialFetcher
                .fetchMaterial(adInfo.appInfo.getDownloadInfoUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apkInfoDetails -> {
                            adInfo.appInfo.apkUrls = apkInfoDetails.apkUrlInfoList;
                            adInfo.appInfo.apkSize = apkInfoDetails.size;
                            adInfo.appInfo.apkMd5 = apkInfoDetails.md5;
                            adInfo.appInfo.packageName = apkInfoDetails.identifier;
                            DownloadTask.Listener listener = new DownloadTask.Listener() {

                                @Override
                                public void onProgress(int progress) {
                                    TapADLogger.d("onProgress:" + progress);
                                    DownloadController.this.progress = progress;
                                    for (DownloadListener listener : DownloadController.this.listeners) {
                                        listener.onProgress(progress);
                                    }
                                }

                                @Override
                                public void onFail(int code, Exception error) {
                                    // The log shows getCause rather than the exception itself, and
                                    // an empty string when the error is null.
                                    TapADLogger.e("onFail:" + code + " e:" + (error != null ? error.getCause() : ""));
                                    // Unlike the first attempt's failure path, this path does not
                                    // add the trackId to RecentStrings, so a later success sends
                                    // no recovery report for it.
                                    EventReporter.getInstance()
                                            .event(268435470)
                                            .report(new ReportParams() {
                                                @Override
                                                public Map<String, String> params() {
                                                    Map<String, String> map = new HashMap<>();
                                                    // Offsets the task code by 5051, so code 2 is sent
                                                    // as "5053".
                                                    map.put("code", "" + (code + 5051));
                                                    map.put("msg", error != null ? error.getMessage() : "");
                                                    map.put("space_id", "" + adInfo.spaceId);
                                                    map.put("track_id", adInfo.trackId);
                                                    return map;
                                                }
                                            });
                                    // No further fallback follows: a second failure ends in ERROR.
                                    changeState(state, DownloadState.ERROR);
                                    currentTask.release();
                                }

                                @Override
                                public void onSuccess(File file) {
                                    TapADLogger.d("onSuccess:" + file.getName());
                                    changeState(state, DownloadState.COMPLETE);
                                    currentTask.release();
                                }
                            };
                            downloadTasks.add(currentTask);
                            currentTask.setListener(listener);
                            currentTask.start();
                            // The state is still STARTED from the first attempt, so this call
                            // changes nothing and no second onStarted is sent.
                            changeState(state, DownloadState.STARTED);
                        }
                        , throwable -> {
                            TapADLogger.e("onFail:" + throwable.getMessage());
                            changeState(state, DownloadState.ERROR);
                            currentTask.release();
                        });
        // Kept here so that releaseTasks can stop a fetch that is still in flight.
        disposables.add(getInfoSub);
    }

    /**
     * Returns without calling any listener when no Activity can be resolved, when the apk file for
     * adInfo does not exist, or when the factory returns no installer. Success needs both the
     * installer's result and ApkInstaller.install to be true, and ApkInstaller is not called when
     * the result is false.
     */
    private void installApk(AdInfo adInfo) {
        InstallGuard.check();
        final Activity activity = ActivityResolver.resolve(this.contextRef.get());
        TapADLogger.d("gotoInstall internal");
        if (activity == null) {
            return;
        }
       final File apk = DownloadTask.apkFileFor(activity, adInfo);
        if (!apk.exists()) {
            return;
        }
        TapADLogger.d("gotoInstall internal:" + apk.getAbsolutePath());
        Installer installer = InstallerFactory.create(activity, apk, adInfo);
        if (installer != null) {
            installer.install(new Installer.InstallCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success && ApkInstaller.install(activity, UriResolver.resolve(activity, apk))) {
                        for (DownloadListener listener : listeners) {
                            listener.onInstalled();
                        }
                        installed = true;
                    } else {
                        TapADLogger.d("install fail");
                        for (DownloadListener listener : listeners) {
                            listener.onInstallFailed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Overwrites the state directly instead of going through changeState, so startDownload accepts
     * the start from any state and sends onStarted through the DEFAULT to STARTED transition.
     */
    private void retryDownload(AdInfo adInfo) {
        state = DownloadState.DEFAULT;
        startDownload(new StartAction(adInfo));
    }

    /**
     * Releases each tracked task and empties the set, then clears the subscriptions; clear, unlike
     * dispose, leaves the container usable for later fetches.
     */
    private void releaseTasks() {
        for (DownloadTask task:this.downloadTasks) {
            task.release();
        }
        this.downloadTasks.clear();
        if (!this.disposables.isDisposed()) {
            this.disposables.clear();
        }
    }

    public void addListener(DownloadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Dispatches on the action's runtime type and ignores any other type. ReleaseAction frees
     * tasks and subscriptions but leaves the state, progress and listeners unchanged.
     */
    public void handleAction(AdAction action) {
        if (action instanceof StartAction) {
            startDownload((StartAction) action);
        } else if (action instanceof ReleaseAction) {
            releaseTasks();
        } else if (action instanceof InstallAction) {
            installApk(((InstallAction) action).adInfo);
        } else if (action instanceof RetryAction) {
            retryDownload(((RetryAction) action).adInfo);
        } else if (action instanceof CancelAction) {
            cancelDownload();
        }
    }

    public int getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Rejects a second start while STARTED; from DEFAULT or ERROR, the closing changeState moves
     * to STARTED and sends onStarted. The download start goes to the monitor on each accepted
     * start, retries included, but not on the alternate url path.
     */
    private void startDownload(StartAction action) {
        if (state.equals(DownloadState.STARTED)) {
            TapADLogger.d("Download in progress. Pls not start multiple times");
            return;
        }
        AdInfo adInfo = action.adInfo;
        MonitorClient.getInstance().recordDownloadStart(adInfo.downloadStartMonitorUrls);
        // Replaces the field; a task from an earlier start stays in downloadTasks until it is
        // released.
        this.currentTask = new DownloadTask(contextRef.get(), adInfo, true);
        DownloadTask.Listener listener = new DownloadTask.Listener() {
            @Override
            public void onProgress(int progress) {
                TapADLogger.d("onProgress:" + progress);
                DownloadController.this.progress = progress;
                for (DownloadListener listener : DownloadController.this.listeners) {
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onFail(int code, Exception error) {
                TapADLogger.e("onFail:" + code + " e:" + (error != null ? error.getCause() : ""));
                // failure codes 3 and 0 fall back to fetching an alternate download url
                if (code == 3 || code == 0) {
                    DownloadController.this.downloadWithOtherUrl(adInfo);
                } else {
                    // ERROR and onFailed come before the task is released and the trackId is
                    // recorded.
                    changeState(state, DownloadState.ERROR);
                    currentTask.release();
                    // Adding the trackId marks this ad as failed once. A later successful
                    // download checks the mark, reports it, then removes it.
                    RecentStrings.add(adInfo.trackId);
                    EventReporter.getInstance()
                            .event(268435470)
                            .report(new ReportParams() {
                                @Override
                                public Map<String, String> params() throws Exception {
                                    Map<String, String> map = new HashMap<>();
                                    // Uses the same offset as the alternate path, so code 7
                                    // becomes "5058".
                                    map.put("code", "" + (code + 5051));
                                    map.put("msg", error != null ? error.getMessage() : "");
                                    map.put("space_id", "" + adInfo.spaceId);
                                    map.put("track_id", adInfo.trackId);
                                    return map;
                                }
                            });
                }
            }

            @Override
            public void onSuccess(File file) {
                // From STARTED, this moves to COMPLETE and sends onCompleted before the task is
                // released.
                changeState(state, DownloadState.COMPLETE);
                currentTask.release();
                // Only a success after a marked failure sends a report, with code "0".
                if (RecentStrings.contains(adInfo.trackId)) {
                    EventReporter.getInstance()
                            .event(268435470)
                            .report(new ReportParams() {
                                @Override
                                public Map<String, String> params() throws Exception {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("code", "0");
                                    map.put("msg", "success after download again");
                                    map.put("space_id", "" + adInfo.spaceId);
                                    map.put("track_id", adInfo.trackId);
                                    return map;
                                }
                            });
                    RecentStrings.remove(adInfo.trackId);
                }
            }
        };
        // Tracked before start, so releaseTasks reaches it even while it is still running.
        downloadTasks.add(currentTask);
        currentTask.setListener(listener);
        currentTask.start();
        changeState(state, DownloadState.STARTED);
    }
}
