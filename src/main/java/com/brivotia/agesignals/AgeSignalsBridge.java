/*
 * Routes an age-signals check either to the real Play age signals manager or to a fake one primed
 * with a canned result or error, chosen by a scenario number. The real manager is created once per
 * bridge from the current Unity activity's application context. Each call builds a default request
 * and passes the task's outcome to the caller's success and failure listeners.
 */
package com.brivotia.agesignals;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class AgeSignalsBridge {
  /**
   * Built when the bridge is constructed, so UnityPlayer.currentActivity must already be non-null
   * at that point.
   */
  private final AgeSignalsManager pRealAgeSignalsManager = AgeSignalsManagerFactory.create(UnityPlayer.currentActivity.getApplicationContext());

  public void checkAgeSignals(OnSuccessListener<AgeSignalsResult> successHandler, OnFailureListener failureHandler, int nTestScenario) {
    // Mocking age signals for testing purpose
    AgeSignalsManager pAgeSignalsManager = null;

    // Values 1 to 5 pick fixed statuses and age ranges. Any other positive value, such as 9, falls
    // to the default UNKNOWN result with null ages.
    if (nTestScenario > 0) {
      FakeAgeSignalsManager pFakeAgeSignalsManager = new FakeAgeSignalsManager();
      AgeSignalsResult.Builder fakeResultBuilder = AgeSignalsResult.builder();
        switch (nTestScenario) {
            case 1: {
                // The approval date is taken seven days before the moment of the call, so it
                // shifts with each call.
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setMostRecentApprovalDate(Date.from(Instant.now().minus(7, ChronoUnit.DAYS)));
                break;
            }
            case 2: {
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)
                        .setAgeLower(8)
                        .setAgeUpper(11)
                        .setMostRecentApprovalDate(Date.from(Instant.now().minus(7, ChronoUnit.DAYS)));
                break;
            }
            // Scenarios 3 to 5 leave the approval date unset.
            case 3: {
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.SUPERVISED)
                        .setAgeLower(14)
                        .setAgeUpper(18);
                break;
            }
            case 4: {
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.VERIFIED)
                        .setAgeLower(18)
                        .setAgeUpper(21);
                break;
            }
            case 5: {
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.DECLARED)
                        .setAgeLower(15)
                        .setAgeUpper(18);
                break;
            }
            default: {
                fakeResultBuilder.setUserStatus(AgeSignalsVerificationStatus.UNKNOWN)
                        .setAgeLower(null)
                        .setAgeUpper(null);
                break;
            }
        }
      // Every fake result carries the same install id and is queued as the next result the fake
      // returns.
      pFakeAgeSignalsManager.setNextAgeSignalsResult(fakeResultBuilder
              .setInstallId("fake_install_id")
              .build());
      pAgeSignalsManager = pFakeAgeSignalsManager;
    } else if (nTestScenario < 0) { 
      // A negative scenario is passed through as the error code of the fake failure
      FakeAgeSignalsManager pFakeAgeSignalsManager = new FakeAgeSignalsManager();
      pAgeSignalsManager = pFakeAgeSignalsManager;
      pFakeAgeSignalsManager.setNextAgeSignalsException(new AgeSignalsException(nTestScenario));
    }

    // Only scenario 0 leaves this null, so zero is the sole value that reaches the real manager.
    if (pAgeSignalsManager == null) {
      pAgeSignalsManager = pRealAgeSignalsManager;
    }

    // Both listeners are attached to the returned task, and the method returns without waiting for
    // the outcome.
    pAgeSignalsManager
      .checkAgeSignals(AgeSignalsRequest.builder().build())
        .addOnSuccessListener(successHandler)
        .addOnFailureListener(failureHandler);
  }
}
