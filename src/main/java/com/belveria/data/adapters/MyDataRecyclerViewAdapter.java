/*
 * Backs a RecyclerView that shows one flat list made of an account row, an on-device row, an
 * optional ad row, an optional community section and an optional folder section, each section led
 * by its own header row. getItemViewType rebuilds that row order on every call, getItemCount must
 * count the same rows, and onBindViewHolder subtracts the rows above a section to turn a position
 * into an index into mCommunities or mFolders. Each holder copies the adapter's two listeners when
 * it is created, so the listeners should be set before the list first lays out. Row clicks go to
 * OnRecyclerViewItemClickListener, and button clicks go to OnFolderRecyclerViewListener.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.DPI;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belveria.data.CommunityRelation;
import com.belveria.data.Folder;
import com.belveria.data.User;
import com.belveria.pricing.GoogleAdLoader;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.util.ArrayList;

/**
 * The section sizes drive every position, so any change to the order of rows has to be made in
 * getItemViewType, getItemCount and both header counts in onBindViewHolder together.
 */
public class MyDataRecyclerViewAdapter extends RecyclerView.Adapter<MyDataRecyclerViewAdapter.ViewHolder> implements QueryableAdapter{


    /**
     * Row type ids returned by getItemViewType. The values only need to be distinct, and their
     * numeric order is not the order of the rows.
     */
    public static final int VIEW_MY_DATA = 1;
    public static final int VIEW_OFFLINE = 2;
    public static final int VIEW_COMMUNITY = 4;
    public static final int VIEW_HEADER_COMMUNITY = 3;
    public static final int VIEW_HEADER_FOLDER = 5;
    public static final int VIEW_FOLDER = 6;
    public static final int VIEW_AD = 7;

    /**
     * The constructor, setItems and getItemViewType call isEmpty on these lists without a null
     * check, so both lists must be non-null.
     */
    private ArrayList<Folder> mFolders;
    private ArrayList<CommunityRelation> mCommunities;

    private OnRecyclerViewItemClickListener mListener = null;
    private OnFolderRecyclerViewListener mFolderListener = null;

    private Context mContext;
    private User mUser;

    /**
     * While this is null, the on-device section of the offline row stays hidden.
     */
    private Folder mStoredOnDeviceFolder = null;

    /**
     * Keeps the given list references rather than copies, so callers that change these lists
     * afterwards must notify the adapter themselves.
     */
    public MyDataRecyclerViewAdapter(Context context, User user, ArrayList<CommunityRelation> communities, ArrayList<Folder> folders) {
        mContext = context;
        mFolders = folders;
        mCommunities = communities;
        mUser = user;
    }

    /**
     * Adding or removing a community can move every folder row and both headers, so the whole data
     * set is reported as changed.
     */
    public void setItems(ArrayList<CommunityRelation> communities, ArrayList<Folder> folders) {
        mFolders = folders;
        mCommunities = communities;
        notifyDataSetChanged();
    }

    public void setListener(OnRecyclerViewItemClickListener listener){
        mListener = listener;
    }

    public void setOnFolderRecyclerViewListener(OnFolderRecyclerViewListener listener){
        mFolderListener = listener;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Both header types inflate the same layout and differ only in what onBindViewHolder sets. Any
     * type without its own branch, VIEW_FOLDER included, gets the folder layout.
     */
    @Override
    public MyDataRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == VIEW_MY_DATA){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_data2, parent, false);
            return new MyDataViewHolder(v, this);
        } else if(viewType == VIEW_OFFLINE){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offline, parent, false);
            return new OfflineViewHolder(v, this);
        } else if(viewType == VIEW_AD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false);
            return new AdViewHolder(v);
        } else if(viewType == VIEW_HEADER_COMMUNITY){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_my_data, parent, false);
            return new HeaderViewHolder(v, this);
        } else if(viewType == VIEW_HEADER_FOLDER){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_my_data, parent, false);
            return new HeaderViewHolder(v, this);
        } else if(viewType == VIEW_COMMUNITY){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community, parent, false);
            return new CommunityViewHolder(v, this);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
            return new FolderViewHolder(v, this);
        }
    }

    @Override
    public void onBindViewHolder(MyDataRecyclerViewAdapter.ViewHolder holder, int position)
    {
        // The view type is computed again from the position rather than read from the holder. The
        // cast in each branch relies on this matching the type the holder was created for.
        int viewType = this.getItemViewType(position);
        if(viewType == VIEW_MY_DATA){
            MyDataViewHolder myDataViewHolder = (MyDataViewHolder) holder;
            // A null user means no one is signed in, which swaps the account panel for the login
            // prompt.
            if(mUser != null){
                myDataViewHolder.llMyData.setVisibility(View.VISIBLE);
                myDataViewHolder.llPleaseLogin.setVisibility(View.GONE);
                myDataViewHolder.txtName.setText( App.getGlobalResources().getString(R.string.word_hello_user ,mUser.getName()) );

                Picasso.with(this.mContext).load(Uri.parse(mUser.getIconUrl()))
                        .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                        .transform(new RoundTransform())
                        .into(myDataViewHolder.imgAvatar);
                // Whether the badge shows depends only on isPremium. The image is chosen
                // separately, so a Premium Plus user gets the plus image whenever the badge is
                // visible.
                if(SubscriptionUtils.isPremium()) {
                    myDataViewHolder.imgBadge.setVisibility(View.VISIBLE);
                } else {
                    myDataViewHolder.imgBadge.setVisibility(View.GONE);
                }
                if(SubscriptionUtils.isPremiumPlus()){
                    myDataViewHolder.imgBadge.setImageResource(R.drawable.ic_premium_plus_badge_3_single);
                } else {
                    myDataViewHolder.imgBadge.setImageResource(R.drawable.ic_premium_badge_3_single);
                }

            } else {
                myDataViewHolder.llMyData.setVisibility(View.GONE);
                myDataViewHolder.llPleaseLogin.setVisibility(View.VISIBLE);
                // The badge is hidden here as well because a recycled holder may still show it
                // from a signed-in bind.
                myDataViewHolder.imgBadge.setVisibility(View.GONE);
            }
        } else if(viewType == VIEW_OFFLINE){
            OfflineViewHolder offlineViewHolder = (OfflineViewHolder) holder;
            // The holder keeps the folder so that its click handler can pass it to
            // onStoredOnDeviceClicked.
            offlineViewHolder.storedOnDeviceFolder = mStoredOnDeviceFolder;
            if(mStoredOnDeviceFolder == null) {
                offlineViewHolder.llStoredOnDevice.setVisibility(View.GONE);
            } else {
                offlineViewHolder.llStoredOnDevice.setVisibility(View.VISIBLE);
                offlineViewHolder.txtTrailsCount.setText(""+mStoredOnDeviceFolder.getTrailCount());
                offlineViewHolder.txtPlacesCount.setText(""+mStoredOnDeviceFolder.getPlaceCount());
            }
        } else if (viewType == VIEW_AD){
            AdViewHolder adViewHolder = (AdViewHolder)holder;
            // Every bind builds and loads a new AdView, so scrolling the ad row back into view
            // requests a fresh banner.
            adViewHolder.setupAd(buildAdView());
        } else if(viewType == VIEW_HEADER_COMMUNITY){
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.txtTitle.setText(R.string.communities);
            headerViewHolder.llAdd.setVisibility(View.GONE);
        } else if(viewType == VIEW_HEADER_FOLDER){
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.txtTitle.setText(R.string.word_my_lists);
            // The add button belongs only to the folder header, so the community header hides it.
            headerViewHolder.llAdd.setVisibility(View.VISIBLE);
        } else if(viewType == VIEW_COMMUNITY) {
            // Rows above the first community are the account row, the offline row, the ad row when
            // ads are shown, and the community header. For example, with ads the count is 4, so
            // position 4 binds mCommunities.get(0).
            int headerCount = 2;
            if(SubscriptionUtils.mustDisplayAds()){
                headerCount++;
            }
            headerCount++;

            CommunityViewHolder communityViewHolder = (CommunityViewHolder) holder;
            CommunityRelation communities = mCommunities.get(position - headerCount);
            communityViewHolder.txtOwnerName.setText(communities.getCommunity().getName());
            LinearLayout linearLayout = (LinearLayout)communityViewHolder.imgOwnerIcon.getParent();
            // A closed community is dimmed to 30% opacity on the icon's parent layout and shows no
            // role.
            if(communities.getCommunity().isClosed()) {
                linearLayout.setAlpha(0.3f);
                communityViewHolder.txtRole.setText("");
            } else {
                linearLayout.setAlpha(1f);
                // Roles are matched by substring in the order ADMIN, CONTRIBUTOR, SUBSCRIBER,
                // MEMBER, so a role string that contains several of them takes the first one that
                // matches.
                if( communities.getRole() != null){
                    if(communities.getRole().contains("ADMIN") == true) {
                        communityViewHolder.txtRole.setText(R.string.role_admin);
                    } else if (communities.getRole().contains("CONTRIBUTOR")== true) {
                        communityViewHolder.txtRole.setText(R.string.role_contributor);
                    } else if (communities.getRole().contains("SUBSCRIBER")== true) {
                        communityViewHolder.txtRole.setText(R.string.role_subscriber);
                    } else if (communities.getRole().contains("MEMBER")== true) {
                        communityViewHolder.txtRole.setText(R.string.role_member);
                    }
                }else {
                communityViewHolder.txtRole.setText("");
            }
            }

            Picasso.with(this.getContext()).load(StringUtils.nullToBlank(communities.getCommunity().getIconUrl()))
                    .placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
                    .transform(new SquareRoundedCornersTransform(8f))
                    .into(communityViewHolder.imgOwnerIcon);

            // Stored so that a receiver of onItemClicked can read which relation the clicked
            // holder shows.
            communityViewHolder.listObject = communities;

        } else {
            // Rows above the first folder are the two fixed rows, the optional ad row, the
            // community header and communities when there are any, and the folder header. For
            // example, without ads and with 3 communities this gives 2 + 4 + 1 = 7, so position 7
            // binds mFolders.get(0).
            int headerCount = 2;
            if(SubscriptionUtils.mustDisplayAds()){
                headerCount++;
            }
            if(mCommunities.isEmpty() == false){
                headerCount = headerCount + (1+mCommunities.size());
            }
            headerCount++;

            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            // The share button is hidden by hiding its parent container for folders that are not
            // sharable.
            Folder folder = mFolders.get(position - headerCount);
            ((ViewGroup)folderViewHolder.imbShare.getParent()).setVisibility(folder.isSharable()?View.VISIBLE: View.GONE);
            folderViewHolder.txtName.setText(folder.getName());
            folderViewHolder.txtTrailsCount.setText(""+folder.getTrailCount());
            folderViewHolder.txtPlacesCount.setText(""+folder.getPlaceCount());
            folderViewHolder.listObject = folder;
        }
    }

    /**
     * Builds the full list of row types in display order on every call and reads one entry, so
     * each lookup costs time in proportion to the number of rows. A position past the end throws
     * IndexOutOfBoundsException.
     */
    @Override
    public int getItemViewType(int position) {

        ArrayList<Integer> list= new ArrayList<>();
        list.add(VIEW_MY_DATA);
        list.add(VIEW_OFFLINE);
        if(SubscriptionUtils.mustDisplayAds()){
            list.add(VIEW_AD);
        }

        // A section header is added only when its section has rows, so an empty section leaves no
        // header row behind.
        if(mCommunities.isEmpty() == false) {

            list.add(VIEW_HEADER_COMMUNITY);
            for (int i = 0; i < mCommunities.size(); i++) {
                list.add(VIEW_COMMUNITY);
            }
        }

        if(mFolders.isEmpty() == false) {
            list.add(VIEW_HEADER_FOLDER);
            for (int i = 0; i < mFolders.size(); i++) {
                list.add(VIEW_FOLDER);
            }
        }

        return list.get(position);
    }

    /**
     * Only notifies the folder rows, which are always the last rows of the list.
     */
    public void update() {
        // With 10 rows and 3 folders, this notifies positions 7 to 9. With no folders, the range
        // is empty.
        this.notifyItemRangeChanged(getItemCount() - mFolders.size(), mFolders.size());
    }

    @Override
    public int getItemCount(){

        // When both lists are empty only the account and offline rows are counted, so the ad row
        // sits beyond the count even when mustDisplayAds is true.
        if(mFolders.isEmpty() == true && mCommunities.isEmpty() == true) {
            return 2; //the two first elements
        }else {
            int total = 2;
            if(SubscriptionUtils.mustDisplayAds()){
                total++;
            }
            if(mCommunities.isEmpty() == false) {
                total = total + (1 + mCommunities.size());
            }
            if(mFolders.isEmpty() == false) {
                total = total + (1 + mFolders.size());
            }
            return total;
        }
    }

    @Override
    public ArrayList getItems() {
        ArrayList list = new ArrayList();
        list.addAll(mCommunities);
        list.addAll(mFolders);
        return list;
    }

    /**
     * Returns the list the adapter reads from, so changes made through it show only after a notify
     * call.
     */
    public ArrayList<CommunityRelation> getCommunities(){
        return mCommunities;
    }

    public ArrayList<Folder> getFolders() {
        return mFolders;
    }

    public void setUser(User user) {
        mUser = user;
        // The account row is always at position 0, so only that row is rebound.
        this.notifyItemChanged(0);
    }

    /**
     * Does not notify the adapter, so the offline row shows the new folder only when it is next
     * bound.
     */
    public void setStoredOnDeviceFolder(Folder mStoredOnDeviceFolder) {
        this.mStoredOnDeviceFolder = mStoredOnDeviceFolder;
    }

    /**
     * Common base type so that onCreateViewHolder can return any row holder. onBindViewHolder
     * casts it back by view type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FolderViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public TextView txtName;
        public ImageButton imbShare;
        public TextView txtTrailsCount;
        public TextView txtPlacesCount;

        public Folder listObject;

        private OnRecyclerViewItemClickListener mListener;
        private OnFolderRecyclerViewListener mFolderListener;

        /**
         * The listeners are read from the adapter once, here, so listeners set later reach only
         * holders created afterwards.
         */
        public FolderViewHolder(View v, MyDataRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            viewGroup.setOnClickListener(this);
            mListener = adapter.mListener;
            mFolderListener = adapter.mFolderListener;
            txtName = (TextView) v.findViewById(com.fenvelin.universal.R.id.txtName);
            txtTrailsCount = (TextView) v.findViewById(R.id.txtTrailsCount);
            txtPlacesCount = (TextView) v.findViewById(R.id.txtPlacesCount);
            imbShare = (ImageButton) v.findViewById(R.id.imbShare);
            imbShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            // A tap on the share button reports the bound folder, and a tap anywhere else on the
            // row reports the holder as an item click.
            if(view == imbShare){
                if(mFolderListener != null){
                    mFolderListener.onFolderShareButtonClicked(listObject);
                }
            } else {
                if (mListener != null) {
                    mListener.onItemClicked(this);
                }
            }
        }
    }

    public static class MyDataViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public FrameLayout llMyData;
        public LinearLayout llPleaseLogin;
        public ImageView imgAvatar;
        public TextView txtName;
        public LinearLayout llLeft, llRight;
        public LinearLayout llChangeAccount, llAccountSettings;
        public Button btnLogin;
        public ImageView imgBadge;

        private OnRecyclerViewItemClickListener mListener;
        private OnFolderRecyclerViewListener mFolderListener;
        /**
         * The root view, the trails and places halves, the account buttons and the login button
         * all send their clicks to this holder's onClick.
         */
        public MyDataViewHolder(View v, MyDataRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            viewGroup.setOnClickListener(this);
            mListener = adapter.mListener;
            mFolderListener = adapter.mFolderListener;
            llMyData = (FrameLayout) v.findViewById(R.id.llMyData);
            // Raises the inner panel with an elevation of 4 so that it draws a shadow.
            ViewCompat.setElevation(v.findViewById(R.id.llMyDataSub), 4);

            llPleaseLogin = (LinearLayout) v.findViewById(R.id.llPleaseLogin);
            imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);

            llLeft = (LinearLayout) v.findViewById(R.id.llLeft);
            llLeft.setOnClickListener(this);
            llRight = (LinearLayout) v.findViewById(R.id.llRight);
            llRight.setOnClickListener(this);

            llChangeAccount = (LinearLayout) v.findViewById(R.id.llChangeAccount);
            llChangeAccount.setOnClickListener(this);
            llAccountSettings = (LinearLayout) v.findViewById(R.id.llAccountSettings);
            llAccountSettings.setOnClickListener(this);
            btnLogin = (Button) v.findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(this);
            txtName = (TextView) v.findViewById(com.fenvelin.universal.R.id.txtName);
            imgBadge = (ImageView) v.findViewById(R.id.imgBadge);
        }

        @Override
        public void onClick(View view){
            // Each branch returns only after calling the listener. With no folder listener, the
            // later checks also find no listener, so the click does nothing. The login button and
            // change-account share one callback, and account settings maps to onMyAccountClicked.
            if(view == llLeft){
                if(mFolderListener != null){
                    mFolderListener.onMyTrailsClicked();
                    return;
                }
            }
            if(view == llRight){
                if(mFolderListener != null){
                    mFolderListener.onMyPlacesClicked();
                    return;
                }
            }
            if(view == imgAvatar){
                if(mFolderListener != null){
                    mFolderListener.onMyAccountClicked();
                    return;
                }
            }

            if(view == llChangeAccount){
                if(mFolderListener != null){
                    mFolderListener.onChangeAccountClicked();
                    return;
                }
            }

            if(view == llAccountSettings){
                if(mFolderListener != null){
                    mFolderListener.onMyAccountClicked();
                    return;
                }
            }
            if(view == btnLogin){
                if(mFolderListener != null){
                    mFolderListener.onChangeAccountClicked();
                }
            }
        }
    }

    public static class OfflineViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public LinearLayout llStoredOnDevice;
        public LinearLayout llGPXImport;

        public TextView txtTrailsCount;
        public TextView txtPlacesCount;

        public Folder storedOnDeviceFolder;

        private OnRecyclerViewItemClickListener mListener;
        private OnFolderRecyclerViewListener mFolderListener;
        /**
         * Only the on-device section and the GPX import section get click handlers, so taps
         * elsewhere in the row do nothing.
         */
        public OfflineViewHolder(View v, MyDataRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            mListener = adapter.mListener;
            mFolderListener = adapter.mFolderListener;

            txtTrailsCount = (TextView) v.findViewById(R.id.txtTrailsCount);
            txtPlacesCount = (TextView) v.findViewById(R.id.txtPlacesCount);

            llStoredOnDevice = (LinearLayout) v.findViewById(R.id.llStoredOnDevice);
            llStoredOnDevice.setOnClickListener(this);
            llGPXImport = (LinearLayout) v.findViewById(R.id.llGPXImport);
            llGPXImport.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            // The folder passed on is the one captured at the last bind, not the adapter's current
            // field.
            if(view == llStoredOnDevice){
                if(mFolderListener != null){
                    mFolderListener.onStoredOnDeviceClicked(storedOnDeviceFolder);
                    return;
                }
            }
            if(view == llGPXImport){
                if(mFolderListener != null){
                    mFolderListener.onGPXImportClicked();
                    return;
                }
            }
        }
    }

    public static class CommunityViewHolder extends ViewHolder implements View.OnClickListener {
        public View viewGroup;
        public TextView txtOwnerName;
        public TextView txtRole;

        public ImageView imgOwnerIcon;

        public CommunityRelation listObject;

        private OnRecyclerViewItemClickListener mListener;

        public CommunityViewHolder(View v, MyDataRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            viewGroup.setOnClickListener(this);
            mListener = adapter.mListener;
            txtOwnerName = (TextView) v.findViewById(R.id.txtOwnerName);
            imgOwnerIcon = (ImageView) v.findViewById(R.id.imgOwnerIcon);
            txtRole = (TextView) v.findViewById(R.id.txtRole);
        }

        @Override
        public void onClick(View view){
            // Passes the holder itself, and the receiver reads listObject from it to learn which
            // community was tapped.
            if(mListener != null) {
                mListener.onItemClicked(this);
            }
        }
    }

    public static class AdViewHolder extends ViewHolder implements View.OnClickListener {
        FrameLayout frameLayout;
        boolean isLoaded;

        public AdViewHolder(View v){
            super(v);

            frameLayout = (FrameLayout)v.findViewById(R.id.flAd);
        }

        /**
         * When there is no connection the frame is emptied and its padding removed, so the ad row
         * takes no extra space.
         */
        public void setupAd(AdView adView){
            if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
                // Adds 10dp of padding above and below the banner while an ad is shown.
                frameLayout.setPadding(0,DPI.toPixels(10f),0,DPI.toPixels(10f));
                frameLayout.removeAllViews();
                // An AdView can have only one parent, so any container still holding it is cleared
                // before it is added here. The cast assumes that container is a FrameLayout.
                if (adView.getParent() != null) {
                    ((FrameLayout)adView.getParent()).removeAllViews();
                }
                frameLayout.addView(adView);
            } else {
                frameLayout.setPadding(0,0,0,0);
                frameLayout.removeAllViews();
            }

        }

        @Override
        public void onClick(View view) {

        }
    }

    public static class HeaderViewHolder extends ViewHolder implements View.OnClickListener {

        public View viewGroup;
        public TextView txtTitle;
        public LinearLayout llAdd;

        private OnRecyclerViewItemClickListener mListener;
        private OnFolderRecyclerViewListener mFolderListener;

        /**
         * Both header types use this holder, and its only clickable view is the add button, which
         * onBindViewHolder shows only on the folder header.
         */
        public HeaderViewHolder(View v, MyDataRecyclerViewAdapter adapter) {
            super(v);
            viewGroup = v;
            mListener = adapter.mListener;
            mFolderListener = adapter.mFolderListener;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            llAdd = (LinearLayout) v.findViewById(R.id.llAdd);
            llAdd.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The add button reports onMoreButtonClicked and passes no data.
            if(v == llAdd){
                if(mFolderListener != null){
                    mFolderListener.onMoreButtonClicked();
                }
            }
        }
    }

    /**
     * Creates a standard banner with a white background and starts loading it at once under a
     * fixed placement key, before the view is attached to a row.
     */
    private AdView buildAdView(){
        AdView adView = new AdView(getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setBackgroundColor(Color.WHITE);
        GoogleAdLoader.instance().loadAd(adView, "ad.sitytrailv2.world.android.mydata.home");
        return adView;
    }


    /**
     * Callbacks for the account, offline, header and folder-share controls. Plain taps on a
     * community or folder row go to OnRecyclerViewItemClickListener instead.
     */
    public interface OnFolderRecyclerViewListener{
        void onMyTrailsClicked();
        void onMyPlacesClicked();
        void onMyAccountClicked();
        void onStoredOnDeviceClicked(Folder folder);
        void onGPXImportClicked();
        void onSortButtonClicked();
        void onMoreButtonClicked();
        void onFolderShareButtonClicked(Folder folder);
        void onChangeAccountClicked();
    }
}
