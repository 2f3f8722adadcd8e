/*
 * Builds JSON request strings for a device-management protocol and maps their request IDs back to
 * names. Each wsStr_ method wraps a numeric jsonCommand and its jsonParams in the envelope
 * {"ajaxData":{"jsonCommand":N,"jsonParams":{...}},"ajaxReqID":ID} and returns the string, with ID
 * one of the constants below. The methods read shared static state in SoftPhoneApplication and
 * SoftphoneDialog, such as the own device index, the group-mode selection and the chat and
 * voicemail load counters. Some of them also write that state as they build, like grpIdxCount,
 * bClearMissedCalls, bFWD, iExceptionCount and the chat tick flags, so calling a builder is not
 * free of effects. None of the methods here sends anything; getAjaxidStr turns an ID back into a
 * name for logging.
 */
package Helper;

import android.util.Log;

import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;

import dialog.SoftphoneDialog;

import java.util.Vector;

/**
 * Request ID constants fall in blocks by hundreds, from 1000 to 1500. Each builder writes its own
 * constant as the ajaxReqID. Some constants, such as SENDCHAT_AJAXID or the CHECKMISSED0a to
 * CHECKMISSED2 group, have no builder in this class but are still named by getAjaxidStr.
 */
public class 	WebSock {

	/**
	 * Every value must stay distinct, because getAjaxidStr uses them all as case labels, and a
	 * duplicate constant label is a compile error in Java.
	 */
	public static final int  GETVERSION_AJAXID     		= 1001;
	public static final int  GETGROUP_AJAXID     		= 1000;
	public static final int  GETGROUPVMS_AJAXID     	= 1002;
	public static final int  GETSYSTEMDETAILS_AJAXID    = 1003;
	public static final int  GETGROUPDETAILS_AJAXID  	= 1004;

	public static final int  CLEARMISSED_AJAXID 		= 1100;
	public static final int  CHECKMISSED_AJAXID 		= 1101;
	public static final int  CHECKMISSED0a_AJAXID 		= 1102;
	public static final int  CHECKMISSED0b_AJAXID 		= 1103;
	public static final int  CHECKMISSED1_AJAXID 		= 1104;
	public static final int  CHECKMISSED2_AJAXID 		= 1105;
	public static final int  GETDELETE_AJAXID     		= 1106;

	public static final int  SETDIV_AJAXID 				= 1200;
	public static final int  SETDNA_AJAXID 				= 1201;
	public static final int  SETDOB_AJAXID 				= 1202;


	public static final int  SETDNATIME_AJAXID 			= 1203;
	public static final int  SETCLI_AJAXID 				= 1204;
	public static final int  GETCLI_AJAXID 				= 1205;


	public static final int  GETDNATIME_AJAXID 			= 1206;
	public static final int  GETDIV_AJAXID 				= 1207;
	public static final int  GETDNA_AJAXID 				= 1208;
	public static final int  GETDOB_AJAXID 				= 1209;

	public static final int  SETDND_AJAXID 				= 1210;
	public static final int  GETDND_NS_AJAXID 			= 1211;
	public static final int  GETNS_AJAXID				= 1212;

	public static final int  SETNS_AJAXID 				= 1213;


	public static final int  GETDIALCODES_AJAXID 		= 1300;
	public static final int  GETINTERNALADDRESS_AJAXID 	= 1301;
	public static final int  GETINTERNALVERIFY_AJAXID 	= 1302;
	public static final int  GETIMPLICITDIAL_AJAXID		= 1303;
	public static final int  GETCOMMONCONTACTS_AJAXID 	= 1304;
	public static final int  GETPERSONALCONTACTS_AJAXID = 1305;
	public static final int  GETLEGACYINTERNALVERIFY_AJAXID= 1306;
	public static final int  GETSYSTEM_TZ_AJAXID		= 1307;
	public static final int  GET_MSN_AJAXID				= 1308;

	public static final int  GETCHAT_AJAXID 			= 1400;
	public static final int  SENDCHAT_AJAXID 			= 1401;
	public static final int	 STARTCHAT_AJAXID			= 1402;
	public static final int  STOPCHAT_AJAXID			= 1403;
	public static final int  GETCHATCOUNT_AJAXID 		= 1404;
	public static final int  GETCHATMEMBERS_AJAXID 		= 1405;
	public static final int  CREATECHAT_AJAXID 			= 1406;
	public static final int  DELCHAT_AJAXID 			= 1407;
	public static final int  READCHAT_AJAXID 			= 1408;
	public static final int  UPDATECHAT_AJAXID 			= 1409;


	public static final int  GETVM_AJAXID 				= 1500;
	public static final int  GETTS_AJAXID 				= 1501;
	public static final int  UPDATEVM_AJAXID 			= 1502;
	public static final int  DELETEVM_AJAXID 			= 1503;

	private static Vector<Integer> vQueue;

	/**
	 * Within this class the counter is only ever reset to zero, by the GETGROUP, GETSYSTEMDETAILS
	 * and GETGROUPDETAILS builders.
	 */
	public static int iExceptionCount = 0;

	public static double phoneConnected;
	public static double userLedTimestamp;
	public static double callListsTimestamp;
	public static double diversionArrays;
	public static double userDndSetting;
	public static double speed_dial_contacts;
	public static double monitorPortalTimestamp;

	/**
	 * Tag passed to Log.e by every builder that logs to logcat.
	 */
	private static final String WS = "WEBS";

	/**
	 * Uses the fixed device value 65535 rather than the own device index, so no application state
	 * is read to build it.
	 */
	public static String wsStr_GETVERSION_AJAXID() {
	    String sReq = "{\"ajaxData\":{\"jsonCommand\":84,\"jsonParams\":{\"device\":65535";
	    sReq += "}},\"ajaxReqID\":";
	    sReq += String.valueOf(WebSock.GETVERSION_AJAXID);
	    sReq += "}";
		// Logging pattern shared by most builders: the logcat line appears only when bLog or bLog4
		// is set, while DBG_LOG on the application context is called every time.
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETVERSION_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETVERSION_AJAXID");

   		return sReq;
	}

	/**
	 * spgidx is appended through string concatenation, so its text form becomes the bare JSON
	 * value of device, with no quotes around it.
	 */
	public static String wsStr_GETGROUP_AJAXID() {
	    	String sReq = "{\"ajaxData\":{\"jsonCommand\":18,\"jsonParams\":{\"device\":";
			sReq += SoftPhoneApplication.spgidx;
			sReq += "}},\"ajaxReqID\":";
			sReq += String.valueOf(WebSock.GETGROUP_AJAXID);
			sReq += "}";

        // Building this request clears the shared exception counter, which starts a fresh count
        // for whatever reads it.
        iExceptionCount = 0;
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETGROUP_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETGROUP_AJAXID");

   		return sReq;
	}
	/**
	 * Sends the registration name returned by getRegName as sessionName. It is placed between
	 * quotes exactly as returned, with no escaping of its characters.
	 */
	public static String wsStr_GETSYSTEMDETAILS_AJAXID() {

			String sReq = "{\"ajaxData\":{\"jsonCommand\":129,\"jsonParams\":{\"sessionName\":";
			sReq += "\"" + SoftPhoneApplication.getAppContext().getRegName() + "\"";
			sReq += "}},\"ajaxReqID\":";
			sReq += String.valueOf(WebSock.GETSYSTEMDETAILS_AJAXID);
			sReq += "}";

			iExceptionCount = 0;
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETSYSTEMDETAILS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETSYSTEMDETAILS_AJAXID");

   		return sReq;
	}

	/**
	 * The device index is the sum grpIdxCount + firstGroup. For example, with firstGroup 5, a
	 * grpIdxCount of 0 sends device 5 and a grpIdxCount of 2 sends device 7. After
	 * wsStr_GETGROUPVMS_AJAXID has set grpIdxCount to -1, the sum is firstGroup - 1.
	 */
	public static String wsStr_GETGROUPDETAILS_AJAXID() {
		String sReq = "{\"ajaxData\":{\"jsonCommand\":36,\"jsonParams\":{\"device\":";

		sReq += String.valueOf (SoftphoneDialog.grpIdxCount + SoftphoneDialog.firstGroup);

		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETGROUPDETAILS_AJAXID);
		sReq += "}";

		iExceptionCount = 0;
		// Both log calls fire only for grpIdxCount 0, unless bLog2 is set. Repeated calls with
		// rising grpIdxCount therefore log just the first group.
		if ((SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4)
			&& ((SoftphoneDialog.grpIdxCount == 0) || SoftPhoneApplication.bLog2))
				Log.e(WS,"+iReq GETGROUPDETAILS_AJAXID " + SoftphoneDialog.grpIdxCount);

		if ((SoftphoneDialog.grpIdxCount == 0) || SoftPhoneApplication.bLog2)
				SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETGROUPDETAILS_AJAXID " + SoftphoneDialog.grpIdxCount);

		return sReq;
	}

		/**
		 * Clears missed calls for the own device.
		 */
		public static String wsStr_CLEARMISSED_AJAXID() {
			String sReq = "{\"ajaxData\":{\"jsonCommand\":101,\"jsonParams\":{\"device\":";
			sReq += SoftPhoneApplication.spgidx;
			sReq += "}},\"ajaxReqID\":";
			sReq += String.valueOf(WebSock.CLEARMISSED_AJAXID);
			sReq += "}";
			// The flag is cleared as soon as the string is built, before it is sent. A request
			// that later fails still leaves bClearMissedCalls false.
			SoftphoneDialog.bClearMissedCalls = false;

			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq CLEARMISSED_AJAXID");
			SoftPhoneApplication.getAppContext().DBG_LOG("+iReq CLEARMISSED_AJAXID");

	   		return sReq;
		}

		/**
		 * jsonCommand 0 with the own device. wsStr_GETTS_AJAXID builds the same envelope and
		 * parameters, and only the ajaxReqID tells the two apart.
		 */
		public static String wsStr_CHECKMISSED_AJAXID() {
		String sReq = "{\"ajaxData\":{\"jsonCommand\":0,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.CHECKMISSED_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq CHECKMISSED_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq CHECKMISSED_AJAXID");

   		return sReq;
	}

	/**
	 * Like the version request, this uses the fixed device 65535 and reads no application state.
	 */
	public static String wsStr_GETINTERNALADDRESS_AJAXID() {
	    	String sReq = "{\"ajaxData\":{\"jsonCommand\":3,\"jsonParams\":{\"device\":65535";
			sReq += "}},\"ajaxReqID\":";
			sReq += String.valueOf(WebSock.GETINTERNALADDRESS_AJAXID);
			sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETINTERNALADDRESS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETINTERNALADDRESS_AJAXID");

   		return sReq;
	}


	/**
	 * Same fixed-device form as the internal address request, with jsonCommand 10.
	 */
	public static String wsStr_GETINTERNALVERIFY_AJAXID() {
	    	String sReq = "{\"ajaxData\":{\"jsonCommand\":10,\"jsonParams\":{\"device\":65535";
			sReq += "}},\"ajaxReqID\":";
			sReq += String.valueOf(WebSock.GETINTERNALVERIFY_AJAXID);
			sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETINTERNALVERIFY_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETINTERNALVERIFY_AJAXID");

   		return sReq;
	}

	/**
	 * The common and personal contact requests both use jsonCommand 75. Here contactType is the
	 * fixed 65533, while the personal variant uses the own device index instead.
	 */
	public static String wsStr_GETCOMMONCONTACTS_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":75,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += ",\"contactType\":65533}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETCOMMONCONTACTS_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETCOMMONCONTACTS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETCOMMONCONTACTS_AJAXID");

		return sReq;
	}

	/**
	 * spgidx is written twice, as device and as contactType. For spgidx 12 the parameters are
	 * {"device":12,"contactType":12}.
	 */
	public static String wsStr_GETPERSONALCONTACTS_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":75,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += ",\"contactType\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETPERSONALCONTACTS_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETPERSONALCONTACTS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETPERSONALCONTACTS_AJAXID");

   		return sReq;
	}

	/**
	 * Same shape as the group request, with jsonCommand 76 and the own device index.
	 */
	public static String wsStr_GETLEGACYINTERNALVERIFY_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":76,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETLEGACYINTERNALVERIFY_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETLEGACYINTERNALVERIFY_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETLEGACYINTERNALVERIFY_AJAXID");

		return sReq;
	}

	/**
	 * jsonCommand 113 takes a quoted setting name instead of a device. This builder and the
	 * time-zone builder differ only in that name and in the request ID.
	 */
	public static String wsStr_GETIMPLICITDIAL_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":113,\"jsonParams\":{\"setting\":";
		sReq += "\"SYS_SID_ImplicitExternalDialling\"";
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETIMPLICITDIAL_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETIMPLICITDIAL_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETIMPLICITDIAL_AJAXID");

   		return sReq;
	}

	/**
	 * Same jsonCommand 113 form as the implicit-dial request, here asking for the time-zone adjust
	 * setting.
	 */
	public static String wsStr_GETSYSTEM_TZ_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":113,\"jsonParams\":{\"setting\":";
		sReq += "\"SYS_SID_Timezone_Adjust\"";
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETSYSTEM_TZ_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETSYSTEM_TZ_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETSYSTEM_TZ_AJAXID");

		return sReq;
	}

	/**
	 * Own-device request with jsonCommand 132 and no other parameters.
	 */
	public static String wsStr_GET_MSN_AJAXID() {
    	String sReq = "{\"ajaxData\":{\"jsonCommand\":132,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GET_MSN_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GET_MSN_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GET_MSN_AJAXID");

   		return sReq;
	}


	/**
	 * Reads group voicemail state for the own device only, and resets the group detail counter as
	 * a side effect.
	 */
	public static String wsStr_GETGROUPVMS_AJAXID() {
		// grpIdxCount is set to -1 before anything else, so both log lines below print -1. Any
		// wsStr_GETGROUPDETAILS_AJAXID built before the counter changes again addresses firstGroup
		// - 1.
		SoftphoneDialog.grpIdxCount = -1;

		// default group only
		String sReq = "{\"ajaxData\":{\"jsonCommand\":9,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETGROUPVMS_AJAXID);
		sReq += "}";
		if ((SoftPhoneApplication.bLog) || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETGROUPVMS_AJAXID " + SoftphoneDialog.grpIdxCount);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iGETGROUPVMS_AJAXID " + SoftphoneDialog.grpIdxCount);

   		return sReq;
	}

	/**
	 * jsonCommand 15 writes one feature value for the own device. The CLI, DND and NS setters
	 * share this form and differ only in featureID and in the source of the value.
	 */
	public static String wsStr_SETCLI_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":15,\"jsonParams\":{\"device\":";
		paramss += SoftPhoneApplication.spgidx;
		paramss += ",\"featureID\":208,\"value\":";
		// The boolean from getCLI becomes the digit 1 or 0, never a JSON true or false.
		if (SoftPhoneApplication.getAppContext().getCLI())	paramss += "1";
		else						paramss += "0";
		paramss += "}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.SETCLI_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog  || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETCLI_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETCLI_AJAXID");

		return paramss;
	}

	/**
	 * Same jsonCommand 15 form with featureID 130, the feature that wsStr_GETDND_NS_AJAXID reads
	 * back.
	 */
	public static String wsStr_SETDND_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":15,\"jsonParams\":{\"device\":";
		paramss += SoftPhoneApplication.spgidx;
		paramss += ",\"featureID\":130,\"value\":";
		// getDND is turned into 1 or 0 the same way as the CLI flag.
		if (SoftPhoneApplication.getAppContext().getDND())	paramss += "1";
		else				paramss += "0";
		paramss += "}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.SETDND_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETDND_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETDND_AJAXID");

		return paramss;
	}

	/**
	 * jsonCommand 13 takes an array of feature IDs to read. Here it holds only 208, the same
	 * feature that wsStr_SETCLI_AJAXID writes.
	 */
	public static String wsStr_GETCLI_AJAXID() {
        	String message = "{\"ajaxData\":{\"jsonCommand\":13,\"jsonParams\":{\"device\":";
			message += SoftPhoneApplication.spgidx;
			// value = 208 - CLI Setting.
			message += ",\"values\":[208]";
			message += "}},\"ajaxReqID\":";
			message += String.valueOf(WebSock.GETCLI_AJAXID);
			message += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETCLI_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETCLI_AJAXID");

   		return message;
	}

	/**
	 * jsonCommand 14 reads two features in one request, so a single reply is expected to cover
	 * both DND and NS.
	 */
	public static String wsStr_GETDND_NS_AJAXID() {
        	String message = "{\"ajaxData\":{\"jsonCommand\":14,\"jsonParams\":{\"device\":";
			message += SoftPhoneApplication.spgidx;
			// NS = 220
			// DND = 130
			message += ",\"values\":[130,220]";
			message += "}},\"ajaxReqID\":";
			message += String.valueOf(WebSock.GETDND_NS_AJAXID);
			message += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDND_NS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDND_NS_AJAXID");

   		return message;
	}

	/**
	 * Unlike the DND/NS read, jsonCommand 23 takes no feature list, only the device.
	 */
	public static String wsStr_GETNS_AJAXID() {
        	String message = "{\"ajaxData\":{\"jsonCommand\":23,\"jsonParams\":{\"device\":";
			message += SoftPhoneApplication.spgidx;
			message += "}},\"ajaxReqID\":";
			message += String.valueOf(WebSock.GETNS_AJAXID);
			message += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETNS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETNS_AJAXID");

   		return message;
	}

	/**
	 * Writes feature 220, the NS feature, with the value taken from getNS.
	 */
	public static String wsStr_SETNS_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":15,\"jsonParams\":{\"device\":";
		paramss += SoftPhoneApplication.spgidx;
		paramss += ",\"featureID\":220,\"value\":";
		// getNS is appended without quotes, so its text form must already be a valid JSON value
		// such as a number.
		paramss += SoftPhoneApplication.getAppContext().getNS();
		paramss += "}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.SETNS_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETNS_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETNS_AJAXID");

		return paramss;
	}

	/**
	 * jsonCommand 44 writes one divert. typeOfDivert 0 is used here, while the DNA and DOB setters
	 * use 1 and 2 on the same command.
	 */
	public static String wsStr_SETDIV_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":44,\"jsonParams\":{\"device\":";

		// Device choice shared by every divert builder. When sGroupModeNumber is null the own
		// device spgidx is used, otherwise sGroupModeIdx, so group mode retargets the request
		// without any other change.
		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;

		// getDIVSetting must not return null, since equals is called on it. The value "0" is sent
		// as the literal DISABLE, and any other value is sent quoted as the divert string. For
		// example, "0" gives "setDiversionString":"DISABLE", and "1234" gives
		// "setDiversionString":"1234".
		if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")) {		// relic for String type
			paramss += ",\"typeOfDivert\":0,\"setDiversionString\":\"DISABLE\",\"delayTimer\":null}},\"ajaxReqID\":";
			// bFWD tracks only the own device's divert state. In group mode it is left untouched
			// whichever branch runs.
			if (SoftphoneDialog.sGroupModeNumber == null) SoftPhoneApplication.bFWD = false;
		}
		else 		{
			paramss += ",\"typeOfDivert\":0,\"setDiversionString\":\"";			// NOT DISABLE
			paramss += SoftPhoneApplication.getAppContext().getDIVSetting();
			paramss += "\",\"delayTimer\":null}},\"ajaxReqID\":";
			if (SoftphoneDialog.sGroupModeNumber == null) SoftPhoneApplication.bFWD = true;
		}

		paramss += String.valueOf(WebSock.SETDIV_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETDIV_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETDIV_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Same as the divert setter but with typeOfDivert 1. It has no bFWD update in either branch.
	 */
	public static String wsStr_SETDNA_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":44,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else 					paramss += SoftphoneDialog.sGroupModeIdx;

		// As with the divert setting, "0" maps to DISABLE, and getDNASetting must not be null.
		if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) 		// DISABLE
			paramss += ",\"typeOfDivert\":1,\"setDiversionString\":\"DISABLE\",\"delayTimer\":null}},\"ajaxReqID\":";
		else 		{		// NOT DISABLE
			paramss += ",\"typeOfDivert\":1,\"setDiversionString\":\"";
			paramss += SoftPhoneApplication.getAppContext().getDNASetting();
			paramss += "\",\"delayTimer\":null}},\"ajaxReqID\":";
		}

		paramss += String.valueOf(WebSock.SETDNA_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETDNA_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETDNA_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Third divert type, typeOfDivert 2, following the same DISABLE rule with getDOBSetting.
	 */
	public static String wsStr_SETDOB_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":44,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;

		if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) 		// DISABLE
			paramss += ",\"typeOfDivert\":2,\"setDiversionString\":\"DISABLE\",\"delayTimer\":null}},\"ajaxReqID\":";
		else 		{		// NOT DISABLE
			paramss += ",\"typeOfDivert\":2,\"setDiversionString\":\"";
			paramss += SoftPhoneApplication.getAppContext().getDOBSetting();
			paramss += "\",\"delayTimer\":null}},\"ajaxReqID\":";
		}
		paramss += String.valueOf(WebSock.SETDOB_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETDOB_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETDOB_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Sets only the delay for typeOfDivert 1 on jsonCommand 44. It leaves out setDiversionString
	 * entirely, whereas the DNA setter sends delayTimer as null.
	 */
	public static String wsStr_SETDNATIME_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":44,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;
		paramss += ",\"typeOfDivert\":1,\"delayTimer\":";
		// getDNATime is appended unquoted, so its text must be a JSON value such as a number of
		// units the server expects.
		paramss += SoftPhoneApplication.getAppContext().getDNATime();

		paramss += "}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.SETDNATIME_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq SETDNATIME_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq SETDNATIME_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * jsonCommand 43 carries only the device and no typeOfDivert. It is the read counterpart used
	 * for the timer that wsStr_SETDNATIME_AJAXID writes.
	 */
	public static String wsStr_GETDNATIME_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":43,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;

		paramss += "}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.GETDNATIME_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDNATIME_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDNATIME_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * jsonCommand 20 reads one divert. Types 0, 1 and 2 in this builder and the next two mirror
	 * the three setters on jsonCommand 44, and they use the same group-mode device choice.
	 */
	public static String wsStr_GETDIV_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":20,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;
		paramss += ",\"typeOfDivert\":0}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.GETDIV_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDIV_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDIV_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Reads typeOfDivert 1, pairing with wsStr_SETDNA_AJAXID.
	 */
	public static String  wsStr_GETDNA_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":20,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;

		paramss += ",\"typeOfDivert\":1}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.GETDNA_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDNA_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDNA_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Reads typeOfDivert 2, pairing with wsStr_SETDOB_AJAXID.
	 */
	public static String  wsStr_GETDOB_AJAXID() {
		String paramss = "{\"ajaxData\":{\"jsonCommand\":20,\"jsonParams\":{\"device\":";

		if (SoftphoneDialog.sGroupModeNumber == null)	paramss += SoftPhoneApplication.spgidx;
		else					paramss += SoftphoneDialog.sGroupModeIdx;

		paramss += ",\"typeOfDivert\":2}},\"ajaxReqID\":";
		paramss += String.valueOf(WebSock.GETDOB_AJAXID);
		paramss += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDOB_AJAXID " + SoftphoneDialog.sGroupModeNumber);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDOB_AJAXID " + SoftphoneDialog.sGroupModeNumber);

		return paramss;
	}

	/**
	 * Fixed device 65535 again, with jsonCommand 104, and no state is read.
	 */
	public static String  wsStr_GETDIALCODES_AJAXID() {
		String sReq = "{\"ajaxData\":{\"jsonCommand\":104,\"jsonParams\":{\"device\":65535";
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETDIALCODES_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq GETDIALCODES_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETDIALCODES_AJAXID");

   		return sReq;
	}

	/**
	 * Chat requests use jsonCommand 86, keyed by pbxID rather than device, with the sub-command
	 * carried in Ty_chatCommandParams. Here Ty_chatCC_COMMAND is 2.
	 */
	public static String  wsStr_GETCHATCOUNT_AJAXID() {
		String sReq = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":";
		sReq += SoftPhoneApplication.pbxidx;
		sReq += ",\"Ty_chatCommand\":3";
		sReq += ",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":2}";
		// Chat members are named by prefixing the device index with D_. For spgidx 12 this gives
		// "member": ["D_12"].
		sReq += ",\"member\": [\"D_";
		sReq += SoftPhoneApplication.spgidx + "\"]}}";
		sReq += ",\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETCHATCOUNT_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) Log.e(WS,"+iReq GETCHATCOUNT_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETCHATCOUNT_AJAXID");

   		return sReq;
	}


	/**
	 * Loads chat messages in one of two modes chosen by iLoadConvId, both with Ty_chatCC_COMMAND
	 * 0.
	 */
	public static String  wsStr_GETCHAT_AJAXID() {

		String sReq;

		// These three lines log the load state only under bLog, so they show the values that
		// choose the branch below.
		if (SoftPhoneApplication.bLog) {
			Log.e(WS,"bLoadChat " + SoftphoneDialog.bLoadChat);
			Log.e(WS,"iLoadConvId " + SoftphoneDialog.iLoadConvId);
			Log.e(WS,"iLoadOffset " + SoftphoneDialog.iLoadOffset );
		}

		// Just 1 no limit 50
		if (SoftphoneDialog.iLoadConvId == 0) {
			sReq = ("{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":");
			sReq += (SoftPhoneApplication.pbxidx);
			sReq += (",\"member\":[\"D_");
			sReq += (SoftPhoneApplication.spgidx + "\"]");
			sReq += (",\"Ty_chatCommand\":3");
			sReq += (",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":0");
			sReq += (",\"limit\":1}}}");
			sReq += (",\"ajaxReqID\":");
			sReq += (String.valueOf(WebSock.GETCHAT_AJAXID));
			sReq += ("}");

		} // Specific Chat load (limit 50)
		else {
			sReq = ("{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":");
			sReq += (SoftPhoneApplication.pbxidx);
			sReq += (",\"member\":[\"D_");
			sReq += (SoftPhoneApplication.spgidx + "\"]");
			sReq += (",\"Ty_chatCommand\":3");
			sReq += (",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":0");
			// A page of 50 messages from one conversation. offset is iLoadOffset times 50, so
			// iLoadOffset 2 with iLoadConvId 7 sends "offset":100 and "converseId":[7]. converseId
			// sits in jsonParams beside Ty_chatCommandParams, not inside it.
			sReq += (",\"limit\":50,\"offset\":" + (SoftphoneDialog.iLoadOffset * 50) + "},\"converseId\":[" + SoftphoneDialog.iLoadConvId + "]}}");
			sReq += (",\"ajaxReqID\":");
			sReq += (String.valueOf(WebSock.GETCHAT_AJAXID));
			sReq += ("}");
		}

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) Log.e(WS,"+iReq GETCHAT_AJAXID");
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETCHAT_AJAXID");

   		return sReq;
	}

	/**
	 * Asks for the members of one conversation, chosen by iLoadChatMembers as an index into
	 * chatConvs. It returns null when chatMsgs is null or empty, or when that index is -1, so
	 * callers must handle a null result.
	 */
	public static String  wsStr_GETCHATMEMBERS_AJAXID() {

		String sReq = null;

		if ((SoftPhoneApplication.chatMsgs != null)
				&& !SoftPhoneApplication.chatMsgs.isEmpty()) {

			if (SoftphoneDialog.iLoadChatMembers == -1) {
				if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8) Log.e(WS,"Error with iLoadChatMembers value of -1");
				SoftPhoneApplication.getAppContext().DBG_LOG("Error with iLoadChatMembers value of -1");
				return sReq;
			}

			// Index 0 first clears the tick flag on every ChatConv in chatConvs, and only then
			// builds the request for conversation 0.
			if (SoftphoneDialog.iLoadChatMembers == 0) {
				for (int i = 0; i < SoftPhoneApplication.chatConvs.size(); i++) {
					SoftPhoneApplication.chatConvs.get(i).setTick(false);
				}
			}

			// The index must lie within chatConvs. The guard above checks chatMsgs, not chatConvs,
			// so an empty chatConvs still reaches this get.
			ChatConv chatc = SoftPhoneApplication.chatConvs.get(SoftphoneDialog.iLoadChatMembers);

			sReq = ("{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":");
			sReq += (SoftPhoneApplication.pbxidx);
			sReq += (",\"member\":[\"D_");
			sReq += (SoftPhoneApplication.spgidx + "\"]");
			sReq += (",\"Ty_chatCommand\":3");
			// Ty_chatCC_COMMAND 3, with the conversation ID taken from the selected ChatConv.
			sReq += (",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":3}");
			sReq += (",\"converseId\":[" + chatc.getConvId() + "]}}");
			sReq += (",\"ajaxReqID\":");
			sReq += (String.valueOf(WebSock.GETCHATMEMBERS_AJAXID));
			sReq += ("}");

			// Both log calls fire only for index 0, so each run through the conversations logs
			// once.
			if ((SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8))
				if (SoftphoneDialog.iLoadChatMembers == 0) Log.e(WS,"+iReq GETCHATMEMBERS_AJAXID " + SoftphoneDialog.iLoadChatMembers);

			if (SoftphoneDialog.iLoadChatMembers == 0) SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETCHATMEMBERS_AJAXID " + SoftphoneDialog.iLoadChatMembers);

		}
   		return sReq;
	}

	/**
	 * Requests up to ten voicemail entries, starting from offset 0, with an empty filter and order
	 * -1.
	 */
	public static String  wsStr_GETVM_AJAXID() {

		// VM
		int iLoadVM = SoftphoneDialog.iLoadVM;
		// iLoadVM packs two choices into one number. Adding 1000 selects messageType 9 instead of
		// 7, and the remainder selects the device. For example, 1003 becomes 3, and 0 stays 0.
		if (iLoadVM >= 1000) iLoadVM -= 1000;

		String sReq = "";
		sReq += "{\"ajaxData\":{\"jsonCommand\":32,\"jsonParams\":{\"device\":";

		// A remainder of 0 means the own device. A remainder n above 0 means the group device at
		// list position n - 1, so 3 reads grpdevices.get(2), and n must not exceed the size of
		// grpdevices.
		if (iLoadVM > 0)
			sReq += String.valueOf(SoftPhoneActivity.grpdevices.get(iLoadVM-1).getIdx());
		else		sReq += SoftPhoneApplication.spgidx;

		// Tests the original SoftphoneDialog.iLoadVM, not the local copy, because the local copy
		// has already had 1000 removed.
		if (SoftphoneDialog.iLoadVM >= 1000) sReq += ",\"messageType\":9";
		else
			sReq += ",\"messageType\":7";

		sReq += ",\"filterString\":\"\"";
		sReq += ",\"filterIndex\":0";
		sReq += ",\"limit\":10";
		sReq += ",\"offset\":0";
		sReq += ",\"order\":-1";
		sReq += "}}";
		sReq += ",\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETVM_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) Log.e(WS,"+iReq GETVM_AJAXID " + SoftphoneDialog.iLoadVM);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq GETVM_AJAXID " + SoftphoneDialog.iLoadVM);

   		return sReq;
	}

	/**
	 * Sends the same jsonCommand 0 and device as the missed-call check, under a different request
	 * ID. Unlike the other builders it logs nothing.
	 */
	public static String  wsStr_GETTS_AJAXID() {

		String sReq = "{\"ajaxData\":{\"jsonCommand\":0,\"jsonParams\":{\"device\":";
		sReq += SoftPhoneApplication.spgidx;
		sReq += "}},\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.GETTS_AJAXID);
		sReq += "}";

   		return sReq;
	}

	/**
	 * Marks one voicemail as read. The device comes from the spgIdx argument, not the global
	 * index, so it can target any group device, and it is written unquoted, so it must be numeric
	 * text.
	 */
	public static String  wsStr_UPDATEVM_AJAXID(long iIdx, String spgIdx) {

		String sReq = "{\"ajaxData\":{\"jsonCommand\":70,\"jsonParams\":{\"device\":";
		sReq += spgIdx;
		// The message ID key is uiMessageID here, while the delete request uses messageID.
		sReq += ",\"uiMessageID\":"+ Long.toString(iIdx);
		sReq += ",\"readStatus\":1";
		sReq += "}}";
		sReq += ",\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.UPDATEVM_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq UPDATEVM_AJAXID " + iIdx);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq UPDATEVM_AJAXID " + iIdx);

   		return sReq;
	}

	/**
	 * Deletes one message on the given device with jsonCommand 35 and whatToDelete 0. The same
	 * unquoted spgIdx rule applies as in the read update.
	 */
	public static String  wsStr_DELETEVM_AJAXID(long iIdx, String spgIdx) {

		String sReq = "{\"ajaxData\":{\"jsonCommand\":35,\"jsonParams\":{\"device\":";
		sReq += spgIdx;
		sReq += ",\"messageID\":"+ Long.toString(iIdx);
		sReq += ",\"whatToDelete\":0";
		sReq += "}}";
		sReq += ",\"ajaxReqID\":";
		sReq += String.valueOf(WebSock.DELETEVM_AJAXID);
		sReq += "}";

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e(WS,"+iReq DELETEVM_AJAXID " + iIdx);
		SoftPhoneApplication.getAppContext().DBG_LOG("+iReq DELETEVM_AJAXID " + iIdx);

   		return sReq;
	}

	/**
	 * Returns a name for a request ID, for logging. -1 gives the empty string, a known constant
	 * gives its name, and any other value gives "Unknown AjaxId " followed by the number, so 999
	 * gives "Unknown AjaxId 999".
	 */
	public static String getAjaxidStr(int aID) {
		String strMsg = "";
		// -1 is none of the constants, so without this early return it would reach the default
		// branch and come out as "Unknown AjaxId -1".
		if (aID == -1) return strMsg;
		switch (aID) {
		case GETVERSION_AJAXID:
			strMsg = "GETVERSION_AJAXID"; break;
		case GETGROUP_AJAXID:
			strMsg = "GETGROUP_AJAXID"; break;
		case GETGROUPVMS_AJAXID:
			strMsg = "GETGROUPVMS_AJAXID"; break;
		case GETSYSTEMDETAILS_AJAXID:
			strMsg = "GETSYSTEMDETAILS_AJAXID"; break;
		case GETGROUPDETAILS_AJAXID:
			strMsg = "GETGROUPDETAILS_AJAXID"; break;

		case CLEARMISSED_AJAXID:
			strMsg = "CLEARMISSED_AJAXID"; break;
		case CHECKMISSED_AJAXID:
			strMsg = "CHECKMISSED_AJAXID"; break;
		case CHECKMISSED0a_AJAXID:
			strMsg = "CHECKMISSED0a_AJAXID"; break;
		case CHECKMISSED0b_AJAXID:
			strMsg = "CHECKMISSED0b_AJAXID"; break;
		case CHECKMISSED1_AJAXID:
			strMsg = "CHECKMISSED1_AJAXID "; break;
		case CHECKMISSED2_AJAXID:
			strMsg = "CHECKMISSED2_AJAXID "; break;
		case GETDELETE_AJAXID:
			strMsg = "GETDELETE_AJAXID"; break;

		case SETDIV_AJAXID:
			strMsg = "SETDIV_AJAXID"; break;
		case SETDNA_AJAXID:
			strMsg = "SETDNA_AJAXID"; break;
		case SETDOB_AJAXID:
			strMsg = "SETDOB_AJAXID"; break;

		case SETDNATIME_AJAXID:
			strMsg = "SETDNATIME_AJAXID"; break;
		case SETCLI_AJAXID:
			strMsg = "SETCLI_AJAXID"; break;
		case GETCLI_AJAXID:
			strMsg = "GETCLI_AJAXID"; break;


		case	GETDNATIME_AJAXID:
			strMsg = "GETDNATIME_AJAXID"; break;
		case	GETDIV_AJAXID:
			strMsg = "GETDIV_AJAXID"; break;
		case	GETDNA_AJAXID:
			strMsg = "GETDNA_AJAXID"; break;
		case	GETDOB_AJAXID:
			strMsg = "GETDOB_AJAXID"; break;

		case SETDND_AJAXID:
			strMsg = "SETDND_AJAXID"; break;
		case GETDND_NS_AJAXID:
			strMsg = "GETDND_NS_AJAXID"; break;
		case GETNS_AJAXID:
			strMsg = "GETNS_AJAXID"; break;
		case SETNS_AJAXID:
			strMsg = "SETNS_AJAXID"; break;



		case GETDIALCODES_AJAXID:
			strMsg = "GETDIALCODES_AJAXID"; break;
		case GETINTERNALADDRESS_AJAXID:
			strMsg = "GETINTERNALADDRESS_AJAXID"; break;
		case GETINTERNALVERIFY_AJAXID:
			strMsg = "GETINTERNALVERIFY_AJAXID"; break;
		case GETIMPLICITDIAL_AJAXID:
			strMsg = "GETIMPLICITDIAL_AJAXID"; break;

		case GETCOMMONCONTACTS_AJAXID:
			strMsg = "GETCOMMONCONTACTS_AJAXID"; break;
		case GETPERSONALCONTACTS_AJAXID:
			strMsg = "GETPERSONALCONTACTS_AJAXID"; break;
		case GETLEGACYINTERNALVERIFY_AJAXID:
			strMsg = "GETLEGACYINTERNALVERIFY_AJAXID"; break;

		case GETSYSTEM_TZ_AJAXID:
			strMsg = "GETSYSTEM_TZ_AJAXID"; break;
		case GET_MSN_AJAXID:
			strMsg = "GET_MSN_AJAXID"; break;

		case GETCHAT_AJAXID:
			strMsg = "GETCHAT_AJAXID"; break;
		case SENDCHAT_AJAXID:
			strMsg = "SENDCHAT_AJAXID"; break;

		case STARTCHAT_AJAXID:
			strMsg = "STARTCHAT_AJAXID"; break;
		case STOPCHAT_AJAXID:
			strMsg = "STOPCHAT_AJAXID"; break;
		case GETCHATCOUNT_AJAXID:
			strMsg = "GETCHATCOUNT_AJAXID"; break;
		case GETCHATMEMBERS_AJAXID:
			strMsg = "GETCHATMEMBERS_AJAXID"; break;
		case CREATECHAT_AJAXID:
			strMsg = "CREATECHAT_AJAXID"; break;
		case DELCHAT_AJAXID:
			strMsg = "DELCHAT_AJAXID"; break;
		case READCHAT_AJAXID:
			strMsg = "READCHAT_AJAXID"; break;
		case UPDATECHAT_AJAXID:
			strMsg = "UPDATECHAT_AJAXID"; break;

		case GETVM_AJAXID:
			strMsg = "GETVM_AJAXID"; break;
		// No name is assigned for GETTS_AJAXID, so this ID returns the empty string, the same as
		// -1.
		case GETTS_AJAXID:
			break;
		case UPDATEVM_AJAXID:
			strMsg = "UPDATEVM_AJAXID"; break;
		case DELETEVM_AJAXID:
			strMsg = "DELETEVM_AJAXID"; break;

			default:
			strMsg = "Unknown AjaxId " + aID; break;
		}
		return strMsg;
	}
}
