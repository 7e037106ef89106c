/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served by any registry we reach).
 * Asks the system for what is missing and emits whether every permission is granted when checked right after.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        if (!isGranted(permissions)) {
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
        return Observable.just(isGranted(permissions));
    }

    private boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
