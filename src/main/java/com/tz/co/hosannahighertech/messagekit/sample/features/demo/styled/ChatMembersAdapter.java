/*
 * Lists chat members in a RecyclerView from three parallel lists of names, devices and admin
 * values, one row each with name, avatar, admin checkbox and delete button. Avatars are looked up
 * through ContactHelper by the name without any "(" suffix and loaded with Picasso. Admin choices
 * live in the static isAdminCheckedMap keyed by the shown name, seeded from the admin list when a
 * row is first bound and then updated by the checkbox listener. AddChatMember and DeleteChatMember
 * change all three lists at the same index and refresh the whole list.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ContactHelper;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.vodafone.phone.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatMembersAdapter extends RecyclerView.Adapter<ChatMembersAdapter.ViewHolder> {
    /**
     * Index k in each of the three lists describes the same member; every add and delete touches
     * all three.
     */
    ArrayList<String> mChatMembers;
    ArrayList<String> mChatDevs;
    ArrayList<String> mChatAdmins;

    /**
     * This map is static and replaced by each new adapter. It is keyed by the member's name as
     * listed (with any "(" suffix), as ActivityStyledDetails looks it up.
     */
    public static HashMap<String, Boolean> isAdminCheckedMap ;
    Context mContext;
    String mTag;


    /**
     * Keeps the caller's lists rather than copies, so adds and deletes here change them too; the
     * static map starts empty for each new adapter.
     */
    public ChatMembersAdapter(ArrayList<String> mChatMembers, ArrayList<String> mChatDevs, ArrayList<String> mChatAdmins, Context mContext, String mTag) {
        this.mChatMembers = mChatMembers;
        this.mChatDevs = mChatDevs;
        this.mChatAdmins = mChatAdmins;
        this.mContext = mContext;
        this.mTag = mTag;
        isAdminCheckedMap = new HashMap<>();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_details_cardview, parent, false);
        return new ViewHolder(view);
    }


    //The bind holder is used to set the attributes
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.username.setText(mChatMembers.get(position));
        //check for brackets
        String seekerName = holder.CheckUserNameFormatting(holder.username);
        //Setting the user avatar
        String imgURI = ContactHelper.getContactAvatar(-1, seekerName);
        // The avatar is loaded only when a URI is found, with profile0 shown if loading fails.
        if (imgURI != null) {
            Picasso.get()
                    .load(imgURI)
                    .error(R.drawable.profile0)
                    .into(holder.avatarImageView);
        }
        // A choice made in this list stays when the rows are bound again; otherwise any admin
        // value other than "0" counts as admin.
        Boolean checked = isAdminCheckedMap.get(mChatMembers.get(position));
        boolean admin = checked != null ? checked : !mChatAdmins.get(position).equals("0");
        // Writing the value back leaves an entry for every row bound at least once.
        isAdminCheckedMap.put(mChatMembers.get(position), admin);
        if (admin) {
            holder.isAdmin.setChecked(true);
        } else {
            // recycled holders may still show a previous member's checked state
            holder.isAdmin.setChecked(false);
        }
        // Listeners are set on each bind because they capture this holder.
        AddListeners(holder);
    }

    @Override
    public int getItemCount() {
        return mChatMembers.size();
    }

    private void AddListeners(ViewHolder holder) {
        View.OnClickListener delUserClickListener = view -> {
            // The member is found by its shown text; its entries are removed from all three lists
            // and its map entry dropped.
            int index = mChatMembers.indexOf(holder.username.getText().toString());
            DeleteChatMember(index);
            isAdminCheckedMap.remove(holder.username.getText().toString());
            Toast.makeText(mContext, holder.username.getText().toString() + " removed as Chat Member", Toast.LENGTH_SHORT).show();
        };
        holder.deleteUserFromChatButton.setOnClickListener(delUserClickListener);
        // Checking stores true; unchecking stores false only when the name already has an entry,
        // and on API 24 and up replace changes it only if it is currently true.
        CheckBox.OnCheckedChangeListener isAdminCheckBoxListener = (compoundButton, b) -> {
            String seekerName = holder.username.getText().toString();
            if (holder.isAdmin.isChecked()) {
                isAdminCheckedMap.put(seekerName, true);
            } else {
                if (isAdminCheckedMap.get(seekerName) != null && !holder.isAdmin.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        isAdminCheckedMap.replace(seekerName, true, false);
                    } else {
                        isAdminCheckedMap.put(seekerName, false);
                    }
                }
            }
        };
        holder.isAdmin.setOnCheckedChangeListener(isAdminCheckBoxListener);
    }

    public void AddChatMember(String name, String dev) {
        mChatMembers.add(name);
        mChatDevs.add(dev);
        // New members start with admin value "0".
        mChatAdmins.add("0");
        notifyDataSetChanged();
    }

    public void DeleteChatMember(int index) {
        mChatMembers.remove(index);
        mChatDevs.remove(index);
        mChatAdmins.remove(index);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public ImageView avatarImageView;
        public CheckBox isAdmin;
        public ImageButton deleteUserFromChatButton;

        public ViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.chatUsersList);
            avatarImageView = view.findViewById(R.id.userAvatar);
            isAdmin = view.findViewById(R.id.admin_checkbox);
            deleteUserFromChatButton = view.findViewById(R.id.deleteChatMemberButton);
        }

        /**
         * Cuts everything from the first "(" and trims, so "Ann (Sales)" gives "Ann".
         */
        private String CheckUserNameFormatting(TextView username) {
            String seekerName = username.getText().toString();
            if (seekerName.contains("(")) {
                seekerName = seekerName.substring(0, username.getText().toString().indexOf("("));
            }
            seekerName = seekerName.trim();
            return seekerName;
        }
    }
}
