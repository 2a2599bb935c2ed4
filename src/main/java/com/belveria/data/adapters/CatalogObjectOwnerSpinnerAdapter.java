/*
 * Lists the possible owners of a catalog object in a spinner, with the current user first and then
 * the communities passed in. Both the closed view and the drop-down inflate item_owner and fill in
 * a name, a type label and an icon. The icon is loaded with Picasso, round for users and with
 * rounded square corners for communities. Only the closed view adds a you suffix when the shown
 * user is the authenticated one.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.ResourceUtils;
import com.belveria.data.Community;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.util.ArrayList;
import java.util.Locale;

public class CatalogObjectOwnerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Position 0 always holds a User, either the authenticated one or an anonymous placeholder;
     * positions from 1 onward hold the communities in their given order.
     */
    private ArrayList<STCatalogObjectOwner> mOwners;
    private int mType;

    /**
     * Five fixed locales: French, English, German, Italian and Dutch, the last built from its
     * language code.
     */
    public static final Locale[] LOCALES = new Locale[] { Locale.FRENCH, Locale.ENGLISH, Locale.GERMAN, Locale.ITALIAN, new Locale("nl") };

    public CatalogObjectOwnerSpinnerAdapter(Context context, ArrayList<Community> communities) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mOwners = new ArrayList<STCatalogObjectOwner>();

        // first item is "me"
        User me = UserAuth.authenticatedUser();
        // With nobody signed in, a placeholder user with ID -2 is created. Its name already
        // carries the you suffix, and its icon is the library's default user image as a resource
        // URI.
        if(me == null) {
            // Create item "Me (anonymous)"
            me = new User();
            me.setName(App.getGlobalResources().getString(R.string.anonymous) + " (" +
                    App.getGlobalResources().getString(R.string.word_you) + ")");
            me.setIconUrl(ResourceUtils.resourceToUriString(context, com.fenvelin.libs.abo.R.drawable.img_default_user));
            me.setID(-2);
        }
        mOwners.add(me);

        // The communities are copied into the adapter's own list, so later additions to the
        // caller's list are not seen.
        mOwners.addAll(communities);
    }

    @Override
    public int getCount() {
        return mOwners.size();
    }

    @Override
    public Object getItem(int position) {
        return mOwners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; an owner that is neither a User nor a Community
        // leaves the inflated fields untouched.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.item_owner, null);

        STCatalogObjectOwner owner = mOwners.get(position);
        ImageView imgOwnerIcon = contentView.findViewById(R.id.imgOwnerIcon);
        TextView txtOwnerName = contentView.findViewById(R.id.txtOwnerName);
        TextView txtOwnerType = contentView.findViewById(R.id.txtOwnerType);

        if(owner instanceof User) {
            User user = (User) owner;
            User me = UserAuth.authenticatedUser();
            String name = user.getName();
            // The suffix is added only when a user is signed in and the IDs match; the anonymous
            // placeholder shows its stored name, which already has the suffix.
            if(me == null || user.getID() != me.getID()) txtOwnerName.setText(name);
            else txtOwnerName.setText(name + " (" +
                    App.getGlobalResources().getString(R.string.word_you) + ")");
            txtOwnerType.setText(App.getGlobalResources().getString(R.string.user));
            // The icon URL goes through StringUtils.nullToBlank before loading, and the default
            // user image is shown as a placeholder while Picasso loads.
            Picasso.with(contentView.getContext()).load(StringUtils.nullToBlank(user.getIconUrl()))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new RoundTransform())
                    .into(imgOwnerIcon);
        }
        else if(owner instanceof Community) {
            Community community = (Community) owner;
            txtOwnerName.setText(community.getName());
            txtOwnerType.setText(App.getGlobalResources().getString(R.string.community));
            // Community icons get SquareRoundedCornersTransform rather than RoundTransform, which
            // sets them apart from users.
            Picasso.with(contentView.getContext()).load(StringUtils.nullToBlank(community.getIconUrl()))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new SquareRoundedCornersTransform(8.0f))
                    .into(imgOwnerIcon);
        }

        return contentView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.item_owner, null);

        STCatalogObjectOwner owner = mOwners.get(position);
        ImageView imgOwnerIcon = contentView.findViewById(R.id.imgOwnerIcon);
        TextView txtOwnerName = contentView.findViewById(R.id.txtOwnerName);
        TextView txtOwnerType = contentView.findViewById(R.id.txtOwnerType);

        if(owner instanceof User) {
            User user = (User) owner;
            // Unlike getView, the drop-down shows the plain stored name without checking the
            // signed-in user.
            txtOwnerName.setText(user.getName());
            txtOwnerType.setText(App.getGlobalResources().getString(R.string.user));
            Picasso.with(contentView.getContext()).load(StringUtils.nullToBlank(user.getIconUrl()))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new RoundTransform())
                    .into(imgOwnerIcon);
        }
        else if(owner instanceof Community) {
            Community community = (Community) owner;
            txtOwnerName.setText(community.getName());
            txtOwnerType.setText(App.getGlobalResources().getString(R.string.community));
            Picasso.with(contentView.getContext()).load(StringUtils.nullToBlank(community.getIconUrl()))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new SquareRoundedCornersTransform(8.0f))
                    .into(imgOwnerIcon);
        }

        return contentView;
    }
}
