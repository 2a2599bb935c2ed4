/*
 * Shows the details of a catalog object, either a Trail or a Place, passed in as a Parcelable
 * argument. onCreateView binds and configures the views but keeps the scroll content hidden.
 * updateUI fills every section once the object carries its details; it is triggered from onStart,
 * or from onCatalogObjectRefreshed when the host activity delivers a reloaded object. The
 * description is rendered as HTML in a WebView whose JavaScript bridge reports the content height
 * back, so the WebView is resized to fit inside the NestedScrollView instead of scrolling on its
 * own. Errors from the host replace the content with an error view. Taps on the owner, places,
 * media, categories and reviews open other screens or dialogs.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.RowView;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.android.SP;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.belveria.data.Category;
import com.belveria.data.Community;
import com.belveria.data.CommunityOffer;
import com.belveria.data.Criteria;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Review;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Trail;
import com.belveria.data.UserAuth;
import com.belveria.data.adapters.CriteriaAdapter;
import com.belveria.data.adapters.MediaRecyclerViewAdapter;
import com.belveria.data.adapters.PreviewReviewRecyclerViewAdapter;
import com.belveria.data.adapters.ReviewRecyclerViewAdapter;
import com.belveria.data.adapters.TrailActivityLargeRecyclerViewAdapter;
import com.belveria.data.filters.FilterCriteriaElementCategoryRangeBars;
import com.belveria.data.support.HTMLDescriptionBuilder;
import com.belveria.data.support.HTMLStylesheet;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.pricing.ObjectAccessStatus;
import com.belveria.pricing.SubscriptionUtils;
import com.belveria.service.ElevationSmootherJob;
import com.belveria.share.ShareManager;
import com.belveria.share.ShareMethod;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.DiapositiveActivity;
import com.belveria.ui.screens.DiscoverActivity;
import com.belveria.ui.screens.ReviewsActivity;
import com.belveria.ui.screens.TrailPlacesActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.belveria.ui.screens.WebPageActivity;
import com.belveria.ui.screens.dialogs.EditReviewDialogFragment;
import com.belveria.ui.transform.SquareRoundedCornersTransform;
import com.belveria.ui.views.CategoryView;
import com.belveria.ui.views.CriteriaViewBuilder;
import com.belveria.ui.views.FenvelinGraphView;
import com.belveria.ui.views.LocationView;
import com.belveria.ui.views.StatView;
import com.belveria.utils.DistanceFormatterFactory;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

import java.lang.annotation.Annotation;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CatalogObjectDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CatalogObjectDetailsFragment extends Fragment implements CatalogObjectDetailsActivity.CatalogObjectRefreshListener, LocationView.LocationViewListener {


	/**
	 * Id given to the purely informational dialogs below, which only offer an OK button.
	 */
	private static final int DIALOG_DUMMY = -501;
	/**
	 * Public ids for dialogs opened by this fragment: DIALOG_EDIT_REVIEW tags the review editor
	 * and DIALOG_DELETE_REVIEW the delete confirmation.
	 */
	public static final int DIALOG_EDIT_REVIEW = 2645;
	public static final int DIALOG_DELETE_REVIEW = 2646;
	public static final int REQUEST_SEND_COMMENT = 42698;
	public static final int REQUEST_REMOVE_COMMENT = 42699;

	/**
	 * Object being displayed. It is set from the arguments in onCreate and replaced on every
	 * onCatalogObjectRefreshed, and handlers read it at click time, so they always see the latest
	 * value.
	 */
	private STCatalogObject mData;
	/**
	 * Host activity acting as listener; set in onAttach and cleared in onDetach, so every use
	 * checks it for null.
	 */
	private OnFragmentInteractionListener mListener;

	NestedScrollView nsvMain;

	private LinearLayout llDetails;
	private LinearLayout llPoisBlock;
	private TextView txtAbout;
	private WebView wbvInfo;
	private TextView txtPois;
	private LinearLayout llPois;
	private LinearLayout llOperator;
	private TextView txtOwnerName;
	private TextView txtOwnerType;
	private ImageView imgOwnerIcon;
	private TextView txtLabel;
	private LocationView locationView;
	private RecyclerView rcvMedia;
	private TextView txtLocationTitle;
	private TextView txtCreationDate;
	private TextView txtModificationDate;
	
	private LinearLayout llCategories;
	private Button btnPreview3D;
	private Button btnPreviewGoogleEarth;
	private LinearLayout llTechnicalInfo;
	private LinearLayout llDifficultyAndDuration;
	private LinearLayout llPreview;
	private LinearLayout llReviews;
	private FlowLayout flwCategories;
	private FlowLayout flwStats;
	private LinearLayout llElevationProfile;
	private RecyclerView rcvActivities;
	private RowView lstCriteria;
	private LinearLayout llAdditionalInfo;
	private RecyclerView rcvReviews;
	private FenvelinGraphView graph;

	private CircularProgressView prgCircle;
	private BigErrorView bevError;
	private Button btnMoreReviews;
	private ImageView imgPreview;

	/**
	 * Bridge object exposed to page JavaScript. It is created in onCreate so that it exists before
	 * onCreateView registers it on the WebView.
	 */
	private WebPageInterface _webPageInterface;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the
     * displayed object travels in the arguments instead.
     */
    public CatalogObjectDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CatalogObjectDetailsFragment.
     */
    public static CatalogObjectDetailsFragment newInstance(STCatalogObject data) {
        // Only Trail and Place are expected here: any other STCatalogObject subtype fails the
        // Place cast with a ClassCastException. Both are stored under the key object, which
        // onCreate reads back.
        CatalogObjectDetailsFragment fragment = new CatalogObjectDetailsFragment();
        Bundle args = new Bundle();
        if(data instanceof Trail){
            args.putParcelable("object",(Trail)data);
        } else {
            args.putParcelable("object",(Place)data);
        }
	    fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mData stays null, and onStart then dereferences it through the Place
        // branch, so the fragment must be built through newInstance.
        if (getArguments() != null) {
	        mData = getArguments().getParcelable("object");
        }

	    _webPageInterface = new WebPageInterfaceJellybean(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a clone bound to the activity makes the layout use the activity's
        // context and theme rather than the context the given inflater carries.
        LayoutInflater localInflater = inflater.cloneInContext(requireActivity());

	    // Inflate the layout for this fragment
        View view = localInflater.inflate(R.layout.fragment_catalog_object_details, container, false);

	    nsvMain = (NestedScrollView) view.findViewById(R.id.nsvMain);

	    txtAbout = (TextView) view.findViewById(R.id.txtAbout);

	    wbvInfo = (WebView) view.findViewById(R.id.wbvInfo);
	    // Registered under the name android; the script in updateWebViewHeight calls
	    // android.resize, and mediaBrowse is exposed the same way.
	    wbvInfo.addJavascriptInterface(_webPageInterface, "android");
	    wbvInfo.getSettings().setJavaScriptEnabled(true);

	    // The height is re-measured each time a page finishes loading, because the WebView sits
	    // inside nsvMain and must be sized to its content.
	    wbvInfo.setWebViewClient(new android.webkit.WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
			    updateWebViewHeight();
			    super.onPageFinished(view, url);
		    }

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    // Null and non-http(s) URLs return false, so the WebView loads them itself. Web
			    // links are always handed off: Wikipedia pages go to the in-app WebPageActivity,
			    // and everything else goes to an external ACTION_VIEW handler.
			    if (url == null) return false;

			    if (url.startsWith("http://") || url.startsWith("https://")) {
				    if (url.contains(".wikipedia.org")) {
					    Intent wbvIntent = new Intent(getActivity(), WebPageActivity.class);
					    wbvIntent.setData(Uri.parse(url));
					    getActivity().startActivity(wbvIntent);
					    return true;
				    } else {
					    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					    return true;
				    }
			    }

			    return false;
		    }

		    // Both overloads return null, which lets the WebView load every resource normally.
		    @Override
		    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			    return null;
		    }

		    @Override
		    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			    return null;
		    }
	    });
	    wbvInfo.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
	    wbvInfo.setVerticalScrollBarEnabled(false);
	    // Remote debugging of the WebView contents is enabled only in debug builds.
	    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

	    txtOwnerName = (TextView) view.findViewById(R.id.txtOwnerName);
	    txtOwnerType = (TextView) view.findViewById(R.id.txtOwnerType);
	    imgOwnerIcon = (ImageView) view.findViewById(R.id.imgOwnerIcon);
	    txtLabel = (TextView) view.findViewById(R.id.txtLabel);

	    // The access status is computed once per view creation and captured by the 3D button
	    // lambda. A refreshed mData therefore does not change it until the view is recreated.
	    ObjectAccessStatus accessStatus = SubscriptionUtils.getObjectAccessStatus(mData);

	    btnPreview3D = (Button) view.findViewById(R.id.btnPreview3D);
		// Only premium users whose access status is YES open the 3D preview in the browser. That
		// URL carries the language code, the object ID and an auth token fetched synchronously.
		// Every other case shows an explanatory dialog.
		btnPreview3D.setOnClickListener(v -> {
			if(SubscriptionUtils.isPremium() && accessStatus == ObjectAccessStatus.YES) {
				String previewUrl = "https://www.sitytrail.com/" + getString(R.string.current_language_code) + "/popup/trail3d/" +
						"?trailId=" + mData.getID() +
						"&displayMaptypes" +
						"&ssotoken=" + GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
				IntentUtils.sendBrowserIntent(getContext(), previewUrl);
			} else {

				// This branch casts the author to Community without a check. It shows the
				// community's paid offer dialog when one exists, and a generic
				// subscription-required dialog otherwise.
				if(accessStatus == ObjectAccessStatus.CUSTOM_SUBSCRIPTION_NEEDED) {
					Community community = ((Community) mData.getAuthor());
					if(community.getPaidTrailsOffer() != null) {
						((CommunityOffer) community.getPaidTrailsOffer()).buildOfferDialog().show(getActivity());
					} else {
						new DialogBuilder(getActivity(), -507)
								.setCaption(R.string.error_content_subscription_required)
								.setButtons(new int[]{android.R.string.ok, R.string.word_buy})
								.build();
					}
				} else if(accessStatus == ObjectAccessStatus.CUSTOM_SUBSCRIPTION_NEEDED_NO_INTERNET) {
					new DialogBuilder(getActivity(), DIALOG_DUMMY)
							.setCaption(R.string.error_content_subscription_required_status_unknown)
							.setButtons(new int[]{android.R.string.ok})
							.build();
				} else {
					new DialogBuilder(getActivity(), DIALOG_DUMMY)
							.setCaption(R.string.error_not_premium_feature)
							.setButtons(new int[]{android.R.string.ok})
							.build();
				}
			}
		});

	    btnPreviewGoogleEarth = (Button) view.findViewById(R.id.btnPreviewGoogleEarth);
		btnPreviewGoogleEarth.setText(Html.fromHtml("<u>" + getString(R.string.share_kml) + "</u>"));
	    // Shares mData through the OpenKml method. mData is read at click time, so the share
	    // reflects the latest refresh.
	    btnPreviewGoogleEarth.setOnClickListener(v -> ShareManager.instance().share(getActivity(), ShareMethod.OpenKml, mData));

		llOperator = (LinearLayout) view.findViewById(R.id.llOperator);
		// Opens the author's page: CommunityActivity for a Community author, UserPageActivity
		// otherwise. The intent carries a belveria URI with the author ID, plus the author itself
		// as an extra. The author is not null-checked, but updateUI hides this row when there is
		// no author.
		llOperator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mData instanceof Trail) {
					Trail trail = (Trail) mData;
					if(trail.getAuthor() instanceof Community) {
						Intent sheetIntent = new Intent(getActivity(), CommunityActivity.class);
						sheetIntent.setData(Uri.parse("belveria://community/" + trail.getAuthor().getID()));
						sheetIntent.putExtra("community", trail.getAuthor());
						CatalogObjectDetailsFragment.this.startActivity(sheetIntent);
					} else {
						Intent sheetIntent = new Intent(getActivity(), UserPageActivity.class);
						sheetIntent.setData(Uri.parse("belveria://users/" + trail.getAuthor().getID()));
						sheetIntent.putExtra("user", trail.getAuthor());
						CatalogObjectDetailsFragment.this.startActivity(sheetIntent);
					}
				} else {
					Place place = (Place) mData;
					if(place.getAuthor() instanceof Community) {
						Intent sheetIntent = new Intent(getActivity(), CommunityActivity.class);
						sheetIntent.setData(Uri.parse("belveria://community/" + place.getAuthor().getID()));
						sheetIntent.putExtra("community", place.getAuthor());
						CatalogObjectDetailsFragment.this.startActivity(sheetIntent);
					} else {
						Intent sheetIntent = new Intent(getActivity(), UserPageActivity.class);
						sheetIntent.setData(Uri.parse("belveria://users/" + place.getAuthor().getID()));
						sheetIntent.putExtra("user", place.getAuthor());
						CatalogObjectDetailsFragment.this.startActivity(sheetIntent);
					}
				}
			}
		});
	    llPois = (LinearLayout) view.findViewById(R.id.llPois);
	    // Only trails have a places list, so a tap does nothing for a Place; updateUI also hides
	    // this block for places.
	    llPois.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if(mData instanceof Trail) {
				    Trail trail = (Trail) mData;
					Intent sheetIntent = new Intent(getActivity(), TrailPlacesActivity.class);
				    sheetIntent.putExtra("origin", trail);
				    CatalogObjectDetailsFragment.this.startActivity(sheetIntent);
			    }
		    }
	    });
	    txtPois = (TextView) view.findViewById(R.id.txtPois);
	    llPoisBlock = (LinearLayout) view.findViewById(R.id.llPoisBlock);
		llCategories = (LinearLayout) view.findViewById(R.id.llCategories);
	    llTechnicalInfo = (LinearLayout) view.findViewById(R.id.llTechnicalInfo);
		llDifficultyAndDuration = (LinearLayout) view.findViewById(R.id.llDifficultyAndDuration);
	    llAdditionalInfo = (LinearLayout) view.findViewById(R.id.llAdditionalInfo);
	    llPreview = (LinearLayout) view.findViewById(R.id.llPreview);
	    llElevationProfile = (LinearLayout) view.findViewById(R.id.llElevationProfile);
		llReviews = (LinearLayout) view.findViewById(R.id.llReviews);

	    flwCategories = (FlowLayout) view.findViewById(R.id.flwCategories);
	    // Both flow layouts are emptied here so that only the views built at runtime (categories,
	    // stats) appear.
	    flwCategories.removeAllViews();
	    flwStats = (FlowLayout) view.findViewById(R.id.flwStats);
	    flwStats.removeAllViews();

        rcvActivities = (RecyclerView) view.findViewById(R.id.rcvActivities);
		// Two-column grid. Nested scrolling is off so the list moves with nsvMain instead of
		// scrolling on its own.
		rcvActivities.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		ViewCompat.setNestedScrollingEnabled(rcvActivities, false);

		lstCriteria = (RowView) view.findViewById(R.id.lstCriteria);

	    prgCircle = (CircularProgressView) view.findViewById(com.fenvelin.universal.R.id.prgCircle);
	    bevError = (BigErrorView) view.findViewById(R.id.bevError);
	    llDetails = (LinearLayout) view.findViewById(R.id.llDetails);

	    rcvMedia = (RecyclerView) view.findViewById(R.id.rcvMedia);
	    // Three-column media grid, with nested scrolling disabled for the same reason as the
	    // activities grid.
	    rcvMedia.setLayoutManager(new GridLayoutManager(getActivity(), 3));
	    ViewCompat.setNestedScrollingEnabled(rcvMedia, false);

        rcvReviews = (RecyclerView) view.findViewById(R.id.rcvReviews);
	    rcvReviews.setLayoutManager(new LinearLayoutManager(getActivity()));
	    rcvReviews.addItemDecoration(new DividerItemDecoration(getActivity(), null));

	    btnMoreReviews = (Button) view.findViewById(R.id.btnMoreReviews);

	    imgPreview = (ImageView) view.findViewById(R.id.imgPreview);

	    locationView = (LocationView) view.findViewById(R.id.locationView);
	    locationView.setListener(this);

	    txtLocationTitle = (TextView) view.findViewById(R.id.txtLocationTitle);
	    txtCreationDate = (TextView) view.findViewById(R.id.txtCreationDate);
	    txtModificationDate = (TextView) view.findViewById(R.id.txtModificationDate);

		graph = (FenvelinGraphView) view.findViewById(R.id.graph);

	    // Axis values go through the distance formatters after a long cast that drops the
	    // fractional part. X values use formatter 2 and Y values formatter 4, the same two used
	    // for the stat cells.
	    graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(){
		    @Override
		    public String formatLabel(double value, boolean isValueX) {
		    	if(isValueX) {
					return DistanceFormatterFactory.getDistanceFormatter(2).format((long) value);
				} else {
					return DistanceFormatterFactory.getDistanceFormatter(4).format((long) value);
				}
		    }
	    });
	    graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
	    graph.getGridLabelRenderer().setHighlightZeroLines(false);
	    graph.getGridLabelRenderer().setTextSize(SP.toPixels(8));
	    graph.getViewport().setDrawBorder(true);
	    graph.setSmartViewportEnabled(true);

	    // Content stays hidden, with the progress circle showing, until updateUI has data to
	    // display.
	    nsvMain.setVisibility(View.GONE);

	    // onAttach may already have forwarded an error, but onError ignores it while bevError is
	    // unbound, so it is repeated here now that the views exist.
	    if(getActivity() instanceof CatalogObjectDetailsActivity && ((CatalogObjectDetailsActivity) getActivity()).getError() != null) {
		    onError(((CatalogObjectDetailsActivity) getActivity()).getError());
	    }

        return view;
    }

	/**
	 * Asks the page for the offsetHeight of its element with id content and passes it to
	 * WebPageInterface.resize through the bridge. If the page has no such element, the script
	 * throws and nothing is resized.
	 */
	public void updateWebViewHeight(){
		wbvInfo.loadUrl("javascript:android.resize(document.getElementById(\"content\").offsetHeight)");
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener, or a ClassCastException naming
        // the activity is thrown. The listener learns of the attach before any pending error is
        // forwarded.
        try {
            mListener = (OnFragmentInteractionListener) activity;
	        mListener.onFragmentAttached(this);
	        if(activity instanceof CatalogObjectDetailsActivity) {
		        CatalogObjectDetailsActivity detailsActivity = (CatalogObjectDetailsActivity) activity;
	        	if(detailsActivity.getError() != null) {
	        		onError(detailsActivity.getError());
		        }
	        }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is told about the detach and then dropped, so later calls such as
        // onNavToPointButtonClicked become no-ops.
        if(mListener != null) mListener.onFragmentDetached(this);
	    mListener = null;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is detached from its clients, stopped and destroyed together with the view
		// hierarchy; the next onCreateView binds a fresh one from the new layout.
		wbvInfo.setWebChromeClient(null);
		wbvInfo.setWebViewClient(null);
		wbvInfo.stopLoading();
		wbvInfo.clearCache(true);
		wbvInfo.destroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// updateUI runs only once details are present. An elevation of Integer.MIN_VALUE marks an
		// object whose details were not loaded; in that case the fragment waits for
		// onCatalogObjectRefreshed to deliver them.
		if(mData instanceof Trail) {
			Trail trail = (Trail) mData;
			if(trail.getDetails() == null) return;
			if(trail.getDetails().getElevation().intValue() == Integer.MIN_VALUE) return; // does not contain details
			updateUI();
		} else {
			Place place = (Place) mData;
			if(place.getDetails() == null) return;
			if(place.getDetails().getElevation().intValue() == Integer.MIN_VALUE) return; // does not contain details
			updateUI();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns the latest object, including one replaced by a refresh.
	 */
	public STCatalogObject getData() {
		return mData;
	}

	/**
	 * Fills every section from mData. Both branches follow the same order: description, owner,
	 * reveal the content, section setup, media, then technical info after a short delay. The
	 * nsvMain check covers a refresh that arrives before onCreateView; onStart calls again later.
	 */
	private void updateUI() {
		if(nsvMain == null){
			return;
		}

		if(mData instanceof Trail) {
			Trail trail = (Trail) mData;

			HTMLDescriptionBuilder descriptionBuilder = new HTMLDescriptionBuilder();
			// A null or empty HTML description falls back to the plain-text one. Only the HTML
			// form gets the stylesheet and the media list.
			if(trail.getDetails().getDescriptionHTML() != null && !trail.getDetails().getDescriptionHTML().equals("")) {
				descriptionBuilder.addStylesheet(new HTMLStylesheet("file:///android_asset/default.css"));
				descriptionBuilder.putHTMLDescription(trail.getDetails().getDescriptionHTML(), trail.getDetails().getMedia());
			} else {
				descriptionBuilder.putPlainTextDescription(trail.getDetails().getDescription());
			}

			// A null about text leaves whatever txtAbout already showed.
			if(trail.getDetails().getAbout() != null) {
				txtAbout.setText(trail.getDetails().getAbout());
			}

			// loadData has no base URL, so the trail stylesheet is referenced by its full asset
			// path.
			wbvInfo.loadData(descriptionBuilder.getHTML(), descriptionBuilder.getMimeType(), descriptionBuilder.getEncoding());

			if(trail.getAuthor() != null) {
				llOperator.setVisibility(View.VISIBLE);
				txtOwnerName.setText(trail.getAuthor().getName());
				if(trail.getAuthor() instanceof STCatalogObjectOwner) {
					STCatalogObjectOwner owner = (STCatalogObjectOwner) trail.getAuthor();
					// Owner labels 1, 2 and 3 show the PRO, GUIDE and GUIDE+ badges. Any other
					// value makes the badge INVISIBLE, which keeps its space in the layout.
					if (owner.getLabel() == 1) {
						txtLabel.setVisibility(View.VISIBLE);
						txtLabel.setText("PRO");
						txtLabel.setBackgroundResource(R.drawable.bg_label_pro);
					} else if(owner.getLabel() == 2) {
						txtLabel.setVisibility(View.VISIBLE);
						txtLabel.setText("GUIDE");
						txtLabel.setBackgroundResource(R.drawable.bg_label_guide);
					} else if(owner.getLabel() == 3) {
						txtLabel.setVisibility(View.VISIBLE);
						txtLabel.setText("GUIDE+");
						txtLabel.setBackgroundResource(R.drawable.bg_label_guide_plus);
					} else {
						txtLabel.setVisibility(View.INVISIBLE);
					}
				}
				// Community icons get square rounded corners and user icons a round crop; both
				// show the default user image while loading.
				if(trail.getAuthor() instanceof Community) {
					txtOwnerType.setText(R.string.community);
					Picasso.with(getActivity())
							.load(Uri.parse(trail.getAuthor().getIconUrl()))
							.placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
							.transform(new SquareRoundedCornersTransform(8))
							.into(imgOwnerIcon);
				} else {
					txtOwnerType.setText(R.string.user);
					Picasso.with(getActivity())
							.load(Uri.parse(trail.getAuthor().getIconUrl()))
							.placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
							.transform(new RoundTransform())
							.into(imgOwnerIcon);
				}
			} else {
				llOperator.setVisibility(View.GONE);
			}

			nsvMain.setVisibility(View.VISIBLE);
			prgCircle.setVisibility(View.GONE);


			// Setup the fragment
			llCategories.setVisibility(View.GONE);
			// Trails show their activities instead of categories, which is why the categories
			// block is hidden just above.
			updateSetupDifficultyAndDuration(trail);
			updateSetupAdditionalInfo(trail);
			updateSetupReviews(trail);
			updateMinimap(trail);
			updateElevationProfile(trail);


			// Load photos
			ArrayList<Media> mediaList = trail.getDetails().getMedia();
			if (mediaList.size() == 0) {
				rcvMedia.setVisibility(View.GONE);
			} else {
				rcvMedia.setVisibility(View.VISIBLE);
				MediaRecyclerViewAdapter adapter = new MediaRecyclerViewAdapter(getActivity(), mediaList, false);
				adapter.setListener(new OnRecyclerViewItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
						MediaRecyclerViewAdapter.ViewHolder vh = (MediaRecyclerViewAdapter.ViewHolder) viewHolder;
						long pos = vh.position;
						Intent diapositiveIntent = new Intent(getActivity(), DiapositiveActivity.class);
						diapositiveIntent.setData(Uri.parse("media://"+mData.getID()+"/"+pos));
						diapositiveIntent.putExtra("media", ((Trail) mData).getDetails().getMedia());
						diapositiveIntent.putExtra("parent", mData);
						getActivity().startActivity(diapositiveIntent);
					}

					@Override
					public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

					}
				});
				rcvMedia.setAdapter(adapter);
			}

			// Load POIs (trail details)
			if(trail.getDetails() == null || trail.getDetails().getPlaces().isEmpty()) {
				// An empty places list hides the block; otherwise its title is formatted with the
				// number of places.
				llPoisBlock.setVisibility(View.GONE);
			} else {
				llPoisBlock.setVisibility(View.VISIBLE);
				txtPois.setText(getString(R.string.word_trail_places, trail.getDetails().getPlaces().size()));
			}


			// Technical info is posted 50 ms later on this thread's looper. It sizes each cell at
			// a third of llTechnicalInfo's width, and that width is measured only after nsvMain
			// has been made visible and laid out.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSetupTechnicalInfo(trail);
				}
			}, 50);
		} else {
			Place place = (Place) mData;

			HTMLDescriptionBuilder descriptionBuilder = new HTMLDescriptionBuilder();
			if(place.getDetails().getDescriptionHTML() != null && !place.getDetails().getDescriptionHTML().equals("")) {
				// The relative stylesheet path works because loadDataWithBaseURL below resolves it
				// against the asset folder.
				descriptionBuilder.addStylesheet(new HTMLStylesheet("default.css"));
				descriptionBuilder.putHTMLDescription(place.getDetails().getDescriptionHTML(), place.getDetails().getMedia());
			} else {
				descriptionBuilder.putPlainTextDescription(place.getDetails().getDescription());
			}
			wbvInfo.loadDataWithBaseURL("file:///android_asset/", descriptionBuilder.getHTML(), descriptionBuilder.getMimeType(), descriptionBuilder.getEncoding(), null);


			if(place.getAuthor() != null) {
				llOperator.setVisibility(View.VISIBLE);
				txtOwnerName.setText(place.getAuthor().getName());
				if(place.getAuthor() instanceof Community) {
					txtOwnerType.setText(R.string.community);
					Picasso.with(getActivity())
							.load(Uri.parse(place.getAuthor().getIconUrl()))
							.placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
							.transform(new SquareRoundedCornersTransform(8))
							.into(imgOwnerIcon);
				} else {
					txtOwnerType.setText(R.string.user);
					Picasso.with(getActivity())
							.load(Uri.parse(place.getAuthor().getIconUrl()))
							.placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user)
							.transform(new RoundTransform())
							.into(imgOwnerIcon);
				}
			} else {
				llOperator.setVisibility(View.GONE);
			}

			// Places have no places list, elevation profile, activities or difficulty; their
			// categories are shown instead.
			llPoisBlock.setVisibility(View.GONE);
			llElevationProfile.setVisibility(View.GONE);

			nsvMain.setVisibility(View.VISIBLE);
			prgCircle.setVisibility(View.GONE);


			// Setup the fragment
			updateSetupCategories(place);
			llDifficultyAndDuration.setVisibility(View.GONE);
			updateSetupAdditionalInfo(place);
			updateSetupReviews(place);
			updateMinimap(place);
			updateElevationProfile(place);


			// Load photos
			ArrayList<Media> mediaList = place.getDetails().getMedia();
			if (mediaList.size() == 0) {
				rcvMedia.setVisibility(View.GONE);
			} else {
				rcvMedia.setVisibility(View.VISIBLE);
				MediaRecyclerViewAdapter adapter = new MediaRecyclerViewAdapter(getActivity(), mediaList, false);
				adapter.setListener(new OnRecyclerViewItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
						MediaRecyclerViewAdapter.ViewHolder vh = (MediaRecyclerViewAdapter.ViewHolder) viewHolder;
						long pos = vh.position;
						Intent diapositiveIntent = new Intent(getActivity(), DiapositiveActivity.class);
						diapositiveIntent.setData(Uri.parse("media://"+mData.getID()+"/"+pos));
						diapositiveIntent.putExtra("media", ((Place) mData).getDetails().getMedia());
						diapositiveIntent.putExtra("parent", mData);
						getActivity().startActivity(diapositiveIntent);
					}

					@Override
					public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

					}
				});
				rcvMedia.setAdapter(adapter);
			}


			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSetupTechnicalInfo(place);
				}
			}, 50);
		}
	}

	/**
	 * Renders one CategoryView per category into flwCategories, and each opens DiscoverActivity
	 * with a single enabled category filter. objectType comes from mData, 1 for a Place and 0 for
	 * a Trail, and sets both the filter type and the type extra.
	 */
	private void updateSetupCategories(final STCatalogObject data) {
		final ArrayList<Category> categories;
    	int objectType = mData instanceof Place ? 1 : 0;

    	if(data instanceof Trail){
    		categories = ((Trail) data).getCategories();
    		llCategories.setVisibility(View.GONE);
    		flwCategories.setVisibility(View.GONE);
	    } else {
    		categories = ((Place) data).getCategories();
	    }

    	// An empty list hides the whole block. The flow layout is cleared before adding, so
    	// repeated refreshes do not duplicate views.
    	if(categories.size() == 0) {
	        llCategories.setVisibility(View.GONE);
	    } else {
		    llCategories.setVisibility(View.VISIBLE);

		    flwCategories.removeAllViews();
		    for(int i = 0; i< categories.size(); i++){
			    CategoryView cv = new CategoryView(getActivity(), objectType);
			    cv.setCategory(categories.get(i));
			    flwCategories.addView(cv);
			    // The listener captures a final copy of the index so that each view opens its own
			    // category.
			    final int finalI = i;
			    cv.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
					    Intent searchIntent = new Intent(getActivity(), DiscoverActivity.class);
					    ArrayList<FilterCriteriaElementCategoryRangeBars> filterCriterias = new ArrayList<>();
					    FilterCriteriaElementCategoryRangeBars fCategory = new FilterCriteriaElementCategoryRangeBars(categories.get(finalI).getID(), objectType);
					    fCategory.setEnabled(true);
					    filterCriterias.add(fCategory);
					    searchIntent.putExtra("type", objectType == 0 ? "trail": "place");
					    searchIntent.putExtra("filters", filterCriterias);
					    startActivity(searchIntent);
				    }
			    });
		    }
	    }
    }

	/**
	 * Builds the stat cells, mandatory criteria, location and dates. It runs 50 ms after updateUI,
	 * so it returns if the fragment has lost its activity in the meantime.
	 */
	private void updateSetupTechnicalInfo(final STCatalogObject data) {
		// Avoid crash if fragment is detached
		if(getActivity() == null) return;

		// Technical info is shown only for IDs below 80000000; higher IDs hide the block and skip
		// the rest of the method.
		if(mData.getID() < 90000000 && mData.getID() < 80000000) {
			llTechnicalInfo.setVisibility(View.VISIBLE);
		} else {
			llTechnicalInfo.setVisibility(View.GONE);
			return;
		}

		flwStats.removeAllViews();
		StatView sv;
		FlowLayout.LayoutParams layoutParams;
		// Each cell is a third of the block's width and 75 dp high, so three fit per row; for
		// example, a 960 px block gives 320 px cells. A block not yet laid out gives width 0.
		int itemWidth = llTechnicalInfo.getWidth() / 3;

		if(data instanceof Trail) {
			Trail trail = (Trail) data;

			// Distance
			sv = new StatView(getActivity());
			DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(2);  // KM_M
			sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_length_24dp), getString(com.fenvelin.universal.R.string.word_length), df.format(trail.getDistance()));
			layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
			flwStats.addView(sv, layoutParams);

			DistanceFormatter dfMeters = DistanceFormatterFactory.getDistanceFormatter(4); // Meters

			// Max Altitude
			if(trail.getDetails().getMaxAltitude() != null){
				// Optional values that are null are skipped, and the later stats move up to fill
				// the gap in the flow.
				sv = new StatView(getActivity());
				sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_altitude_max_24dp), getString(R.string.word_maxalt), dfMeters.format(trail.getDetails().getMaxAltitude().intValue()));
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(sv, layoutParams);
			}

			// Uphill
			if(trail.getAscent() != null){
				sv = new StatView(getActivity());
				sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_pos_24dp), getString(R.string.word_uphill), dfMeters.format(trail.getAscent().intValue()));
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(sv, layoutParams);
			}

			// Effort
			if(trail.getMEffort() != null){
				sv = new StatView(getActivity());
				// Effort is formatted with the length formatter df, not the meter formatter used
				// for altitudes.
				sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_length_24dp), getString(R.string.word_km_effort), df.format(trail.getMEffort().intValue()));
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(sv, layoutParams);
			}

			// Min altitude
			if(trail.getDetails().getMinAltitude() != null){
				sv = new StatView(getActivity());
				sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_altitude_min_24dp), getString(R.string.word_minalt), dfMeters.format(trail.getDetails().getMinAltitude().intValue()));
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(sv, layoutParams);
			}

			// Downhill
			if(trail.getDescent() != null){
				sv = new StatView(getActivity());
				sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_neg_24dp), getString(R.string.word_downhill), dfMeters.format(trail.getDescent().intValue()));
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(sv, layoutParams);
			}
		} else {
			Place place = (Place) data;

			// Altitude
			sv = new StatView(getActivity());
			DistanceFormatter df = DistanceFormatterFactory.getDistanceFormatter(4); // Meters
			sv.setData(App.getGlobalResources().getDrawable(R.drawable.ic_sort_den_pos_24dp), getString(R.string.elevation), df.format(place.getDetails().getElevation().intValue()));
			layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
			flwStats.addView(sv, layoutParams);
		}

		// Display mandatory criteria
		ArrayList<Criteria> criteria;
		// Mandatory criteria come from the full details list; the public-only filtering in
		// updateSetupAdditionalInfo does not apply here.
		if(data instanceof Trail) criteria = ((Trail) data).getDetails().getCriteria();
		else criteria = ((Place) data).getDetails().getCriteria();
		CriteriaViewBuilder builder = new CriteriaViewBuilder();
		// buildMandatoryView returns null for criteria without a mandatory view. Those are
		// skipped, and the rest take the same cell size as the stats.
		for(int i=0; i<criteria.size(); i++) {
			View v = builder.buildMandatoryView(getContext(), criteria.get(i));
			if(v != null) {
				layoutParams = new FlowLayout.LayoutParams(itemWidth, DPI.toPixels(75));
				flwStats.addView(v, layoutParams);
			}
		}

		// Location
		if(data instanceof Trail){
			// Trails label the location as their start and places as their own position; both use
			// getLocation.
			txtLocationTitle.setText(R.string.word_start_location);
			locationView.setLocation(data.getLocation());
		} else {
			txtLocationTitle.setText(R.string.pref_header_location);
			locationView.setLocation(data.getLocation());
		}

		// Dates
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// Dates use the default locale's short date and time format, and a missing edition date
		// shows the unknown string.
		txtCreationDate.setText(df.format(mData.getCreationDate()));
		if(mData.getEditionDate() != null){
			txtModificationDate.setText(df.format(mData.getEditionDate()));
		} else {
			txtModificationDate.setText(getString(R.string.unknown));
		}
	}

	/**
	 * Binds the trail's activities into the two-column grid. Tapping one opens DiscoverActivity
	 * filtered on that activity's category, with objectType 0 whenever mData is a Trail.
	 */
	private void updateSetupDifficultyAndDuration(Trail trail) {
		trail.getCategories();
		int objectType = mData instanceof Place? 1:0;

		TrailActivityLargeRecyclerViewAdapter activitiesAdapter = new TrailActivityLargeRecyclerViewAdapter(getContext(), trail.getActivities());
		final int finalObjectType = objectType;
		activitiesAdapter.setListener(new OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
				TrailActivityLargeRecyclerViewAdapter.ViewHolder vh = (TrailActivityLargeRecyclerViewAdapter.ViewHolder) viewHolder;
				Category category = vh.listObject.getCategory();
				Intent searchIntent = new Intent(getActivity(), DiscoverActivity.class);
				ArrayList<FilterCriteriaElementCategoryRangeBars> filterCriterias = new ArrayList<>();
				FilterCriteriaElementCategoryRangeBars fCategory = new FilterCriteriaElementCategoryRangeBars(category.getID(), finalObjectType);
				fCategory.setEnabled(true);
				filterCriterias.add(fCategory);
				searchIntent.putExtra("type", finalObjectType == 0 ? "trail": "place");
				searchIntent.putExtra("filters", filterCriterias);
				startActivity(searchIntent);
			}

			@Override
			public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

			}
		});
		rcvActivities.setAdapter(activitiesAdapter);
	}

	/**
	 * Shows the criteria list. It works on an ArrayList copy, so the removals below leave the
	 * object's own list untouched.
	 */
	private void updateSetupAdditionalInfo(STCatalogObject data) {
		ArrayList<Criteria> filteredCriteria;
		if(data instanceof Trail) filteredCriteria = new ArrayList<Criteria>(((Trail) data).getDetails().getCriteria());
		else filteredCriteria = new ArrayList<Criteria>(((Place) data).getDetails().getCriteria());

		// Removes non-public criteria
		if(!App.getPreferences().getBoolean("app.debug.displayIDS", false)) {
			// Unless the debug preference app.debug.displayIDS is on, non-public entries are
			// removed. i steps back after each removal so the element shifted into slot i is also
			// checked; for example, [public, private, private, public] leaves two entries.
			for(int i=0; i<filteredCriteria.size(); i++) {
				if(!filteredCriteria.get(i).isPublic()) {
					filteredCriteria.remove(i);
					i--;
				}
			}
		}

		if(filteredCriteria.size() == 0){
			llAdditionalInfo.setVisibility(View.GONE);
		} else {
			llAdditionalInfo.setVisibility(View.VISIBLE);
			CriteriaAdapter criteriaAdapter = new CriteriaAdapter(getContext(), filteredCriteria);
			lstCriteria.setAdapter(criteriaAdapter);
		}
	}

	/**
	 * Trails load their minimap with MemoryPolicy.NO_CACHE, so each update fetches it anew; places
	 * use default caching and a map placeholder. A missing detail or URL hides the preview block.
	 */
	private void updateMinimap(STCatalogObject data) {
		if(data instanceof Trail) {
			Trail trail = (Trail) data;
			if(trail.getDetails() != null && trail.getDetails().getMinimapUrl() != null) {
				llPreview.setVisibility(View.VISIBLE);
				Picasso.with(getContext())
						.load(Uri.parse(trail.getDetails().getMinimapUrl()))
						.placeholder(com.fenvelin.libs.ui.R.color.gray)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.into(imgPreview);

				// The KML share button is hidden for IDs of 0 or below, and for Community authors
				// that have a paid-trails subscription reference.
				btnPreviewGoogleEarth.setVisibility(View.VISIBLE);
				if(trail.getID() <= 0) {btnPreviewGoogleEarth.setVisibility(View.GONE);}
				if(mData.getAuthor() instanceof Community && ((Community) mData.getAuthor()).getPaidTrailsSubscriptionRef() != null) btnPreviewGoogleEarth.setVisibility(View.GONE);

			} else {
				llPreview.setVisibility(View.GONE);
			}
		} else if(data instanceof Place){
			Place place = (Place) data;
			if(place.getDetails() != null && place.getDetails().getMinimapUrl() != null) {
				llPreview.setVisibility(View.VISIBLE);
				Picasso.with(getContext())
						.load(Uri.parse(place.getDetails().getMinimapUrl()))
						.placeholder(R.drawable.img_default_map)
						.into(imgPreview);
			} else {
				llPreview.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Smooths the trail trace in an ElevationSmootherJob and draws the returned DataPoint array as
	 * a filled line. Places and trails without a trace hide the block.
	 */
	private void updateElevationProfile(STCatalogObject data) {
		if(data instanceof Trail) {
			Trail trail = (Trail) data;
			if(trail.getDetails() != null && trail.getDetails().getTrace() != null) {
				llElevationProfile.setVisibility(View.VISIBLE);
				LocationPath path = trail.getDetails().getTrace().toLocationPath();

				// Launch the job
				final ElevationSmootherJob job = new ElevationSmootherJob(path, 500, trail.getID() < 0);
				// onJobDone expects the result object to be a DataPoint array. Any previous series
				// is removed first, so repeated refreshes draw a single line.
				job.doJob(new ElevationSmootherJob.Callback() {
					@Override
					public void onJobDone(Object object) {
						graph.removeAllSeries();
						DataPoint[] points = (DataPoint[]) object;
						int color = TrailStyle.fromTrailPreferences().trailCenterColor;
						LineGraphSeries<DataPoint> series = new LineGraphSeries<>(points);
						series.setDrawBackground(true);
						series.setColor(color);
						// The fill uses the trail centre colour at alpha 75 of 255, roughly 29%
						// opacity, under the opaque line.
						series.setBackgroundColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
						graph.addSeries(series);

						graph.refreshGraphViewportSmartly();
					}

					@Override
					public void onJobFailed(Exception e) {
						// A failed smoothing job clears the graph and hides the whole elevation
						// block.
						graph.removeAllSeries();
						llElevationProfile.setVisibility(View.GONE);
					}
				});
			} else {
				llElevationProfile.setVisibility(View.GONE);
			}
		} else if(data instanceof Place){
			llElevationProfile.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows a preview list with up to three recent reviews plus the user's own review, and wires
	 * the edit, delete and browse actions.
	 */
	private void updateSetupReviews(STCatalogObject data) {
		// Reviews are hidden for IDs of 80000000 and above, the same limit that hides technical
		// info.
		if(mData.getID() >= 90000000 || mData.getID() >= 80000000) {
			llReviews.setVisibility(View.GONE);
			return;
		} else {
			llReviews.setVisibility(View.VISIBLE);
		}

		ArrayList<Review> lastReviews = null;
		Review userReview = null;
		boolean canWriteAReview = true;
		boolean canViewMoreReviews = false;

        if(data instanceof Trail){
            Trail trail = (Trail) data;
            lastReviews = trail.getDetails().getLastReviews();
	        userReview = trail.getDetails().getUserReview();
	        // Browsing more reviews is offered only for trails with more than three reviews; for
	        // places the more button is hidden instead.
	        if(trail.getReviewCount() > 3) canViewMoreReviews = true;
	        canWriteAReview = UserAuth.authenticatedUser() != null;
        } else if(data instanceof Place){
	        Place place = (Place) data;
	        lastReviews = place.getDetails().getLastReviews();
	        userReview = place.getDetails().getUserReview();
	        btnMoreReviews.setVisibility(View.GONE);
	        canWriteAReview = UserAuth.authenticatedUser() != null;
        }
        if(UserAuth.authenticatedUser() == null) canWriteAReview = false;  // The user must be logged in to write a review.

	    // Generate the details
	    if(lastReviews == null) lastReviews = new ArrayList<>();

	    // Removes the reviews above 3
	    while(lastReviews.size() > 3) {
	    	// Extra reviews are dropped from the end; for example, five reviews leave the first
	    	// three.
	    	lastReviews.remove(lastReviews.size()-1);
	    }
	    // Only the preview listener acts; the item click and report callbacks are left empty.
	    PreviewReviewRecyclerViewAdapter adapter = new PreviewReviewRecyclerViewAdapter(getContext(), lastReviews, userReview, canWriteAReview, canViewMoreReviews);
	    adapter.setListener(new OnRecyclerViewItemClickListener() {
		    @Override
		    public void onItemClicked(RecyclerView.ViewHolder viewHolder) {

		    }

		    @Override
		    public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

		    }
	    });
	    adapter.setReviewListener(new ReviewRecyclerViewAdapter.ReviewListener() {
		    @Override
		    public void onReviewReport(Review review) {

		    }
	    });
	    adapter.setPreviewRatingListener(new PreviewReviewRecyclerViewAdapter.PreviewReviewListener(){
		    @Override
		    public void onEditMyReview() {
			    // The user's review is looked up from mData at click time, so it reflects the
			    // latest refresh, and the edit dialog is tagged DIALOG_EDIT_REVIEW.
			    Review myReview = null;
			    if(mData instanceof Trail)myReview = ((Trail) mData).getDetails().getUserReview();
			    else if(mData instanceof Place)myReview = ((Place) mData).getDetails().getUserReview();
			    EditReviewDialogFragment rtd = EditReviewDialogFragment.newInstance(DIALOG_EDIT_REVIEW, mData, myReview);
			    rtd.show(getActivity());
		    }

		    @Override
		    public void onDeleteMyReview() {
			    // The confirmation dialog is tagged DIALOG_DELETE_REVIEW and carries mData in its
			    // bundle under data; this fragment performs no deletion itself.
			    Bundle bundle = new Bundle();
			    bundle.putParcelable("data", mData);

			    new DialogBuilder(getActivity(), DIALOG_DELETE_REVIEW)
					    .setCaption(R.string.message_confirmation_delete_review)
					    .setButtons(new int[]{R.string.delete, android.R.string.cancel})
					    .setBundle(bundle)
					    .build();
		    }

		    @Override
		    public void onBrowseRatings() {
			    // Opens the full review list for the current object.
			    Intent sheetIntent = new Intent(getActivity(), ReviewsActivity.class);
			    sheetIntent.putExtra("data", mData);
			    startActivity(sheetIntent);
		    }
	    });
	    rcvReviews.setAdapter(adapter);
	    rcvReviews.setVisibility(View.VISIBLE);
		// Nested scrolling is off so the review list moves with nsvMain.
		rcvReviews.setNestedScrollingEnabled(false);
    }

    /**
     * Runs on the UI thread. It converts the height from dp to pixels and writes it into the
     * WebView's layout params; the cast requires a LinearLayout parent. It then scrolls nsvMain
     * back to the top.
     */
    private void refreshWikiPageHeight (final int height) {
	    getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	int densityHeight = DPI.toPixels(height);
			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wbvInfo.getLayoutParams();
			    params.height = densityHeight;
			    wbvInfo.setLayoutParams(params);
			    nsvMain.scrollTo(0, 0);
		    }
	    });
    }
	/**
	 * Called by the host with a reloaded object. mData is replaced even when the new object lacks
	 * details; in that case nothing is redrawn and the delayed resize is skipped by the early
	 * return.
	 */
	@Override
	public void onCatalogObjectRefreshed(STCatalogObject data) {
		mData = data;
		// A null object falls into the Place branch, where the null check returns without touching
		// the views.
		if(mData instanceof Trail) {
			Trail trail = (Trail) mData;
			if(trail == null || trail.getDetails() == null) return; // does not contain details
			if(trail.getDetails().getElevation().intValue() == Integer.MIN_VALUE) return; // does not contain details
			updateUI();
		} else {
			Place place = (Place) mData;
			if(place == null || place.getDetails() == null) return; // does not contain details
			if(place.getDetails().getElevation().intValue() == Integer.MIN_VALUE) return; // does not contain details
			updateUI();
		}
		// After a redraw, a second height measurement is requested 200 ms later, in addition to
		// the one triggered by onPageFinished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateWebViewHeight();
			}
		}, 200);
	}

	/**
	 * Hides the details and spinner and shows the error in bevError. It does nothing before
	 * onCreateView has bound the views, and the exception must be a GLVError or the cast throws.
	 */
	@Override
	public void onError(Exception e) {
		if(bevError != null){
			llDetails.setVisibility(View.GONE);
			bevError.setError((GLVError) e, false);
			prgCircle.setVisibility(View.GONE);
		}

	}

	/**
	 * Methods callable from the page's JavaScript. Bridge calls arrive on a WebView background
	 * thread, so work that touches views is moved to the UI thread.
	 */
	private class WebPageInterface {
		private TextToSpeech _tts;
		private Context _ctx;

		public WebPageInterface(Context ctx) {
			_ctx = ctx;
		}

		@JavascriptInterface
		public void resize(final int height) {
			// Adds 40 to the reported content height and only ever grows the WebView. For example,
			// content of 300 becomes 340 dp, which is applied only if the current height in pixels
			// is smaller.
			int padding = 40;
			if(wbvInfo.getHeight() >= DPI.toPixels(height + padding)){
				return;
			}
			refreshWikiPageHeight(height +padding);
		}
		/**
		 * Lets the page open the slideshow at a media index, with the same intent as a tap in the
		 * media grid; nothing happens when mData is neither a Trail nor a Place.
		 */
		@JavascriptInterface
		public void mediaBrowse(final int index){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mData instanceof Trail) {
						Intent diapositiveIntent = new Intent(getActivity(), DiapositiveActivity.class);
						diapositiveIntent.setData(Uri.parse("media://"+mData.getID()+"/"+index));
						diapositiveIntent.putExtra("media", ((Trail) mData).getDetails().getMedia());
						diapositiveIntent.putExtra("parent", mData);
						getActivity().startActivity(diapositiveIntent);
					} else if(mData instanceof Place){
						Intent diapositiveIntent = new Intent(getActivity(), DiapositiveActivity.class);
						diapositiveIntent.setData(Uri.parse("media://"+mData.getID()+"/"+index));
						diapositiveIntent.putExtra("media", ((Place) mData).getDetails().getMedia());
						diapositiveIntent.putExtra("parent", mData);
						getActivity().startActivity(diapositiveIntent);
					}
				}
			});
		}
	}

	/**
	 * Concrete bridge instance created in onCreate and registered on the WebView; it adds only the
	 * annotation interface method to WebPageInterface.
	 */
	private class WebPageInterfaceJellybean extends WebPageInterface implements JavascriptInterface {
		public WebPageInterfaceJellybean(Context ctx) {
			super(ctx);
		}

		@Override
		public Class<? extends Annotation> annotationType() {
			return null;
		}
	}

    /**
     * Returns the main scroll container; null until onCreateView has run.
     */
    public NestedScrollView getScrollableView() {
		return nsvMain;
    }

	@Override
	public void onNavToPointButtonClicked(LocationView view) {
		Location location = view.getLocation();
		if(mListener != null) mListener.onFragmentInteraction(this, Uri.parse("event://navToPoint"), location);
	}
}
