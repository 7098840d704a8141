/* Stand-in for the MoPub SDK (an ad service no registry here serves): told when initialisation ends. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
