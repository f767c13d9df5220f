// Stand-in for the Mimo ad SDK (not served anywhere): the outcome of MimoSdk.init.
package com.miui.zeus.mimo.sdk.api;

public interface IMimoSdkListener {
    void onSdkInitFailed();

    void onSdkInitSuccess();
}
