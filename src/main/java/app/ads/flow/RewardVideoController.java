/*
 * Drives the countdown of a rewarded video and reports its milestones to a PlaybackCallback. A
 * StartCountdownAction runs a one-second CountDownTimer over the remaining time, and each tick
 * reports fixed progress marks to the view monitor, requests the reward once at 90% of
 * incentiveTime, signals the incentive at incentiveTime and makes the view skippable from 30
 * seconds. When the timer finishes, onPlaybackComplete sets COMPLETE and starts a two-second end
 * countdown, whose finish calls endPlayback to set END. A handler message, posted once when 2
 * seconds or less remain, steps each countdown down one more time.
 */
package app.ads.flow;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.ads.RewardRepository;
import app.ads.monitor.MonitorClient;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RewardVideoController {

    /**
     * Stop cancels and nulls the main timer, and start builds a new one from remainingMs, so the
     * pair pauses and resumes the countdown.
     */
    public static class StopCountdownAction extends AdAction{}
    public static class StartCountdownAction extends AdAction{}

    public interface PlaybackCallback {
        void onPlaybackEnded();
        void onProgress(long progress);
        void onEndCountdown(long remainingMs);
        void onRewardGranted();
        void onIncentiveReached();
    }

    /**
     * In getCountdownLabel, DEFAULT shows the time without a prefix, both skippable states add
     * one, COMPLETE shows the end countdown and END shows only a prefix.
     */
    public enum PlaybackState {
        DEFAULT, SKIPPABLE, SKIPPABLE_REWARDED, COMPLETE, END
    }

    private final RewardRepository rewardRepository = new RewardRepository();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final PlaybackCallback callback;
    private final TapAdConfig config;
    private final AdRequest request;
    private final AdInfo adInfo;

    /**
     * Updated by each tick and by the handler step, and set to 0 once playback completes.
     */
    private long remainingMs;
    private final long durationMs;
    /**
     * Volatile so getViewState reads the latest value; written by the constructor, by ticks past
     * 30 seconds, by onPlaybackComplete and by endPlayback.
     */
    private volatile PlaybackState viewState;
    private CountDownTimer mainTimer;
    private long endRemainingMs;
    private long endTotalMs;
    private CountDownTimer endTimer;

    /**
     * Lets onPlaybackComplete run once, whether the timer's finish or an outside caller reaches it
     * first.
     */
    private boolean endCalled = false;


    /**
     * Each of these two flags lets its action happen once, whether a tick or onFinish triggers it.
     */
    private boolean rewardRequested;
    private boolean rewardNotified;
    /**
     * Each hint flag lets its countdown post the extra handler step only once.
     */
    private boolean skipHintPending = true;
    private boolean endHintPending = true;

    /**
     * Once a report has said the video finished, no more progress marks are reported.
     */
    private boolean finishReported = false;

    // playback progress points (ms) reported to the view monitor
    private final Set<Long> progressMarks = new HashSet<>(
            Arrays.asList(5000L, 10000L, 20000L, 30000L));

    /**
     * Message 1 steps the main countdown and message 2 the end countdown down by a second, but not
     * below 100, so the label still reads 1 second; for example, 1980 becomes 980 and 900 becomes
     * 100.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                remainingMs = remainingMs <= 1000 ? 100 : remainingMs - 1000;
                callback.onProgress(remainingMs);
            } else if (msg.what == 2) {
                endRemainingMs = endRemainingMs <= 1000 ? 100 : endRemainingMs - 1000;
                callback.onEndCountdown(endRemainingMs);
            }
        }
    };

    WeakReference<Context> contextRef;

    public RewardVideoController(Context context, PlaybackCallback callback,
                                 long durationMs, AdRequest request, AdInfo adInfo,
                                 TapAdConfig config) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.remainingMs = durationMs;
        this.durationMs = durationMs;
        this.request = request;
        this.adInfo = adInfo;
        // Starts at DEFAULT when renderStyles.a is 0 and at SKIPPABLE otherwise.
        this.viewState = (adInfo.renderStyles.a == 0) ?
                PlaybackState.DEFAULT : PlaybackState.SKIPPABLE;
        this.rewardRequested = false;
        this.rewardNotified = false;
        this.config = config;
    }

    /**
     * Only the first call creates the timer; a later call while it exists does nothing. Its finish
     * calls endPlayback.
     */
    private void startEndCountdown() {
        endTotalMs = 2000;
        endRemainingMs = endTotalMs;
        if (endTimer == null) {
            endTimer = new CountDownTimer(endTotalMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    endRemainingMs = millisUntilFinished;
                    callback.onEndCountdown(millisUntilFinished);
                    // With 2000 ms in total, the first tick already meets this condition, so the
                    // handler step is queued one second after it.
                    if (millisUntilFinished <= 2000 && endHintPending) {
                        endHintPending = false; // 结束掉这最后一秒倒计时以及延时一秒
                        Message msg = Message.obtain();
                        msg.what = 2;
                        uiHandler.sendMessageDelayed(msg, 1000);
                    }
                }
                @Override
                public void onFinish() {
                    endPlayback();
                }
            }.start();
        }
    }

    /**
     * Builds a timer from the current remainingMs only when none exists, so a start after a stop
     * resumes the countdown rather than restarting it.
     */
    private void startMainCountdown() {
        if (mainTimer == null) {
            mainTimer = new CountDownTimer(remainingMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMs = millisUntilFinished;
                    // Counts elapsed time to the end of the current second: with durationMs 30000
                    // and 24990 ms left, progress is 6010 and the mark is 6000.
                    long currentProgressMs = durationMs - remainingMs + 1000;
                    long progressMark = (currentProgressMs / 1000) * 1000;
                    // Each mark is removed once it is reported, so it goes out at most once.
                    if (progressMarks.contains(progressMark) && !finishReported) {
                        progressMarks.remove(progressMark);
                        Map<String, String> map = new HashMap<>();
                        // Compares against the first video's duration times 1000, so that list
                        // must have an entry; for a 20-second video, the 20000 mark reached at
                        // progress 20010 is within 500 ms and grants the reward.
                        finishReported = Math.abs(currentProgressMs - adInfo.materialInfo.videoInfoList.get(0).duration * 1000) < 500;
                        map.put("duration", progressMark + "");
                        map.put("is_finished", finishReported ? "1" : "0" );
                        MonitorClient.getInstance()
                                .recordViewMonitor(adInfo.videoViewMonitorUrls, map);
                        if(callback != null && finishReported){
                            callback.onRewardGranted();
                        }
                    }
                    // For an incentiveTime of 15, the request goes out at 13500 ms; its result and
                    // any error are ignored.
                    if(currentProgressMs >= ((int) (adInfo.incentiveTime * 0.9f * 1000))
                            && !rewardRequested){
                        rewardRequested = true;
                        disposables.add(rewardRepository.requestReward(request, adInfo, config)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(rewardResult -> {},
                                        throwable -> {

                                        }));
                    }
                    // For an incentiveTime of 15, this fires at 15000 ms.
                    if(currentProgressMs >= (adInfo.incentiveTime * 1000L) && !rewardNotified){
                        rewardNotified = true;
                        callback.onIncentiveReached();
                    }
                    // From 30 seconds on, a renderStyles.a of 0 gives SKIPPABLE and any other
                    // value gives SKIPPABLE_REWARDED.
                    if(currentProgressMs >= 30000){
                        viewState = (adInfo.renderStyles.a == 0) ?
                                PlaybackState.SKIPPABLE : PlaybackState.SKIPPABLE_REWARDED;
                    }
                    callback.onProgress(millisUntilFinished);
                    if (millisUntilFinished <= 2000 && skipHintPending) {
                        skipHintPending = false; // 结束掉这最后一秒倒计时以及延时一秒
                        Message msg = Message.obtain();
                        msg.what = 1;
                        uiHandler.sendMessageDelayed(msg, 1000);
                    }
                }
                @Override
                public void onFinish() {
                    // Makes sure the reward request, the incentive callback and a finished view
                    // report happen even if no tick triggered them.
                    if(!rewardRequested){
                        rewardRequested = true;
                        disposables.add(rewardRepository.requestReward(request, adInfo, config)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(rewardResult -> {}, throwable -> {}));
                    }
                    if(!rewardNotified){
                        rewardNotified = true;
                        callback.onIncentiveReached();
                    }
                    if (!finishReported) {
                        // Uses remainingMs as last set by a tick or by the handler, because
                        // onFinish does not update it.
                        long progressMs = (durationMs - remainingMs + 1000);
                        long progressMark = (progressMs / 1000) * 1000;
                        Map<String, String> map = new HashMap<>();
                        map.put("duration", progressMark + "");
                        map.put("is_finished", "1");
                        MonitorClient.getInstance()
                                .recordViewMonitor(adInfo.videoViewMonitorUrls, map);
                        if (callback != null) {
                            callback.onRewardGranted();
                        }
                        finishReported = true;
                    }
                    onPlaybackComplete();
                }
            }.start();
        }
    }

    private void cancelEndTimer() {
        if(endTimer != null){
            endTimer.cancel();
            endTimer = null;
        }
    }

    /**
     * Nulling the field after cancel lets startMainCountdown build a new timer from remainingMs.
     */
    private void cancelMainTimer(){
        if(mainTimer != null){
            mainTimer.cancel();
            mainTimer = null;
        }
    }

    /**
     * Disposes rather than clears, so the container stops accepting work; RxJava disposes a reward
     * request added after this at once.
     */
    private void disposeAll() {
        if(!disposables.isDisposed()){
            disposables.dispose();
        }
    }

    /**
     * Returns the time text and a prefix. The time is rounded up, so 2500 ms shows 3 and the 100
     * ms floor shows 1; END returns an empty time with the R.string.h prefix, and a collected
     * context gives an empty prefix.
     */
    public Pair<String, String> getCountdownLabel() {
        long ms; String prefix;
        if (viewState == PlaybackState.COMPLETE) {
            ms = endRemainingMs;
            prefix = contextRef.get() != null ? contextRef.get().getString(R.string.i) : "";
        } else if (viewState == PlaybackState.END) {
            prefix = contextRef.get() != null ? contextRef.get().getString(R.string.h) : "";
            return Pair.create("", prefix);
        } else if (viewState == PlaybackState.SKIPPABLE
                || viewState == PlaybackState.SKIPPABLE_REWARDED) {
            ms = remainingMs;
            prefix = contextRef.get() != null ? contextRef.get().getString(R.string.i) : "";
        } else {
            ms = remainingMs;
            prefix = "";
        }
        return Pair.create((int) Math.ceil(ms * 1.0f / 1000) + " 秒", prefix);
    }

    /**
     * ReleaseAction disposes the reward subscriptions; any other type is ignored.
     */
    public void handleAction(AdAction adAction) {
        if (adAction instanceof StartCountdownAction) {
            startMainCountdown();
        } else if (adAction instanceof StopCountdownAction) {
            cancelMainTimer();
        } else if (adAction instanceof ReleaseAction) {
            disposeAll();
        }
    }

    /**
     * Whole seconds left until incentiveTime, with a floor of 1: with durationMs 30000,
     * remainingMs 20000 and incentiveTime 15, progress is 11 s and the result is 4.
     */
    public int getRemainingSeconds() {
        int currentProgressSec = (int)((durationMs - remainingMs + 1000) / 1000);
        return Math.max(adInfo.incentiveTime - currentProgressSec, 1);
    }

    public PlaybackState getViewState() {
        return viewState;
    }

    /**
     * Drops a pending main-countdown step so it cannot overwrite the 0, sets COMPLETE, reports 0
     * progress and the end of playback, then starts the end countdown.
     */
    public void onPlaybackComplete() {
        if(endCalled){
            return;
        }
        uiHandler.removeMessages(1);
        remainingMs = 0;
        viewState = PlaybackState.COMPLETE;
        if (callback != null) {
            callback.onProgress(0L);
            callback.onPlaybackEnded();
            cancelMainTimer();
        }
        startEndCountdown();
        endCalled = true;
    }

    /**
     * Drops a pending end-countdown step so it cannot overwrite the 0, then sets END, stops the
     * end timer and reports 0 remaining.
     */
    public void endPlayback() {
        uiHandler.removeMessages(2);
        endRemainingMs = 0;
        viewState = PlaybackState.END;
        if (endTimer != null) {
            cancelEndTimer();
        }
        callback.onEndCountdown(0);
    }
}
