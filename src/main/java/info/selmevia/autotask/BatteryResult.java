/*
 * Holder of battery readings whose package-private fields are written and read directly, without
 * accessors.
 */
package info.selmevia.autotask;

/**
 * One reading of the sticky battery broadcast, filled by Checker.
 */
public class BatteryResult {
    int batteryPercent;
    int batteryTemperature;
    int batteryScale;
    int batteryRawLevel;
    int batteryHealth;
    int batteryStatus;
    int batteryPlug;
    int batteryLevel;

    public BatteryResult(){

    }
}
