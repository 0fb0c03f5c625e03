package de.weldaro.ku1fg.biowetter;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the app's open screens, so that leaving the start screen closes all of them at once.
 */
public class ActivityRegistry {

    /**
     * Entries are only removed by finishAll, which finishes each screen still open and then
     * empties the list.
     */
    private static ArrayList<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
