/*
 * Holds, in static fields, the state of the one chat conversation being edited: its id, member
 * devices and names, admins, adhoc value, name, description and number. The id uses two sentinels:
 * emptyId (-2) means nothing is being edited, and newId (-1) means a conversation is being created
 * that has no id yet. Any other value is an existing conversation. ResetCurrentConvId returns
 * every field to its start value, so an edit should begin with it or values from the previous edit
 * remain. The name, description and number setters rewrite some characters before storing.
 */
package Helper;

import android.util.Log;

import com.elronix.softphonelib.SoftPhoneApplication;

public class ChatEdit
{
    /**
     * Sentinel for "not editing"; both IsEditingCurrentConvId and IsCurrentConvIdSet return false
     * for it.
     */
    static final int emptyId = -2;
    /**
     * Sentinel for a conversation being created: IsEditingCurrentConvId is true but
     * IsCurrentConvIdSet is false.
     */
    static final int newId = -1;
    /**
     * Every field is static, so all callers share one edit state, and nothing here synchronises
     * access to it.
     */
    private static int iConvId = emptyId;
    private static String sConvDevs = "";
    private static String sConvNames = "";
    private static String sConvAdhoc = "";
    private static String sConvChatName = "";
    private static boolean bConvDetailsSet = false;
    private static String sConvAdmins = "";
    private static String sChatDescription = "";
    private static String sChatNumber = "";

    public static void ResetCurrentConvId()
    {
        // Logs only when an edit was actually in progress and the bLog8 switch is on.
        if (SoftPhoneApplication.bLog8)
            if (iConvId != emptyId)
                Log.e("ChatEdit", "ResetCurrentConvId " + iConvId);
        // Clearing every field, not just the id, stops devs, names or admins from the previous
        // edit leaking into the next one.
        iConvId = emptyId;
        sConvDevs = "";
        sConvNames = "";
        sConvAdhoc = "";
        sConvChatName = "";
        bConvDetailsSet = false;
        sConvAdmins = "";
        sChatDescription = "";
        sChatNumber = "";
    }

    public static void SetCurrentConvId(int _iConvId)
    {
        iConvId = _iConvId;
    }

    public static void SetNewCurrentConvId()
    {
        iConvId = newId;
    }

    /**
     * True both for a new conversation (-1) and for an existing one.
     */
    public static boolean IsEditingCurrentConvId()
    {
        return iConvId != emptyId;
    }

    /**
     * True only for a real conversation id, meaning any value other than -1 or -2.
     */
    public static boolean IsCurrentConvIdSet()
    {
        return iConvId != newId && iConvId != emptyId;
    }

    public static int GetCurrentConvId()
    {
        return iConvId;
    }

    public static String GetChatDescription()
    {
        return sChatDescription;
    }

	public static void SetChatDescription(String _sDescription)
    {
		// Double quotes become single quotes, % is doubled, backslash becomes "]" and slash
		// becomes "[". For example, a/b"50% is stored as a[b'50%%. A null argument throws
		// NullPointerException.
		_sDescription = _sDescription.replace("\"", "'");
		_sDescription = _sDescription.replace("%", "%%");
    	_sDescription = _sDescription.replace("\\", "]");
		_sDescription = _sDescription.replace("/", "[");
        sChatDescription = _sDescription;
    }
    
    public static void SetCurrentDevs(String _sDevs)
    {
        sConvDevs = _sDevs;
    }

    public static void AddCurrentDevs(String _sDev)
    {
        // Appends with no separator, so the caller must supply any delimiter between devices.
        sConvDevs += _sDev;
    }


    public static String GetCurrentDevs()
    {
        return sConvDevs;
    }

    public static void SetCurrentNames(String _sNames)
    {
        sConvNames = _sNames;
    }

    public static void AddCurrentNames(String _sName)
    {
        sConvNames += _sName;
    }

    public static String GetCurrentNames()
    {
        return sConvNames;
    }

    public static void SetCurrentAdhoc(String _sAdhoc)
    {
        sConvAdhoc = _sAdhoc;
    }

    public static String GetCurrentAdhoc()
    {
        return sConvAdhoc;
    }

    public static void SetCurrentChatName(String _sChatName)
    {
    	sConvChatName = _sChatName;
    	// The stored value gets the same character rewrite as SetChatDescription.
    	sConvChatName = sConvChatName.replace("\"", "'");
    	sConvChatName = sConvChatName.replace("%", "%%");
    	sConvChatName = sConvChatName.replace("\\", "]");
    	sConvChatName = sConvChatName.replace("/", "[");
    }

    public static String GetCurrentChatName()
    {
        return sConvChatName;
    }

    public static void SetCurrentChatDetails(boolean _bSet)
    {
        bConvDetailsSet = _bSet;
    }

    public static boolean GetCurrentChatDetails()
    {
        return bConvDetailsSet;
    }

    public static String GetChatNumber()
    {
        return sChatNumber;
    }

	public static void SetChatNumber(String _sNumber)
    {
		// The stored value gets the same character rewrite as SetChatDescription.
		_sNumber = _sNumber.replace("\"", "'");
		_sNumber = _sNumber.replace("%", "%%");
    	_sNumber = _sNumber.replace("\\", "]");
		_sNumber = _sNumber.replace("/", "[");
        sChatNumber = _sNumber;
    }
	
    public static void SetCurrentAdmins(String _sAdmins)
    {
        sConvAdmins = _sAdmins;
    }

    public static void AddCurrentAdmins(String _sAdmin)
    {
        // Appends with no separator, as AddCurrentDevs does.
        sConvAdmins += _sAdmin;
    }

    public static String GetCurrentAdmins()
    {
        return sConvAdmins;
    }

    public static void printString()
    {
        // Dumps every field only when the general bLog switch is on; ResetCurrentConvId checks
        // bLog8 instead.
        if (SoftPhoneApplication.bLog == true)
        {
            Log.e("ChatEdit", "iCurrentConvId " + iConvId);
            Log.e("ChatEdit", "sCurrentDevs " + sConvDevs);
            Log.e("ChatEdit", "sCurrentNames " + sConvNames);
            Log.e("ChatEdit", "sCurrentAdmins " + sConvAdmins);
            Log.e("ChatEdit", "sCurrentAdhoc " + sConvAdhoc);
            Log.e("ChatEdit", "sCurrentChatName " + sConvChatName);
            Log.e("ChatEdit", "sChatDescription " + sChatDescription);
            Log.e("ChatEdit", "sChatNumber " + sChatNumber);
            Log.e("ChatEdit", "bConvDetailsSet " + bConvDetailsSet);
        }
    }

}
