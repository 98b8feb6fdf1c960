/*
 * Builds ad bid requests, sends them to the bid endpoint and turns the responses into AdInfo
 * lists, with an on-device cache for each combination of media id, space id and ad type.
 * requestBid first makes sure the global config is loaded, then assembles app, SDK, device,
 * identifier, network, location, tag and host data into one request, which requestAds posts.
 * loadAds, prefetchAds and requestAdsFromNetwork consume the response. Prefetch and network loads
 * store the whole response encrypted under a material key, and the ads' I() values under a map
 * key. loadAdsWithRetry later decrypts that material, keeps only ads whose I() the exposure check
 * reports with status 1, and falls back to a network request when none remain.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.ads.flow.AdType;
import app.cache.AdCache;
import app.cache.LocalAdCache;
import app.config.AdInfoConfigurator;
import app.crypto.AdDataCipher;
import app.net.ApiClient;
import app.util.AgentProvider;
import app.util.AppExtraInfo;
import app.util.ClientIdProvider;
import app.util.DeviceInfo;
import app.util.HashUtil;
import app.util.NetworkInfo;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.b0_2;
import com.tapsdk.tapad.model.entities.e0_2;
import com.tapsdk.tapad.model.entities.e_2;
import com.tapsdk.tapad.model.entities.i_2;
import com.tapsdk.tapad.model.entities.j_2;
import com.tapsdk.tapad.model.entities.l_2;
import com.tapsdk.tapad.model.entities.m_2;
import com.tapsdk.tapad.model.entities.n_2;
import com.tapsdk.tapad.model.entities.o_2;
import com.tapsdk.tapad.model.entities.p_2;
import com.tapsdk.tapad.model.entities.q_2;
import com.tapsdk.tapad.model.entities.r_2;
import com.tapsdk.tapad.model.entities.s_2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
    private final String bidPath = "/bid/adn_sdk/api_v2";
    /**
     * Looks up the exposure status of a list of track ids for filterExposedAds.
     */
    private final AdExpoChecker expoChecker = new AdExpoChecker();
    /**
     * Nothing in this class adds to this list, so returning it yields an empty list, which
     * loadAdsWithRetry treats as having no usable cached ads.
     */
    private final List<AdInfo> fallbackAds = new ArrayList<>();
    /**
     * Holds two string entries per slot: the encrypted response under the material key and the id
     * list under the map key.
     */
    private final AdCache adCache;

    /**
     * Holds the wall-clock millis of the last response handled by prefetchAds or
     * requestAdsFromNetwork, or of a throttled prefetch call; -1 means neither has happened yet.
     */
    public volatile long lastFetchTime = -1;

    public AdLoader(Context ctx) {
        adCache = new LocalAdCache(ctx);
    }

    /**
     * Reads config.data as a JSON array of name/value objects and returns 0 only when the last
     * "personal_ads_type" entry has the value "0". Empty data, data over 500 characters, or text
     * that does not parse as an array gives 1. Example: [{"name":"personal_ads_type","value":"0"}]
     * returns 0.
     */
    private int parsePersonalAdsFlag(TapAdConfig config) {
        int personalRecommend = 1;
        if (config.data != null && config.data.length() > 0) {
            if (config.data.length() > 500) {
                return 1;
            }
            try {
                JSONArray json = new JSONArray(config.data);

                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    if (obj.has("name") && obj.has("value")) {
                        if ("personal_ads_type".equals(obj.optString("name"))) {
                            personalRecommend =
                                    "0".equals(obj.optString("value"))
                                            ? 0 : 1;
                        }
                    }
                }
            } catch (Exception e) {
                TapADLogger.e("extractEnabledCustomRecommend fail");
            }
        }
        return personalRecommend;
    }

    /**
     * Builds the bid request when subscribed. The config fetch runs first, which also pushes any
     * host whitelist to AgentProvider before the host is read below. A failed fetch is ignored and
     * the request is still built.
     */
    private Observable<j_2> requestBid(final TapAdConfig config, final AdRequest request) {
        return Observable.create(new ObservableOnSubscribe<j_2>() {
            @Override
            public void subscribe(ObservableEmitter<j_2> emitter) throws Exception {

                try {
                    AdConfiguration adConfiguration = AdConfigManager.getInstance().fetchConfigSync(config);
                    if (adConfiguration == null) {
                        TapADLogger.e("configuration is null");
                    }
                } catch (Throwable e) {
                }

                try {
                    i_2 appInfo = i_2.W()
                            .w(DeviceInfo.getAppPackageName(com.tapsdk.tapad.d_2.a))
                            .y(DeviceInfo.getAppVersionName(com.tapsdk.tapad.d_2.a))
                            .x(config.gameChannel)
                            .v(config.aggregationChannel)
                            .z(AppExtraInfo.get(com.tapsdk.tapad.d_2.a))
                            .build();

                    r_2 sdkInfo = r_2.L()
                            .w("3.16.3.25h1")
                            .v(31603025L)
                            .build();

                    p_2 mediaInfo = p_2.N()
                            .v(config.mMediaId)
                            .w(appInfo)
                            .x(sdkInfo)
                            .build();

                    // Each identifier is set only when it is present, so a missing id is left out
                    // of the request rather than sent empty.
                    String ssid = ClientIdProvider.INSTANCE.getId();
                    s_2.a_2 deviceBuilder = s_2.P();

                    if (ssid != null) {
                        deviceBuilder.v(ssid);
                    }

                    String deviceId = DeviceIdStore.getInstance().getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceBuilder.x(deviceId);
                    }

                    String tapDeviceId = config.mTapClientId;
                    if (!TextUtils.isEmpty(tapDeviceId)) {
                        deviceBuilder.w(tapDeviceId);
                    }

                    l_2.a_2 deviceIdsBuilder = l_2.c0().v(deviceBuilder);

                    int[] screenSize = DeviceInfo.getScreenSize(com.tapsdk.tapad.d_2.a);

                    // The IMEI supplied through the custom controller is used unless phone-state
                    // access is allowed; in that case the value read by DeviceInfo replaces it,
                    // even when that value is empty.
                    String imei = config.mCustomController.getDevImei();
                    if (config.mCustomController.isCanUsePhoneState()) {
                        imei = DeviceInfo.getImei(com.tapsdk.tapad.d_2.a);
                    }
                    if (!TextUtils.isEmpty(imei)) {
                        // The raw value and its lower-cased hash are sent together; the Android id
                        // and the OAID below follow the same pattern.
                        deviceIdsBuilder.y(imei);
                        deviceIdsBuilder.z(HashUtil.hash(imei).toLowerCase());
                    }

                    String androidId = DeviceInfo.getAndroidId(com.tapsdk.tapad.d_2.a, config);
                    if (!TextUtils.isEmpty(androidId)) {
                        deviceIdsBuilder.w(androidId);
                        deviceIdsBuilder.x(HashUtil.hash(androidId).toLowerCase());
                    }

                    // An OAID set through the custom controller takes precedence over the one from
                    // OaidProvider.
                    String sdkOAID = TextUtils.isEmpty(config.mCustomController.getDevOaid()) ? OaidProvider.getInstance().getOaid() : config.mCustomController.getDevOaid();
                    if (!TextUtils.isEmpty(sdkOAID)) {
                        deviceIdsBuilder.A(sdkOAID);
                        deviceIdsBuilder.B(HashUtil.hash(sdkOAID).toLowerCase());
                    }

                    // The connection type arrives as text; a non-numeric value keeps 0, which
                    // toConnectType maps to unknown.
                    int connectTypeVal = 0;
                    try {
                        connectTypeVal = Integer.parseInt(NetworkInfo.getConnectionType(com.tapsdk.tapad.d_2.a));
                    } catch (Exception ignored) {}
                    q_2 networkInfo = q_2.K()
                            .v(toConnectType(connectTypeVal))
                            .build();

                    // A personal-ads flag of 1 selects the default ad model and 0 selects the
                    // model with intelligent advertising off; tablets are reported as pad and all
                    // other devices as mobile.
                    m_2.a_2 deviceInfoBuilder = m_2.p0()
                            .z(com.tapsdk.tapad.model.entities.g_2.OsType_android)
                            .G(DeviceInfo.getOsVersion())
                            .F(DeviceInfo.getModel())
                            .E(DeviceInfo.getBrand())
                            .w(screenSize[0])
                            .v(screenSize[1])
                            .D(networkInfo)
                            .B(deviceIdsBuilder.build())
                            .x(1 == parsePersonalAdsFlag(config) ?
                                    com.tapsdk.tapad.model.entities.c_2.ADmodel_default :
                                    com.tapsdk.tapad.model.entities.c_2.ADModel_intelligence_advertisement_Off)
                            .y(DeviceInfo.isTablet(com.tapsdk.tapad.d_2.a) ?
                                    com.tapsdk.tapad.model.entities.f_2.DeviceType_pad :
                                    com.tapsdk.tapad.model.entities.f_2.DeviceType_mobile);



                    // Geo data is added only when a location whose first element is non-null is
                    // available.
                    Pair<TapAdLocation, ?> location = LocationProvider.getInstance().getLocation();
                    if (location != null && location.first != null) {
                        n_2 geo = n_2.L()
                                .v(location.first.latitude)
                                .w(location.first.longitude)
                                .build();
                        deviceInfoBuilder.C(geo);
                    }

                    String[] senseTags = AdTagStore.getInstance().getTags();
                    if (senseTags.length > 0) {
                        deviceInfoBuilder.A(Arrays.asList(senseTags));
                    }

                    // Uses the host AgentProvider resolves for the default ads host, then its
                    // fallback host; if both are empty, no host is set.
                    String host = AgentProvider.getInstance().getHost("https://ads-host.example");
                    if (TextUtils.isEmpty(host)) {
                        host = AgentProvider.getInstance().getFallbackHost("https://ads-host.example");
                    }
                    if (!TextUtils.isEmpty(host)) {
                        deviceInfoBuilder.H(host);
                    }
                    m_2 deviceInfo = deviceInfoBuilder.build();

                    o_2.b_2 spaceBuilder = o_2.M().w(request.spaceId);

                    // The query is sent only when it is non-empty; the space id and request id
                    // always come from the AdRequest.
                    if (!TextUtils.isEmpty(request.query)) {
                        spaceBuilder.v(request.query);
                    }

                    emitter.onNext(j_2.U()
                            .w("v2.0")
                            .y(mediaInfo)
                            .z(request.requestId)
                            .x(deviceInfo)
                            .v(spaceBuilder)
                            .build());
                    emitter.onComplete();
                } catch (Throwable e) {
                    // A failure while building is passed to onError unless the subscriber is
                    // already disposed, and an error thrown by onError itself is ignored.
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignored) {
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the key for a slot's id list by joining the media id and space id as decimal text,
     * then the type name and "map". Example: media 100, space 7 and RewardedAd give
     * "1007rewardmap". Every type other than Banner and RewardedAd uses "splash".
     */
    private String buildAdMapKey(long mediaId, int spaceId, AdType adType) {
        String key = "" + mediaId + spaceId;
        switch (adType) {
            case Banner:
                key += "banner";
                break;
            case RewardedAd:
                key += "reward";
                break;
            default:
                key += "splash";
                break;
        }

        key += "map";
        return key;
    }

    /**
     * Returns an AdInfo, each with its own TrackBackData, for every cached ad whose I() the
     * exposure check reports with status 1. It throws RuntimeException("no ad") in three cases:
     * the current time is past any ad's j0(), no track id has status 1, or the returned ids match
     * no ad. In the first two cases it also clears both cache entries for the slot.
     */
    private List<AdInfo> filterExposedAds(List<b0_2> adInfoList, AdRequest request, TapAdConfig config, AdType adType, e0_2 response) throws Exception {
        List<String> trackIdList = new ArrayList<>();
        for (int i = 0; i < adInfoList.size(); i++) {
            b0_2 sspAd = adInfoList.get(i);

            // Compares in seconds; one ad past its time fails the whole list rather than being
            // skipped.
            long now = System.currentTimeMillis() / 1000;
            if (now - sspAd.j0() > 0) {
                clearMaterialCache(request, config, adType);
                clearAdCache(request, config, adType);
                throw new RuntimeException("no ad");
            }
            trackIdList.add(sspAd.I());
        }
        //query exposure status of the cached ads
        AdExpoResult expoResult = expoChecker.queryExpoResult(config, trackIdList);

        //collect track ids with exposure status 1
        Set<String> exposedAdSet = new HashSet<>();
        // A null result or an empty list leaves the set empty, which leads to "no ad" below.
        if (expoResult != null && expoResult.expoInfoList.size() > 0) {
            for (int j = 0; j < expoResult.expoInfoList.size(); j++) {
                AdExpoInfo adExpoInfo = expoResult.expoInfoList.get(j);
                if (adExpoInfo.expoStatus == 1) {
                    exposedAdSet.add(adExpoInfo.trackId);
                }
            }
        }

        if (exposedAdSet.size() == 0) {
            clearMaterialCache(request, config, adType);
            clearAdCache(request, config, adType);
            throw new RuntimeException("no ad");
        }

        //keep only ads whose track id was collected
        List<AdInfo> exposedAdList = new ArrayList<>();
        for (int i = 0; i < adInfoList.size(); i++) {
            b0_2 adInfo = adInfoList.get(i);
            if (exposedAdSet.contains(adInfo.I())) {
                TrackBackData trackBackData = new TrackBackData(response.J(), response.M(), request.spaceId);
                exposedAdList.add(new AdInfo(adInfo, trackBackData));
            }
        }
        // Reached only when ids came back with status 1 but none of them matches a cached ad.
        if (exposedAdList.size() == 0) {
            throw new RuntimeException("no ad");
        }
        return exposedAdList;
    }

    private void clearAdCache(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildAdMapKey(config.mMediaId, request.spaceId, adType);
        adCache.remove(key);
    }

    /**
     * Stores the list as Arrays.toString text, so the ids a and b become "[a, b]". loadCachedIds
     * parses that back by stripping the brackets and splitting on ", ", so ids must not contain ",
     * " themselves.
     */
    private void saveAdCache(List<String> list, AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildAdMapKey(config.mMediaId, request.spaceId, adType);

        clearAdCache(request, config, adType);

        String[] array = new String[list.size()];
        list.toArray(array);
        adCache.put(key, Arrays.toString(array));
    }

    /**
     * Each subscription builds a fresh bid request and posts it to bidPath as protobuf with the
     * tap_cryptor content encoding; an error in either step ends the stream.
     */
    private Observable<e0_2> requestAds(AdRequest request, TapAdConfig config) {
        return requestBid(config, request).flatMap(new Function<j_2, Observable<e0_2>>() {
            @Override
            public Observable<e0_2> apply(j_2 bidReq) throws Exception {
                ApiClient client = com.tapsdk.tapad.b_2.a().b("TapAdSDK");

                HashMap<String, String> queries = new HashMap<>();
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Encoding", "tap_cryptor");
                headers.put("Content-Type", "application/x-protobuf");
                return client.fetchAd(bidPath, queries, headers, bidReq);
            }
        });
    }

    /**
     * Uses the same scheme as buildAdMapKey with "material" instead of "map", for example
     * "1007rewardmaterial", so a slot's two entries never share a key.
     */
    private String buildMaterialKey(long mediaId, int spaceId, AdType adType) {
        String key = "" + mediaId + spaceId;
        switch (adType) {
            case Banner:
                key += "banner";
                break;
            case RewardedAd:
                key += "reward";
                break;
            default:
                key += "splash";
                break;
        }

        key += "material";
        return key;
    }

    private void clearMaterialCache(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildMaterialKey(config.mMediaId, request.spaceId, adType);
        adCache.remove(key);
    }

    /**
     * Any text of 2 characters or fewer, such as "[]", gives an empty array. Duplicates are
     * dropped through a HashSet, so the result does not keep the stored order.
     */
    private String[] loadCachedIds(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildAdMapKey(config.mMediaId, request.spaceId, adType);
        String cache = adCache.get(key);
        if (cache.length() > 2) {
            String[] ids = cache.substring(1, cache.length() - 1).split(", ");
            Set<String> set = new HashSet<String>(Arrays.asList(ids));
            String[] array = new String[set.size()];
            List<String> list = new ArrayList<>(set);

            list.toArray(array);
            return array;
        }
        return new String[0];
    }

    /**
     * Maps the numbers 0 to 7 to connection types; any other number, like 0 itself, becomes
     * unknown.
     */
    e_2 toConnectType(int connectTypeVal) {
        switch (connectTypeVal) {
            case 0: {
                return e_2.ConnectType_unknown;
            }
            case 1: {
                return e_2.ConnectType_ethernet;
            }
            case 2: {
                return e_2.ConnectType_wifi;
            }
            case 3: {
                return e_2.ConnectType_mobile;
            }
            case 4: {
                return e_2.ConnectType_2G;
            }
            case 5: {
                return e_2.ConnectType_3G;
            }
            case 6: {
                return e_2.ConnectType_4G;
            }
            case 7: {
                return e_2.ConnectType_5G;
            }

            default: {
                return e_2.ConnectType_unknown;
            }
        }
    }

    /**
     * Loads from the network without touching adCache or lastFetchTime, and runs each ad through
     * AdInfoConfigurator before the list is emitted.
     */
    public Observable<List<AdInfo>> loadAds(AdRequest req, TapAdConfig config) {
        return requestAds(req, config).flatMap(new Function<e0_2, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(e0_2 response) throws Exception {
                List<AdInfo> adList = new ArrayList<>();
                for (b0_2 adInfo : response.F()) {
                    TrackBackData trackBackData = new TrackBackData(response.J(), response.M(), req.spaceId);
                    AdInfo ad = new AdInfo(adInfo, trackBackData);
                    adList.add(ad);
                    AdInfoConfigurator.configure(ad, adInfo);
                }
                return Observable.just(adList);
            }
        });
    }

    /**
     * Rewrites the stored list without the given id, even when the id was not in it; an empty
     * stored list is left untouched, and removing the last id stores "[]".
     */
    public void removeCachedId(String id, AdRequest request, TapAdConfig config, AdType adType) {
        String[] ids = loadCachedIds(request, config, adType);
        if (ids.length > 0) {
            Set<String> set = new HashSet<String>(Arrays.asList(ids));
            set.remove(id);

            List<String> unreportedTrackIds = new ArrayList<>(set);
            saveAdCache(unreportedTrackIds, request, config, adType);
        }
    }

    /**
     * Wraps the ids in an ArrayList so callers get a resizable list rather than the fixed-size
     * Arrays.asList view.
     */
    public List<String> getCachedIds(AdRequest request, TapAdConfig config, AdType adType) {
        return new ArrayList<>(Arrays.asList(loadCachedIds(request, config, adType)));
    }

    /**
     * Prefetches only if no fetch is recorded or the last one was more than 3 seconds ago, and
     * then emits true. Otherwise it emits false at once and moves lastFetchTime to now, so calls
     * spaced less than 3 seconds apart stay throttled. Example: with a response at 0 s and calls
     * at 2 s and 4 s, the 2 s call resets the clock and the 4 s call is refused as well.
     */
    public Observable<Boolean> prefetchAds(AdRequest request, TapAdConfig config, AdType adType) {
        long now = System.currentTimeMillis();
        if (lastFetchTime == -1 || now - lastFetchTime > 3 * 1000) {
            return requestAds(request, config).flatMap(new Function<e0_2, ObservableSource<? extends Boolean>>() {
                @Override
                public ObservableSource<? extends Boolean> apply(e0_2 response) throws Exception {
                    lastFetchTime = System.currentTimeMillis();
                    try {
                        if (response != null) {
                            // Stores the full response even when it holds no ads, encrypted with
                            // mMediaKey from its 33rd character on. The id list is replaced only
                            // when G() is positive. Any failure, including a key shorter than 32
                            // characters, is swallowed and still emits true.
                            adCache.put(buildMaterialKey(config.mMediaId, request.spaceId, adType), AdDataCipher.encrypt(response.j(), config.mMediaKey.substring(32)));
                            if (response.G() > 0) {
                                List<b0_2> adInfoList = response.F();

                                List<String> idList = new ArrayList<>();
                                for (b0_2 adInfo : adInfoList) {
                                    idList.add(adInfo.I());
                                }
                                saveAdCache(idList, request, config, adType);
                            }
                        }
                        return Observable.just(true);
                    } catch (Throwable ignored) {}
                    return Observable.just(true);
                }
            });
        }
        lastFetchTime = now;
        return Observable.just(false);
    }

    /**
     * Caches the response the way prefetchAds does, but without throttling and without swallowing
     * errors. It emits the fresh ads, or fallbackAds when the response is null or G() is not
     * positive.
     */
    public Observable<List<AdInfo>> requestAdsFromNetwork(AdRequest request, TapAdConfig config, AdType adType) {
        return requestAds(request, config).flatMap(new Function<e0_2, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(e0_2 response) throws Exception {
                lastFetchTime = System.currentTimeMillis();
                if (response != null) {
                    adCache.put(buildMaterialKey(config.mMediaId, request.spaceId, adType), AdDataCipher.encrypt(response.j(), config.mMediaKey.substring(32)));
                    if (response.G() > 0) {
                        List<AdInfo> result = new ArrayList<>();
                        List<String> idList = new ArrayList<>();
                        for (b0_2 adInfo : response.F()) {
                            idList.add(adInfo.I());
                            result.add(new AdInfo(adInfo, new TrackBackData(response.J(), response.M(), request.spaceId)));
                        }
                        saveAdCache(idList, request, config, adType);
                        return Observable.just(result);
                    }
                }
                return Observable.just(fallbackAds);
            }
        });
    }

    /**
     * Tries the cached material first and goes to the network only if the cache yields an empty
     * list. Any failure in reading, decrypting, parsing or filtering leaves that empty fallback
     * list.
     */
    public Observable<List<AdInfo>> loadAdsWithRetry(AdRequest request, TapAdConfig config, AdType adType) {
        return Observable.create(new ObservableOnSubscribe<List<AdInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AdInfo>> emitter) {
                //from local cache
                e0_2 response = null;
                try {
                    String b64AdData = adCache.get(buildMaterialKey(config.mMediaId, request.spaceId, adType));
                    // Uses the same key suffix as the storing side; a missing or undecryptable
                    // entry throws and is ignored, which leaves response null.
                    response = e0_2.H(AdDataCipher.decrypt(b64AdData, config.mMediaKey.substring(32)));
                } catch (Exception ignored) {}

                List<AdInfo> adList = fallbackAds;
                if (response != null) {
                    if (response.G() > 0) {
                        List<b0_2> adInfos = response.F();
                        try {
                            //check exposure status of the cached ads
                            adList = filterExposedAds(adInfos, request, config, adType, response);
                        } catch (Exception ignored) {}
                    }
                }
                emitter.onNext(adList);
                emitter.onComplete();
            }
        }).flatMap(new Function<List<AdInfo>, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(List<AdInfo> adInfoList) throws Exception {
                if (adInfoList.size() == 0) {
                    //if filter result no ad. try request new ads from server
                    return requestAdsFromNetwork(request, config, adType);
                }
                return Observable.just(adInfoList);
            }
        });
    }
}
