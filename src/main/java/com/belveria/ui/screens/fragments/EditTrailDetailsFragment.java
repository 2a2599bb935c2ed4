package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.geocoding.Geocoder;
import com.fenvelin.libs.geocoding.GeocoderProviderGoogleAndroid;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.belveria.data.CommunityRelation;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.adapters.CatalogObjectOwnerSpinnerAdapter;
import com.belveria.data.adapters.CountrySpinnerAdapter;
import com.belveria.data.adapters.MediaRecyclerViewAdapter;
import com.belveria.data.adapters.TrailActivityLargeRecyclerViewAdapter;
import com.belveria.data.converters.CommunityRelationConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.screens.EditCatalogObjectDetailsActivity;
import com.belveria.ui.screens.dialogs.AddTrailActivityDialogFragment;
import com.belveria.ui.screens.dialogs.EditTrailActivityDialogFragment;
import com.belveria.utils.DistanceFormatterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class EditTrailDetailsFragment extends Fragment {

    /**
     * Host activity, cast and stored in onAttach and set to null in onDetach; every widget
     * listener below reports through it.
     */
    private OnFragmentInteractionListener mListener;

    // data
    private STCatalogObject mData; // <- can be either a Place or a Trail
    /**
     * Language code of the locale spinner's current item; it is the key for the localized title
     * and description, and it is set by the locale listener or restored in onCreate.
     */
    private String mCurLang;
    /**
     * True only while updateUI is filling the text fields, so the watchers' afterTextChanged
     * returns early instead of writing the shown text back into the trail and firing extra update
     * events.
     */
    private boolean mModifyingUI = false;

    // ui
    ScrollView scvEditor;
    EditText edtName;
    EditText edtDescription;
    Spinner spiLocale;
    Spinner spiOwner;
    Spinner spiStatus;
    RecyclerView rcvActivities;
    RecyclerView rcvMedias;
    TextView txtStartAddress;
    TextView txtTotalDistance;
    LinearLayout addressLayout;
    /**
     * Raw visibility values stored on the trail; a status spinner position indexes both this array
     * and STATUSES_LOCALIZED, so their orders must match.
     */
    static final String[] STATUSES = new String[] {"private", "public"};
    /**
     * Labels shown in the status spinner, read once from global resources when the class is
     * initialized, in the same order as STATUSES.
     */
    static final String[] STATUSES_LOCALIZED = new String[] {App.getGlobalResources().getString(R.string.word_status_private), App.getGlobalResources().getString(R.string.word_status_public)};
    Button changeLocationBtn;

    public EditTrailDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Any object that is not a Trail is cast to Place before being put in the arguments, so only
     * these two Parcelable types can be passed.
     */
    public static EditTrailDetailsFragment newInstance(STCatalogObject object) {
        EditTrailDetailsFragment fragment = new EditTrailDetailsFragment();

        Bundle args = new Bundle();
        if (object instanceof Trail) {
            args.putParcelable("object", (Trail) object);
        }
        else {
            args.putParcelable("object", (Place) object);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments give the initial object; a saved state, when present, then replaces it so
        // edits made before recreation are kept rather than reset to the argument copy.
        if (getArguments() != null) {
            mData = getArguments().getParcelable("object");
        }
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable("mData");
            mCurLang = savedInstanceState.getString("mCurLang");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the edited object and selected language so onCreate can restore both.
        outState.putParcelable("mData", mData);
        outState.putString("mCurLang", mCurLang);
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_trail_details, container, false);

        // address layout
        addressLayout = view.findViewById(R.id.addressLayout);
        if (getActivity() != null) {
            // The host is cast to EditCatalogObjectDetailsActivity, and the address section is
            // shown only for the EDIT_TRAIL_TRACE action type; addressLayout is looked up first so
            // setAddressLayoutVisible has a view to change.
            if (((EditCatalogObjectDetailsActivity)getActivity()).getTrailActionType() == EditCatalogObjectDetailsActivity.TrailActionType.EDIT_TRAIL_TRACE) {
                this.setAddressLayoutVisible(true);
            }
            else {
                this.setAddressLayoutVisible(false);
            }
        }

        // scroll view
        scvEditor = view.findViewById(R.id.scvEditor);
        // With FOCUS_BEFORE_DESCENDANTS the scroll view takes focus ahead of its children, so
        // neither edit text grabs focus just because the screen was shown.
        scvEditor.setFocusableInTouchMode(true);
        scvEditor.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // locale spinner
        spiLocale = (Spinner) view.findViewById(R.id.spiLocale);
        spiLocale.setAdapter(new CountrySpinnerAdapter(view.getContext()));
        spiLocale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes CountrySpinnerAdapter.LOCALES, and only its
                // language part is kept; updateUI then reloads the name, description and labels
                // for that language.
                mCurLang = CountrySpinnerAdapter.LOCALES[position].getLanguage();
                updateUI();
                scrollToTop();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // status
        spiStatus = view.findViewById(R.id.spiStatus);
        spiStatus.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, STATUSES_LOCALIZED));
        // Preselects the status from mData's visibility, so mData must already be set by onCreate.
        spiStatus.setSelection(findStatusFromObject(mData));
        spiStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 stores "public" and position 0 stores "private" on a Trail; the
                // update event is sent whatever the object type.
                if (mData instanceof Trail)
                    ((Trail)mData).setVisibility(STATUSES[position]);
                mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://update"), null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Closes the keyboard when the status spinner is touched; returning false leaves the touch
        // unconsumed so the spinner still opens.
        spiStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // name
        edtName = view.findViewById(R.id.edtName);
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips writes caused by updateUI's own setText calls.
                if (mModifyingUI)
                    return;

                // update data and notify
                if (mData instanceof Trail) {
                    Trail trail = (Trail)mData;
                    String str = s.toString();
                    // An empty field is stored as null for the current language rather than as an
                    // empty string.
                    if (str.equals(""))
                        str = null;
                    trail.getLocalizedInfoTitle().set(mCurLang, str);
                }

                mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://update"), null);
            }
        });
        edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                emphasizeField(v, hasFocus);
            }
        });
        // The focus listener was attached after the view may already have focus, so the highlight
        // is applied once by hand here.
        if (edtName.hasFocus())
            emphasizeField(edtName, true);

        // description
        edtDescription = (EditText) view.findViewById(R.id.edtDescription);
        edtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same guard and empty-to-null rule as the name field, applied to the localized
                // description.
                if (mModifyingUI)
                    return;

                // update data and notify
                if (mData instanceof Trail) {
                    Trail trail = (Trail)mData;
                    String str = s.toString();
                    if (str.equals(""))
                        str = null;
                    trail.getLocalizedInfoDescription().set(mCurLang, str);
                }

                mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://update"), null);
            }
        });
        edtDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                emphasizeField(v, hasFocus);
            }
        });


        // owner
        spiOwner = (Spinner) view.findViewById(R.id.spiOwner);
        ArrayList<CommunitiesUsers> communities = DatabaseHelper.getDataDatabase().getUserCommunityRoles(true);
        ArrayList<CommunityRelation> relations = (ArrayList<CommunityRelation>) new CommunityRelationConverter().convert(communities);
        spiOwner.setAdapter(new CatalogObjectOwnerSpinnerAdapter(view.getContext(), new ArrayList<com.belveria.data.Community>()));
        spiOwner.setSelection(0);

        // activities
        rcvActivities = (RecyclerView) view.findViewById(R.id.rcvActivities);
        // Two-column grid; nested scrolling is turned off so the list moves with the outer
        // ScrollView rather than scrolling on its own.
        rcvActivities.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        ViewCompat.setNestedScrollingEnabled(rcvActivities, false);

        // medias
        rcvMedias = (RecyclerView) view.findViewById(R.id.rcvMedia);
        // Media grid uses three columns, also scrolling only with the outer ScrollView.
        rcvMedias.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        ViewCompat.setNestedScrollingEnabled(rcvMedias, false);

        // trace and details
        txtStartAddress = (TextView) view.findViewById(R.id.txtStartAddress);
        txtTotalDistance = (TextView) view.findViewById(R.id.txtTotalDistance);

        if (mData instanceof Trail) {
            // activities
            TrailActivityLargeRecyclerViewAdapter activitiesAdapter = new TrailActivityLargeRecyclerViewAdapter(getContext(), ((Trail)mData).getActivities(), true);
            activitiesAdapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                    hideKeyboard();

                    TrailActivityLargeRecyclerViewAdapter.ViewHolder holder = (TrailActivityLargeRecyclerViewAdapter.ViewHolder)viewHolder;
                    // The create cell opens the add dialog; any other cell opens the edit dialog
                    // with that activity and its adapter position.
                    if (holder instanceof TrailActivityLargeRecyclerViewAdapter.CreateViewHolder) {
                        // open add activity dialog
                        AddTrailActivityDialogFragment fragment = AddTrailActivityDialogFragment.newInstance(-797);
                        fragment.show(getActivity());
                    }
                    else {
                        // open edit activity dialog
                        EditTrailActivityDialogFragment fragment = EditTrailActivityDialogFragment.newInstance(-798, holder.listObject, holder.getAdapterPosition());
                        fragment.show(getActivity());
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                }
            });
            activitiesAdapter.setEditableListener(new TrailActivityLargeRecyclerViewAdapter.EditableTrailActivityRecyclerViewListener() {
                @Override
                public void onDeleteItem(TrailActivityLargeRecyclerViewAdapter.ViewHolder holder) {
                    ((Trail) mData).getActivities().remove(holder.listObject);

                    updateUI();
                    scrollToBottom();
                }
            });


            rcvActivities.setAdapter(activitiesAdapter);

            // media
            MediaRecyclerViewAdapter mediaAdapter = new MediaRecyclerViewAdapter(getContext(), ((Trail)mData).getDetails().getMedia(), true);
            mediaAdapter.setListener(new OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                    hideKeyboard();

                    MediaRecyclerViewAdapter.ViewHolder holder = (MediaRecyclerViewAdapter.ViewHolder)viewHolder;
                    if (holder instanceof MediaRecyclerViewAdapter.CreateViewHolder) {
                        // Create cell 0 asks the host for a gallery photo and create cell 1 for a
                        // camera capture; other positions do nothing here.
                        if (((MediaRecyclerViewAdapter.CreateViewHolder)holder).position == 0)
                            mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://addPhotoGallery"), null);
                        else if (((MediaRecyclerViewAdapter.CreateViewHolder)holder).position == 1)
                            mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://addPhotoCapture"), null);
                    }
                }

                @Override
                public void onItemLongClicked(RecyclerView.ViewHolder holder) {

                }
            });
            mediaAdapter.setEditableListener(new MediaRecyclerViewAdapter.EditableMediaRecyclerViewListener() {
                @Override
                public void onEditMedia(MediaRecyclerViewAdapter.ViewHolder holder) {
                    ((Trail) mData).getDetails().getMedia().remove(holder.listObject);
                    updateUI();
                    scrollToBottom();
                }
            });
            rcvMedias.setAdapter(mediaAdapter);

            Trace trace = ((Trail)mData).getDetails().getTrace();
            // Distance and address are shown only for a trace with at least two points. The path
            // length is cast to long, so a fractional part is dropped, e.g. 1234.7 becomes 1234.
            if (trace != null && trace.toLocationPath().getSize() > 1) {
                DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(6);
                txtTotalDistance.setText(distanceFormatter.format((long) trace.toLocationPath().getLength()));

                // The first Location from the trace's segments serves as the start point and is
                // copied into the maps library's Location type for the geocoder.
                Location firstPoint = trace.getSegments().get(0);
                com.fenvelin.libs.maps.Location geoFirstPoint = new com.fenvelin.libs.maps.Location(firstPoint.getLatitude(), firstPoint.getLongitude());
                Map<String, GeocodingResult> address = null;
                try {
                    // If reverse geocoding throws IOException, the error is printed and address
                    // stays null, so the label falls back to the unknown text.
                    address = (new Geocoder()).addProvider(new GeocoderProviderGoogleAndroid()).reverseGeocodeSingle(geoFirstPoint);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Label reads "<start text> : <place name>", using the result stored under the
                // first key the map's iteration returns.
                String label = getResources().getString(R.string.word_start_next_of);
                label += " : ";
                if (address == null) {
                    label += getResources().getString(R.string.unknown);
                }
                else {
                    String providerName = address.keySet().iterator().next();
                    label += (address.get(providerName)).getName();
                }
                txtStartAddress.setText(label);

            }
        }

        // change location btn
        changeLocationBtn = (Button) view.findViewById(R.id.btnChangeLocation);
        changeLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForTraceRedraw();
            }
        });



        return view;
    }

    /**
     * GONE removes the section from layout entirely; the null check covers calls made before
     * addressLayout is found.
     */
    private void setAddressLayoutVisible(boolean visible) {
        if (addressLayout != null) {
            if (visible) {
                addressLayout.setVisibility(View.VISIBLE);
            }
            else {
                addressLayout.setVisibility(View.GONE);
            }
        }
    }

    private void askForTraceRedraw() {
        mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://showMap"), null);
    }

    // scrolls to the bottom after a short delay
    public void scrollToBottom() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                scvEditor.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 50);
    }

    public void scrollToTop() {
    }

    private void hideKeyboard() {
        // Needs an attached activity; edtName's window token serves for the whole window. Clearing
        // focus from both fields also fires their focus listeners, which remove the highlight.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtName.getWindowToken(),0);
        edtName.clearFocus();
        edtDescription.clearFocus();
    }

    private void emphasizeField(View v, boolean hasFocus) {
        // Assumes each field sits in a LinearLayout whose first child is its label.
        LinearLayout layout = (LinearLayout) v.getParent();
        if (v.getId() == R.id.edtDescription) {
            // Only the description's container gets a border change. mutate() gives this
            // background its own state so the stroke change does not affect other views sharing
            // the drawable: 2 dp accent colour when focused, 1 dp dark gray otherwise.
            GradientDrawable bg = (GradientDrawable)((GradientDrawable) layout.getBackground()).mutate();
            if (hasFocus) {
                bg.setStroke(DPI.toPixels(2), App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }
            else {
                bg.setStroke(DPI.toPixels(1), App.getGlobalResources().getColor(R.color.grayDark));
            }
            layout.setBackground(bg);
        }
        TextView label = (TextView) layout.getChildAt(0);
        if (hasFocus)
            label.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        else
            label.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.gray));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener, otherwise attach fails with a
        // ClassCastException naming the activity; the host is also told that this fragment is
        // attached.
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
        // Tells the host of the detach before dropping the reference.
        super.onDetach();
        if (mListener != null)
            mListener.onFragmentDetached(this);
        mListener = null;
    }


    /**
     * Copies the trail into the widgets for mCurLang, which must be non-null for a Trail since it
     * is upper-cased for the labels, e.g. "en" fills the label as "EN". The flag wraps only the
     * widget writes, so the single update event at the end still reaches the host.
     */
    public void updateUI() {
        mModifyingUI = true;
        if (mData instanceof Trail) {
            Trail trail = (Trail)mData;
            edtName.setText(trail.getLocalizedInfoTitle().get(mCurLang));
            edtDescription.setText(trail.getLocalizedInfoDescription().get(mCurLang));
            spiOwner.setSelection(0);

            // labels
            LinearLayout layoutName = (LinearLayout) edtName.getParent();
            TextView labelName = (TextView) layoutName.getChildAt(0);
            labelName.setText(getString(R.string.word_trail_name_with_locale, mCurLang.toUpperCase()));

            LinearLayout layoutDescription = (LinearLayout) edtDescription.getParent();
            TextView labelDescription = (TextView) layoutDescription.getChildAt(0);
            labelDescription.setText(getString(R.string.word_description_with_locale, mCurLang.toUpperCase()));


            // update activities
            TrailActivityLargeRecyclerViewAdapter adapter = (TrailActivityLargeRecyclerViewAdapter) rcvActivities.getAdapter();
            if (adapter != null)
                adapter.setData(((Trail)mData).getActivities());

            // update media
            MediaRecyclerViewAdapter mediaAdapter = (MediaRecyclerViewAdapter) rcvMedias.getAdapter();
            if (mediaAdapter != null)
                mediaAdapter.setData(((Trail)mData).getDetails().getMedia());
        }
        mModifyingUI = false;

        mListener.onFragmentInteraction(EditTrailDetailsFragment.this, Uri.parse("event://update"), null);

    }

    /**
     * Maps visibility to a STATUSES index: "public" gives 1, while "private", null or any other
     * value gives 0.
     */
    private int findStatusFromObject(STCatalogObject data) {
        if (data.getVisibility() == null)
            return 0;
        if (data.getVisibility().equals("private"))
            return 0;
        else if (data.getVisibility().equals("public"))
            return 1;
        else
            return 0;
    }

    /**
     * Returns the same instance this screen edits, which may be a Place despite the method name.
     */
    public STCatalogObject getTrail() {
        return mData;
    }


}
