/*
 * Loads the ad SDK's global configuration and caches it in memory for all callers of the
 * singleton. fetchConfigSync posts the media id to the config endpoint under a class-wide lock and
 * stores the returned AdConfiguration. It copies the configuration's feature flags into
 * ConfigCenter and, when they hold a host whitelist, passes it to AgentProvider. fetchConfig wraps
 * the same call in an Observable, and the getters read the cached value, returning fallback values
 * until a fetch has succeeded. Repeated server errors switch fetching off for the rest of the
 * singleton's life.
 */
package app.ads;

import app.util.AgentProvider;

import app.net.ApiClient;
import app.net.ValueHolder;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.FeatureFlag;

import app.net.error.ApiException;

import app.net.type.ResponseType;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigCenter;

public class AdConfigManager {
    /**
     * Counts 5xx ApiExceptions since the last fetch that finished without throwing; reaching 3
     * sets configDisabled.
     */
    private final AtomicInteger failureCount = new AtomicInteger(0);
    /**
     * Null until a response carries a value; volatile so the getters, which read without the lock,
     * see what a fetch wrote inside it.
     */
    private volatile AdConfiguration config;
    /**
     * Once true, fetchConfigSync returns the cached config without a network call; nothing in this
     * class sets it back to false.
     */
    private volatile boolean configDisabled = false;
    /**
     * Non-null only while a fetch is running, so a caller that finds no config can wait for that
     * fetch instead of starting another.
     */
    private volatile CountDownLatch loadLatch;

    private AdConfigManager() {
        config = null;
    }

    /**
     * Stores a flag as an Integer when its value parses as one and as the raw String otherwise, so
     * "3" is stored as 3 while "3.5" or "on" stay strings. Flags with an empty name or value are
     * skipped.
     */
    private void applyFeatureFlags(List<FeatureFlag> flagList) {
        for (int i = 0; i < flagList.size(); i++) {
            FeatureFlag featureFlag = flagList.get(i);
            if (featureFlag.name.length() > 0 && featureFlag.value.length() > 0) {
                try {
                    int flagVal = Integer.parseInt(featureFlag.value);
                    ConfigCenter.getInstance().put(featureFlag.name, flagVal);
                } catch (Exception ignored) {
                    ConfigCenter.getInstance().put(featureFlag.name, featureFlag.value);
                }
            }
        }
    }

    public static AdConfigManager getInstance() {
        return AdConfigManager.InstanceHolder.instance;
    }

    /**
     * Each subscription runs fetchConfigSync on the subscribing thread; an exception thrown inside
     * subscribe reaches the subscriber as onError, because Observable.create routes it there.
     */
    public Observable<AdConfiguration> fetchConfig(final TapAdConfig config) {
        return Observable.create(new ObservableOnSubscribe<AdConfiguration>() {
            @Override
            public void subscribe(ObservableEmitter<AdConfiguration> emitter) throws Exception {
                emitter.onNext(fetchConfigSync(config));
                emitter.onComplete();
            }
        });
    }

    /**
     * Returns "" until a config is cached; once one is cached, defaultImages and its horizontal
     * entry must be present.
     */
    public String getHorizontalDefaultImageUrl() {
        if (null != config) {
            return config.defaultImages.horizontalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public AdConfiguration fetchConfigSync(final TapAdConfig tapAdConfig) throws IOException, JSONException, ApiException {
        TapADLogger.d("queryAdConfigurationSync");
        synchronized (AdConfigManager.class) {
            if (configDisabled) {
                TapADLogger.e("configuration api is abnormal");
                return config;
            }
            if (config != null) {
                TapADLogger.d("configuration got from memory cache");
                return config;
            } else {
                if (loadLatch != null) {
                    try {
                        // Waits up to 2 seconds for a running fetch and returns its result, which
                        // is null if that fetch got nothing; on timeout this call goes on to fetch
                        // by itself.
                        boolean result = loadLatch.await(2000, TimeUnit.MILLISECONDS);
                        if (result) {
                            return config;
                        }
                    } catch (Exception e) {
                        // Catching the exception clears the thread's interrupt flag, so it is set
                        // again here, and the call gives up with whatever is cached.
                        Thread.currentThread().interrupt();
                        return config;
                    }
                }

                loadLatch = new CountDownLatch(1);

                ApiClient client = com.tapsdk.tapad.b_2.a().b("TapAdSDK");

                HashMap<String, String> queries = new HashMap<>();
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "text/plain; charset=utf-8");

                JSONObject jsonObject = new JSONObject();
                // The body is a JSON object holding only media_id, sent as plain text with an
                // empty query map.
                jsonObject.put("media_id", tapAdConfig.mMediaId);
                try {
                    ValueHolder<AdConfiguration> result = client.postObject(new ResponseType<ValueHolder<AdConfiguration>>() {
                    }, "/sdk-config/global_config", queries, headers, jsonObject);

                    // A null result or value leaves the cached config as it was, but the call
                    // still counts as a success and resets failureCount below.
                    if (result != null && result.value != null) {
                        this.config = result.value;

                        if (this.config.featureFlags != null
                                && this.config.featureFlags.flags.size() > 0) {
                            applyFeatureFlags(this.config.featureFlags.flags);
                        }
                        String hostValue = ConfigCenter.getInstance().get("net_host_whitelist", String.class, "");
                        // A config without the flag leaves the whitelist as it is.
                        if (hostValue.length() > 0) {
                            // The flag must hold a JSON array string; a JSONException here leaves
                            // the method after the finally block releases the latch, and
                            // failureCount is not reset.
                            JSONArray jsonArray = new JSONArray(hostValue);
                            AgentProvider.getInstance().setHostWhitelist(jsonArray);
                        }
                        TapADLogger.d("configuration fetched from network success");
                    }
                    failureCount.set(0);
                } catch (ApiException e) {
                    TapADLogger.e("configuration fetched from network fail status code:" + e.statusCode);
                    // Only 5xx codes count, and the && short-circuits, so other status codes
                    // neither increment nor reset the counter. Example: three 503 responses with
                    // no completed fetch between them disable fetching.
                    if ((e.statusCode >= 500 && e.statusCode < 600) && this.failureCount.addAndGet(1) >= 3) {
                        configDisabled = true;
                    }
                } finally {
                    // Released however the fetch ends, so a failed fetch leaves no latch behind.
                    loadLatch.countDown();
                    // Cleared so that a later call that still finds config null starts its own
                    // fetch; a spent latch would make await return at once with the null config.
                    loadLatch = null;
                }
                return this.config;
            }
        }
    }

    /**
     * Works like the horizontal getter but reads the vertical default image; returns "" when no
     * config is cached.
     */
    public String getVerticalDefaultImageUrl() {
        if (null != config) {
            return config.defaultImages.verticalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    /**
     * The instance is created when getInstance first touches InstanceHolder, and JVM class
     * initialization makes that creation thread-safe.
     */
    static class InstanceHolder {
        public static AdConfigManager instance = new AdConfigManager();
    }

    public AdConfiguration getConfig() {
        return this.config;
    }

    /**
     * Returns -1 when no configuration is cached.
     */
    public long getSplashTimeoutMillis() {
        if (config != null) {
            return this.config.splashTimeoutDurationInMillis;
        }
        return -1;
    }
}
