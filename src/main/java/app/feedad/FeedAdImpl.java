/*
 * Wraps one ad's AdInfo record as a TapFeedAd: display getters read its fields with empty-string
 * or empty-list fallbacks, and registerViewForInteraction turns host views into click targets.
 * Creative clicks and the passive click path report click monitor URLs. They then open the
 * installed app, show a floating layer, step a DownloadController through start, cancel, install
 * or retry, or open the interaction target. Controller events reach the host's
 * TapAppDownloadListener, with installed checks run on an io thread and delivered on the main
 * thread. Video calls look up the VideoAdView that getAdView cached under the last registered
 * container, and dispose tears down subscriptions, that view and the loader.
 */
package app.feedad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import utils.ActivityUtils;
import utils.MonitorUrlBuilder;
import utils.PackageUtils;
import utils.StringUtils;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import app.ads.flow.AdType;
import adflow.ApkFileLocator;
import app.ads.flow.DownloadController;

import loader.AdLoader;
import interaction.ClickActions;
import videoview.VideoAdView;
import monitor.MonitorReporter;
import config.AdResolver;
import app.config.ConfigCenter;
import videoconfig.VideoConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提供Feed广告能力实现
 */
public class FeedAdImpl implements TapFeedAd {
    /**
     * 空List
     */
    private final List<ImageInfo> emptyImageList = new ArrayList<>();
    /**
     * 广告数据对象
     */
    private final AdInfo adInfo;
    /**
     * 广告容器
     */
    private ViewGroup container;
    /**
     * 广告交互监听器
     */
    private AdInteractionListener interactionListener;
    /**
     * 下载状态监听器
     */
    private TapAppDownloadListener downloadListener;
    /**
     * Context对象弱引用
     */
    private WeakReference<Context> contextRef;
    /**
     * 是否注册
     */
    private AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * RxJava订阅结果引用
     */
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * 被动交互监听器
     */
    private final AdClickPassiveListener passiveClickListener = new AdClickPassiveListener() {
        // Runs the creative-click flow with no host view click, and only when the passive switch
        // is non-zero. It differs from the view listener in registerViewForInteraction in two
        // ways: it reports click URLs passed through MonitorUrlBuilder.build with 0, and every
        // later field read uses the record returned by AdResolver.resolve instead of adInfo. It
        // does not call any host AdInteractionListener.
        @Override
        public void adCreativePassiveClick() {
            // A missing key falls back to 0, which turns the passive path off. Any other value,
            // for example 1 or 2, turns it on.
            int passiveMode = ConfigCenter.getInstance()
                    .get("tapfeedad_passive_native_support_switch", Integer.class, 0);
            if (passiveMode == 0) return;
            // Reads whichever weak reference is stored now; a preload registration may already
            // have replaced it with the container's context.
            Context context = contextRef.get();
            Activity activity = ActivityUtils.findActivity(context);
            // Without an Activity none of the actions below can run, so the click is dropped
            // before anything is reported.
            if (activity == null) return;
            // The button interaction info decides every branch below. When it is absent, no click
            // URLs are reported and nothing opens.
            if (adInfo == null
                    || adInfo.btnInteractionInfo == null) {
                return;
            }
            /* 处理点击上报的Action */
            MonitorReporter.getInstance().reportUrls(
                    MonitorUrlBuilder.build(adInfo.clickMonitorUrls, 0)
            );
            // The resolver is built from this ad object itself. Only the AdInfo is swapped for the
            // resolved one; downloadController, downloadListener and floatingLayerHandler remain
            // this instance's own.
            AdResolver resolver = AdResolver.of(FeedAdImpl.this);
            AdInfo resolvedAdInfo = AdResolver.resolve(getAdInfo(), resolver);
            InteractionInfo interactionInfo = resolvedAdInfo.btnInteractionInfo;
            // 下载类交互
            if (interactionInfo.interactionType == 1) {
                // 判断下载状态
                // 开始下载 -> 点击暂停下载
                // 未下载/错误 -> 开始下载
                // 下载成功 -> 点击安装
                // APK不存在 -> 重新下载
                DownloadController.DownloadState state = downloadController.getState();
                // The installed check comes before the floating-layer and download branches.
                // Unless a download is running, a package already on the device is opened. For
                // example, state COMPLETE with the package present opens the app instead of
                // installing again.
                if (state != DownloadController.DownloadState.STARTED
                        && resolvedAdInfo.materialInfo != null
                        && PackageUtils.isInstalled(activity, resolvedAdInfo.appInfo.packageName)) {
                    // openApp reports whether the launch worked. The host hears onInstalled either
                    // way, and a failed launch is only logged.
                    boolean opened = PackageUtils.openApp(activity, resolvedAdInfo.appInfo.packageName);
                    if (downloadListener != null) {
                        downloadListener.onInstalled();
                    }
                    if (!opened) {
                        TapADLogger.d("Feed\u5e7f\u544a \u6253\u5f00\u5f02\u5e38");
                    }
                } else if (resolvedAdInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                    // 浮层样式
                    if (floatingLayerHandler != null) {
                        // With floatingLayerStyle 1 the click only asks the handler to show the
                        // layer for this ad, and no download action is taken here. With no handler
                        // the click does nothing further.
                        floatingLayerHandler.showFloatingLayer(FeedAdImpl.this);
                    }
                } else {
                    // States map to actions: DEFAULT or ERROR starts the download, STARTED cancels
                    // it, and any other state installs or redownloads.
                    if (state == DownloadController.DownloadState.DEFAULT
                            || state == DownloadController.DownloadState.ERROR) {
                        // Starting needs materialInfo; without it, a click in DEFAULT or ERROR
                        // does nothing.
                        if (resolvedAdInfo.materialInfo != null) {
                            downloadController.handleAction(new DownloadController.StartAction(resolvedAdInfo));
                        }
                    } else if (state == DownloadController.DownloadState.STARTED) {
                        // Cancel carries no ad data, so it acts on whatever download this
                        // controller is running.
                        downloadController.handleAction(new DownloadController.CancelAction());
                    } else {
                        // Whether install or retry runs depends only on the APK file existing at
                        // click time, not on the controller's state.
                        boolean exists = ApkFileLocator.locate(activity, resolvedAdInfo).exists();
                        if (exists) {
                            if (downloadListener != null) {
                                // The host is told the download is complete before the install
                                // action goes to the controller.
                                downloadListener.onDownloadComplete();
                            }
                            downloadController.handleAction(new DownloadController.InstallAction(resolvedAdInfo));
                        } else {
                            // Retry is chosen over Start when the state says the download finished
                            // but the file is gone.
                            downloadController.handleAction(new DownloadController.RetryAction(resolvedAdInfo));
                        }
                    }
                }
            } else {
                // Any interaction type other than 1 opens its target through ClickActions,
                // together with the deeplink monitor URLs of the resolved record.
                ClickActions.openInteraction(activity, interactionInfo, resolvedAdInfo.openDeeplinkMonitorUrls);
            }
        }

        // Reports view monitor URLs for an impression that the host signals itself. It uses the
        // same switch as the passive click, and it reads adInfo directly rather than a resolved
        // record.
        @Override
        public void adPassiveShow() {
            int passiveMode = ConfigCenter.getInstance()
                    .get("tapfeedad_passive_native_support_switch", Integer.class, 0);
            if (passiveMode == 0) return;
            MonitorReporter.getInstance().reportUrls(adInfo.viewMonitorUrls);
        }
    };

    /**
     * 是否启用预加载功能
     */
    private boolean preloadEnabled = ConfigCenter.getInstance()
            .get("tapfeedad_preload_support_switch", Integer.class, 0) == 1;
    /**
     * 悬浮层管理器
     */
    private final FloatingLayerHandler floatingLayerHandler;
    /**
     * Feed广告加载器
     */
    private AdLoader<TapFeedAd> feedLoader;
    /**
     * 视频广告View Map(Key: 广告容器)
     */
    private final Map<ViewGroup, VideoAdView> videoViewMap;
    /**
     * 视频广告配置
     */
    private final VideoConfig videoConfig;
    /**
     * 占位View
     */
    private final View placeholderView;

    /**
     * 视频广告Listener对象
     */
    private TapFeedAd.a_2 videoAdListener = null;
    /**
     * 通知发送器
     */
    private final NotificationSender notificationSender;
    /**
     * 下载控制器
     */
    private DownloadController downloadController;
    /**
     * 预加载器工厂
     */
    private final PreloadFactory preloadFactory;

    /**
     * @param adInfo              广告结构数据
     * @param contextRef          Context对象弱引用
     * @param feedAdLoader        Feed加载器引用
     * @param videoViewMap        视频View Map
     * @param videoConfig         视频广告配置
     * @param floatingLayerHandler 悬浮层管理器
     * @param notificationSender  通知发送器
     * @param preLoadFactory      预加载器工厂
     */
    public FeedAdImpl(AdInfo adInfo,
                      WeakReference<Context> contextRef,
                      AdLoader<TapFeedAd> feedAdLoader,
                      Map<ViewGroup, VideoAdView> videoViewMap,
                      VideoConfig videoConfig,
                      FloatingLayerHandler floatingLayerHandler,
                      NotificationSender notificationSender,
                      PreloadFactory preLoadFactory) {
        // Stores the dependencies and builds a DownloadController for the context available now.
        // It neither registers views nor binds the loader; both happen in
        // registerViewForInteraction.
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.videoConfig = videoConfig;
        // placeholderView is built from the context that contextRef holds at construction time.
        this.placeholderView = new View(contextRef.get());
        // feedLoader may be null. dispose and registration touch it only when it is set, and a
        // preload registration replaces it.
        this.feedLoader = feedAdLoader;
        // The map is passed in rather than created here, so VideoAdView instances are keyed by
        // container and shared with any other holder of the same map.
        this.videoViewMap = videoViewMap;
        this.floatingLayerHandler = floatingLayerHandler;
        this.notificationSender = notificationSender;
        this.preloadFactory = preLoadFactory;
        /* 设置下载监听器 */
        downloadController =
                new DownloadController(contextRef.get(), new DownloadController.DownloadListener() {
                    // The controller's install event is not forwarded directly. On an io thread
                    // the code rechecks that no download is running and that the package is
                    // installed, and the host's onInstalled runs on the main thread only when both
                    // hold.
                    @Override
                    public void onInstalled() {
                        // With no host listener, adInfo or materialInfo, no check is scheduled at
                        // all.
                        if (downloadListener != null && adInfo != null && adInfo.materialInfo != null) {
                            Disposable disposable =
                                    Observable.create(
                                            new ObservableOnSubscribe<Boolean>() {
                                                @Override
                                                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                                    // State is read when the io task runs, not when the
                                                    // event fired, so a download started in between
                                                    // makes the result false.
                                                    DownloadController.DownloadState state = downloadController.getState();
                                                    try {
                                                        // Example: with state STARTED the && short-circuits
                                                        // to false, and the package is never queried.
                                                        emitter.onNext(state != DownloadController.DownloadState.STARTED && PackageUtils.isInstalled(FeedAdImpl.this.contextRef.get(), adInfo.appInfo.packageName));
                                                        emitter.onComplete();
                                                    } catch (Exception e) {
                                                        // Errors from the check go to the error consumer,
                                                        // which ignores them, so a failed check produces no
                                                        // callback.
                                                        emitter.onError(e);
                                                    }
                                                }
                                            }
                                    ).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(
                                                    new Consumer<Boolean>() {
                                                        @Override
                                                        public void accept(Boolean result) throws Exception {
                                                            // downloadListener is read again on the main thread,
                                                            // so a listener replaced while the check ran is the
                                                            // one notified.
                                                            if (result && downloadListener != null) {
                                                                downloadListener.onInstalled();
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Exception {
                                                            // no-op
                                                        }
                                                    }
                                            );
                            // Collected so that dispose can cancel pending checks. Under RxJava's
                            // CompositeDisposable rules, a subscription added after dispose is
                            // disposed at once.
                            disposables.add(disposable);
                        }
                    }

                    // Progress values from the controller pass through unchanged.
                    @Override
                    public void onProgress(int progress) {
                        if (downloadListener != null) {
                            downloadListener.onUpdateDownloadProgress(progress);
                        }
                    }

                    // Install failures produce no host callback.
                    @Override
                    public void onInstallFailed() {
                    }

                    // On start the host first hears onDownloadStart. An io-thread check follows,
                    // and it may add onInstalled if the package is already present. Unlike the
                    // install handler, this check ignores the download state.
                    @Override
                    public void onStarted() {
                        if (downloadListener != null) {
                            downloadListener.onDownloadStart();
                            Disposable disposable =
                                    Observable.create(
                                            new ObservableOnSubscribe<Boolean>() {
                                                @Override
                                                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                                    try {
                                                        emitter.onNext(adInfo.materialInfo != null && PackageUtils.isInstalled(FeedAdImpl.this.contextRef.get(), adInfo.appInfo.packageName));
                                                        emitter.onComplete();
                                                    } catch (Exception e) {
                                                        emitter.onError(e);
                                                    }
                                                }
                                            }
                                    ).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Boolean>() {
                                                           @Override
                                                           public void accept(Boolean result) throws Exception {
                                                               if (result && downloadListener != null) {
                                                                   downloadListener.onInstalled();
                                                               }
                                                           }
                                                       }, new Consumer<Throwable>() {
                                                           @Override
                                                           public void accept(Throwable throwable) throws Exception {
                                                               // no-op
                                                           }
                                                       }
                                            );
                            disposables.add(disposable);
                        }
                    }

                    // A finished download at once hands an install action, built from the
                    // constructor's adInfo, to the controller, and then tells the host the
                    // download completed.
                    @Override
                    public void onCompleted() {
                        // 下载完成，创建安装
                        downloadController.handleAction(new DownloadController.InstallAction(adInfo));
                        if (downloadListener != null) {
                            downloadListener.onDownloadComplete();
                        }
                    }

                    // Failures are only reported to the host; this code does not change the
                    // controller's state.
                    @Override
                    public void onFailed() {
                        if (downloadListener != null) {
                            downloadListener.onDownloadError();
                        }
                    }
                });
    }

    /**
     * 获取广告数据
     */
    public AdInfo getAdInfo() {
        // Returns the unresolved record; the passive click path passes it through
        // AdResolver.resolve before use.
        return adInfo;
    }

    /**
     * 获取交互监听器
     */
    public AdInteractionListener getInteractionListener() {
        // Null until a registration supplies a non-null listener. A later registration with null
        // keeps the earlier one.
        return interactionListener;
    }

    /**
     * 关闭下载浮层
     */
    @Override
    public void closeDownloadFloatingDialog() {
        // Closing is keyed by this ad object, the same argument that showFloatingLayer receives.
        floatingLayerHandler.closeFloatingLayer(this);
    }

    /**
     * 关闭视频音量
     */
    @Override
    public void closeVideoVolume() {
        // The view is looked up by the container from the last registration. When none is mapped,
        // the volume is left as it is.
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.closeVolume();
    }

    /**
     * 释放订阅与视频资源
     */
    @Override
    public void dispose() {
        // Subscriptions go first, so no queued installed check can reach the host listener after
        // teardown.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        // Video and loader cleanup run only when a loader exists. Without one, the mapped
        // VideoAdView is not released here.
        if (feedLoader != null) {
            // Any error from releasing the view is swallowed, so unbind and destroy still run.
            try {
                VideoAdView videoAdView = videoViewMap.get(container);
                if (videoAdView != null) {
                    videoAdView.release();
                }
            } catch (Throwable e) {
            }
            // Unbinds the last registered container, then destroys the loader.
            feedLoader.unbind(container);
            feedLoader.destroy();
        }
    }

    /**
     * 判断equals
     *
     * @param obj 另一对象
     */
    @Override
    public boolean equals(Object obj) {
        // Two ads are equal when their trackId values match, in step with hashCode, so a set or
        // map keeps one entry per trackId.
        if (obj == this) return true;
        if (!(obj instanceof FeedAdImpl)) return false;
        FeedAdImpl another = (FeedAdImpl) obj;
        return another.adInfo.trackId.equals(adInfo.trackId);
    }

    /**
     * 获取Context对象弱引用
     */
    public WeakReference<Context> getContextRef() {
        // May return a different reference than the one given to the constructor, because a
        // preload registration replaces it.
        return contextRef;
    }

    /**
     * Hosts get the same listener instance on every call; it reads this ad's current fields and
     * controller when it runs.
     */
    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
        return passiveClickListener;
    }

    /**
     * 获取视频广告View
     */
    @Override
    public View getAdView() {
        // Returns null with no live context, and a new plain View before any registration.
        // Otherwise it returns the VideoAdView for the current container, creating and caching it
        // on the first request.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (container == null) {
            // Each call before registration creates another unattached View; placeholderView is
            // not used here.
            return new View(contextRef.get());
        }
        VideoAdView videoAdView = videoViewMap.get(container);
        // Creation happens once per container. The listener and config in effect at that moment
        // are applied, and later setVideoAdListener calls update the cached view directly.
        if (videoAdView == null) {
            Activity activity = ActivityUtils.findActivity(contextRef.get());
            videoAdView = new VideoAdView(activity);
            videoAdView.setVideoAdListener(videoAdListener);
            videoAdView.setConfig(videoConfig);
            videoViewMap.put(container, videoAdView);
        }
        // Binding runs on every call, so a container reused by another ad rebinds the cached view
        // to this one.
        videoAdView.bind(this);
        return videoAdView;
    }

    /**
     * 获取apk包大小
     */
    @Override
    public String getApkSize() {
        // Returns an empty string when appInfo is missing or its size is empty, so callers get no
        // null from this path.
        return adInfo.appInfo != null && StringUtils.isNotEmpty(adInfo.appInfo.appSize)
                ? adInfo.appInfo.appSize
                : "";
    }

    /**
     * 获取当前广告合规信息
     */
    @Override
    public ComplianceInfo getComplianceInfo() {
        // Builds a new object on each call, and its getters read adInfo only when called. Only the
        // app name has a fallback; it reuses the material title, so it matches getTitle.
        return new ComplianceInfo() {
            @Override
            public String getAppName() {
                return adInfo.materialInfo != null
                        ? adInfo.materialInfo.title
                        : "";
            }

            @Override
            public String getAppVersion() {
                // Unlike getApkSize, this getter and the ones after it read appInfo with no
                // fallback.
                return adInfo.appInfo.appVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.appInfo.appDeveloper;
            }

            @Override
            public String getFunctionDescUrl() {
                return adInfo.appInfo.appDescUrl;
            }

            @Override
            public String getPermissionUrl() {
                return adInfo.appInfo.appPermissionsLink;
            }

            @Override
            public String getPrivacyUrl() {
                return adInfo.appInfo.appPrivacyPolicy;
            }
        };
    }

    /**
     * 获取广告描述
     */
    @Override
    public String getDescription() {
        // Returns an empty string when materialInfo is absent.
        return adInfo.materialInfo != null ? adInfo.materialInfo.description : "";
    }

    /**
     * 获取app icon地址
     */
    @Override
    public String getIconUrl() {
        // Returns an empty string only when the app has no icon image; appInfo itself is read
        // without a check.
        ImageInfo imageInfo = adInfo.appInfo.appIconImage;
        return imageInfo != null ? imageInfo.imageUrl : "";
    }

    /**
     * 获取广告素材列表
     */
    @Override
    public List<ImageInfo> getImageInfoList() {
        // On a miss it returns the same empty list this object owns. A present materialInfo whose
        // list is null yields null.
        return adInfo.materialInfo != null ? adInfo.materialInfo.imageInfoList : emptyImageList;
    }

    /**
     * 获取素材类型
     */
    @Override
    public int getImageMode() {
        // Reads the material type straight from materialInfo, without the fallback the other
        // material getters have.
        return adInfo.materialInfo.materialType;
    }

    /**
     * 获取额外的广告数据
     */
    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    /**
     * 获取广告评分
     */
    @Override
    public float getScore() {
        return adInfo.appInfo.tapScore;
    }

    /**
     * 获取广告标题
     */
    @Override
    public String getTitle() {
        // Shares its source and fallback with the compliance app name.
        return adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
    }

    /**
     * 获取下载控制器对象实例
     */
    public DownloadController getDownloadController() {
        // Returns the current controller. A preload registration replaces it, so callers holding
        // an earlier one keep the old instance.
        return downloadController;
    }

    /**
     * 基于trackId计算哈希值
     */
    @Override
    public int hashCode() {
        // Hashing trackId alone keeps this consistent with equals.
        return Objects.hash(adInfo.trackId);
    }


    /**
     * 获取container
     */
    public View getContainer() {
        // Null until registerViewForInteraction has run.
        return container;
    }

    /**
     * Like closeVideoVolume, acts only on the view cached for the current container.
     */
    @Override
    public void openVideoVolume() {
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.openVolume();
    }

    /**
     * 注册View进行原生交互
     *
     * @param activity           注册用Activity
     * @param container          广告容器
     * @param clickViews         点击View
     * @param creativeViews      交互View
     * @param appDescriptionView 描述View
     * @param privacyView        隐私View
     * @param permissionView     权限View
     * @param listener           交互监听器
     */
    @Override
    public void registerViewForInteraction(Activity activity,
                                           ViewGroup container,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> appDescriptionView,
                                           List<View> privacyView,
                                           List<View> permissionView,
                                           AdInteractionListener listener) {
        // With preloading on, only the first call on this ad swaps in the container's context, a
        // new DownloadController and a loader from preloadFactory. compareAndSet stops later or
        // concurrent calls from doing this again. Every call then runs the common overload.
        if (preloadEnabled && registered.compareAndSet(false, true)) {
            // From here on, the controller and the installed checks use the container's context
            // instead of the one given at construction.
            contextRef = new WeakReference<>(container.getContext());
            // The listener logic repeats the constructor's, so a change to event handling has to
            // be made in both places.
            downloadController =
                    new DownloadController(contextRef.get(), new DownloadController.DownloadListener() {
                        @Override
                        public void onInstalled() {
                            if (downloadListener != null && adInfo != null && adInfo.materialInfo != null) {
                                Disposable disposable =
                                        Observable.create(
                                                new ObservableOnSubscribe<Boolean>() {
                                                    @Override
                                                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                                        DownloadController.DownloadState state = downloadController.getState();
                                                        try {
                                                            emitter.onNext(state != DownloadController.DownloadState.STARTED && PackageUtils.isInstalled(contextRef.get(), adInfo.appInfo.packageName));
                                                            emitter.onComplete();
                                                        } catch (Exception e) {
                                                            emitter.onError(e);
                                                        }
                                                    }
                                                }
                                        ).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        new Consumer<Boolean>() {
                                                            @Override
                                                            public void accept(Boolean result) throws Exception {
                                                                if (result && downloadListener != null) {
                                                                    downloadListener.onInstalled();
                                                                }
                                                            }
                                                        }, new Consumer<Throwable>() {
                                                            @Override
                                                            public void accept(Throwable throwable) throws Exception {
                                                                // no-op
                                                            }
                                                        }
                                                );
                                disposables.add(disposable);
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            if (downloadListener != null) {
                                downloadListener.onUpdateDownloadProgress(progress);
                            }
                        }

                        @Override
                        public void onInstallFailed() {
                        }

                        @Override
                        public void onStarted() {
                            if (downloadListener != null) {
                                downloadListener.onDownloadStart();
                                Disposable disposable =
                                        Observable.create(
                                                new ObservableOnSubscribe<Boolean>() {
                                                    @Override
                                                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                                                        try {
                                                            emitter.onNext(adInfo.materialInfo != null && PackageUtils.isInstalled(contextRef.get(), adInfo.appInfo.packageName));
                                                            emitter.onComplete();
                                                        } catch (Exception e) {
                                                            emitter.onError(e);
                                                        }
                                                    }
                                                }
                                        ).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Boolean>() {
                                                               @Override
                                                               public void accept(Boolean result) throws Exception {
                                                                   if (result && downloadListener != null) {
                                                                       downloadListener.onInstalled();
                                                                   }
                                                               }
                                                           }, new Consumer<Throwable>() {
                                                               @Override
                                                               public void accept(Throwable throwable) throws Exception {
                                                                   // no-op
                                                               }
                                                           }
                                                );
                                disposables.add(disposable);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            // 下载完成，创建安装
                            downloadController.handleAction(new DownloadController.InstallAction(adInfo));
                            if (downloadListener != null) {
                                downloadListener.onDownloadComplete();
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (downloadListener != null) {
                                downloadListener.onDownloadError();
                            }
                        }
                    });
            // Replaces any loader from the constructor with one built from the given Activity; the
            // common overload then binds it to the container.
            feedLoader = preloadFactory.createLoader(activity);
        }
        // Reached in every case, so handler setup and container binding happen on each
        // registration.
        registerViewForInteraction(container, clickViews, creativeViews, appDescriptionView, privacyView, permissionView, listener);
    }

    /**
     * 注册View进行原生交互
     *
     * @param container          广告容器
     * @param clickViews         点击View
     * @param creativeViews      交互View
     * @param appDescriptionView 描述View
     * @param privacyView        隐私View
     * @param permissionView     权限View
     * @param listener           交互监听器
     */
    @Override
    public void registerViewForInteraction(ViewGroup container,
                                           List<View> clickViews,
                                           List<View> creativeViews,
                                           List<View> appDescriptionView,
                                           List<View> privacyView,
                                           List<View> permissionView,
                                           AdInteractionListener listener) {
        // A null listener keeps the stored one. The handlers below, however, capture the argument
        // itself, so with null they send nothing to the host.
        if (listener != null) {
            interactionListener = listener;
        }
        // Each list is optional, and a null list attaches nothing. Setting a click listener
        // replaces any existing one on that view.
        if (clickViews != null) {
            for (View clickableView : clickViews) {
                clickableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 创建事件上报
                        if (adInfo != null && adInfo.viewInteractionInfo != null) {
                            // The clicked view's context is tried first, then the stored one, so a
                            // view inside an Activity works even if the weak reference has been
                            // cleared.
                            Context context = v.getContext();
                            Activity activity = ActivityUtils.findActivity(context);
                            if (activity == null) {
                                activity = ActivityUtils.findActivity(contextRef.get());
                            }
                            if (activity != null) {
                                // Reports click URLs together with the interaction info, whereas
                                // the creative path reports the URLs alone.
                                MonitorReporter.getInstance()
                                        .reportInteraction(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                                ClickActions.openInteraction(activity, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                            }
                        }
                        if (listener != null) {
                            // The captured loop view is handed to the host, which is the same view
                            // that received the click.
                            listener.onAdClicked(clickableView, FeedAdImpl.this);
                        }
                    }
                });
            }
        }
        if (creativeViews != null) {
            for (View view : creativeViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the same decision tree as the passive click but on adInfo
                        // directly, with the click URLs reported as they are.
                        Context context = v.getContext();
                        Activity activity = ActivityUtils.findActivity(context);
                        if (activity == null) {
                            activity = ActivityUtils.findActivity(contextRef.get());
                        }
                        if (activity != null && adInfo != null && adInfo.btnInteractionInfo != null) {
                            /* 处理点击上报的Action */
                            MonitorReporter.getInstance().reportUrls(adInfo.clickMonitorUrls);
                            InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
                            // 下载类交互
                            if (interactionInfo.interactionType == 1) {
                                // 判断下载状态
                                // 开始下载 -> 点击暂停下载
                                // 未下载/错误 -> 开始下载
                                // 下载成功 -> 点击安装
                                // APK不存在 -> 重新下载
                                DownloadController.DownloadState state = downloadController.getState();
                                // downloadController is read at click time, so after a preload
                                // registration the new controller's state is used.
                                if (state != DownloadController.DownloadState.STARTED
                                        && adInfo.materialInfo != null
                                        && PackageUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
                                    boolean opened = PackageUtils.openApp(activity, adInfo.appInfo.packageName);
                                    if (downloadListener != null) {
                                        downloadListener.onInstalled();
                                    }
                                    if (!opened) {
                                        TapADLogger.d("Feed\u5e7f\u544a \u6253\u5f00\u5f02\u5e38");
                                    }
                                } else if (adInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                                    // 浮层样式
                                    if (floatingLayerHandler != null) {
                                        floatingLayerHandler.showFloatingLayer(FeedAdImpl.this);
                                    }
                                } else {
                                    // ERROR is treated like DEFAULT: a failed download starts
                                    // again with a fresh start action, not a retry. For example, a
                                    // click in DEFAULT starts, a second click while STARTED
                                    // cancels, and a click in ERROR starts again.
                                    if (state == DownloadController.DownloadState.DEFAULT
                                            || state == DownloadController.DownloadState.ERROR) {
                                        if (adInfo.materialInfo != null) {
                                            downloadController.handleAction(new DownloadController.StartAction(adInfo));
                                        }
                                    } else if (state == DownloadController.DownloadState.STARTED) {
                                        downloadController.handleAction(new DownloadController.CancelAction());
                                    } else {
                                        boolean exists = ApkFileLocator.locate(activity, adInfo).exists();
                                        if (exists) {
                                            if (downloadListener != null) {
                                                downloadListener.onDownloadComplete();
                                            }
                                            downloadController.handleAction(new DownloadController.InstallAction(adInfo));
                                        } else {
                                            downloadController.handleAction(new DownloadController.RetryAction(adInfo));
                                        }
                                    }
                                }
                            } else {
                                ClickActions.openInteraction(activity, interactionInfo, adInfo.openDeeplinkMonitorUrls);
                            }
                        }
                        if (listener != null) {
                            // The host hears the creative click after the ad's own action, even
                            // when no Activity or button info was found and nothing ran.
                            listener.onAdCreativeClick(view, FeedAdImpl.this);
                        }
                    }
                });
            }
        }
        // The description, privacy and permission views only open the matching appInfo URL in an
        // Activity. They report nothing and do not call the host listener.
        if (appDescriptionView != null) {
            for (View view : appDescriptionView) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Activity activity = ActivityUtils.findActivity(context);
                        if (activity == null) {
                            activity = ActivityUtils.findActivity(contextRef.get());
                        }
                        if (activity == null) {
                            return;
                        }
                        // appInfo is read when the click happens, not at registration.
                        ClickActions.openUrl(activity, adInfo.appInfo.appDescUrl);
                    }
                });
            }
        }
        if (privacyView != null) {
            for (View view : privacyView) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Activity activity = ActivityUtils.findActivity(context);
                        if (activity == null) {
                            activity = ActivityUtils.findActivity(contextRef.get());
                        }
                        if (activity == null) {
                            return;
                        }
                        // Works the same way as the description handler, but opens the privacy
                        // policy link.
                        ClickActions.openUrl(activity, adInfo.appInfo.appPrivacyPolicy);
                    }
                });
            }
        }
        if (permissionView != null) {
            for (View view : permissionView) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Activity activity = ActivityUtils.findActivity(context);
                        if (activity == null) {
                            activity = ActivityUtils.findActivity(contextRef.get());
                        }
                        if (activity == null) {
                            return;
                        }
                        // Works the same way as the description and privacy handlers, but opens
                        // the permissions link.
                        ClickActions.openUrl(activity, adInfo.appInfo.appPermissionsLink);
                    }
                });
            }
        }
        // With a loader present, the container is bound to this ad with the argument 30, before
        // the container field is updated.
        if (feedLoader != null) {
            feedLoader.bind(container, this, 30);
        }
        // Storing the container makes it the key for later video lookups and for unbind in
        // dispose.
        this.container = container;
    }

    /**
     * 发送Loss回调数据
     *
     * @param lossInfo Loss回调数据
     */
    @Override
    public void sendLossNotification(Map<String, Object> lossInfo) {
        // Forwards loss data as a NativeFeedAd with isWin false and this ad's record; with no
        // sender the call does nothing.
        if (notificationSender != null) {
            notificationSender.sendNotification(AdType.NativeFeedAd, false, adInfo, lossInfo);
        }
    }

    /**
     * 发送Win回调数据
     *
     * @param winInfo Win回调数据
     */
    @Override
    public void sendWinNotification(Map<String, Object> winInfo) {
        // Same as the loss path, with isWin true.
        if (notificationSender != null) {
            notificationSender.sendNotification(AdType.NativeFeedAd, true, adInfo, winInfo);
        }
    }

    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
        // A null listener is ignored, and any earlier one stays in place.
        if (listener == null) return;
        downloadListener = listener;
        // Replays the current download status to the new listener at once, so a host that attaches
        // late sees the right state. isInstalled is checked first, so an installed app reports
        // onInstalled whatever the state. For example, STARTED with progress 40 reports a start
        // and then progress 40.
        DownloadController.DownloadState state = downloadController.getState();
        if (downloadController.isInstalled()) {
            downloadListener.onInstalled();
        } else if (state.equals(DownloadController.DownloadState.DEFAULT)) {
            downloadListener.onIdle();
        } else if (state.equals(DownloadController.DownloadState.ERROR)) {
            downloadListener.onDownloadError();
        } else if (state.equals(DownloadController.DownloadState.STARTED)) {
            downloadListener.onDownloadStart();
            int progress = downloadController.getProgress();
            downloadListener.onUpdateDownloadProgress(progress);
        } else if (state.equals(DownloadController.DownloadState.COMPLETE)) {
            // Any other state sends no callback.
            downloadListener.onDownloadComplete();
        }
    }

    /**
     * Kept for views that getAdView creates later, and also pushed to any view already mapped for
     * the current container.
     */
    @Override
    public void setVideoAdListener(a_2 listener) {
        videoAdListener = listener;
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.setVideoAdListener(listener);
    }

    /**
     * The flag goes only to an existing view; getAdView does not pass it to a view it creates
     * afterwards.
     */
    @Override
    public void setVideoPlaySelfController(boolean self) {
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.setInUserController(self);
    }

    /**
     * Visibility likewise applies only to a view that already exists.
     */
    @Override
    public void setVolumeVisible(boolean visible) {
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.setVolumeVisible(visible);
    }

    /**
     * Start and stop act on the current container's view and return quietly when none is mapped.
     */
    @Override
    public void startVideoPlay() {
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.startPlay();
    }

    @Override
    public void stopVideoPlay() {
        VideoAdView videoAdView = videoViewMap.get(container);
        if (videoAdView == null) {
            return;
        }
        videoAdView.stopPlay();
    }

    /**
     * 通知发送器
     */
    public interface NotificationSender {
        /**
         * 发送通知
         *
         * @param adType  广告类型
         * @param isWin   是否竞胜
         * @param adInfo  广告数据
         * @param results 竞价结果数据
         */
        void sendNotification(AdType adType, boolean isWin, AdInfo adInfo, Map<String, Object> results);
    }

    /**
     * 悬浮层管理器
     */
    public interface FloatingLayerHandler {
        /**
         * 显示浮层
         *
         * @param tapFeedAd Feed广告对象
         */
        void showFloatingLayer(TapFeedAd tapFeedAd);

        /**
         * 关闭浮层
         *
         * @param tapFeedAd Feed广告对象
         */
        void closeFloatingLayer(TapFeedAd tapFeedAd);
    }

    /**
     * 预加载工厂
     */
    public interface PreloadFactory {
        /**
         * Called once per ad, on the first registration with preloading on, with the Activity that
         * registerViewForInteraction received.
         */
        AdLoader<TapFeedAd> createLoader(Activity activity);
    }
}
