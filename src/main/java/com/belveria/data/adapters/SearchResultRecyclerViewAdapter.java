/*
 * Builds a single scrollable search-results list from five separately delivered result lists:
 * places by name, trails, points of interest, communities and users. Each setter stores one list
 * and calls fillData, which rebuilds the flat mData list with a header row in front of every
 * non-empty group. getItemViewType marks headers as type 1 and other rows as type 0, so
 * onCreateViewHolder creates the matching holder and onBindViewHolder can cast it safely. A null
 * list means that group has not arrived yet; isAllDone, isAllEmpty and isInError read the five
 * lists and error flags to report overall progress.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.belveria.data.Community;
import com.belveria.data.Folder;
import com.belveria.data.Place;
import com.belveria.data.SearchResult;
import com.belveria.data.Toponym;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchResultRecyclerViewAdapter
		extends RecyclerView.Adapter<SearchResultRecyclerViewAdapter.ViewHolder>
		implements QueryableAdapter {

	private Context mContext;
	/**
	 * Each group list stays null until its setter or error flag runs; clear() puts it back to
	 * null.
	 */
	private ArrayList<Toponym> mToponyms;
	private ArrayList<Trail> mTrails;
	private ArrayList<Place> mPlaces;
	private ArrayList<Community> mCommunities;
	private ArrayList<User> mUsers;
	/**
	 * Flat rows actually shown, in group order, with headers mixed in; rebuilt only by fillData.
	 */
	private ArrayList<SearchResult> mData;
	private boolean mToponymFlagError = false;
	private boolean mTrailFlagError = false;
	private boolean mPlaceFlagError = false;
	private boolean mCommunityFlagError = false;
	private boolean mUserFlagError = false;

	/**
	 * Copied into each SearchResultViewHolder when the holder is created, so the listener must be
	 * set before rows are first laid out.
	 */
	private OnRecyclerViewItemClickListener mListener = null;
	private boolean mWarnSDCard = false;

	// Provide a suitable constructor (depends on the kind of dataSet)
	public SearchResultRecyclerViewAdapter(Context context) {
		mContext = context;
		mToponyms = null;
		mTrails = null;
		mPlaces = null;
		mCommunities = null;
		mUsers = null;
		mData = new ArrayList<>();
	}

	public void setToponyms(ArrayList<Toponym> ls) {
		mToponyms = ls;
		fillData();
		notifyDataSetChanged();
	}

	public void setTrails(ArrayList<Trail> ls) {
		mTrails = ls;
		fillData();
		notifyDataSetChanged();
	}

	public void setPlaces(ArrayList<Place> ls) {
		mPlaces = ls;
		fillData();
		notifyDataSetChanged();
	}

	public void setCommunities(ArrayList<Community> ls) {
		mCommunities = ls;
		fillData();
		notifyDataSetChanged();
	}

	public void setUsers(ArrayList<User> ls) {
		mUsers = ls;
		fillData();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list with an empty one, so isAllDone counts this group as finished and fillData
	 * gives it no header; the shown rows change only when a setter next calls fillData.
	 */
	public void flagToponymsAsError(boolean error) {
		mToponymFlagError = error;
		mToponyms = new ArrayList<>();
	}

	public void flagTrailsAsError(boolean error) {
		mTrailFlagError = error;
		mTrails = new ArrayList<>();
	}

	public void flagPlacesAsError(boolean error) {
		mPlaceFlagError = error;
		mPlaces = new ArrayList<>();
	}

	public void flagCommunitiesAsError(boolean error) {
		mCommunityFlagError = error;
		mCommunities = new ArrayList<>();
	}

	public void flagUsersAsError(boolean error) {
		mUserFlagError = error;
		mUsers = new ArrayList<>();
	}

	/**
	 * True only when all five groups have failed; a single failed group leaves it false.
	 */
	public boolean isInError() {
		return mToponymFlagError && mTrailFlagError && mPlaceFlagError && mCommunityFlagError && mUserFlagError;
	}

	/**
	 * Needs every list non-null as well as empty, so it stays false while any group is still
	 * loading.
	 */
	public boolean isAllEmpty() {
		return (mToponyms != null && mTrails != null && mPlaces != null && mCommunities != null && mUsers != null
				&& mToponyms.isEmpty() && mTrails.isEmpty() && mPlaces.isEmpty() && mCommunities.isEmpty() && mUsers.isEmpty());
	}

	public boolean isAllDone() {
		return mToponyms != null && mTrails != null && mPlaces != null && mCommunities != null && mUsers != null;
	}

	/**
	 * Fixed group order: place names, trails, points of interest, communities, users. For example,
	 * 2 place names, an empty trail list and 3 points of interest give 7 rows: header, 2 names,
	 * header, 3 points of interest.
	 */
	private void fillData() {
		// Starts from scratch each time, so calling any setter twice never duplicates rows.
		mData.clear();
		if(mToponyms != null && !mToponyms.isEmpty()) {
			mData.add(new SearchResultHeader(App.getGlobalResources().getString(R.string.word_location)));
			mData.addAll(mToponyms);
		}
		if(mTrails != null && !mTrails.isEmpty()) {
			mData.add(new SearchResultHeader(App.getGlobalResources().getString(R.string.trails)));
			mData.addAll(mTrails);
		}
		if(mPlaces != null && !mPlaces.isEmpty()) {
			mData.add(new SearchResultHeader(App.getGlobalResources().getString(R.string.pois)));
			mData.addAll(mPlaces);
		}
		if(mCommunities != null && !mCommunities.isEmpty()) {
			mData.add(new SearchResultHeader(App.getGlobalResources().getString(R.string.communities)));
			mData.addAll(mCommunities);
		}
		if(mUsers != null && !mUsers.isEmpty()) {
			mData.add(new SearchResultHeader(App.getGlobalResources().getString(R.string.users)));
			mData.addAll(mUsers);
		}
	}

	public void setListener(OnRecyclerViewItemClickListener listener) {
		this.mListener = listener;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
	 */
	public Object getItem(int position) {
		return mData.get(position);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		// Type 0 comes from getItemViewType for every non-header row; any other type gets the
		// header layout.
		if(viewType == 0) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_object, parent, false);
			SearchResultViewHolder vh = new SearchResultViewHolder(v, this);
			return vh;
		}
		else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_header, parent, false);
			HeaderViewHolder vh = new HeaderViewHolder(v, this);
			return vh;
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		Object obj = getItem(position);
		// Each row is a header or a group item added by fillData, so the cast holds; the holder
		// type matches because getItemViewType chose it from the same object.
		SearchResult result = (SearchResult) obj;
		if (result instanceof SearchResultHeader) {
			((HeaderViewHolder) viewHolder).txtName.setText(result.getName());
		} else if (result instanceof Toponym) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.NORMAL);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(Color.BLACK);
			// Holders are recycled between rows of different kinds, so each branch resets text
			// style, colour, icon, background and tint instead of relying on what the holder last
			// showed.
			Picasso.with(mContext)
				.load(R.drawable.ic_place_black_48dp)
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackgroundColor(Color.TRANSPARENT);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(Color.BLACK);
			((SearchResultViewHolder) viewHolder).listObject = result;
		} else if (result instanceof Trail) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName().toUpperCase());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.BOLD);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
			Picasso.with(mContext)
				.load(R.drawable.ic_trail_sity_black_24dp)
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackgroundColor(Color.TRANSPARENT);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
			((SearchResultViewHolder) viewHolder).listObject = result;
		} else if (result instanceof Place) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName().toUpperCase());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.BOLD);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
			Picasso.with(mContext)
				.load(R.drawable.ic_place_sity_black_24dp)
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackgroundColor(Color.TRANSPARENT);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
			((SearchResultViewHolder) viewHolder).listObject = result;
		} else if (result instanceof Community) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.NORMAL);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(Color.BLACK);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(null);
			// nullToBlank keeps Uri.parse from receiving null when a community has no icon URL;
			// the placeholder shows while the image loads, and the colour filter is cleared
			// beforehand so the picture keeps its own colours.
			Picasso.with(mContext)
				.load(Uri.parse(StringUtils.nullToBlank(((Community) result).getIconUrl())))
				.placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
				.transform(new SquareRoundedCornersTransform(4.0f))
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackground(null);
			((SearchResultViewHolder) viewHolder).listObject = result;
		} else if (result instanceof User) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.NORMAL);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(Color.BLACK);
			Picasso.with(mContext)
				.load(R.drawable.ic_account_circle_white_24dp)
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackgroundColor(Color.TRANSPARENT);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(Color.BLACK);
			((SearchResultViewHolder) viewHolder).listObject = result;
		} else if (result instanceof Folder) {
			((SearchResultViewHolder) viewHolder).txtName.setText(result.getName());
			((SearchResultViewHolder) viewHolder).txtName.setTypeface(null, Typeface.NORMAL);
			((SearchResultViewHolder) viewHolder).txtName.setTextColor(Color.BLACK);
			Picasso.with(mContext)
				.load(com.fenvelin.universal.R.drawable.ic_filter_list_black_24dp)
				.into(((SearchResultViewHolder) viewHolder).imgIcon);
			((SearchResultViewHolder) viewHolder).imgIcon.setBackgroundColor(Color.TRANSPARENT);
			((SearchResultViewHolder) viewHolder).imgIcon.setColorFilter(Color.BLACK);
			((SearchResultViewHolder) viewHolder).listObject = result;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Only the header row gets type 1, which makes onCreateViewHolder choose the header
		// layout.
		SearchResult result = (SearchResult) getItem(position);
		if (result instanceof SearchResultHeader) {
			return 1;
		}
		return 0;
	}

	// Return the size of your dataSet (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public ArrayList getItems() {
		return mData;
	}

	/**
	 * Resets every group to "not loaded" and clears its error flag; mData and the shown rows are
	 * left as they are until a setter runs fillData again.
	 */
	public void clear() {
		mToponymFlagError = false;
		mToponyms = null;
		mTrailFlagError = false;
		mTrails = null;
		mPlaceFlagError = false;
		mPlaces = null;
		mCommunityFlagError = false;
		mCommunities = null;
		mUserFlagError = false;
		mUsers = null;
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Common base type so the adapter can return both header and result holders.
		 */
		public ViewHolder(View v) {
			super(v);
		}
	}

	public static class HeaderViewHolder extends ViewHolder {
		public View viewGroup;
		public TextView txtName;

		public HeaderViewHolder(View v, SearchResultRecyclerViewAdapter adapter) {
			super(v);
			viewGroup = v;

			txtName = (TextView) v.findViewById(com.fenvelin.universal.R.id.txtName);
		}
	}

	/**
	 * Holds one result row and sends taps on the whole row to the adapter's listener.
	 */
	public static class SearchResultViewHolder extends ViewHolder implements View.OnClickListener {
		private OnRecyclerViewItemClickListener mListener;
		public View viewGroup;
		/**
		 * Set during binding so a click handler can find out which result the tapped row shows.
		 */
		public SearchResult listObject;
		public ImageView imgIcon;
		public TextView txtName;

		public SearchResultViewHolder(View v, SearchResultRecyclerViewAdapter adapter) {
			super(v);
			viewGroup = v;
			viewGroup.setOnClickListener(this);
			// Taken once here, so later setListener calls do not reach holders that already exist.
			mListener = adapter.mListener;

			imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
			txtName = (TextView) v.findViewById(com.fenvelin.universal.R.id.txtName);
		}

		@Override
		public void onClick(View view) {
			// Taps are dropped when no listener was set before this holder was created.
			if (mListener!=null) mListener.onItemClicked(this);
		}
	}

	/**
	 * Placeholder entry that fillData puts in front of each non-empty group; its name is the
	 * translated group title.
	 */
	public static class SearchResultHeader implements SearchResult {
		private String mName;

		public SearchResultHeader(String name) {
			mName = name;
		}

		public String getType() {
			return "header";
		}

		public String getName() {
			return mName;
		}

	}
}
