package com.norvotia.letspeakenglish;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does and drives it as a user would; each job's test extends it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void resetSharedState() {
        // The app's static state outlives one test in Robolectric's sandbox.
        AppUtils.mainDatabase = null;
        AppUtils.talkDatabase = null;
        AppUtils.idiomsDatabase = null;
        AppUtils.adShown = false;
        AppUtils.flag = false;
        AppUtils.counter = 0;
        AppUtils.selectedIndex = 0;
    }

    protected MainActivity start(boolean storageGranted) {
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Taps a drawer item. */
    protected void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps a view of the shown screen. */
    protected void tap(int viewId) {
        View view = activity.findViewById(viewId);
        view.performClick();
        idle();
    }
}
