/*
 * Adds itself as a headless fragment to the activity owning a view, then asks for storage access
 * once attached. The view constructor posts a transaction to the main looper, and its commitNow
 * runs onAttach. Before Android R that requests READ_EXTERNAL_STORAGE with request code 1; from R
 * on it opens the all-files-access settings screen if access is missing. onActivityResult only
 * logs the returned codes.
 */
package st.wow.git.passgo;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

public class Permissions extends Fragment {
    /**
     * Taken from the view; the posted transaction casts it to Activity.
     */
    Context ctx;
    Handler handler;
    final int PERMISSIONS_REQUEST = 1;

    /**
     * Fragments re-created by the system use this constructor, so ctx and handler stay null then.
     */
    public Permissions() {
    }

    public Permissions(View v) {
        Log.d("passgo", "Permissions()");
        ctx = v.getContext();
        handler = new Handler(ctx.getMainLooper());
        // add this instance as a Fragment to the activity
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = ((Activity) ctx).getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(Permissions.this, "Permissions");
                // commitNow attaches synchronously, so onAttach runs before this returns.
                ft.commitNow();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("passgo", "Permissions onAttach()");

        if (!(context instanceof Activity)) {
            Log.w("passgo", "Context is not an Activity");
            return;
        }
        Activity act = (Activity) context;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                }, PERMISSIONS_REQUEST);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Log.d("passgo", "Requesting all files access");
                // Tries the screen for this package first, falling back to the general all-files
                // list when no activity resolves it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + act.getPackageName()));
                if (intent.resolveActivity(act.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    if (intent.resolveActivity(act.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.e("passgo", "No activity found for all files access settings");
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("passgo", "Permissions onActivityResult(" + requestCode + "): " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
