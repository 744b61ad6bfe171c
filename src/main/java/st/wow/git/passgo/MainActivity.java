package st.wow.git.passgo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android can't restore Permissions (no empty constructor): a new one is added.
        super.onCreate(null);
        View v = new View(this);
        setContentView(v);
        new Permissions(v);
    }
}
