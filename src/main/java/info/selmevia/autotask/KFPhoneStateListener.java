package info.selmevia.autotask;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

/**
 * Reports the serving cell id to BGService.onCellIdChanged. UNKNOWN_CELL_ID stands for cell types
 * whose id is not read here.
 */
public class KFPhoneStateListener extends PhoneStateListener {
    /**
     * Returned or reported whenever no cell id could be obtained.
     */
    public static final int UNKNOWN_CELL_ID = -999;
    private Context context;

    public KFPhoneStateListener(Context c) {
        context = c;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        // Exceptions are only logged, and super is still called afterwards.
        try {
            // GSM
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                int cid = gsmCellLocation.getCid();
                BGService.onCellIdChanged(context, cid);
            }

            // CDMA
            else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
                // For CDMA, the base station id is used as the cell id.
                int baseStationId = cdmaCellLocation.getBaseStationId();
                BGService.onCellIdChanged(context, baseStationId);
            }
            // assume that is UNKNOWN_CELL_ID
            else {
                // Any other location type is reported as UNKNOWN_CELL_ID.
                Log.d("autotask", "cell location: " + location.toString());
                BGService.onCellIdChanged(context, UNKNOWN_CELL_ID);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.onCellLocationChanged(location);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        // A null list reports nothing. Otherwise there is one onCellIdChanged call per registered
        // cell of a recognised type, in list order.
        if (cellInfo != null) {
            try {
                int i = 0;
                while ( i != cellInfo.size() ) {
                    CellInfo cell = cellInfo.get(i);
                    // Unregistered (neighbour) cells are skipped.
                    if (cell.isRegistered()) {
                        // GSM
                        if (cell instanceof CellInfoGsm) {
                            CellInfoGsm cgsm = (CellInfoGsm) cell;
                            int cid = cgsm.getCellIdentity().getCid();
                            BGService.onCellIdChanged(context, cid);
                        }
                        // CDMA
                        else if (cell instanceof CellInfoCdma) {
                            CellInfoCdma ccdma = (CellInfoCdma) cell;
                            int baseStationId = ccdma.getCellIdentity().getBasestationId();
                            BGService.onCellIdChanged(context, baseStationId);
                        }
                        // WCDMA (3G)
                        else if (cell instanceof CellInfoWcdma) {
                            // The WCDMA id is read only on API 18 and above; older versions report
                            // UNKNOWN_CELL_ID.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                CellInfoWcdma cw = (CellInfoWcdma) cell;
                                int cid = cw.getCellIdentity().getCid();
                                BGService.onCellIdChanged(context, cid);
                            } else {
                                Log.d("autotask", "cell info (WCDMA): " + cell.toString());
                                BGService.onCellIdChanged(context, UNKNOWN_CELL_ID);
                            }
                        }
                        // LTE
                        else if (cell instanceof CellInfoLte) {
                            Log.d("autotask", "cell info (LTE): " + cell.toString());
                            CellInfoLte clte = (CellInfoLte) cell;
                            int ci = clte.getCellIdentity().getCi();
                            BGService.onCellIdChanged(context, ci);
                        }
                    }
                    i++;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onCellInfoChanged(cellInfo);
    }

    // Must has the permission: android.Manifest.permission.ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
    public static int getCellID(Context context)
    {
        // Returns UNKNOWN_CELL_ID for a null context, a null TelephonyManager, no location
        // permission, or any exception.
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {

                    // permission checking ...
                    if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED
                            && PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
                        Log.d("autotask", "*** KFPhoneStateListener: no access location permission");
                        return UNKNOWN_CELL_ID;
                    }

                    // The older getCellLocation is tried first. getAllCellInfo is consulted only
                    // when that returns null.
                    CellLocation cellLocation = tm.getCellLocation();
                    if (cellLocation != null) {
                        // GSM
                        if (cellLocation instanceof GsmCellLocation) {
                            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                            Log.d("autotask", "cell location (GMS): " + gsmCellLocation.getCid());
                            return gsmCellLocation.getCid();
                        }

                        // CDMA
                        else if (cellLocation instanceof CdmaCellLocation) {
                            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                            Log.d("autotask", "cell location (CDMA): " + cdmaCellLocation.getBaseStationId());
                            return cdmaCellLocation.getBaseStationId();
                        } else {
                            Log.d("autotask", "cell location: " + cellLocation.toString());
                            return UNKNOWN_CELL_ID;
                        }
                    } else {
                        List<CellInfo> cellInfo = tm.getAllCellInfo();
                        if (cellInfo != null) {
                            int i = 0;
                            // The first registered cell of a recognised type decides the result.
                            // If there is none, control falls through to UNKNOWN_CELL_ID.
                            while (i != cellInfo.size()) {
                                CellInfo cell = cellInfo.get(i);
                                if (cell.isRegistered()) {
                                    // GSM
                                    if (cell instanceof CellInfoGsm) {
                                        CellInfoGsm cgsm = (CellInfoGsm) cell;
                                        Log.d("autotask", "cell info (GSM): " + cgsm.getCellIdentity().getCid());
                                        return cgsm.getCellIdentity().getCid();
                                    }
                                    // CDMA
                                    else if (cell instanceof CellInfoCdma) {
                                        CellInfoCdma ccdma = (CellInfoCdma) cell;
                                        Log.d("autotask", "cell info (CDMA): " + ccdma.getCellIdentity().getBasestationId());
                                        return ccdma.getCellIdentity().getBasestationId();
                                    }
                                    // WCDMA
                                    else if (cell instanceof CellInfoWcdma) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            CellInfoWcdma cw = (CellInfoWcdma) cell;
                                            Log.d("autotask", "cell info (WCDMA): " + cw.getCellIdentity().getCid());
                                            return cw.getCellIdentity().getCid();
                                        } else {
                                            Log.d("autotask", "cell info (WCDMA): " + cell.toString());
                                            return UNKNOWN_CELL_ID;
                                        }
                                    }
                                    // LTE
                                    else if (cell instanceof CellInfoLte) {
                                        CellInfoLte clte = (CellInfoLte) cell;
                                        Log.d("autotask", "cell info (LTE): " + clte.getCellIdentity().getCi());
                                        return clte.getCellIdentity().getCi();
                                    }
                                }
                                i++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_CELL_ID;
    }

}
