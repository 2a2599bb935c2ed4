/*
 * Shows a help dialog whose content is a four-page swipeable tutorial on ways to import, with a
 * round page indicator under the pager. newInstance stores the caller's tag in the arguments, and
 * show checks that the activity implements ActivityDialogListener before handing the fragment to
 * the support fragment manager. onCreateDialog reads the tag back and builds the AlertDialog
 * around the view from getImageView, and the close button reports the dismissal to the activity.
 * The inner TutorialPagerAdapter maps each page position to an icon, a title and an HTML caption,
 * reading its strings through the enclosing fragment.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.viewpagerindicator.CirclePageIndicator;

public class HowToImportDialogFragment extends DialogFragment implements GLVDialog {

	private int mTag;

	/**
	 * Constructeur
	 */
	public HowToImportDialogFragment() {
	}
	
	/**
	 * The tag is kept in the arguments bundle rather than a field so that it survives the
	 * framework recreating the fragment through the no-argument constructor above.
	 */
	public static HowToImportDialogFragment newInstance(int tag) {
		HowToImportDialogFragment dialog = new HowToImportDialogFragment();
		
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		
		dialog.setArguments(b);
		
		return dialog;
	}

	/**
	 * Le tag de ce dialogue
	 * @return Le tag de ce dialogue
	 */
	public int getDialogTag() {
		// mTag is assigned only in onCreateDialog, so this returns 0 until the dialog has been
		// created.
		return mTag;
	}

	/**
	 * Affiche ce dialog via le fragment manager de l'activité
	 * @param activity L'activité qui doit être listener. Doit être de type ActivityDialogListener
	 */
	public void show(FragmentActivity activity) {
		// Fails with a RuntimeException when the activity does not implement
		// ActivityDialogListener, before anything is added to the fragment manager.
		if(!(activity instanceof ActivityDialogListener))
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		// The fragment tag is "dialog" followed by the argument tag, so tag 7 gives "dialog7" and
		// dialogs with different tags get distinct fragment tags.
		show(activity.getSupportFragmentManager(), "dialog"+getArguments().getInt("tag"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default theme for the normal style; the AlertDialog itself is themed
		// in onCreateDialog.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The tag is read here rather than in onCreate, and getDialogTag depends on this
		// assignment.
		mTag = getArguments().getInt("tag");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setTitle(R.string.dialog_title_ways_to_import);
        
        builder.setView(getImageView(getActivity()));
        builder.setCancelable(true);
        builder.setNegativeButton(com.fenvelin.libs.R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only a listener activity is notified; any other activity gets no callback, but
                // the dialog still closes.
                if(getActivity() instanceof ActivityDialogListener)
            		((ActivityDialogListener) getActivity()).onDialogDismiss(HowToImportDialogFragment.this);
            	dismiss();
            }
        });
        // The fragment and the dialog are both cancelable and touching outside is allowed, so back
        // or an outside tap also closes the dialog, but without onDialogDismiss, which only the
        // close button sends.
        setCancelable(true);
        
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
	}
	
	/**
	 * Inflates the tutorial layout, gives its ViewPager a TutorialPagerAdapter, and then binds the
	 * CirclePageIndicator to that pager; the adapter is set first so the indicator sees the four
	 * pages.
	 */
	private View getImageView(Context context) {
		View rootLayout = LayoutInflater.from(context).inflate(R.layout.dialog_how_to_import, null);
		
		ViewPager viewPager = (ViewPager) rootLayout.findViewById(R.id.view_pager);
		viewPager.setAdapter(new TutorialPagerAdapter(context));

		CirclePageIndicator titleIndicator = (CirclePageIndicator)rootLayout.findViewById(R.id.cpiTutorial);
		titleIndicator.setRadius(10.0f);
		// The current page's dot uses the accent color from the library resources, and the other
		// pages are gray dots with no outline.
		titleIndicator.setFillColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
		titleIndicator.setPageColor(Color.GRAY);
		titleIndicator.setStrokeWidth(0);
		titleIndicator.setViewPager(viewPager);
		
		return rootLayout;
	}

	@Override
	public Bundle getBundle() {
		return null;
	}
	
	/**
	 * This is a non-static inner class: its title and caption methods call the fragment's
	 * getString, so it must only be used while the fragment is attached.
	 */
	public class TutorialPagerAdapter extends PagerAdapter {
		private Context mContext;
		public TutorialPagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
		    // The page is inflated with attachToRoot false and added explicitly below; the
		    // returned layout is also the page key, which isViewFromObject compares by identity
		    // and destroyItem removes.
		    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_mini_tutorial, container, false);
			
		    ImageView img = (ImageView) layout.findViewById(R.id.img);
		    
		    TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
		    TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
		    
			img.setImageResource(getResourceDrawable(position));
			txtTitle.setText(getTitle(position));
		    txtMessage.setText(getCaption(position));
		    container.addView(layout);
		    return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    container.removeView((View) object);
		}

		/**
		 * Positions 0 to 3 map to the four step titles; any other position returns an empty
		 * string.
		 */
		public String getTitle(int mPosition) {
			switch(mPosition) {
			case 0:
				return getString(R.string.message_tutorial_import_title_step1);
			case 1:
				return getString(R.string.message_tutorial_import_title_step2);
			case 2:
				return getString(R.string.message_tutorial_import_title_step3);
			case 3:
				return getString(R.string.message_tutorial_import_title_step4);
			default:
				return "";
			}
		}

		/**
		 * Uses the same mapping as getTitle, but the strings are parsed as HTML so their markup is
		 * rendered; an out-of-range position gives an empty Spanned.
		 */
		public Spanned getCaption(int mPosition) {
			switch(mPosition) {
			case 0:
				return Html.fromHtml(getString(R.string.message_tutorial_import_caption_step1));
			case 1:
				return Html.fromHtml(getString(R.string.message_tutorial_import_caption_step2));
			case 2:
				return Html.fromHtml(getString(R.string.message_tutorial_import_caption_step3));
			case 3:
				return Html.fromHtml(getString(R.string.message_tutorial_import_caption_step4));
			default:
				return Html.fromHtml("");
			}
		}
		
		/**
		 * An out-of-range position falls back to the same icon as step 4.
		 */
		private int getResourceDrawable(int mPosition) {
			switch(mPosition) {
			case 0:
				return R.drawable.ic_big_website_96dp;
			case 1:
				return R.drawable.ic_big_email_96dp;
			case 2:
				return R.drawable.ic_big_file_96dp;
			case 3:
				return R.drawable.ic_big_import_96dp;
			default:
				return R.drawable.ic_big_import_96dp;
			}
		}

		@Override
		public int getCount() {
			// Fixed at 4, matching the positions 0 to 3 handled by the three lookup methods above.
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The identity check works because instantiateItem returns the page view itself as its
			// key.
			return view == object;
		}
		
	}
}
