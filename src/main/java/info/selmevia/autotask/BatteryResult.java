package info.selmevia.autotask;

/**
 * One reading of the sticky battery broadcast, filled by Checker.
 */
public class BatteryResult {
    int batteryScale;
    int batteryTemperature;
    int batteryCharge;
    int batteryVoltage;
    int batteryHealth;
    int batteryStatus;
    int batteryPlug;
    int batteryLevel;

    public BatteryResult(){

    }
}
