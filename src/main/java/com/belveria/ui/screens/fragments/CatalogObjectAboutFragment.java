/*
 * Shows the description and author of one catalog object, either a Trail or a Place, inside a
 * WebView that is wrapped by a scroll view. The object comes from the arguments, or from refresh
 * callbacks from the host activity, and updateUI draws it once details are present. After each
 * page load, injected JavaScript reports the body height through the "android" bridge, and the
 * WebView is then made tall enough that the outer scroll view does all the scrolling. Errors from
 * the host activity replace the details with an error view, and they are replayed in onCreateView
 * if they arrived before the views existed.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.BuildConfig;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.errors.GLVError;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.ui.views.BigErrorView;
import com.fenvelin.libs.util.android.DPI;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.support.HTMLDescriptionBuilder;
import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.CommunityActivity;
import com.squareup.picasso.Picasso;

import java.lang.annotation.Annotation;

@Deprecated
public class CatalogObjectAboutFragment extends Fragment implements CatalogObjectDetailsActivity.CatalogObjectRefreshListener
{
	private OnFragmentInteractionListener mListener;
	private STCatalogObject mData;
	WebView wbvInfo;
	private CircularProgressView prgCircle;
	private BigErrorView bevError;

	ImageView imgOperatorIcon;
	TextView txtOperatorName;
	LinearLayout llOperator;
	private WebPageInterface _webPageInterface;
	NestedScrollView nsvMain;
	private LinearLayout llDetails;

	/**
	 * Stores Trail objects as Trail; anything else is cast to Place, so other STCatalogObject
	 * types fail here.
	 */
	public static CatalogObjectAboutFragment newInstance(STCatalogObject object) {
		CatalogObjectAboutFragment fragment = new CatalogObjectAboutFragment();
		Bundle args = new Bundle();
		if(object instanceof  Trail){
			args.putParcelable("object", (Trail) object);
		} else {
			args.putParcelable("object", (Place) object);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public CatalogObjectAboutFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			mData = (STCatalogObject) getArguments().getParcelable("object");
		}
		// Built after onAttach, so getActivity() is set. onCreateView registers this bridge with
		// the WebView.
		_webPageInterface = new WebPageInterfaceJellybean(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_catalog_object_about, container,false);
		nsvMain = (NestedScrollView) rootView.findViewById(R.id.nsvMain);

		// Web view initialization
		wbvInfo = (WebView) rootView.findViewById(R.id.wbvInfo);
		// Makes the bridge's @JavascriptInterface methods callable from page scripts as
		// window.android. This works only because JavaScript is enabled on the next line.
		wbvInfo.addJavascriptInterface(_webPageInterface, "android");
		wbvInfo.getSettings().setJavaScriptEnabled(true);
		wbvInfo.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Measures the rendered body and hands its height to resize once the page has
				// finished loading; each updateUI load runs this again.
				wbvInfo.loadUrl("javascript:android.resize(document.getElementsByTagName(\"body\")[0].offsetHeight)");
				super.onPageFinished(view, url);
			}
		});
		// The WebView is made as tall as its content, so the surrounding NestedScrollView scrolls
		// instead.
		wbvInfo.setVerticalScrollBarEnabled(false);
		WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

		txtOperatorName = (TextView) rootView.findViewById(R.id.txtOwnerName);
		imgOperatorIcon = (ImageView) rootView.findViewById(R.id.imgOwnerIcon);
		llOperator = (LinearLayout) rootView.findViewById(R.id.llOperator);
		llOperator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mData instanceof Trail){
					Trail trail = (Trail)mData;
					Intent intent = new Intent(getActivity(), CommunityActivity.class);
					intent.setData(Uri.parse("community://" + trail.getAuthor().getID()));
					intent.putExtra("community", trail.getAuthor());
					startActivity(intent);
				} else {
					Place place = (Place)mData;
					Intent intent = new Intent(getActivity(), CommunityActivity.class);
					intent.setData(Uri.parse("community://" + place.getAuthor().getID()));
					intent.putExtra("community", place.getAuthor());
					startActivity(intent);
				}
			}
		});

		prgCircle = (CircularProgressView) rootView.findViewById(com.fenvelin.universal.R.id.prgCircle);

		// Stays hidden, with the progress circle showing, until updateUI has data to show.
		nsvMain.setVisibility(View.GONE);

		bevError = (BigErrorView)rootView.findViewById(R.id.bevError);

		llDetails = (LinearLayout) rootView.findViewById(R.id.llDetails);

		// Replays an error that the activity already holds; errors reported during onAttach were
		// dropped because bevError was still null then.
		CatalogObjectDetailsActivity act = (CatalogObjectDetailsActivity) getActivity();
		if(act != null && act.getError() != null){
			onError(act.getError());
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// A failing cast, whether to the listener or to CatalogObjectDetailsActivity below,
			// ends in a ClassCastException that names the host.
			mListener = (OnFragmentInteractionListener) activity;
			mListener.onFragmentAttached(this);

			CatalogObjectDetailsActivity act = (CatalogObjectDetailsActivity)activity;
			if(act.getError() != null){
				onError(act.getError());
			}

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mListener != null){
			mListener.onFragmentDetached(this);
		}
		mListener = null;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Draws only once details exist. For trails it also skips drawing when the elevation's int
		// value is Integer.MIN_VALUE.
		if(mData instanceof  Trail){
			Trail trail = (Trail)mData;
			if(trail.getDetails() == null){
				return;
			}
			if(trail.getDetails().getElevation().intValue() == Integer.MIN_VALUE){
				return;
			}
			updateUI();
		} else {
			Place place = (Place)mData;
			if(place.getDetails() == null){
				return;
			}
			if(place.getDetails().getElevation().intValue() == Long.MIN_VALUE){
				return;
			}
			updateUI();
		}
	}

	@Override
	public void onCatalogObjectRefreshed(STCatalogObject object) {
		// Keeps the new object even when drawing is skipped, so a later onStart uses it.
		mData = object;
		if(mData instanceof  Trail){
			Trail trail = (Trail)mData;
			if(trail.getDetails() == null){
				return;
			}
			if(trail.getDetails().getElevation().intValue() == Long.MIN_VALUE){
				return;
			}
			updateUI();
		} else {
			Place place = (Place)mData;
			if(place.getDetails() == null){
				return;
			}
			if(place.getDetails().getElevation().intValue() == Long.MIN_VALUE){
				return;
			}
			updateUI();
		}
	}

	@Override
	public void onError(Exception ex) {
		// Before the view is created, bevError is null and the error is dropped here. onCreateView
		// replays it later from the activity.
		if(bevError != null){
			llDetails.setVisibility(View.GONE);
			// Assumes every reported error is a GLVError.
			bevError.setError((GLVError)ex, false);
			prgCircle.setVisibility(View.GONE);
		}
	}

	private void updateUI()
	{
		// Returns when the view is not created yet; onStart draws it later.
		if(nsvMain == null){
			return;
		}
		nsvMain.setVisibility(View.VISIBLE);
		prgCircle.setVisibility(View.GONE);
		if(mData instanceof  Trail){
			Trail trail = (Trail)mData;
			// Load description
			HTMLDescriptionBuilder builder = new HTMLDescriptionBuilder().putPlainTextDescription(trail.getDetails().getDescription());
			// Loading new data fires onPageFinished again, which triggers a fresh height
			// measurement.
			wbvInfo.loadData(builder.getHTML(), builder.getMimeType(), builder.getEncoding());
			// Load author
			if(trail.getAuthor() != null){
				llOperator.setVisibility(View.VISIBLE);
				txtOperatorName.setText(trail.getAuthor().getName());
				// Shows the default user image until the author icon loads, and if it fails.
				Picasso.with(getActivity()).load(Uri.parse(trail.getAuthor().getIconUrl())).placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).into(imgOperatorIcon);
			} else {
				llOperator.setVisibility(View.GONE);
			}
		} else {
			Place place = (Place)mData;
			// Load description
			HTMLDescriptionBuilder builder = new HTMLDescriptionBuilder().putPlainTextDescription(place.getDetails().getDescription());
			wbvInfo.loadData(builder.getHTML(), builder.getMimeType(), builder.getEncoding());
			if(place.getAuthor() != null){
				llOperator.setVisibility(View.VISIBLE);
				txtOperatorName.setText(place.getAuthor().getName());
				Picasso.with(getActivity()).load(Uri.parse(place.getAuthor().getIconUrl())).placeholder(com.fenvelin.libs.abo.R.drawable.img_default_user).into(imgOperatorIcon);
			} else {
				llOperator.setVisibility(View.GONE);
			}
		}
	}

	// region Web page resize

	/**
	 * resizes the webview size according to webpage height
	 *
	 * @param height2
	 *            : webpage content's height
	 */
	private void refreshWikiPageHeight(final int height2) {
		// Posts to the UI thread because WebView calls JavaScript bridge methods on a background
		// thread, and layout params may only change on the UI thread. Scrolling back to the top
		// makes the new content start at the top.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Converts the CSS-pixel height to device pixels before it is used as a layout
				// height.
				int height = DPI.toPixels(height2);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wbvInfo
						.getLayoutParams();
				params.height = height;
				wbvInfo.setLayoutParams(params);
				nsvMain.scrollTo(0, 0);
			}
		});
	}

	/**
	 * interface for javascript to call android
	 */
	private class WebPageInterface {

		private Context _ctx;
		private TextToSpeech _tts;

		public WebPageInterface(Context ctx) {
			_ctx = ctx;
		}

		@JavascriptInterface
		public void resize(final int height2) {
			// A 40-unit margin is kept. No resize happens when the current height (device pixels)
			// already covers the content plus 40, converted from CSS pixels. Otherwise the WebView is
			// set to the content height plus 40.
			if (wbvInfo.getHeight() >= DPI.toPixels(height2 + 40)) {
				// no need to resize
				return;
			}
			refreshWikiPageHeight(height2 + 40);
		}
	}

	/**
	 * Adds no behaviour of its own beyond implementing the annotation interface; it is the
	 * instance that is actually registered with the WebView.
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

	// endregion
}
