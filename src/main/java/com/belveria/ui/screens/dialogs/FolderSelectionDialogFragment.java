/*
 * Lets the user pick one of their folders from a list fetched asynchronously through
 * AppDataManager, with a progress circle shown until the list arrives. The fragment registers as a
 * data-manager listener in onCreate and unregisters in onDestroy. The folder request is sent in
 * onCreateDialog, and onRequestSuccess fills the list with an adapter that also knows which
 * folders were passed in as already added. A click records the folder and whether it means adding
 * or removing it, notifies the host through its button-click callback and dismisses; the host then
 * reads getFolder and getAction.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.Folder;
import com.belveria.data.adapters.FolderListAdapter;
import com.belveria.data.api.STFilterInfo;
import com.belveria.data.api.STPageInfo;
import com.belveria.data.api.STSortInfo;
import com.belveria.data.managers.AppDataManager;

import java.util.ArrayList;

public class FolderSelectionDialogFragment extends DialogFragment implements GLVDialog, DataManagerListener {

	/**
	 * Request code that marks this dialog's own folder request, so results for other request codes
	 * are ignored.
	 */
	private static final int REQUEST_MYFOLDERS_SELECTION = 998;

	/**
	 * Values returned by getAction: remove when the clicked folder was already added, add
	 * otherwise.
	 */
	public static final int ACTION_REMOVE = 654;
	public static final int ACTION_ADD = 655;

	private int mTag;

	private CircularProgressView prgCircle;
	private ListView lvFolders;

	private ArrayList<Folder> mAddedFolders;

	private Folder mSelectedFolder;
	private int mAction;

	public static FolderSelectionDialogFragment newInstance(int tag, ArrayList<Folder> addedFolders)
	{
		FolderSelectionDialogFragment fragment = new FolderSelectionDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putParcelableArrayList("addedFolders", addedFolders);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getDialogTag() {
		return mTag;
	}

	public void show(FragmentActivity activity){
		if(!(activity instanceof ActivityDialogListener)){
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		}

		show(activity.getSupportFragmentManager(), "dialog");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before onCreateDialog sends the request, so the result cannot arrive before
		// the listener exists; removed in onDestroy so the singleton stops calling back a
		// destroyed fragment.
		AppDataManager.instance().addListener(this);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppDataManager.instance().removeListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mTag = getArguments().getInt("tag");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);

		builder.setView(buildView(getActivity()));
		// Fetches all of the user's folders, with no paging, sorting or filtering.
		AppDataManager.instance().asyncMyFolders(REQUEST_MYFOLDERS_SELECTION, STPageInfo.NONE, STSortInfo.NONE, STFilterInfo.NONE);

		return builder.create();
	}

	private View buildView(Context context){
		View mRootView = LayoutInflater.from(context).inflate(R.layout.view_folder_selection, null);
		lvFolders = (ListView) mRootView.findViewById(R.id.lvFolders);
		prgCircle = (CircularProgressView) mRootView.findViewById(com.fenvelin.universal.R.id.prgCircle);

		return mRootView;
	}

	/**
	 * Null until a folder is clicked.
	 */
	public Folder getFolder(){
		return mSelectedFolder;
	}

	@Override
	public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {

	}

	@Override
	public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {

		if(dataManager instanceof AppDataManager && requestCode == REQUEST_MYFOLDERS_SELECTION){

			// The views exist only after buildView has run; without them the result is dropped.
			if(lvFolders == null) return;
			if(prgCircle == null) return;

			mAddedFolders = getArguments().getParcelableArrayList("addedFolders");
			// The result for this request code is cast to a list of folders; click positions index
			// into this same list.
			final ArrayList<Folder> folders = (ArrayList<Folder>)result;
			final FolderListAdapter fla = new FolderListAdapter(getActivity(), folders, mAddedFolders);
			lvFolders.setAdapter(fla);
			lvFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectedFolder = folders.get(position);
					// Clicking an already-added folder toggles it out (ACTION_REMOVE); otherwise
					// ACTION_ADD.
					mAction = fla.isAlreadyAdded(position) ? ACTION_REMOVE : ACTION_ADD;
					// The host is notified before dismiss, while getActivity is still available,
					// and it reads the selection through the getters.
					if(getActivity() instanceof ActivitySimpleDialogListener){
						((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(FolderSelectionDialogFragment.this, 35);
					}

					dismiss();
				}
			});

			// The progress circle is hidden only on success; onRequestFailed does nothing, so on
			// failure it stays visible.
			prgCircle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {

	}

	public int getAction(){
		return mAction;
	}

	@Override
	public Bundle getBundle() {
		return null;
	}
}
