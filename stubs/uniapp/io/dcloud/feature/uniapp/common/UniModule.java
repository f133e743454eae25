// Stand-in for the uni-app runtime's module base class (not served by any registry): only what the
// plug-in modules use. The runtime creates a module and sets mUniSDKInstance before calling it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
