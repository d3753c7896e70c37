/*
 * Process-wide static fields: two dates, initially null, and a flag, initially false.
 */
package info.selmevia.autotask;

import java.util.Date;

public class NotifyingStatus {

    public static Date screenOnDate;

    public static Date notifyDate;
    public static boolean bNewNotificationFired = false;
}
