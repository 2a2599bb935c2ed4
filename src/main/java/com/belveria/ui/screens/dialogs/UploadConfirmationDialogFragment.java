/*
 * Shows the outcome of sending a trail or place as an alert dialog. Its icon, title, message, hint
 * row and download button depend on a numeric state code. newInstance stores the tag, type and
 * state in the fragment arguments. onCreateDialog copies them into fields and then builds the
 * content view from them, so the fields hold real values only after the dialog is created. OK
 * tells the hosting activity the dialog was dismissed before closing, while Details reports a
 * button click with index 0.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.ui.views.DownloadButton;

public class UploadConfirmationDialogFragment extends DialogFragment implements GLVDialog{
	public static final int TYPE_TRAIL = 0;
	public static final int TYPE_PLACE = 1;
	/**
	 * The STATE_* codes start at 1. getImageView shows any code other than 1 to 5 like
	 * STATE_MEDIA_FAILED_HINT, and that includes the 0 that getInt returns for a missing argument.
	 */
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_SUCCESS_WITH_MEDIAS = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_FAILED_HINT = 4;
	public static final int STATE_MEDIA_FAILED = 5;
	public static final int STATE_MEDIA_FAILED_HINT = 6;
	private int mSuccess;
	private int mType;
	private int mTag;

	public UploadConfirmationDialogFragment() {
		// Required empty public constructor
	}

	/**
	 * The values reach the dialog only through the arguments, so they survive when the framework
	 * recreates the fragment through the empty constructor.
	 */
	public static UploadConfirmationDialogFragment newInstance(int tag, int type, int success) {
		UploadConfirmationDialogFragment fragment = new UploadConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putInt("success", success);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getDialogTag(){
		// Stays 0 until onCreateDialog has read the tag argument, whereas getBundle reads the
		// arguments directly and is usable at once.
		return mTag;
	}

	@Override
	public Bundle getBundle(){
		return getArguments();
	}

	public void show(FragmentActivity context){
		// Rejects a host that does not implement ActivityDialogListener with a RuntimeException
		// before anything is shown. ActivitySimpleDialogListener is not checked, so the Details
		// button may have no receiver.
		if(!(context instanceof ActivityDialogListener)){
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		}

		// The manager tag is "dialog" followed by the tag argument, so tag 7 gives "dialog7".
		this.show(context.getSupportFragmentManager(), "dialog" + getArguments().getInt("tag"));
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Showing commits a fragment transaction, which throws IllegalStateException once the
		// manager's state is saved. In that case, and after the manager is destroyed, the call is
		// dropped silently: the caller gets no dialog and no error.
		if (!manager.isDestroyed() && !manager.isStateSaved()) {
			super.show(manager, tag);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These fields must be set before getImageView runs, because it branches on mSuccess and
		// mType.
		mTag = getArguments().getInt("tag");
		mSuccess = getArguments().getInt("success");
		mType = getArguments().getInt("type");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
		View imageView = this.getImageView(getActivity());
		builder.setView(imageView);
		builder.setCancelable(true);




		// Tells a listening activity about the dismissal first, then removes the fragment itself.
		builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) ->
		{
			if(getActivity() instanceof ActivityDialogListener){
				((ActivityDialogListener)getActivity()).onDialogDismiss(UploadConfirmationDialogFragment.this);
			}
			UploadConfirmationDialogFragment.this.dismiss();
		});
		// AlertDialog closes after this button too, but onDialogDismiss is not called for it. It
		// is also not called when the dialog is cancelled by back press or an outside touch.
		builder.setNeutralButton(R.string.details, (DialogInterface dialog, int which) ->
				{
					if(getActivity() instanceof ActivitySimpleDialogListener){
						((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(UploadConfirmationDialogFragment.this, 0);
					}
				}

		);

		// DialogFragment applies its own cancelable value to the dialog it manages, so the
		// fragment flag and the dialog flag must agree; both are true here.
		this.setCancelable(true);

		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private View getImageView(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with no parent suits a view passed to AlertDialog.Builder.setView, which
		// attaches it itself.
		View view = inflater.inflate(R.layout.dialog_upload_confirmation, null);

		ImageView imgIcon = (ImageView)view.findViewById(R.id.imgIcon);
		LinearLayout llHint = (LinearLayout)view.findViewById(R.id.llHint);
		TextView txtSuccessMessage = (TextView)view.findViewById(R.id.txtSuccessMessage);
		TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
		TextView txtHint = (TextView)view.findViewById(R.id.txtHint);
		DownloadButton btnDownload = (DownloadButton)view.findViewById(R.id.btnDownload);
		ImageView imgInfo = (ImageView)view.findViewById(R.id.imgInfo);

		// Each branch sets the views it shows. For example, TYPE_PLACE with STATE_FAILED_HINT
		// gives a red circle with a close icon, the place error title, the saved-not-sent message,
		// the place re-upload hint and a visible download button. A type other than TYPE_TRAIL or
		// TYPE_PLACE leaves the texts as they come from the layout.
		if(mSuccess == STATE_SUCCESS){
			llHint.setVisibility(View.VISIBLE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_green);
			imgIcon.setImageResource(R.drawable.ic_check_white_24dp);
			txtTitle.setText(R.string.word_congrats);
			if(this.mType == TYPE_TRAIL) txtSuccessMessage.setText(R.string.message_trail_sent_successfully);
			else if(this.mType == TYPE_PLACE) txtSuccessMessage.setText(R.string.message_place_sent_successfully);
			// This success hint is the same for both types, unlike the failure hints.
			txtHint.setText(R.string.message_tip_trail_without_medias);
			btnDownload.setVisibility(View.GONE);
			imgInfo.setVisibility(View.VISIBLE);
			imgInfo.setBackground(null);
			imgInfo.setImageResource(R.drawable.ic_info_black_24dp);
			imgInfo.setColorFilter(Color.BLUE);
			imgInfo.setPadding(0,0,0,0);
		}else if(mSuccess == STATE_SUCCESS_WITH_MEDIAS){
			llHint.setVisibility(View.VISIBLE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_green);
			imgIcon.setImageResource(R.drawable.ic_check_white_24dp);
			txtTitle.setText(R.string.word_congrats);
			if(this.mType == TYPE_TRAIL) txtSuccessMessage.setText(R.string.message_trail_sent_successfully);
			else if(this.mType == TYPE_PLACE) txtSuccessMessage.setText(R.string.message_place_sent_successfully);
			txtHint.setText(R.string.message_tip_trail_thanks_medias);
			btnDownload.setVisibility(View.GONE);
			imgInfo.setVisibility(View.VISIBLE);
			imgInfo.setBackgroundResource(R.drawable.bg_circle_green);
			imgInfo.setImageResource(R.drawable.ic_thumbs_up_24dp_black);
			imgInfo.setColorFilter(Color.WHITE);
			// The thumbs-up sits on a green circle and gets 8 on every side, converted by
			// DPI.toPixels. The plain info icon in the first branch has its padding set to 0
			// instead.
			imgInfo.setPadding(DPI.toPixels(8f), DPI.toPixels(8f), DPI.toPixels(8f), DPI.toPixels(8f));
		}else if(mSuccess == STATE_FAILED) {
			// The hint row is hidden in this state, so txtHint is left unset.
			llHint.setVisibility(View.GONE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_orange);
			imgIcon.setImageResource(R.drawable.ic_notif_warning_24dp);
			if(this.mType == TYPE_TRAIL){
				txtTitle.setText(R.string.error_unable_to_upload_trail);
				txtSuccessMessage.setText(R.string.message_not_able_to_upload_trail_retry_later);
			}else if(this.mType == TYPE_PLACE){
				txtTitle.setText(R.string.error_unable_to_upload_place);
				txtSuccessMessage.setText(R.string.message_not_able_to_upload_place_retry_later);
			}
			btnDownload.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
		}else if(mSuccess == STATE_FAILED_HINT){
			llHint.setVisibility(View.VISIBLE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_red);
			imgIcon.setImageResource(R.drawable.ic_close_white_24dp);
			if(this.mType == TYPE_TRAIL){
				txtTitle.setText(R.string.error_unable_to_upload_trail);
				txtSuccessMessage.setText(R.string.message_trail_saved_not_sent);
				txtHint.setText(R.string.message_tip_reupload_trail);
			}else if(this.mType == TYPE_PLACE){
				txtTitle.setText(R.string.error_unable_to_upload_place);
				txtSuccessMessage.setText(R.string.message_place_saved_not_sent);
				txtHint.setText(R.string.message_tip_reupload_place);
			}
			btnDownload.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.GONE);
		}else if(mSuccess == STATE_MEDIA_FAILED){
			llHint.setVisibility(View.GONE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_orange);
			imgIcon.setImageResource(R.drawable.ic_notif_warning_24dp);
			if(this.mType == TYPE_TRAIL){
				txtTitle.setText(R.string.error_unable_to_upload_trail_medias);
				txtSuccessMessage.setText(R.string.message_not_able_to_upload_trail_medias_retry_later);
				txtHint.setText(R.string.message_tip_reupload_trail_medias);
			}else if(this.mType == TYPE_PLACE){
				txtTitle.setText(R.string.error_unable_to_upload_place_medias);
				txtSuccessMessage.setText(R.string.message_not_able_to_upload_place_medias_retry_later);
				txtHint.setText(R.string.message_tip_reupload_place_medias);
			}
			btnDownload.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
		}else{
			llHint.setVisibility(View.VISIBLE);
			imgIcon.setBackgroundResource(R.drawable.bg_circle_red);
			imgIcon.setImageResource(R.drawable.ic_close_white_24dp);
			if(this.mType == TYPE_TRAIL){
				txtTitle.setText(R.string.error_unable_to_upload_trail_medias);
				txtSuccessMessage.setText(R.string.message_trail_sent_medias_not_sent);
				txtHint.setText(R.string.message_tip_reupload_trail_medias);
			}else if(this.mType == TYPE_PLACE){
				txtTitle.setText(R.string.error_unable_to_upload_place_medias);
				txtSuccessMessage.setText(R.string.message_place_sent_medias_not_sent);
				txtHint.setText(R.string.message_tip_reupload_place_medias);
			}
			btnDownload.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.GONE);
		}


		return view;
	}
}
