// Stand-in for the Trusted Web Activity delegation service of the browser helper library, which
// no reachable registry serves: a plain service the browser can bind.
package twa;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BaseDelegationService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
