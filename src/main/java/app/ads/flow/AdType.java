/*
 * Lists the five ad formats as plain constants without data.
 */
package app.ads.flow;

public enum AdType {
    Banner,
    RewardedAd,
    SplashAd,
    NativeFeedAd,
    InterstitialAd
}
