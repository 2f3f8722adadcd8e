/*
 * Copies a phone number to the system clipboard as plain text and shows a short toast when it
 * succeeds.
 */
package Helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.vodafone.phone.R;

public class CopyToClipboard {
    public static boolean CopyText(Context context, String numberToCopy)
    {
        boolean copySuccess = false;
        ClipboardManager copyClip = ContextCompat.getSystemService(
                context,
                ClipboardManager.class);

        // Returns false and shows no toast if the clipboard service is unavailable.
        if (copyClip != null) {
            // The first argument is the clip's label; only numberToCopy is the copied text.
            ClipData copyData = ClipData.newPlainText(
                    "contactOrUserPhoneNumber",
                    numberToCopy);
            copyClip.setPrimaryClip(copyData);
            Toast.makeText(
                    context,
                    R.string.clipboardCopy,
                    Toast.LENGTH_SHORT).show();
            copySuccess = true;
        }
        return copySuccess;
    }
}
