/*
 * Service subclass that adds nothing to BaseDelegationService beyond calling its onCreate.
 */
package ir.melrorex.direct;

import twa.BaseDelegationService;

public class DelegationService extends BaseDelegationService {

  @Override
  public void onCreate() {
    super.onCreate();
  }

}
