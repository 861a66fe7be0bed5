// Stand-in for the Trusted Web Activity launcher of the browser helper library, which no
// reachable registry serves. The browser is the host: this hands the launch URL to it.
package twa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BaseLauncherActivity extends Activity {

    /** The URL the web app opens at: the data of the intent that started this activity. */
    protected Uri getLaunchUrl() {
        return getIntent() == null ? null : getIntent().getData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchUrl();
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
        finish();
    }
}
