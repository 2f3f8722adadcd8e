/*
 * Holds the state of one chat conversation: its id, title, image, type, description and number,
 * and per-member lists of device ids, display names and admin flags, with sMembers as a
 * comma-joined string of the device ids. addMember is the main entry point; it either refreshes
 * the shared fields when the device is already listed or appends a new member, resolving that
 * member's name from SoftphoneDialog's internal contact lists. resetMembers empties the member
 * lists so later addMember calls can rebuild them. Title, description and number pass through the
 * same character substitution in addMember and in their setters.
 */
package com.elronix.softphonelib;

import android.util.Log;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class ChatConv {
    /**
     * Index i of sMembersDev and index i of sMembersAdmin describe the same member. sMembersName
     * is appended only when a name is found, so it can hold fewer entries and its indexes need not
     * match.
     */
    private ArrayList<String> sMembersDev = new ArrayList<String>();
    private ArrayList<String> sMembersName = new ArrayList<String>();
    private ArrayList<String> sMembersAdmin = new ArrayList<String>();
    private String  sMembers,sTName,sImg,sDesc,sNumber;
    private int     iConvId,iType;
    private boolean tick, update;

    /**
     * Starts with no members and the placeholder title "..."; addMember treats "..." like an empty
     * title when it fills the title from a contact name.
     */
    public ChatConv(int ConvId) {
        sMembers = "";
        sMembersDev.clear();
        sMembersName.clear();
        sMembersAdmin.clear();
        iConvId = ConvId;
        sTName  = "...";
        sImg = "";
        iType = 0;
        sDesc = "";
        sNumber = "";
        tick    = false;
        update  = false;
    }

    /**
     * The title and conversation fields are left as they are.
     */
    public void resetMembers() {
        // Members must then be re-added with addMember, and the first one added starts sMembers
        // again without a leading separator.
        if (SoftPhoneApplication.bLog8) Log.e("ChatConv", "ResetMembers " + iConvId);
        sMembers = "";
        sMembersDev.clear();
        sMembersName.clear();
        sMembersAdmin.clear();
    }
    // return true, if the conversation changed
    public boolean addMember(String sDev, String sNames, String sImg, int iType, String sDesc, String sNumber, String sAdmin) {
        // Returns true for every newly added member. For a device already present, it returns true
        // only when the image, type, description, number, this member's admin flag or a non-empty
        // title differ, and it makes no name lookup in that case.
        if (SoftPhoneApplication.bLog8) Log.e("ChatConv", "addMember "+iConvId+" "+sDev);
        // remove own name from the member names
        if (sNames.contains(", "+SoftPhoneApplication.sMyName)) {
            // Removes the own name from the comma-separated names, e.g. "Anna, Me, Bob" with own
            // name "Me" becomes "Anna, Bob". A list holding only the own name is left as it is.
            sNames = sNames.replace(", "+SoftPhoneApplication.sMyName, "");
        } else if (sNames.contains(SoftPhoneApplication.sMyName+", ")) {
            sNames = sNames.replace(SoftPhoneApplication.sMyName+", ", "");
        }

        // Double quotes become single quotes, each % is doubled, and backslash and slash become ]
        // and [, e.g. 50%/day becomes 50%%[day.
        String sTT = sNames.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "[");
        String sDD = sDesc.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "[");
        String sNN = sNumber.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "[");
        boolean bReturn = false;

        // A linear scan by device id; the first match settles the result and returns before
        // anything is appended, so addMember never lists a device twice.
        if (!sMembersDev.isEmpty()) {
            int i = 0;
            while (i < sMembersDev.size()) {
                if (sMembersDev.get(i).equals(sDev)) {
                    if (!this.sImg.equals(sImg) || this.iType != iType || !this.sDesc.equals(sDD) || !this.sNumber.equals(sNN) || !sMembersAdmin.get(i).equals(sAdmin)) {
                        bReturn = true;
                        this.sImg    = sImg;
                        this.iType   = iType;
                        this.sDesc   = sDD;
                        this.sNumber = sNN;
                        sMembersAdmin.set(i, sAdmin);
                    }
                    if (sTT.length() > 0 && !sTName.equals(sTT)) {
                        sTName = sTT;
                        bReturn = true;
                    }
                    return bReturn;
                }
                i++;
            }

            sMembers = sMembers.concat(", " + sDev);
            sMembersDev.add(sDev);
            sMembersAdmin.add(sAdmin);
        } else {
            sMembers = sMembers.concat(""+sDev);
            sMembersDev.add(sDev);
            sMembersAdmin.add(sAdmin);
        }

        if (sTT.length() > 0) {
            sTName = sTT;
        }

        this.sImg = sImg;
        this.iType = iType;
        this.sDesc = sDD;
        this.sNumber = sNN;

        // The own device gets the own name. Any other device gets the name at the same index of
        // internalContactNames, and a device not found there adds no name.
        if (!sDev.equals("D_" + SoftPhoneApplication.spgidx)) {
            int i = 0;
            while (i < SoftphoneDialog.internalContactIdx.size()) {
                if (sDev.equals("D_" + SoftphoneDialog.internalContactIdx.get(i))) {
                    sMembersName.add(SoftphoneDialog.internalContactNames.get(i));

                    // Only for type 1 is an empty or placeholder title replaced, and then by the
                    // first resolved contact name.
                    if ((sTName.length() == 0 || sTName.equals("...")) && iType == 1) {
                        sTName = SoftphoneDialog.internalContactNames.get(i);
                    }
                    return true;
                }
                i++;
            }
        } else {
            sMembersName.add(SoftPhoneApplication.sMyName);
        }

        return true;
    }

    public String getMembersName(int i) { return sMembersName.get(i); }
    public int    getMembersNameSize() { return sMembersName.size(); }

    public String getMembersDev(int i)  { return sMembersDev.get(i); }
    public int    getMembersDevSize()  { return sMembersDev.size(); }

    public String getMembersAdmin(int i)  { return sMembersAdmin.get(i); }
    public void   setMembersAdmin(String sAdmins)  {
        String sSplit[];
        sSplit = sAdmins.trim().split(",");
        // Expects exactly one comma-separated entry per member, in member order; if the counts
        // differ, the flags are left unchanged. Entries are not trimmed one by one, so "1, 0"
        // stores " 0" for the second member.
        if (sMembersAdmin.size() != sSplit.length) {
            if (SoftPhoneApplication.bLog) Log.e("ChatConv", "Error: Member size different " + sMembersAdmin.size() + " " + sSplit.length);
        } else {
            for (int i=0; i<sMembersAdmin.size(); i++) {
                sMembersAdmin.set(i, sSplit[i]);
            }
        }
    }
    public int    getMembersAdminSize() {   return sMembersAdmin.size(); }

    public String getTName() { return sTName; }
    public void   setTName(String sName) { sTName = sName.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "["); }
    public int    getConvId() { return iConvId; }
    public String getMembers() { return sMembers; }

    public String getImage() { return sImg; }
    public int    getType() { return iType; }

    public void   setDescription(String sDescription) { sDesc = sDescription.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "["); }
    public String getDescription() { return sDesc; }

    public void   setNumber(String sNum) { sNumber = sNum.replace("\"","\'").replace("%","%%").replace("\\", "]").replace("/", "["); }
    public String getNumber() { return sNumber; }

    public void   setTick(boolean tick) { this.tick = tick; }
    public boolean getTick() { return tick; }

    public void   setUpdate(boolean update) { this.update = update; }
    public boolean getUpdate() { return update; }

    @Override
    public String toString() {
        return iConvId+". sTName: ("+sTName+") Type "+iType + " Admins "+sMembersAdmin;
    }
}
