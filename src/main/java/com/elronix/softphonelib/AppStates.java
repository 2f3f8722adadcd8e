/*
 * Tracks call state for each line appearance. One AppStates object acts as a registry that keeps,
 * for each appearance number, a record (itself an AppStates) with a state code, caller name,
 * number, photo URIs and a set of flags. SetState changes a state and is the only method that
 * registers a new appearance; every other setter ignores appearance numbers it has not seen.
 * Lookups go through appIdx to a dense index starting at 1 and then through appMap to the record.
 * The scanning queries walk that index range in registration order, so the earliest registered
 * appearance wins ties.
 */
package com.elronix.softphonelib;

import android.text.format.Time;
import android.util.Log;

import dialog.SoftphoneDialog;

import java.util.HashMap;

/**
 * An instance plays one of two roles: the registry, which uses appMap and appIdx, or a
 * per-appearance record stored in them, which uses the remaining fields and leaves its own maps
 * empty.
 */
public class AppStates
{
    /**
     * Appearance number this record belongs to, set once when SetState registers it; the scans
     * return this value.
     */
    private int appearance;
    /**
     * One of the ST_ codes below; it indexes stateString when logged.
     */
    private int state;

    private String sNumber;
    private String sName;
    private String sPhotoURI;           // Photo URI for contacts
    private String sPhotoThumbURI;

    private boolean bDisplay;
    /**
     * Queued records are left out of GetCount and must match the bQueued argument in GetAnyStates
     * and GetAppInState.
     */
    private boolean bQueued;
    /**
     * Set only through SetAlerted; SetState's move to idle does not clear it, so GetAlerted can
     * still report an appearance that has gone idle.
     */
    private boolean bAlerted;
    private boolean bConfer;
    private boolean bTransferred;
    /**
     * Mark set by SetVerify and taken by CheckVerify; any real state change in SetState clears it.
     */
    private boolean bVerify;

    /**
     * Dense index (1, 2, 3, ...) to record. No method here removes entries, so the loops from 1 to
     * size() reach every record.
     */
    private HashMap<Integer, AppStates> appMap;
    /**
     * Appearance number to dense index into appMap.
     */
    private HashMap<Integer, Integer> appIdx;

    public AppStates()
    {
        appMap = new HashMap<Integer, AppStates>();
        appIdx = new HashMap<Integer, Integer>();
    }

    // indexed by state value
    private final String[] stateString =
            {
                    "ST_NULL_IDLE",
                    "ST_NULL_BOOKED",
                    "ST_INITIATED_DIALTONE",
                    "ST_INITIATED_DIALLING",
                    "ST_QUEUED",
                    "ST_CONNECTED",
                    "ST_ALERTING_OFFERED",
                    "ST_ALERTING_RINGING",
                    "ST_ALERTING_ENTERING_DISTRIBUTION",
                    "ST_FAIL_BUSY",
                    "ST_FAIL_SPECIAL_INFO",
                    "ST_HOLD",
                    "ST_MENU",
                    "ST_ONHOOK_DIALLING"
            };

    /**
     * Returns true when a known appearance changes state or a new one is registered, and false for
     * an out-of-range code, a repeat of the current state, or an index with no record.
     */
    public boolean SetState(int nAppearance, int nState) {
        String sDialled = "";
        int appIdxState = -1;

        // This range check keeps stateString[nState] in bounds for the log lines below.
        if (nState < 0 || nState > AppStates.ST_ONHOOK_DIALLING) {
            if (SoftPhoneApplication.bLog)
                Log.e("SM", "Bad state value " + nState);
            SoftPhoneApplication.getAppContext().DBG_LOG("SM:Bad state value " + nState);
            return false;
        }

        if (appIdx.size() != 0) {
            try {
                // An unknown appearance makes get() return null, so intValue() throws; the catch
                // leaves appIdxState at -1 and control falls through to registration.
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {
            }

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                // A record already in nState skips this block and is reported as a resend.
                if (local != null && local.state != nState) {
                    int nOriginalState = local.state; // save for logging

                    local.state = nState;
                    // Going idle clears the caller details and most flags, but bAlerted and
                    // bVerify are handled separately (bVerify on the next line).
                    if (nState == AppStates.ST_NULL_IDLE) {
                        local.sNumber = "";
                        local.sName = "";
                        local.sPhotoURI = "";
                        local.sPhotoThumbURI = "";

                        local.bDisplay = false;
                        local.bQueued = false;
                        local.bConfer = false;
                        local.bTransferred = false;
                    }
                    // Any actual change cancels a pending verify mark, so CheckVerify will not
                    // report this appearance until SetVerify marks it again.
                    local.bVerify = false;
                    appMap.put(appIdxState, local);

                    // Only the dialling-to-connected transition adds the last dialled digits to
                    // the log, e.g. " [1234]".
                    if (nOriginalState == ST_INITIATED_DIALLING && nState == ST_CONNECTED)
                        sDialled = " [" + SoftphoneDialog.sLastDialled + "]";

                    if (SoftPhoneApplication.bLog3 || SoftPhoneApplication.bLog) {
                        Log.e("SM", "State Change app " + nAppearance +
                                " from " + stateString[nOriginalState] +
                                " to " + stateString[nState] + sDialled);
                    }
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:State Change app " + nAppearance +
                            " from " + stateString[nOriginalState] +
                            " to " + stateString[nState] + sDialled);
                    return true;
                } // if local != null

                // Reached for a repeated state or a missing record; both return false, so callers
                // can use the result to skip duplicate handling.
                if (SoftPhoneApplication.bLog3) {
                    Log.e("SM", "RESEND of State " + nAppearance + " " + stateString[nState]);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:RESEND of State " + nAppearance + " " + stateString[nState]);
                }
                return false;
            } // if appIdxState != -1
        } // if appIdx.size

        // New appearance
        AppStates local;

        // The index is one past the current count, e.g. appearance 7 registered first gets index
        // 1, then appearance 3 gets index 2.
        appIdxState = appIdx.size() + 1;
        appIdx.put(nAppearance, appIdxState);

        // The new record starts in nState even when that is ST_NULL_IDLE, with empty strings and
        // all flags false.
        local = new AppStates();
        local.appearance = nAppearance;
        local.state = nState;
        local.sNumber = new String("");
        local.sName = new String("");
        local.sPhotoURI = new String("");
        local.sPhotoThumbURI = new String("");

        local.bDisplay = false;
        local.bQueued = false;
        local.bAlerted = false;
        local.bConfer = false;
        local.bTransferred = false;
        local.bVerify = false;

        appMap.put(appIdxState, local);

        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "New App " + nAppearance + " at idx " + appIdxState);
            SoftPhoneApplication.getAppContext().DBG_LOG("SM:New App " + nAppearance + " at idx " + appIdxState);
        }

        return true;
    }

    /**
     * Unknown appearances, an empty registry and an index without a record all report
     * ST_NULL_IDLE, so callers cannot tell "idle" from "never seen".
     */
    public int GetState(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() == 0)
            return AppStates.ST_NULL_IDLE;
        else {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {
            }

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null)
                    return local.state;
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error GetState null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error GetState null appstate " + nAppearance);
                }
            }
        }
        return AppStates.ST_NULL_IDLE;
    }

    /**
     * Forces every appearance except nAppearance into nState. Unlike SetState, it does not clear
     * names, photos or flags, and it logs nothing on the debug log unless bLog3 is set.
     */
    public void SetAllStates(int nAppearance, int nState)
    {
        int i;

        if (appMap.size() != 0) {
            // Walks indices 1..size() in registration order, which relies on indices being
            // contiguous from 1.
            for (i = 1; i <= appMap.size(); i++) {
                AppStates local = appMap.get(i);

                if (local != null) {
                    if (local.appearance != nAppearance) {
                        local.state = nState;
                        appMap.put(i, local);
                        if (SoftPhoneApplication.bLog3) {
                            Log.e("SM", "SetAllStates app " + local.appearance +
                                    " state " + stateString[local.state]);
                            SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetAllStates app " + local.appearance +
                                    " state " + stateString[local.state]);
                        }
                    } // if app != nAppearance
                } // if local != null
            } // for int i
        } // if appMap isnt empty
    }

    /**
     * True when every appearance other than nAppearance is in nState; with appearances 1 idle and
     * 2 connected, GetAllStates(2, ST_NULL_IDLE) is true.
     */
    public boolean GetAllStates(int nAppearance, int nState)
    {
        int i;

        // No appearances counts as "all idle", so only a query for ST_NULL_IDLE succeeds on an
        // empty registry.
        if (appMap.size() == 0)
        {
            if (nState == AppStates.ST_NULL_IDLE)
                return true;
            else
                return false;
        }

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.appearance != nAppearance) {
                    if (local.state != nState)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * True when at least one appearance other than nAppearance is in nState with bQueued equal to
     * the argument; the empty registry again counts as idle.
     */
    public boolean GetAnyStates(int nAppearance, int nState, boolean bQueued)
    {
        int i;

        if (appMap.size() == 0)
        {
            if (nState == AppStates.ST_NULL_IDLE)
                return true;
            else
                return false;
        }

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.appearance != nAppearance) {
                    if (local.state == nState) {
                        if (local.bQueued == bQueued)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Like GetAnyStates but returns the matching appearance number, taking the earliest registered
     * one, or -1 when none matches.
     */
    public int GetAppInState(int nApp, int nState, boolean bQueued)
    {
        int i;

        if (appMap.size() == 0)
        {
            return -1;
        }

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.appearance != nApp) {
                    if (local.state == nState) {
                        if (local.bQueued == bQueued)
                            return local.appearance;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Updates only an appearance already registered by SetState; an unknown number is dropped
     * without a log line.
     */
    public void SetNameAndNumber(int nAppearance, String szNumber, String szName)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.sName = szName;
                    local.sNumber = szNumber;
                    appMap.put(appIdxState, local);

                    if (SoftPhoneApplication.bLog3) {
                        Log.e("SM", "SetNameAndNumber app " + nAppearance +
                                " sName " + local.sName + " sNum " + local.sNumber);
                        SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetNameAndNumber app " + nAppearance +
                                " sName " + local.sName + " sNum " + local.sNumber);
                    }
                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error SetNameAndNumber null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetNameAndNumber null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * Returns null for unknown appearances and for short names.
     */
    public String GetName(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    // Only names longer than two characters count, e.g. "Al" gives null and "Ann"
                    // is returned.
                    if (local.sName != null && local.sName.length() > 2)
                        return local.sName;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return null;
    }

    /**
     * Returns the stored number if non-empty, otherwise null.
     */
    public String GetNumber(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    if (local.sNumber != null && local.sNumber.length() > 0)
                        return local.sNumber;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return null;
    }

    /**
     * Returns the first appearance in registration order that is in nState, with no exclusion or
     * queued filter; -1 if none.
     */
    public int GetAppearance(int nState)
    {
        int i;

        if (appMap.size() == 0) {
            return -1;
        }

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.state == nState) {
                    return local.appearance;
                }
            }
        }
        return -1;
    }

    /**
     * Records the display flag for a known appearance; unknown numbers are ignored after the log
     * line.
     */
    public void SetDisplayUpdate(int nAppearance, boolean bFlag)
    {
        int appIdxState = -1;

        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetDisplay app " + nAppearance + " flag " + bFlag);
        }
        // This debug log line is written on every call, whatever the log flags.
        SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetDisplay app " + nAppearance + " flag " + bFlag);

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.bDisplay = bFlag;
                    appMap.put(appIdxState, local);
                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error SetDisplayUpdate null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetDisplayUpdate null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * False for unknown appearances as well as for a cleared flag.
     */
    public boolean GetDisplayUpdate(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    return local.bDisplay;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return false;
    }

    /**
     * The queued flag changes how GetCount and the queued-aware scans treat this appearance.
     */
    public void SetQueued(int nAppearance, boolean bFlag)
    {
        int appIdxState = -1;

        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetQueued app " + nAppearance + " flag " + bFlag);
            SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetQueued app " + nAppearance + " flag " + bFlag);
        }

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.bQueued = bFlag;
                    appMap.put(appIdxState, local);
                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error SetQueued null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetQueued null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * False for unknown appearances as well as for a cleared flag.
     */
    public boolean GetQueued(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    return local.bQueued;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return false;
    }

    /**
     * Logs only once the appearance is known to be registered, unlike the other setters, which log
     * before the lookup.
     */
    public void SetAlerted(int nAppearance, boolean bFlag)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                if (SoftPhoneApplication.bLog3) {
                    Log.e("SM", "SetAlerted app " + nAppearance + " flag " + bFlag);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetAlerted app " + nAppearance + " flag " + bFlag);
                }
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.bAlerted = bFlag;
                    appMap.put(appIdxState, local);
                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error SetAlerted null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetAlerted null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * Returns an appearance number whose bAlerted is set, or -1.
     */
    public int GetAlerted(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            // -1 asks for any alerted appearance, earliest registered first; any other value
            // checks just that appearance and returns it if alerted.
            if (nAppearance == -1) {
                int i;

                if (appMap.size() == 0)
                    return -1;

                for (i = 1; i <= appMap.size(); i++) {
                    AppStates local = appMap.get(i);

                    if (local != null) {
                        if (local.bAlerted) {
                            return local.appearance;
                        }
                    }
                }
            } else {
                try {
                    appIdxState = appIdx.get(nAppearance).intValue();
                } catch (NullPointerException e) {
                }

                if (appIdxState != -1) {
                    AppStates local = appMap.get(appIdxState);

                    if (local != null) {
                        if (local.bAlerted)
                            return local.appearance;
                    } // if local != null
                } // if appIdxState != -1
            } // if nAppearance != -1
        } // if appIdx.size
        return -1;
    }

    /**
     * Counts appearances that are neither idle nor queued, e.g. one connected, one on hold and one
     * queued gives 2.
     */
    public int GetCount()
    {
        int i;
        int numActive = 0;

        if (appMap.size() == 0)
            return 0;

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.state != AppStates.ST_NULL_IDLE && !local.bQueued) {
                    numActive += 1;
                }
            }
        }
        return numActive;
    }

    /**
     * Sets the conference flag for a known appearance; unknown numbers are ignored.
     */
    public void SetConfer(int nAppearance, boolean bFlag)
    {
        int appIdxState = -1;

        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetConfer app " + nAppearance + " flag " + bFlag);
            SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetConfer app " + nAppearance + " flag " + bFlag);
        }

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.bConfer = bFlag;
                    appMap.put(appIdxState, local);
                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog) Log.e("SM", "Error SetConfer null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetConfer null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * False for unknown appearances as well as for a cleared flag.
     */
    public boolean GetConfer(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    return local.bConfer;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return false;
    }

    /**
     * Stores the photo URI for a known appearance, including null or empty values, which
     * GetPhotoURI then reports as null.
     */
    public void SetPhoto(int nAppearance, String szPhotoURI)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.sPhotoURI = szPhotoURI;
                    appMap.put(appIdxState, local);
                    if (SoftPhoneApplication.bLog3) {
                        Log.e("SM", "SetPhoto app " + nAppearance + " URI " + szPhotoURI);
                        SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetPhoto app " + nAppearance + " URI " + szPhotoURI);
                    }

                } // if local != null
                else {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SM", "Error SetPhoto null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetPhoto null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * Returns the URI only when it is longer than one character, otherwise null.
     */
    public String GetPhotoURI(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    if (local.sPhotoURI != null && local.sPhotoURI.length() > 1)
                        return local.sPhotoURI;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return null;
    }

    /**
     * Same pattern as SetPhoto for the thumbnail URI, but the error line for a missing record is
     * written whatever bLog is.
     */
    public void SetPhotoThumb(int nAppearance, String szPhotoThumbURI)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.sPhotoThumbURI = szPhotoThumbURI;
                    appMap.put(appIdxState, local);
                    if (SoftPhoneApplication.bLog3) {
                        Log.e("SM", "SetPhotoThumb app " + nAppearance + " URI " + szPhotoThumbURI);
                        SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetPhotoThumb app " + nAppearance + " URI " + szPhotoThumbURI);
                    }
                } // if local != null
                else {
                    Log.e("SM", "Error SetPhotoThumb null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetPhotoThumb null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * Same length rule as GetPhotoURI: at least two characters, otherwise null.
     */
    public String GetPhotoThumbURI(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    if (local.sPhotoThumbURI != null && local.sPhotoThumbURI.length() > 1)
                        return local.sPhotoThumbURI;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return null;
    }

    /**
     * Sets the transferred flag for a known appearance; SetState clears it when the appearance
     * goes idle.
     */
    public void SetTransferred(int nAppearance, boolean bFlag)
    {
        int appIdxState = -1;

        if (SoftPhoneApplication.bLog3) {
            Log.e("SM", "SetTransferred app " + nAppearance + " flag " + bFlag);
            SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetTransferred app " + nAppearance + " flag " + bFlag);
        }

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    local.bTransferred = bFlag;
                    appMap.put(appIdxState, local);
                } // if local != null
                else {
                    Log.e("SM", "Error SetTransferred null appstate " + nAppearance);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error SetTransferred null appstate " + nAppearance);
                }
            } // if appIdxState != -1
        } // if appIdx.size
    }

    /**
     * False for unknown appearances as well as for a cleared flag.
     */
    public boolean GetTransferred(int nAppearance)
    {
        int appIdxState = -1;

        if (appIdx.size() != 0) {
            try {
                appIdxState = appIdx.get(nAppearance).intValue();
            } catch (NullPointerException e) {}

            if (appIdxState != -1) {
                AppStates local = appMap.get(appIdxState);

                if (local != null) {
                    return local.bTransferred;
                } // if local != null
            } // if appIdxState != -1
        } // if appIdx.size
        return false;
    }


    /**
     * Dumps each appearance and its state name to both logs; the bFlag argument is not read.
     */
    public void PrintStates(boolean bFlag)
    {
        int i;

        // Nothing is printed unless one of the two log switches is on.
        if (!SoftPhoneApplication.bLog && !SoftPhoneApplication.bLog3)
            return;

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // "%c" formats the current local date and time in the locale's default style for the
        // header line.
        String sNow = now.format("%c");

        Log.e("SM", "\nApp - States (" + sNow + ")\n");
        SoftPhoneApplication.getAppContext().DBG_LOG("App - States" + "(" + sNow + ")");


        if (appMap.size() == 0)
            return;

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                // Records for the blank appearance number are skipped in the dump.
                if (local.appearance != SoftphoneDialog.appearance_BLANK)
                {
                    Log.e("SM", local.appearance + " - " + stateString[local.state]);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:" + local.appearance + " - " + stateString[local.state]);
                }
            }
            else {
                    Log.e("SM", "Error - null appstate " + i);
                    SoftPhoneApplication.getAppContext().DBG_LOG("SM:Error - null appstate " + i);
            }
        }
    }

    /**
     * Marks every non-idle appearance for verification; CheckVerify later hands them out one at a
     * time.
     */
    public void SetVerify()
    {
        int i;

        if (appIdx.size() == 0)
            return;

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            if (local != null) {
                if (local.state != AppStates.ST_NULL_IDLE) {
                    if (SoftPhoneApplication.bLog3)
                    {
                        Log.e("SM", "SetVerify " + local.appearance + " - " + stateString[local.state]);
                        SoftPhoneApplication.getAppContext().DBG_LOG("SM:SetVerify " + local.appearance + " - " + stateString[local.state]);
                    }
                    local.bVerify = true;
                }
            }
        }
    }

    /**
     * Returns and unmarks the earliest registered non-idle appearance still marked, or -1.
     * Repeated calls drain the marks: with a connected appearance at index 1 and a held one at
     * index 2, calls return the first, then the second, then -1.
     */
    public int CheckVerify()
    {
        int i;

        if (appIdx.size() == 0)
            return -1;

        for (i = 1; i <= appMap.size(); i++) {
            AppStates local = appMap.get(i);

            // An appearance that went idle after SetVerify is skipped here, and its mark was
            // already cleared by SetState.
            if (local != null && local.state != AppStates.ST_NULL_IDLE && local.bVerify) {
                local.bVerify = false;
                return local.appearance;
            }
        }

        return -1;
    }


    // State values, matching the indices of stateString
    static final int ST_NULL_IDLE = 0;
    static final int ST_NULL_BOOKED = 1;
    static final int ST_INITIATED_DIALTONE = 2;
    static final int ST_INITIATED_DIALLING = 3;
    static final int ST_QUEUED = 4;
    static final int ST_CONNECTED = 5;
    static final int ST_ALERTING_OFFERED = 6;
    static final int ST_ALERTING_RINGING = 7;
    static final int ST_ALERTING_ENTERING_DISTRIBUTION = 8;
    static final int ST_FAIL_BUSY = 9;
    static final int ST_FAIL_SPECIAL_INFO = 10;
    static final int ST_HOLD = 11;
    static final int ST_MENU = 12;
    /**
     * Highest valid code; SetState rejects anything above it, so a new state needs this bound and
     * stateString extended together.
     */
    static final int ST_ONHOOK_DIALLING = 13;
}
