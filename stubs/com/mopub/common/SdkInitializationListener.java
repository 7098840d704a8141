/* Stand-in for the MoPub SDK (an ad service, which this project does not rebuild): told when initialisation ends. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
