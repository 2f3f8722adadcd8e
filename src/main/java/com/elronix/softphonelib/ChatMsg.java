/*
 * Holds one chat message: the sender device and its resolved display name, the conversation and
 * message ids, a timestamp, status and type, the decoded text, two tick flags and a write value.
 * The constructor resolves the sender from SoftphoneDialog's internal contact lists and turns the
 * escaped text into display text. The other members are mostly accessors; setStatus changes the
 * status only while it is 0 or 1. getrTime converts the stored seconds to milliseconds, adjusted
 * by the device time zone.
 */
package com.elronix.softphonelib;

import dialog.SoftphoneDialog;

import java.util.Date;
import java.util.TimeZone;

public class ChatMsg {

    private String sFromDev,sFromName,sMsg;
    private int iConvId,iStatus,iType,iMsgId,iWrite;
    private long lTime;
    private boolean bDTick,bMTick;
    /**
     * Cached on the first getrTime call and reused afterwards, so a later change of the device
     * time zone is not picked up.
     */
    private static TimeZone tz = null;

    /**
     * Sender "D_65535" and the own device "D_"+spgidx both map to the own name. Any other device
     * takes the name at its index in internalContactNames, and the name stays null if the device
     * is not listed. The text is unescaped, so a\"b&#60;c followed by backslash-n becomes a"b<c
     * and a newline, and then each BW_ marker is replaced by its string resource. "BW_IMAGE:"
     * includes the colon, so the colon is dropped too.
     */
    public ChatMsg(String sFromDev, int iConvId, int iMsgId, long lTime, int iStatus, int iType, String sMsg) {
        this.sFromDev = sFromDev;
        this.iConvId = iConvId;
        this.iMsgId = iMsgId;
        this.lTime = lTime;
        this.iStatus = iStatus;
        this.iType = iType;

        if (sFromDev.equals("D_"+65535)) {
            sFromName = SoftPhoneApplication.sMyName;
        } else if (!sFromDev.equals("D_" + SoftPhoneApplication.spgidx)) {
            for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
                if (sFromDev.equals("D_" + SoftphoneDialog.internalContactIdx.get(i))) {
                    sFromName = SoftphoneDialog.internalContactNames.get(i);
                    break;
                }
            }
        } else {
            sFromName = SoftPhoneApplication.sMyName;
        }

        // unescape the message and replace the BW_ placeholders with localized text. An escaped
        // backslash is held as U+FFFF (a noncharacter) until the other escapes are undone, so
        // C:\\new gives C:\new, not a newline.
        this.sMsg = sMsg   .replace("\\\\","\uFFFF").replace("\\\"","\"").replace("&#60;","<").replace("&#62;",">").replace("&#37;","%").replace("\\t","\t").replace("\\n","\n").replace("\\r","\r").replace("\uFFFF","\\")
                           .replace("BW_STATUS",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_STATUS))
                           .replace("BW_CONVERSE_ADMIN_SET_TO",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_CONVERSE_ADMIN_SET_TO))
                           .replace("BW_DESCRIPTION",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DESCRIPTION))
                           .replace("BW_NAME",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NAME))
                           .replace("BW_NUMBER",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NUMBER))
                           .replace("BW_MEMBERS_ADDED_TO_CONVERSE",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_ADDED_TO_CONVERSE))
                           .replace("BW_MEMBERS_REMOVED_FROM_CONVERSE",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_REMOVED_FROM_CONVERSE))
                           .replace("BW_IMAGE:",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IMAGE))
                           .replace("BW_NEW",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NEW))
                           .replace("BW_DELETED",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DELETED))
                           .replace("BW_IS_EMPTY",SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IS_EMPTY));

        iWrite  = 0;
        bDTick  = false;
        bMTick  = false;
    }
    public int getConvId() { return iConvId;}
    public int getMsgId()   { return iMsgId; }

    // status 4 shows the purged-user text instead of the sender name
    public String getFromName() {
        if (iStatus == 4)
            return SoftPhoneApplication.getAppContext().getResources().getString(R.string.purgedUser);
        else
            return sFromName;
    }

    public String getFromDev()   { return sFromDev; }
    public String getMsg()       { return sMsg; }
    public void   setDlgTick(boolean bDTick) { this.bDTick = bDTick; }
    public boolean getDlgTick() { return bDTick;   }

    public void   setMsgTick(boolean bMTick) { this.bMTick = bMTick; }
    public boolean getMsgTick() { return bMTick;   }

    // set Read status. Return true if value changed
    public boolean setStatus(int iStatus) {
        // Only a message still in status 0 or 1 can change. For example, 1 to 2 returns true,
        // while setting the same value or changing from status 2 returns false.
        if (this.iStatus != iStatus && (this.iStatus == 0 || this.iStatus == 1)) {
            this.iStatus = iStatus;
            return true;
        }
        return false;
    }

    public int getMsgStatus() {  return iStatus; }

    public int getMsgType() {  return iType; }

    public boolean compareReadState(int iConvId, int iReadState) {
        // True only when both the conversation id and the status match.
        return (this.iConvId == iConvId && iReadState == iStatus);
    }

    public void setConvId(int iConvId) {  this.iConvId = iConvId;  }

    public void setWrite(int iWrite) { this.iWrite = iWrite; }
    public int getWrite()  { return iWrite; }

    public long getlTime()  { return lTime; }
    public long getrTime() {
        if (tz == null) tz = TimeZone.getDefault();
        Date d = new Date();

        // The offset in seconds is taken for the current moment, not for lTime. For example, lTime
        // 7200 with a +3600 s offset gives (7200 - 3600) * 1000 = 3600000 ms.
        int iOffset = (tz.getOffset(d.getTime()) / 1000);

        return ((lTime - iOffset) * 1000);
    }
    @Override
    public String toString() {
        // long messages are shortened
        if (sMsg.length() < 10) {
            // Messages under 10 characters are shown whole; longer ones keep their first 9
            // characters, so "0123456789" prints as {012345678...}.
            return iConvId +". From: "+ sFromName + " Status: "+ iStatus + " Type: " + iType + "  {" +
                sMsg + "}";
        }

        return iConvId +". From: "+ sFromName + " Status: "+ iStatus + " Type: " + iType + "  {" +
            sMsg.substring(0, 9) + "...}";
    }
}
