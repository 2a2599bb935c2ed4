/*
 * Base class for bottom-sheet fragments that switch between a small form and an expanded form.
 * onCreateView inflates a shell with two frames, lets the subclass fill the small frame and then
 * the expanded one, and only then marks the layout ready. expand and collapse animate one frame in
 * and the other out. onAttach looks up the bottom sheet fragment in the map fragment's child
 * manager and registers with it, and onDetach unregisters. startDisplay and stopDisplay pass
 * straight to the subclass hooks.
 */
package com.belveria.ui.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.anim.ViewAnimation;
import com.belveria.ui.screens.MainActivity;

public abstract class ExpandableFragment extends Fragment {
	private View mExpandableContainer;
	private View mSmallContainer;
	private boolean mLayoutReady = false;
	private BottomSheetFragment mBSF;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_expandable, container, false);
		FrameLayout smallContainer = (FrameLayout) v.findViewById(R.id.smallContainer);
		FrameLayout expandedContainer = (FrameLayout) v.findViewById(R.id.expandableContainer);
		// The stored views are whatever the subclass returns; expand and collapse animate them.
		mSmallContainer = getSmallView(inflater, smallContainer);
		mExpandableContainer = getExpandedView(inflater, expandedContainer);
		// Set only after both forms exist and never reset, so subclasses use isLayoutReady to skip
		// updates that would run before onCreateView.
		mLayoutReady = true;
		return v;
	}

	public abstract View getSmallView(LayoutInflater inflater, ViewGroup parent);
	public abstract View getExpandedView(LayoutInflater inflater, ViewGroup parent);
	public abstract View getScrollableView();
	public abstract boolean isFactice();

	public abstract int getNavigationIndex();
	protected boolean isLayoutReady(){
		return mLayoutReady;
	}
	public void startDisplay(){
		onStartDisplay();
	}
	public void stopDisplay(){
		onStopDisplay();
	}
	public abstract void onStartDisplay();
	public abstract void onStopDisplay();

	public void expand(){
		// Before onCreateView both views are null, so expand and collapse do nothing.
		if(mExpandableContainer != null) {
			ViewAnimation.show(mExpandableContainer, 2);
		}
		if(mSmallContainer != null) {
			ViewAnimation.hide(mSmallContainer, 2);
		}
	}
	public void collapse(){
		if(mSmallContainer != null) {
			ViewAnimation.show(mSmallContainer, 2);
		}
		if(mExpandableContainer != null) {
			ViewAnimation.hide(mExpandableContainer, 2);
		}
	}
	public abstract String getInitials();

	protected BottomSheetFragment getBottomSheetFragment(){
		return mBSF;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must be MainActivity with a map fragment; if no bottom sheet is found, mBSF
		// stays null, no registration occurs, and getBottomSheetFragment returns null.
		mBSF = (BottomSheetFragment) ((MainActivity)activity).getMapFragment().getChildFragmentManager().findFragmentById(R.id.containerExpandables);
		if(mBSF != null){
			mBSF.onFragmentAttached(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters from the same instance found in onAttach.
		if(mBSF != null){
			mBSF.onFragmentDetached(this);
		}
	}
	public abstract void forceUpdate(MapFragment map);
}
