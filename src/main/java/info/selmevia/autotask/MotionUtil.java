/*
 * Runs one blocking MotionDetector pass and returns its phoneFacing constant: unknown, face up or
 * face down.
 */
package info.selmevia.autotask;

import android.content.Context;

public class MotionUtil
{


        public static int detectFacing(Context context)
        {

            MotionDetector motionDetector = new MotionDetector(context);

            motionDetector.detect();

            return motionDetector.phoneFacing;

        }
}
