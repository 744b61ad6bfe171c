/*
 * Shows an empty view and, only on a fresh start, hands it to Permissions.
 */
package st.wow.git.passgo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new View(this);
        setContentView(v);
        // A recreated activity has saved state, so this skips a second Permissions, which would
        // add another fragment.
        if (savedInstanceState == null) {
            new Permissions(v);
        }
    }
}
