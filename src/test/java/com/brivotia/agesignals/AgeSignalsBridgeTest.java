/*
 * Robolectric tests that call AgeSignalsBridge.checkAgeSignals with a scenario number, then check
 * which listener it reaches and with what.
 */
package com.brivotia.agesignals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvotix.AlbionActivity;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsBridgeTest {

    /**
     * What the listeners received: the result, or the exception.
     */
    static Object Check(int iScenario) {
        Robolectric.buildActivity(AlbionActivity.class).setup();
        AtomicReference<Object> pAnswer = new AtomicReference<>();
        // Both listeners store into one reference, so the type of the returned object tells which
        // one fired. Idling the main looper afterwards runs whatever the bridge posted there.
        new AgeSignalsBridge().checkAgeSignals(pAnswer::set, pAnswer::set, iScenario);
        shadowOf(Looper.getMainLooper()).idle();
        return pAnswer.get();
    }

    @Test
    public void scenarioOneReachesTheSuccessListener() {
        AgeSignalsResult pResult = (AgeSignalsResult) Check(1);
        // Scenario 1 is expected to give user status 2 and an age range of 13 to 17.
        assertEquals(Integer.valueOf(2), pResult.userStatus());
        assertEquals(Integer.valueOf(13), pResult.ageLower());
        assertEquals(Integer.valueOf(17), pResult.ageUpper());
    }

    @Test
    public void aNegativeScenarioReachesTheFailureListenerWithThatCode() {
        assertEquals(-4, ((AgeSignalsException) Check(-4)).getErrorCode());
    }
}
