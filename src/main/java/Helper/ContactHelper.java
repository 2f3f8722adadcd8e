/*
 * Turns a contact label into the values needed to open a chat, and picks an avatar URI for a
 * contact or a conversation. Contacts come from parallel SoftphoneDialog lists
 * (internalContactIdx, Extns, Names, Selected, Type, Pics) that share indexes, and
 * getContactAvatar reads them while holding the contactsem semaphore. The avatar is chosen in this
 * order: the conversation's own server image, then a built-in placeholder picked from the name's
 * character sum. A matching contact's selected icon or server picture then replaces the
 * placeholder. Server URLs are built from the host returned by getIpAddr1 and that host's first
 * dot-separated label.
 */
package Helper;

import android.net.Uri;
import android.util.Log;

import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.vodafone.phone.R;

import dialog.SoftphoneDialog;

import java.util.HashMap;

public class ContactHelper
{
    /**
     * Returns null when no contact matches; otherwise returns a map describing a new (-1)
     * conversation with that one contact.
     */
    public static HashMap getContactMap(String selectedContactName)
    {
        HashMap<String, Object> temp = new HashMap<>();
        // Strips a trailing " (number)", so both "Name (123)" and a bare extension or name can be
        // matched.
        String selectedContactExtn = parseName(selectedContactName);
        String selectedContactId = "";

        for (int x = 0; x < SoftphoneDialog.internalContactIdx.size(); x++)
        {
            // The stripped text may be an extension or a display name, and the first index that
            // matches either one is used.
            if (SoftphoneDialog.internalContactExtns.get(x).equals(selectedContactExtn))
            {
                // The device id is "D_" plus the contact index, so index 42 gives "D_42". The name
                // is replaced by the contact's stored name.
                selectedContactId += "D_" + SoftphoneDialog.internalContactIdx.get(x);
                selectedContactName = SoftphoneDialog.internalContactNames.get(x);
                break;
            }
            else if (SoftphoneDialog.internalContactNames.get(x).equals(selectedContactExtn))
            {
                selectedContactId += "D_" + SoftphoneDialog.internalContactIdx.get(x);
                selectedContactName = SoftphoneDialog.internalContactNames.get(x);
                break;
            }
        }

        if (selectedContactId.length() == 0)
        {
            return null;
        }

        // -1 is the same value as ChatEdit.newId, the id for a conversation that does not exist
        // yet.
        temp.put("selectedConvId", -1);
        temp.put("selectedDevs", selectedContactId);
        temp.put("selectedNames", selectedContactName);
        temp.put("selectedAdhoc", "1");
        return temp;
    }

    public static String getContactAvatar(int selectedContactConvId, String selectedContactName)
    {
        boolean isGroup = false;
        String customImagePath = "";
        Uri picUri = null;

        // -1 means no existing conversation, so chatConvs is searched only for other ids.
        if (selectedContactConvId != -1)
        {
            for (int x = 0; x < SoftPhoneApplication.chatConvs.size(); x++)
            {
                if (SoftPhoneApplication.chatConvs.get(x).getConvId() == selectedContactConvId)
                {
                    // A conversation with more than two member devices counts as a group, which
                    // selects the "g" placeholder variants below.
                    isGroup = SoftPhoneApplication.chatConvs.get(x).getMembersDevSize() > 2;
                    customImagePath = SoftPhoneApplication.chatConvs.get(x).getImage();
                    break;
                }
            }

            // A conversation with its own image uses the profile picture from the server
            if (customImagePath.length() != 0)
            {
                String tempMyIp2 = SoftPhoneApplication.getAppContext().getIpAddr1();
                int finder = tempMyIp2.indexOf('.');
                if (finder != -1)
                {
                    String pbx_name = tempMyIp2.substring(0, finder);
                    return "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + pbx_name + "/user_profiles/" + customImagePath;
                }
            }
        }

        // Default placeholder, which is kept if the index calculation below throws.
        picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile6);

        try
        {
            // Pick a coloured placeholder from the name's character sum
            int picIndex = getIntPic(selectedContactName) % SoftPhoneActivity.rivNum;
            // Example: "Al" sums to 65+108=173, so the index is 173 mod rivNum. Indexes 0 to 5
            // each have their own image, and any other index falls to profile6.
            if (picIndex == 0)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile0g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile0);
                }
            }
            else if (picIndex == 1)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile1g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile1);
                }
            }
            else if (picIndex == 2)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile2g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile2);
                }
            }
            else if (picIndex == 3)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile3g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile3);
                }
            }
            else if (picIndex == 4)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile4g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile4);
                }
            }
            else if (picIndex == 5)
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile5g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile5);
                }
            }
            else
            {
                if (isGroup)
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile6g);
                }
                else
                {
                    picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profile6);
                }
            }

        }
        catch (Exception e)
        {
            if (SoftPhoneApplication.bLog)
            {
                Log.e("Fixtures", "Bad Photo");
            }
        }

        // Only reached when no conversation image was returned above, so a matching contact's icon
        // or picture replaces the placeholder.
        if (SoftphoneDialog.internalContactIdx != null)
        {
            try
            {
                // The semaphore is released on the normal path; an interrupted acquire holds none.
                SoftphoneDialog.contactsem.acquire();
                // The first contact with a matching name that has the selected flag or a picture
                // decides the result. A matching contact with neither lets the search continue.
                for (int q = 0; q < SoftphoneDialog.internalContactIdx.size(); q++)
                {
                    if (selectedContactName.equals(SoftphoneDialog.internalContactNames.get(q)))
                    {
                        if (SoftphoneDialog.internalContactSelected.get(q).equals("1"))
                        {
                            // Contact types "4" and "5" get the group variant of the selected
                            // icon.
                            if ((SoftphoneDialog.internalContactType.get(q).equals("4")) || (SoftphoneDialog.internalContactType.get(q).equals("5")))
                            {
                                picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profilesg);
                            }
                            else
                            {
                                picUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.profiles);
                            }
                            break;
                        }

                        // Only picture names longer than one character are treated as a server
                        // image.
                        if (SoftphoneDialog.internalContactPics.get(q).length() > 1)
                        {
                            String tempMyIp = SoftPhoneApplication.getAppContext().getIpAddr1();
                            String pbx_name  = "";
                            // With no dot in the host, break leaves only the loop, so the
                            // placeholder is kept and the release below still runs.
                            int finder = tempMyIp.indexOf('.');
                            if (finder != -1)
                                pbx_name = tempMyIp.substring(0, finder);
                            else
                                break;

                            picUri = Uri.parse("https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + pbx_name + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(q));
                            break;
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            }
            catch (InterruptedException e)
            {
                if (SoftPhoneApplication.bLog)
                {
                    Log.e("FIX", "Sema exception");
                }
            }
        }
        // The result is always a URI string: either an android.resource URI or an https URL.
        return picUri.toString();
    }

    public static int getIntPic(String selContactSig)
    {
        String tempPic = selContactSig;
        int tempCnt = 0;

        for (int i = 0; i < tempPic.length(); i++)
        {
            // Spaces are skipped, so "A l" and "Al" give the same sum and the same placeholder.
            if (tempPic.charAt(i) == ' ')
            {
                continue;
            }
            tempCnt += (int) tempPic.charAt(i);
        }
        return tempCnt;
    }

    public static String parseName(String text)
    {
        String tempString;

        // Cuts at the first "(" only when " (" is present, so "Ann Lee (204)" gives "Ann Lee".
        // Text with "(" but no space before it is returned whole, trimmed.
        if (text.contains(" ("))
        {
            tempString = text.substring(0, text.indexOf("("));
        }
        else
        {
            tempString = text;
        }
        return tempString.trim();
    }
}
