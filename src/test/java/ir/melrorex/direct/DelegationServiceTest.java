/*
 * Checks that the manifest routes the trusted web activity service action, limited to the app's
 * own package, to DelegationService, and that Robolectric can create and bind that service and get
 * a non-null binder.
 */
package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browser finds the delegation service by its action and can bind it. */
@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {

    @Test
    public void browserResolvesAndBindsService() {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
            .setPackage(context.getPackageName());

        // resolveService returns null when nothing matches, so a missing manifest entry fails on
        // the next line with a NullPointerException rather than a failed assertion.
        ResolveInfo resolved = context.getPackageManager().resolveService(bind, 0);
        assertEquals(DelegationService.class.getName(), resolved.serviceInfo.name);

        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().bind().get();
        assertNotNull(service.onBind(bind));
    }
}
