/*
 * Turns an index into a screen title by reading a class name from a string array and asking the
 * PackageManager for that activity's label.
 */
package com.zalveto.afra;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class TitleResolver {
    private TitleResolver() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label when the
     * index is not listed.
     */
    static String getTitle(Context context, int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // Entries are names relative to the app's package name, which is joined to them
                // with a dot. An entry that names no declared activity falls through to the app's
                // label.
                final ComponentName component = new ComponentName(context, context.getPackageName() + '.' + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
