package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.geocoding.Geocoder;
import com.fenvelin.libs.geocoding.GeocoderProviderGoogleAndroid;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.belveria.data.Category;
import com.belveria.data.CommunityRelation;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Toponym;
import com.belveria.data.Trail;
import com.belveria.data.adapters.CatalogObjectOwnerSpinnerAdapter;
import com.belveria.data.adapters.CategoryLargeRecyclerViewAdapter;
import com.belveria.data.adapters.CountrySpinnerAdapter;
import com.belveria.data.adapters.MediaRecyclerViewAdapter;
import com.belveria.data.converters.CategoryConverter;
import com.belveria.data.converters.CommunityRelationConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.GPSRecorderService;
import com.belveria.ui.screens.dialogs.AddCategoryDialogFragment;
import com.belveria.ui.views.LocationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class EditPlaceDetailsFragment extends Fragment {
    /**
     * Codes for ways to show a location; mLocationFormatState starts at the decimal one.
     */
    private static final int LOCATION_FORMATTER_STATE_DECIMAL = 1;
    private static final int LOCATION_FORMATTER_STATE_DEGREES_MINUTES_SECONDS = 2;
    private static final int LOCATION_FORMATTER_STATE_UTM = 3;

    /**
     * The object being edited, edited in place. Categories, media, visibility and localized texts
     * are all changed on this instance, and the host reads it back through getPlace.
     */
    private STCatalogObject mData;
    /**
     * True only while updateUI is filling the widgets. The text watchers check it, so filling a
     * field does not write the same value back into mData or send a second update event.
     */
    private boolean mModifyingUI = false;
    /**
     * Set together with mOldLocationAddress, from the geocoding worker thread, only after a lookup
     * returns at least one result.
     */
    private GeocodingResult mCurrentAddress;
    private Location mOldLocationAddress;
    private OnFragmentInteractionListener mListener;
    /**
     * Language code of the selected locale, for example "fr". It is the key for reading and
     * writing the localized title and description, and it is kept in the saved instance state.
     */
    private String mCurLang;
    private int mLocationFormatState = LOCATION_FORMATTER_STATE_DECIMAL;

    ScrollView scvEditor;

    Spinner spiLocale;
    LocationView locationView;
    TextView txtPlaceNear;
    Spinner spiStatus;
    EditText edtName;
    EditText edtDescription;
    Spinner spiOwner;
    RecyclerView rcvCategories;
    RecyclerView rcvMedias;
    CheckBox chkLinkToRecord;
    Button btnRelocate;

    /**
     * Raw visibility values, index-aligned with STATUSES_LOCALIZED. The spinner shows the
     * localized text, and the selected position picks the raw value stored on the Place.
     */
    final static String[] STATUSES = {
            "private", "public"
    };

    /**
     * Resolved once when the class is first loaded, through the app-wide resources, not per
     * fragment.
     */
    final static String[] STATUSES_LOCALIZED = {
            App.getGlobalResources().getString(R.string.word_status_private),
            App.getGlobalResources().getString(R.string.word_status_public)
    };
    
    public EditPlaceDetailsFragment() {}

    /**
     * A Trail is parcelled as a Trail, and any other object is cast to Place. An object that is
     * neither throws ClassCastException here. Both cases use the "object" key that onCreate reads.
     */
    public static EditPlaceDetailsFragment newInstance(CatalogObject object) {
        EditPlaceDetailsFragment fragment = new EditPlaceDetailsFragment();
        Bundle args = new Bundle();
        if(object instanceof Trail) {
            Parcelable parcelObject = (Trail) object;
            args.putParcelable("object", parcelObject);
        }else {
            Parcelable parcelObject = (Place) object;
            args.putParcelable("object", parcelObject);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments give the first object. Saved state, read next, replaces it, so edits made
        // before a recreation are kept.
        if (getArguments() != null) {
            mData = (STCatalogObject) getArguments().getParcelable("object");
        }

        if(savedInstanceState != null) {
            mData = (STCatalogObject) savedInstanceState.getParcelable("mData");
            mCurLang = savedInstanceState.getString("mCurLang");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the edited object, not the original arguments, together with the current language.
        outState.putParcelable("mData", mData);
        outState.putString("mCurLang", mCurLang);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_place_details, container, false);

        scvEditor = v.findViewById(R.id.scvEditor);
        // Letting the scroll view take focus before its children gives focus a place to go when
        // the text fields are cleared.
        scvEditor.setFocusableInTouchMode(true);
        scvEditor.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Dragging the form hides the keyboard. Returning false leaves the event to the
        // ScrollView, so scrolling still works.
        scvEditor.setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                hideKeyboard();
            }
            return false;
        });

        spiLocale = v.findViewById(R.id.spiLocale);
        CountrySpinnerAdapter countrySpinnerAdapter = new CountrySpinnerAdapter(v.getContext());
        spiLocale.setAdapter(countrySpinnerAdapter);
        spiLocale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes CountrySpinnerAdapter.LOCALES. updateUI then reloads the
                // name and description fields for the new language.
                mCurLang = CountrySpinnerAdapter.LOCALES[position].getLanguage();
                updateUI();
                scrollToTop();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        locationView = v.findViewById(R.id.locationView);
        locationView.setDisplayShare(false);

        txtPlaceNear = v.findViewById(R.id.txtPlaceNear);
        spiStatus = v.findViewById(R.id.spiStatus);
        spiStatus.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, STATUSES_LOCALIZED));
        // Set before the listener is attached, from the object's current visibility.
        int initialStatusPosition = findStatusFromObject(mData);
        spiStatus.setSelection(initialStatusPosition);
        spiStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a Place stores the visibility, but the update event is sent for any object.
                if(mData instanceof Place) {
                    ((Place) mData).setVisibility(STATUSES[position]);
                }
                mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://update"), null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spiStatus.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard();
            return false;
        });

        edtName = v.findViewById(R.id.edtName);
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skips changes made by updateUI itself.
                if(mModifyingUI) {
                    return;
                }

                if(mData instanceof Place) {
                    Place place = (Place) mData;
                    String text = editable.toString();
                    // An emptied field is stored as null for this language, not as an empty
                    // string.
                    if(text.equals("")) {
                        text = null;
                    }
                    place.getLocalizedInfoTitle().set(mCurLang, text);

                }
                mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://update"), null);
            }
        });

        // Focus highlights the field and asks the host to hide its bottom panel. Losing focus
        // restores both.
        edtName.setOnFocusChangeListener((view, b) -> {
            emphasizeField(view, b);
            // Tell the parent that the bottom panel has to be hidden to mime the Keyboard behaviour
            Uri uri = Uri.parse(b ? "event://hideBottom" : "event://showBottom");
            mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, uri, null);
        });
        // On this page by default, the name will be activated, so apply the desired focus change
        if(edtName.hasFocus()) {
            emphasizeField(edtName, true);
            // Tell the parent that the bottom panel has to be hidden to mime the Keyboard behaviour
            Uri uri = Uri.parse("event://hideBottom");
            mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, uri, null);
        }

        edtDescription = v.findViewById(R.id.edtDescription);
        edtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mModifyingUI) {
                    return;
                }

                if(mData instanceof Place) {
                    Place place = (Place) mData;
                    String str = editable.toString();
                    // Same empty-to-null rule as the name field.
                    if(str.equals("")) {
                        str = null;
                    }
                    place.getLocalizedInfoDescription().set(mCurLang, str);
                }
                mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://update"), null);
            }
        });

        // Same focus handling as the name field.
        edtDescription.setOnFocusChangeListener((view, b) -> {
            emphasizeField(view, b);
            // Tell the parent that the bottom panel has to be hidden to mime the Keyboard behaviour
            Uri uri = Uri.parse(b ? "event://hideBottom" : "event://showBottom");
            mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, uri, null);
        });


        spiOwner = v.findViewById(R.id.spiOwner);
        ArrayList<CommunitiesUsers> communities = DatabaseHelper.getDataDatabase().getUserCommunityRoles(true);
        ArrayList<CommunityRelation> convertedCommunity = (ArrayList) new CommunityRelationConverter().convert(communities);
        // The owner adapter is created with an empty list, and position 0 is selected here and
        // again in updateUI.
        CatalogObjectOwnerSpinnerAdapter ownerAdapter = new CatalogObjectOwnerSpinnerAdapter(v.getContext(), new ArrayList<>());
        spiOwner.setAdapter(ownerAdapter);
        spiOwner.setSelection(0);

        rcvCategories = v.findViewById(R.id.rcvCategories);
        // Two columns of categories.
        rcvCategories.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Without this, the scroll view is partially blocked by the recycler view
        ViewCompat.setNestedScrollingEnabled(rcvCategories, false);

        rcvMedias = v.findViewById(R.id.rcvMedia);
        rcvMedias.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // Same reason as for categories: the media grid must not capture the ScrollView's
        // scrolling.
        ViewCompat.setNestedScrollingEnabled(rcvMedias, false);

        btnRelocate = v.findViewById(R.id.btnChangeLocation);
        btnRelocate.setOnClickListener(view -> {
            askForRelocation();
        });

        // The category and media adapters are only wired for a Place. For a Trail both lists stay
        // without an adapter, which the null checks in updateUI allow for.
        if(mData instanceof Place) {

            // There may be no default category, and then the adapter receives null.
            Categories defaultCategoryEntity = DatabaseHelper.getDataDatabase().getDefaultPlaceCategory();
            Category defaultCategory = null;
            if(defaultCategoryEntity != null) {
                defaultCategory = new CategoryConverter().convert(defaultCategoryEntity);
            }

            // The adapter is handed the place's own category list, so both work on the same list.
            CategoryLargeRecyclerViewAdapter categoryAdapter = new CategoryLargeRecyclerViewAdapter(getContext(), ((Place) mData).getCategories(), true, defaultCategory);
            categoryAdapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder i) {
                    hideKeyboard();
                    CategoryLargeRecyclerViewAdapter.ViewHolder holder = (CategoryLargeRecyclerViewAdapter.ViewHolder) i;
                    // Both the create cell and a cell without an object open the add-category
                    // dialog.
                    if(holder instanceof CategoryLargeRecyclerViewAdapter.CreateViewHolder) {
                        AddCategoryDialogFragment.newInstance(-799).show(getActivity());
                    }else if(holder.listObject == null) {
                        AddCategoryDialogFragment.newInstance(-799).show(getActivity());
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder i) {

                }
            });
            // Removes the category from the place's list. updateUI then resets the adapters, and
            // the view scrolls down to keep the section in sight.
            categoryAdapter.setEditableListener(new CategoryLargeRecyclerViewAdapter.EditableCategoryRecyclerViewListener() {
                @Override
                public void onDeleteItem(CategoryLargeRecyclerViewAdapter.ViewHolder holder) {
                    ((Place) mData).getCategories().remove(holder.listObject);
                    updateUI();
                    scrollToBottom();
                }
            });
            rcvCategories.setAdapter(categoryAdapter);

            MediaRecyclerViewAdapter mediaAdapter = new MediaRecyclerViewAdapter(getContext(), ((Place) mData).getDetails().getMedia(), true);
            mediaAdapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder i) {
                    hideKeyboard();
                    MediaRecyclerViewAdapter.ViewHolder holder = (MediaRecyclerViewAdapter.ViewHolder) i;
                    if(holder instanceof MediaRecyclerViewAdapter.CreateViewHolder) {
                        // The first create cell asks the host for a gallery pick, and the second
                        // for a camera capture.
                        if(((MediaRecyclerViewAdapter.CreateViewHolder) holder).position == 0) {
                            mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://addPhotoGallery"), null);
                        }else if(((MediaRecyclerViewAdapter.CreateViewHolder) holder).position == 1) {
                            mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://addPhotoCapture"), null);
                        }
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder i) {

                }
            });

            // Despite the callback's name, this removes the holder's media item from the place,
            // then refreshes and scrolls as category deletion does.
            mediaAdapter.setEditableListener(new MediaRecyclerViewAdapter.EditableMediaRecyclerViewListener() {
                @Override
                public void onEditMedia(MediaRecyclerViewAdapter.ViewHolder holder) {
                    ((Place) mData).getDetails().getMedia().remove(holder.listObject);
                    updateUI();
                    scrollToBottom();
                }
            });
            rcvMedias.setAdapter(mediaAdapter);

        }

        chkLinkToRecord = v.findViewById(R.id.chkLinkToRecord);
        // While linked to a recording, the status row (the spinner's parent) is hidden, and the
        // place is marked trail-specific.
        chkLinkToRecord.setOnCheckedChangeListener((compoundButton, b) -> {
            ((ViewGroup) spiStatus.getParent()).setVisibility(b ? View.GONE : View.VISIBLE);
            if(mData instanceof Place) {
                ((Place)mData).setTrailSpecific(b);
            }
        });

        // With the recorder service running, the box is shown and checked. Checking it from
        // unchecked fires the listener above, which hides the status row and sets the
        // trail-specific flag. The next lines hide the row again.
        GPSRecorderService recordingService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
        if(recordingService != null) {
            chkLinkToRecord.setVisibility(View.VISIBLE);
            chkLinkToRecord.setChecked(true);
            ((ViewGroup) spiStatus.getParent()).setVisibility(View.GONE);
        }else {
            chkLinkToRecord.setVisibility(View.GONE);
        }

        return v;
    }

    private void askForRelocation() {
        // Moving the place is left to the host, which opens a map for it.
        mListener.onFragmentInteraction(this, Uri.parse("event://showMap"), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Geocoded again on every start, and only for a Place.
        if(mData instanceof Place) {
            requestUpdateForAddress(((Place) mData).getLocation());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void requestUpdateForAddress(Location location) {
        // Kept so the location that produced the result is stored next to it.
        final Location  semExToLocation = location;
        Runnable requestGeocoder = new Runnable() {
            @Override
            public void run() {
                com.fenvelin.libs.maps.Location loc = new com.fenvelin.libs.maps.Location(location.getLatitude(), location.getLongitude());

                Map<String, GeocodingResult> address = null;
                try {
                    // Uses the Android geocoder provider. An IOException leaves address null,
                    // which ends in the "unknown" text below.
                    address = new Geocoder().addProvider(new GeocoderProviderGoogleAndroid()).reverseGeocodeSingle(loc);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // With no result, or once the fragment is detached and getActivity is null, the
                // label is not set from a result. While attached, it shows "unknown".
                if(address == null || address.isEmpty()) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtPlaceNear.setText(R.string.unknown);
                            }
                        });
                    }
                    return;
                }
                // Takes the first entry in the map's iteration order and uses only its name.
                GeocodingResult result = address.get(address.keySet().iterator().next());

                final Toponym topo = new Toponym();
                topo.setName(result.getName());
                mCurrentAddress = result;
                mOldLocationAddress = semExToLocation;
                // The label is updated on the UI thread, and only while an activity is attached.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtPlaceNear.setText(topo.getName());
                        }
                    });
                }
            }
        };
        new Thread(requestGeocoder).start();
    }

    private void hideKeyboard() {
        // Uses the name field's window token to close the keyboard. Clearing focus on both fields
        // fires their focus listeners, which send showBottom to the host.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
        edtName.clearFocus();
        edtDescription.clearFocus();
    }

    // Highlights the field's border and header in the accent color on focus, gray on unfocus
    private void emphasizeField(View v, boolean isFocused) {
        // Expects each field to sit in a LinearLayout whose first child is the header TextView.
        LinearLayout layout = ((LinearLayout)v.getParent());

        // Add a stronger border
        if(v.getId() == R.id.edtDescription) {
            // Only the description box gets a border change. mutate() gives this view its own
            // drawable state, so changing the stroke does not change other views that share the
            // same background resource.
            GradientDrawable drawable = (GradientDrawable) ((GradientDrawable) layout.getBackground()).mutate();
            if(isFocused) {
                drawable.setStroke(DPI.toPixels(2.0F), App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }else {
                drawable.setStroke(DPI.toPixels(1.0F), App.getGlobalResources().getColor(R.color.grayDark));
            }
            layout.setBackground(drawable);
        }

        // Change the header text color
        TextView txt = (TextView) layout.getChildAt(0);
        if(isFocused) {
            txt.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        }else {
            txt.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells the host first, then drops the reference so later callbacks cannot reach the old
        // activity.
        if(mListener != null){
            mListener.onFragmentDetached(this);
        }
        mListener = null;
    }

    /**
     * Needs the views created, mCurLang set and a listener attached. The texts are set with the
     * guard raised, the guard is cleared, and then one update event is sent.
     */
    public void updateUI() {
        mModifyingUI = true;
        if(mData instanceof Place) {
            Place placeData = (Place) mData;
            edtName.setText(placeData.getLocalizedInfoTitle().get(mCurLang));
            edtDescription.setText(placeData.getLocalizedInfoDescription().get(mCurLang));
            spiOwner.setSelection(0);
            // The place location is copied into a new Android Location that carries only latitude
            // and longitude, for the location view.
            com.fenvelin.libs.maps.Location loc = new com.fenvelin.libs.maps.Location(((Place) mData).getLocation().getLatitude(), ((Place) mData).getLocation().getLongitude());

            Location newLoc = new Location("fenvelin");
            newLoc.setLatitude(loc.getLatitude());
            newLoc.setLongitude(loc.getLongitude());
            locationView.setLocation(newLoc);

            TextView txtTitle = (TextView) ((LinearLayout) edtName.getParent()).getChildAt(0);
            // Header labels include the language in upper case, for example "fr" becomes "FR" in
            // the formatted string.
            txtTitle.setText(getString(R.string.word_place_name_with_locale, mCurLang.toUpperCase()));

            txtTitle = (TextView) ((LinearLayout) edtDescription.getParent()).getChildAt(0);
            txtTitle.setText(getString(R.string.word_description_with_locale, mCurLang.toUpperCase()));

            // The adapters are handed the current lists again, so deletions show up.
            CategoryLargeRecyclerViewAdapter categoryAdapter = (CategoryLargeRecyclerViewAdapter) rcvCategories.getAdapter();
            if(categoryAdapter != null) {
                categoryAdapter.setData(((Place) mData).getCategories());
            }
            MediaRecyclerViewAdapter mediaAdapter = (MediaRecyclerViewAdapter) rcvMedias.getAdapter();
            if(mediaAdapter != null) {
                mediaAdapter.setData(((Place) mData).getDetails().getMedia());
            }

        }
        mModifyingUI = false;
        mListener.onFragmentInteraction(EditPlaceDetailsFragment.this, Uri.parse("event://update"), null);

    }

    /**
     * Maps visibility to a spinner index matching STATUSES: null, "private" and any other value
     * give 0, and "public" gives 1.
     */
    private int findStatusFromObject(CatalogObject object) {

        if(object.getVisibility() == null) {
            return 0;
        }else if(object.getVisibility().equals("private")) {
            return 0;
        }else if(object.getVisibility().equals("public")) {
            return 1;
        }
        return 0;
    }

    public void scrollToBottom() {
        // The Handler uses the calling thread's looper. The 50 ms delay lets the lists lay out
        // after a data change before the view scrolls to the end.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scvEditor.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 50);
    }


    public void scrollToTop() {
    }

    /**
     * Returns the same instance the form has been editing, with all its changes.
     */
    public STCatalogObject getPlace() {
        return mData;
    }

}
