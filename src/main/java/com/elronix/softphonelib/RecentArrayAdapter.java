/*
 * Renders each RecentCall into a recent_list_item row, reusing recycled rows through a ViewHolder
 * stored in the view's tag. When contact pictures are enabled and the call's number matches an
 * internal contact that has a picture name, the picture is loaded from the server with Picasso,
 * and the contact lists are read while holding SoftphoneDialog.contactsem. Otherwise the call's
 * own thumbnail drawable is used. The call type then picks the type icon; type 3 also puts the
 * group name above the time.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class RecentArrayAdapter extends ArrayAdapter<RecentCall> {

    /**
     * getView always inflates recent_list_item, so resource is only passed on to ArrayAdapter.
     */
    public RecentArrayAdapter(Context context, int resource, ArrayList<RecentCall> items) {
        super(context, resource, items);
    }

    /** Cache of the children views for a recent call list item. */
    private static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView time;
        ImageView type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentCall recentCall = getItem(position);
        ViewHolder viewHolder;

        String i_url = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // attachToRoot is false because the list attaches the row itself; parent only supplies
            // layout parameters.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.recent_list_item, parent, false);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.recent_thumbnail);
            viewHolder.name = (TextView) convertView.findViewById(R.id.recent_name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.recent_time);
            viewHolder.type = (ImageView) convertView.findViewById(R.id.recent_type);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(recentCall.getName());
        viewHolder.time.setText(recentCall.getTime());
        // A recycled row drops the previous call's picture, and a load still on its way into it.
        Picasso.get().cancelRequest(viewHolder.photo);
        viewHolder.photo.setImageDrawable(null);

        // The null test is repeated after acquiring the semaphore, because the lists may change
        // between this check and the acquire.
        if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactIdx != null) {
            try {
                SoftphoneDialog.contactsem.acquire();
                if (SoftphoneDialog.internalContactIdx != null) {
                    for (int j = 0; j < SoftphoneDialog.internalContactIdx.size(); j++) {
                        // internalContactExtns and internalContactPics are indexed in step with
                        // internalContactIdx. A picture name must be longer than one character,
                        // and the first matching contact ends the search.
                        if (SoftphoneDialog.internalContactExtns.get(j).equals(recentCall.getNumber()) &&
                            SoftphoneDialog.internalContactPics.get(j).length() > 1) {
                            i_url = SoftPhoneApplication.getAppContext().getIpAddr1();
                            int idx = i_url.indexOf('.');
                            if (idx != -1) {
                                String system = i_url.substring(0, idx);
                                i_url = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" +
                                        system + "/" + "user_profiles/" +
                                        SoftphoneDialog.internalContactPics.get(j);

                                Picasso.get().load(i_url).into(viewHolder.photo);
                            }
                            break;
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            } catch(InterruptedException rx) {
                if (SoftPhoneApplication.bLog) Log.e("REC", "RecSema exception");
            }
        }

        // The call's own thumbnail is used only when no server picture address was built.
        if (i_url == null) {
            RoundedImageView photoView = recentCall.getPhotoThumb();
            if (photoView != null) {
                viewHolder.photo.setImageDrawable(photoView.getDrawable());
            }
        }

        // Types 0, 1 and 2 each pick one drawable. Type 3 picks the group drawable and rewrites
        // the time text; other values leave the icon view unchanged.
        switch (recentCall.getType()) {
            case 0:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.gemist));
                break;
            case 1:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.uitgaand));
                break;
            case 2:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.inkomend));
                break;
            case 3:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.group));
                // The char '\n' puts the group name on its own line above the time, for example
                // "Sales\n10:32".
                viewHolder.time.setText(recentCall.getGName() + '\n' + recentCall.getTime());
                break;
            default:
                break;
        }
        return convertView;
    }
}
