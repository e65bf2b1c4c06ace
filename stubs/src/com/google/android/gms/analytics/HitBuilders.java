// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Play services analytics, served
// by no registry in a form usable here). Written from the app's callers: builds the parameters of a
// screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
