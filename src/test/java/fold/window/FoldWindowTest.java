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
        b_2 tracker = g_2.a(RuntimeEnvironment.getApplication());
        assertTrue(tracker.h instanceof SidecarWindowBackend);
        assertSame(tracker.h, g_2.a(RuntimeEnvironment.getApplication()).h);
        assertSame(Unit.INSTANCE, new i_2(tracker, info -> { }).invoke());

        assertEquals("WindowLayoutInfo{ DisplayFeatures[FOLD, HINGE] }",
                new WindowLayoutInfo(List.of(b_2.m, b_2.n)).toString());
        assertEquals(new WindowLayoutInfo(List.of(b_2.k)), new WindowLayoutInfo(List.of(b_2.k)));
        assertNotEquals(new WindowLayoutInfo(List.of(b_2.k)), new WindowLayoutInfo(List.of(b_2.l)));
        assertEquals("HALF_OPENED", b_2.l.toString());
    }
}
