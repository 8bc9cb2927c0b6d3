/*
 * Checks WindowInfoTrackerFactory and the layout value types on a Robolectric host: getOrCreate
 * keeps handing out a tracker over the same SidecarWindowBackend, a LayoutCallbackRemover
 * completes with Kotlin's Unit, and WindowLayoutInfo and the posture constants print and compare
 * by value.
 */
package fold.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// On a plain phone (no window extensions, no sidecar) the tracker holds the sidecar backend.
@RunWith(RobolectricTestRunner.class)
public class FoldWindowTest {
    @Test
    public void trackerHoldsOneSidecarBackendAndRemovesCallbacks() {
        WindowInfoTrackerImpl tracker = WindowInfoTrackerFactory.getOrCreate(RuntimeEnvironment.getApplication());
        assertTrue(tracker.value instanceof SidecarWindowBackend);
        // The same backend instance comes from a second getOrCreate, so the factory does not build
        // a new one per call.
        assertSame(tracker.value, WindowInfoTrackerFactory.getOrCreate(RuntimeEnvironment.getApplication()).value);
        assertSame(Unit.INSTANCE, new LayoutCallbackRemover(tracker, info -> { }).invoke());

        assertEquals("WindowLayoutInfo{ DisplayFeatures[FOLD, HINGE] }",
                new WindowLayoutInfo(List.of(WindowInfoTrackerImpl.FOLD, WindowInfoTrackerImpl.HINGE)).toString());
        WindowLayoutInfo flat = new WindowLayoutInfo(List.of(WindowInfoTrackerImpl.FLAT));
        // Equal feature lists give equal infos; FLAT compared with HALF_OPENED does not.
        assertEquals(flat, new WindowLayoutInfo(List.of(WindowInfoTrackerImpl.FLAT)));
        assertNotEquals(flat, new WindowLayoutInfo(List.of(WindowInfoTrackerImpl.HALF_OPENED)));
        assertEquals("HALF_OPENED", WindowInfoTrackerImpl.HALF_OPENED.toString());
    }
}
