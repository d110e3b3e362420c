/*
 * Reply of getPayMethod in MainApi: the PayMethod options together with one PayConfig for the
 * plugin.
 */
package com.galtavex.sdk.data;

import java.util.List;

public class PayMethodList {
    private List<PayMethod> payMethods;
    private PayConfig       pluginConfig;

    public PayMethodList() {
    }

    public List<PayMethod> getPayMethods() {
        return payMethods;
    }

    public PayConfig getPluginConfig() {
        return pluginConfig;
    }
}
