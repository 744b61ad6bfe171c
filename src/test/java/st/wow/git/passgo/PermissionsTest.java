/*
 * Robolectric tests that start the app's launcher activity with fake settings activities
 * registered. They check that Permissions attaches its fragment, which settings page opens when
 * all-files access is denied, what gets logged, and the permission request on older Android.
 */
package st.wow.git.passgo;

import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The per-app page gets a package: data scheme in launch; the general page does not.
     */
    static final String APP_PAGE = ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, PAGE = ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION;
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers one fake settings activity per given action, then builds the launcher activity
     * through setup; with no actions, no settings page resolves.
     */
    ShadowActivity launch(String... settingsPages) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String page : settingsPages) {
            IntentFilter f = new IntentFilter(page);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // The == check holds because callers pass these constants themselves.
            if (page == APP_PAGE) f.addDataScheme("package");
            pm.addIntentFilterForActivity(pm.addActivityIfNotPresent(new ComponentName("settings", page)).getComponentName(), f);
        }
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> c = Class.forName(i.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get());
    }

    String lastLog() {
        // Reversing puts the newest "passgo" entry at index 0.
        return ShadowLog.getLogsForTag("passgo").reverse().get(0).msg;
    }

    @Test
    public void startAttachesPermissionsFromAnyThread() throws Exception {
        ShadowActivity s = launch(APP_PAGE);
        // With the default app-op mode, no settings page is opened.
        assertNull(s.getNextStartedActivity());
        Activity a = (Activity) s.getContentView().getContext();
        assertNotNull(a.getFragmentManager().findFragmentByTag("Permissions"));
        // Built off the main thread; idling the main looper runs the queued work, which adds a
        // second fragment.
        CompletableFuture.runAsync(() -> new Permissions(s.getContentView())).get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.getFragmentManager().getFragments().size());
        a.recreate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensAllFilesAccessPageElseGeneralPageElseLogsError() throws Exception {
        // MODE_ERRORED denies all-files access, so Permissions must send the user to settings.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Fallback order: no page logs an error, then the general page, then the per-app page with
        // the package URI.
        assertNull(launch().getNextStartedActivity());
        assertEquals("No activity found for all files access settings", lastLog());
        assertEquals(PAGE, launch(PAGE).getNextStartedActivity().getAction());
        ShadowActivity s = launch(APP_PAGE);
        Intent i = s.getNextStartedActivity();
        assertEquals("package:st.wow.git.passgo", i.getDataString());
        s.receiveResult(i, Activity.RESULT_OK, null);
        // RESULT_OK is -1, which shows in the logged message.
        assertEquals("Permissions onActivityResult(-1): -1", lastLog());
    }

    @Test
    public void asksForReadPermissionBeforeAndroid11() throws Exception {
        // SDK 29 is below Android 11, so a runtime permission request with request code 1 is
        // expected instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        ShadowActivity.IntentForResult r = launch().getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }
}
