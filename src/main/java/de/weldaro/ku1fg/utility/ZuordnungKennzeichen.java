/*
 * Looks up current warnings for a list of districts given by name. The constructor handles the
 * entries in order through GetData, first resolving each name to an id and then fetching warnings
 * for that id, and adds each result to aktiveLK at the same position as its name. Each lookup
 * overwrites the error flags, and a set socket-error flag ends the loop, so aktiveLK can be
 * shorter than selectedItems. The remaining fields are plain holders set through the accessors.
 */
package de.weldaro.ku1fg.utility;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;

public class ZuordnungKennzeichen {
    private String kennzeichen, kuerzel, lkId, geoBr, geoLae;
    private ArrayList<String> selectedItems = new ArrayList<>();
    private ArrayList<String> aktiveLK = new ArrayList<>();
    public boolean socketerror = false;
    public boolean unknownerror = false;
    /**
     * Copied from Config at construction, so it reflects the setting at that moment.
     */
    boolean LOGLEVEL = Config.LOGLEVEL;

    private static final String TAG = "ZuordnungsKennzeichen";

    /**
     * Leaves both lists empty and all string fields and lkId null.
     */
    public ZuordnungKennzeichen() {
    }

    public ZuordnungKennzeichen(ArrayList<String> selectedItems, Resources res, Context context) {
        // The caller's list is stored by reference, so later changes to it are visible through
        // this object.
        this.selectedItems = selectedItems;
        for (String current : selectedItems) {
            String tempdata = abfrageWarnung(context, res, current);
            this.aktiveLK.add(tempdata);
            // The result of the failing lookup is added before this check, so the last element of
            // aktiveLK comes from the call that set the flag.
            if (isSocketerror()) {
                break;
            }
        }
    }

    private String abfrageWarnung(Context context, Resources res, String lk) {
        GetData getdata = new GetData();
        // Sets lkId as a side effect, so after the constructor getLkId returns the id of the last
        // district queried.
        setLkId(getdata.getLKfromWebServiceWithCity(res, lk));
        String gesLK = getdata.getWarnungfromGeoserver(context, res, getLkId());
        if (LOGLEVEL) {
            Log.i(TAG, "abfrageWarnung return LK  LK " + gesLK);
        }
        if (LOGLEVEL) {
            Log.i(TAG, " status: " + getdata.getStatus() +
                    " msgtype: " + getdata.getMsgtype() +
                    " process: " + getdata.getProcesstime() +
                    " event: " + getdata.getEvent() +
                    " effective: " + getdata.getEffective() +
                    " onset: " + getdata.getOnset() +
                    " expires: " + getdata.getExpires() +
                    " sendername: " + getdata.getSendername() +
                    " headline: " + getdata.getHeadline() +
                    " desc: " + getdata.getDescription() +
                    " instruction: " + getdata.getInstruction() +
                    " contact: " + getdata.getContact());
        }
        // Flags are overwritten rather than combined, so after construction they describe only the
        // most recent lookup.
        setSocketerror(getdata.isSocketerror());
        setUnknownerror(getdata.isUnknownerror());
        return gesLK;
    }

    public String getGeoBr() {
        return geoBr;
    }

    public void setGeoBr(String geoBr) {
        this.geoBr = geoBr;
    }

    public String getGeoLae() {
        return geoLae;
    }

    public void setGeoLae(String geoLae) {
        this.geoLae = geoLae;
    }

    public ArrayList<String> getAktiveLK() {
        return aktiveLK;
    }

    public void setAktiveLK(ArrayList<String> aktiveLK) {
        this.aktiveLK = aktiveLK;
    }

    public String getKennzeichen() {
        return kennzeichen;
    }

    public void setKennzeichen(String kennzeichen) {
        this.kennzeichen = kennzeichen;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public void setKuerzel(String kuerzel) {
        this.kuerzel = kuerzel;
    }

    public String getLkId() {
        return lkId;
    }

    public void setLkId(String lkId) {
        this.lkId = lkId;
    }

    public boolean isSocketerror() {
        return socketerror;
    }

    public void setSocketerror(boolean socketerror) {
        this.socketerror = socketerror;
    }

    public boolean isUnknownerror() {
        return unknownerror;
    }

    public void setUnknownerror(boolean unknownerror) {
        this.unknownerror = unknownerror;
    }

}
