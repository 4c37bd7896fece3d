/*
 * Tests the gesture detectors and the flingers under Robolectric. Each detector test feeds
 * hand-built MotionEvents to a detector and checks what its listener recorded in the drags, flings
 * and scales lists. Event times are offsets from downTime, taken in setUp, so one test's events
 * share a down time and have rising event times. The last test drives both flingers through
 * SystemClock sleeps instead of events.
 */
package app.gesture;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.fling.Flinger;
import app.fling.OverScrollerFlinger;
import app.fling.ScrollerFlinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The gestures need no part of the app: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GestureDetectorTest {
    private Context context;
    private final List<float[]> drags = new ArrayList<>();
    private final List<float[]> flings = new ArrayList<>();
    private final List<float[]> scales = new ArrayList<>();
    /**
     * Each callback is stored as an array of its arguments, in call order, so a test reads back
     * the exact values passed.
     */
    private final GestureListener listener = new GestureListener() {
        @Override
        public void onDrag(float dx, float dy) {
            drags.add(new float[]{dx, dy});
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            flings.add(new float[]{startX, startY, velocityX, velocityY});
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            scales.add(new float[]{scaleFactor, focusX, focusY});
        }
    };
    /**
     * Down time shared by every event a test builds; set fresh before each test.
     */
    private long downTime;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        downTime = SystemClock.uptimeMillis();
    }

    /**
     * A one-pointer event at the given milliseconds after downTime, with no meta state.
     */
    private MotionEvent event(long at, int action, float x, float y) {
        return MotionEvent.obtain(downTime, downTime + at, action, x, y, 0);
    }

    /**
     * A two-pointer event with pointer ids 0 and 1 as fingers; obtain takes the pointer count 2,
     * then meta and button state 0 and x and y precision 1.
     */
    private MotionEvent twoPointers(long at, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, downTime + at, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragStartsOnlyPastTheTouchSlopMeasuredFromTheDownPoint() {
        CupcakeGestureDetector detector = new CupcakeGestureDetector(context);
        detector.setListener(listener);
        // The slop in pixels, scaled for the test device's density.
        float slop = ViewConfiguration.get(context).getScaledTouchSlop();

        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // Half the slop from the down point: not yet a drag, and nothing is reported.
        detector.onTouchEvent(event(10, MotionEvent.ACTION_MOVE, 100 + slop / 2, 100));
        assertFalse(detector.isDragging());
        assertTrue(drags.isEmpty());

        // slop + 1 from the down point passes the slop, and the first drag reports the whole
        // distance from the down point, not from the last move.
        detector.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 100 + slop + 1, 100));
        assertTrue(detector.isDragging());
        assertEquals(1, drags.size());
        assertEquals(slop + 1, drags.get(0)[0], 0.01f);

        // Once dragging, a small move is reported from the last reported point.
        detector.onTouchEvent(event(30, MotionEvent.ACTION_MOVE, 100 + slop + 2, 100));
        assertEquals(2, drags.size());
        assertEquals(1, drags.get(1)[0], 0.01f);
    }

    @Test
    public void fastDragEndsInAFlingWithTheVelocityReversed() {
        CupcakeGestureDetector detector = new CupcakeGestureDetector(context);
        detector.setListener(listener);

        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0, 0));
        // Moves of 100 px every 10 ms along x, a fast drag ending at 500 before the up at 600.
        for (int i = 1; i <= 5; i++) {
            detector.onTouchEvent(event(i * 10, MotionEvent.ACTION_MOVE, i * 100, 0));
        }
        detector.onTouchEvent(event(60, MotionEvent.ACTION_UP, 600, 0));

        assertEquals(1, flings.size());
        float[] fling = flings.get(0);
        // The fling's start x is the up point, 600.
        assertEquals(600, fling[0], 0.01f);
        // The finger moved towards +x, so a negative x velocity shows it reversed.
        assertTrue("velocity along x is reversed: " + fling[2], fling[2] < 0);

        // A slow drag ends with no fling.
        flings.clear();
        // 50 px over a full second, far slower than the first drag.
        detector.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 0, 0));
        detector.onTouchEvent(event(2000, MotionEvent.ACTION_MOVE, 50, 0));
        detector.onTouchEvent(event(3000, MotionEvent.ACTION_UP, 50, 0));
        assertTrue(flings.isEmpty());
    }

    @Test
    public void whenTheActivePointerLiftsTheDragFollowsTheOtherOne() {
        MultiPointerGestureDetector detector = new MultiPointerGestureDetector(context);
        detector.setListener(listener);

        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0, 0));
        // Pointer 1 goes down; its index sits in the action's pointer index bits, as Android
        // encodes ACTION_POINTER_DOWN.
        detector.onTouchEvent(twoPointers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 500, 500));
        // Only pointer 0, the active one, moves, by 100 px along x, and the drag reports that;
        // pointer 1 stands still.
        detector.onTouchEvent(twoPointers(20, MotionEvent.ACTION_MOVE, 100, 0, 500, 500));
        assertEquals(1, drags.size());
        assertEquals(100, drags.get(0)[0], 0.01f);

        // Pointer 0 goes up: the second finger takes over, with no jump across the gap.
        detector.onTouchEvent(twoPointers(30, MotionEvent.ACTION_POINTER_UP, 100, 0, 500, 500));
        // Pointer 1 alone moves from 500, 500 to 510, 520, and its own delta of 10, 20 is
        // reported.
        detector.onTouchEvent(event2(40, 1, 510, 520));
        assertEquals(2, drags.size());
        assertEquals(10, drags.get(1)[0], 0.01f);
        assertEquals(20, drags.get(1)[1], 0.01f);
    }

    /**
     * A one-pointer move whose single pointer has the given id, so the detector must find the
     * active pointer by id rather than by index.
     */
    private MotionEvent event2(long at, int pointerId, float x, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = pointerId;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        return MotionEvent.obtain(downTime, downTime + at, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingTwoFingersScalesUpAroundTheirMidpoint() {
        ScalingGestureDetector detector = new ScalingGestureDetector(context);
        detector.setListener(listener);

        // Fingers at 400, 500 and 600, 500 put the midpoint at 500, 500.
        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 400, 500));
        detector.onTouchEvent(twoPointers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 500, 600, 500));
        for (int i = 1; i <= 4; i++) {
            // Each step moves both fingers 50 px outward: the span grows from 200 to 600 while the
            // midpoint stays at 500, 500.
            detector.onTouchEvent(twoPointers(10 + i * 20, MotionEvent.ACTION_MOVE, 400 - i * 50, 500, 600 + i * 50, 500));
        }

        assertTrue(detector.isInProgress());
        assertFalse(scales.isEmpty());
        float[] last = scales.get(scales.size() - 1);
        assertTrue("factor " + last[0], last[0] > 1);
        // last[1] and last[2] are the focus x and y.
        assertEquals(500, last[1], 0.5f);
        assertEquals(500, last[2], 0.5f);
    }

    @Test
    public void flingersStopAtTheirBoundsAndAbortWhereTheyAre() {
        for (Flinger flinger : new Flinger[]{new ScrollerFlinger(context), new OverScrollerFlinger(context)}) {
            flinger.fling(0, 0, 4000, 0, 0, 300, 0, 0);
            assertFalse(flinger.isFinished());
            // Five seconds let the fling run out before the loop asks for its last offsets.
            SystemClock.sleep(5000);
            // computeScrollOffset returns false once the fling is done, ending the loop with the
            // final position in place.
            while (flinger.computeScrollOffset()) {
                SystemClock.sleep(100);
            }
            assertEquals(300, flinger.getCurrX());

            // A far bound of 3000, then an abort after about one frame: the flinger must count as
            // finished short of the bound.
            flinger.fling(0, 0, 4000, 0, 0, 3000, 0, 0);
            SystemClock.sleep(16);
            flinger.computeScrollOffset();
            flinger.abort();
            assertTrue(flinger.isFinished());
            assertTrue(flinger.getCurrX() < 3000);
        }
    }
}
