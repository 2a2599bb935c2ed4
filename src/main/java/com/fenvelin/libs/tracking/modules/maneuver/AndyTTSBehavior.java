/*
 * Turns a relative turn angle in degrees into spoken navigation notifications. Angles below 180
 * count as turns to the right and angles above 180 as turns to the left, with threshold1 to
 * threshold3 separating straight, turn, sharp turn and U-turn. run debounces the decision with
 * per-direction confirmation counters and the currentDirection state, so it speaks only after a
 * new direction has been seen often enough; runImmediately skips that state. Both end in
 * runSynthesisForAngle and runSynthesisForDirection, which build a NotificationImpl holding a
 * string key, a side code and the folded angle.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.tracking.modules.maneuver.instructions.OrientationInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;

import java.text.NumberFormat;

public class AndyTTSBehavior {
    private int threshold1;
    private int threshold2;
    private int threshold3;
    private boolean auto;

    private int confirmationCount;

    /**
     * The counters stay between 0 and confirmationCount. Each turn reading raises its own counter
     * and lowers the other two, and a straight reading lowers all three.
     */
    private int confirmationLeft;
    private int confirmationRight;
    private int confirmationUturn;

    public AndyTTSBehavior(int threshold1, int threshold2, int threshold3, int confirmationCount) {
        super();
        this.threshold1 = threshold1;
        this.threshold2 = threshold2;
        this.threshold3 = threshold3;
        this.confirmationCount = confirmationCount;
        this.currentDirection = NavigationDirection.STRAIGHT;
    }

    /**
     * Starts as STRAIGHT and changes only in run, so runImmediately never alters it.
     */
    private NavigationDirection currentDirection;

    static enum NavigationDirection {
        STRAIGHT, VERY_LEFT, LEFT, RIGHT, VERY_RIGHT, UTURN, OUTSIDE
    }

    private void upLeft() {
        confirmationLeft++;
        // Clamping stops a long streak from building a surplus. With confirmationCount 0 the
        // counter is clamped back to 0 and equals the count at once, so the first reading is
        // announced.
        if (confirmationLeft > confirmationCount) {
            confirmationLeft = confirmationCount;
        }
    }

    private void upRight() {
        confirmationRight++;
        if (confirmationRight > confirmationCount) {
            confirmationRight = confirmationCount;
        }
    }

    private void upUturn() {
        confirmationUturn++;
        if (confirmationUturn > confirmationCount) {
            confirmationUturn = confirmationCount;
        }
    }

    private void downLeft() {
        confirmationLeft--;
        if (confirmationLeft < 0)
            confirmationLeft = 0;
    }

    private void downRight() {
        confirmationRight--;
        if (confirmationRight < 0)
            confirmationRight = 0;
    }

    private void downUturn() {
        confirmationUturn--;
        if (confirmationUturn < 0)
            confirmationUturn = 0;
    }


    /**
     * Readings that match currentDirection do not raise its counter, so each direction is
     * announced once per change. Example with confirmationCount 3: three consecutive left readings
     * bring confirmationLeft to 3, and the third is announced; a right reading in between first
     * lowers confirmationLeft by one. The info argument is not read here.
     */
    public Navigation.Notification run(OrientationInstruction ori, Navigation.Info info) {
        Navigation.Notification notification = null;

        float angle = ori.getDirection();

        // Example with threshold3 at 135: 200 and 150 are both U-turn readings, while 100 and 300
        // are not.
        if ((angle < 180 && angle > threshold3) || (angle > 180 && angle < (360 - threshold3))) {
            downLeft();
            downRight();
            if (currentDirection != NavigationDirection.UTURN) {
                this.upUturn();
                if (confirmationUturn == confirmationCount) {
                    currentDirection = NavigationDirection.UTURN;
                    notification = this.runSynthesisForAngle(angle);
                }
            }

        }
        else if ((angle > 180 && angle < (360 - threshold2))) {
            // Reached only when the U-turn test failed, so with threshold2 at 45 and threshold3 at
            // 135 this covers angles from 225 up to but not including 315. Announced through
            // runSynthesisForAngle, such an angle always comes out as VERY_LEFT, because the same
            // test is checked there first.
            downRight();
            downUturn();
            if (currentDirection != NavigationDirection.LEFT) {
                this.upLeft();
                if (confirmationLeft == confirmationCount) {
                    currentDirection = NavigationDirection.LEFT;
                    notification = this.runSynthesisForAngle(angle);
                }
            }

        }
        else if ((angle < 180)&&(angle > threshold2)){
            // Mirror of the left branch for angles below 180 and above threshold2, announced as
            // VERY_RIGHT.
            downLeft();
            downUturn();
            if (currentDirection != NavigationDirection.RIGHT) {
                this.upRight();
                if (confirmationRight == confirmationCount) {
                    currentDirection = NavigationDirection.RIGHT;
                    notification = this.runSynthesisForAngle(angle);
                }
            }
        }

        else{
            // A straight reading drains all three counters and produces no notification; the state
            // returns to STRAIGHT only once every counter is 0.
            downRight();
            downLeft();
            downUturn();
            if (confirmationRight == 0 && confirmationLeft == 0 && confirmationUturn == 0) {
                currentDirection = NavigationDirection.STRAIGHT;
            }
        }

        return notification;
    }

    /**
     * Speaks the current angle without confirmation when on track; off track it always yields the
     * outside-trail notification.
     */
    public Navigation.Notification runImmediately(OrientationInstruction ori, Navigation.Info info) {
        Navigation.Notification notification = null;
        if (info.isOnTrack()) {
            notification = this.runSynthesisForAngle(ori.getDirection());
        } else {
            notification = new NotificationImpl("tts_outside_trail", 10);
        }
        return notification;
    }

    /**
     * The order of the tests matters: the U-turn test comes first, then sharp and normal turns on
     * each side from wider to narrower, and any remaining angle is straight. Example with
     * threshold1 20, threshold2 45 and threshold3 135: 30 is RIGHT, 60 is VERY_RIGHT, 330 is LEFT
     * and 350 is STRAIGHT.
     */
    public Navigation.Notification runSynthesisForAngle(float angle) {
        Navigation.Notification notification = null;
        if ((angle < 180 && angle > threshold3) || (angle > 180 && angle < (360 - threshold3))) {
            notification =  this.runSynthesisForDirection(NavigationDirection.UTURN, angle);
        }
        else if ((angle > 180 && angle < (360 - threshold2))) {
            notification = this.runSynthesisForDirection(NavigationDirection.VERY_LEFT, angle);
        }
        else if ((angle > 180 && angle < (360 - threshold1))) {
            notification = this.runSynthesisForDirection(NavigationDirection.LEFT, angle);
        }
        else if ((angle < 180)&&(angle > threshold2)){
            notification = this.runSynthesisForDirection(NavigationDirection.VERY_RIGHT, angle);
        }
        else if ((angle < 180) && (angle > threshold1)){
            notification = this.runSynthesisForDirection(NavigationDirection.RIGHT, angle);
        }
        else {
            notification = this.runSynthesisForDirection(NavigationDirection.STRAIGHT, angle);
        }

        return notification;
    }

    public Navigation.Notification runSynthesisForDirection(NavigationDirection direction, float angle) {
        Navigation.Notification notification = null;

        NumberFormat nff = NumberFormat.getInstance();
        nff.setMaximumFractionDigits(0);
        nff.setMinimumFractionDigits(0);

        // Left angles are folded to their size, so 300 is reported as 60, and for inputs in [0,
        // 360] every spoken angle lies between 0 and 180.
        if(angle > 180)
            angle = 360 - angle;

        if (direction == NavigationDirection.LEFT) {
            // The angle is boxed into a one-element parameter array, which
            // getText(StringProcessor) passes to the processor together with the key.
            notification = new NotificationImpl("tts_turn_left_accurate", Navigation.SIDE_LEFT, new Object[]{angle});
        } else if (direction == NavigationDirection.VERY_LEFT) {
            notification = new NotificationImpl("tts_turn_very_left_accurate", Navigation.SIDE_SHARP_LEFT, new Object[]{angle});
        } else if (direction == NavigationDirection.RIGHT) {
            notification = new NotificationImpl("tts_turn_right_accurate", Navigation.SIDE_RIGHT, new Object[]{angle});
        } else if (direction == NavigationDirection.VERY_RIGHT) {
            notification = new NotificationImpl("tts_turn_very_right_accurate", Navigation.SIDE_SHARP_RIGHT, new Object[]{angle});
        } else if (direction == NavigationDirection.UTURN) {
            notification = new NotificationImpl("tts_uturn_accurate", Navigation.SIDE_UTURN, new Object[]{angle});
        }
        else if (direction == NavigationDirection.OUTSIDE) {
            notification = new NotificationImpl("tts_outside_trail", 10);
        }
        else {
            // Straight has no parameters, so the varargs array is empty and getText falls back to
            // the single-argument process call.
            notification = new NotificationImpl("tts_straight", Navigation.SIDE_CONTINUE);
        }
        return notification;
    }

    /**
     * Immutable notification built from a string key, a side code and optional parameters; its
     * navi code, image and type are always null.
     */
    static class NotificationImpl implements Navigation.Notification {
        private final String text;
        private final int side;
        private final Object[] parameters;

        private NotificationImpl(String text, int side, Object... parameters) {
            super();
            this.text = text;
            this.side = side;
            this.parameters = parameters;
        }

        @Override
        public String getText() {
            return this.text;
        }

        @Override
        public String getText(StringProcessor processor) {
            if (this.text == null) return null;
            // Only the first parameter is forwarded; a null or empty array leads to processing the
            // key alone.
            if (this.parameters != null && parameters.length > 0) {
            	return processor.process(text, parameters[0]);
            } else {
            	return processor.process(text);
            }
        }

        @Override
        public int getSide() {
            return this.side;
        }

        @Override
        public String getNaviCode() {
            return null;
        }

        @Override
        public byte[] image() {
            return null;
        }

        @Override
        public String getType() {
            return null;
        }
    }
}
