/*
 * Adapter with an empty body for every ISdkListener method. It is not abstract, so it can also be
 * used as is, as a listener that ignores every callback. A subclass that overrides none of a
 * group, for example the failure callbacks, gets no sign of those events, because the defaults do
 * nothing and raise nothing.
 */
package com.droidfun.sdk;

/**
 * ISdkListener with empty bodies, so a caller overrides only the callbacks it needs.
 */
public class SdkListener implements ISdkListener {
    /**
     * Any method added to ISdkListener needs a matching empty body here too, or this class and
     * every subclass stop compiling.
     */
    @Override
    public void onBannerClicked(String adName) {
    }

    @Override
    public void onBannerClosed(String adName) {
    }

    @Override
    public void onBannerLoadFailed(String adName, String error) {
    }

    @Override
    public void onBannerLoaded(String adName) {
    }

    @Override
    public void onBannerShow(String adName) {
    }

    @Override
    public void onInterstitialClicked(String adName) {
    }

    @Override
    public void onInterstitialClosed(String adName) {
    }

    @Override
    public void onInterstitialLoadFailed(String adName, String error) {
    }

    @Override
    public void onInterstitialLoaded(String adName) {
    }

    @Override
    public void onInterstitialShow(String adName) {
    }

    @Override
    public void onSplashClicked() {
    }

    /**
     * A caller that must react to a splash failure has to override this, because the inherited
     * body drops the error string.
     */
    @Override
    public void onSplashLoadFailed(String error) {
    }

    @Override
    public void onSplashLoaded() {
    }

    @Override
    public void onSplashShow() {
    }

    @Override
    public void onSplashSkip() {
    }

    @Override
    public void onSplashTimeOver() {
    }

    @Override
    public void onVideoAdClicked(String adName) {
    }

    @Override
    public void onVideoAdClosed(String adName) {
    }

    @Override
    public void onVideoAdComplete(String adName) {
    }

    @Override
    public void onVideoAdFailed(String adName, String error) {
    }

    @Override
    public void onVideoAdLoaded(String adName) {
    }

    @Override
    public void onVideoAdReward(String adName) {
    }

    @Override
    public void onVideoAdShow(String adName) {
    }
}
