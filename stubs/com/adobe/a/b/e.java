/*
 * Stand-in for Adobe's old AppMeasurement library, under the names that EventTracker calls it by
 * (no registry serves it). It keeps its settings and sends nothing.
 */
package com.adobe.a.b;

import android.app.Activity;
import android.content.Context;
import java.util.Hashtable;

public class e {
    private static e instance;

    public String e_3;
    private String reportSuiteIds;
    private boolean flag;
    private boolean lifecycleTracking;
    private int timeout;

    public static synchronized e a(Context context) {
        return a();
    }

    public static synchronized e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public void c(String reportSuiteIds) {
        this.reportSuiteIds = reportSuiteIds;
    }

    public void b(boolean flag) {
        this.flag = flag;
    }

    public void a(boolean lifecycleTracking) {
        this.lifecycleTracking = lifecycleTracking;
    }

    public void a(int timeout) {
        this.timeout = timeout;
    }

    public void b(Activity activity) {
    }

    public void b() {
    }

    public void a(String name, Hashtable<String, Object> contextData) {
    }

    public void a(String url, String type, String name, Hashtable<String, Object> contextData,
            Hashtable<String, Object> variables) {
    }
}
