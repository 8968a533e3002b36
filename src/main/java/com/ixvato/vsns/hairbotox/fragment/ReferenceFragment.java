/*
 * Builds a menu screen of six tappable tiles arranged as left and right pairs, with spacing
 * computed from the screen width. It forwards every tile tap to a ReferenceListener the host
 * supplies. It also shows or hides "new" badges on three tiles according to NewTagManager, and
 * updateNewTag can be called again later to refresh them.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;

public class ReferenceFragment extends FragmentBase implements View.OnClickListener {

	public static String TAG = ReferenceFragment.class.getSimpleName();
	
	protected View mView;

	/**
	 * Receives tile taps; setReferenceListener must be called before any tile is tapped, because
	 * onClick uses it without a null check.
	 */
	private ReferenceListener mListener;
	
	private ImageView mIvNewProduct;
	private ImageView mIvNewProcedure;
	private ImageView mIvNewPromotion;
	
	private View mProduct;
	private View mProcedure;
	private View mAgency;
	private View mHairshop;
	private View mOrder;
	private View mPromotion;
	
	/**
	 * Callback receiving the view id of the tapped tile.
	 */
	public interface ReferenceListener {
		public void onClickItem(int resourceId);
	}
	
	public static ReferenceFragment newInstance() {
		ReferenceFragment f = new ReferenceFragment();
		
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.fragment_reference, null);

		initializeView();
		
		setHasOptionsMenu(true);
		
		return mView;
	}
	
	private void initializeView(){
		// Spacing splits the width left over after two tiles into three gaps and adds one tile
		// width: with width 720 and box 200, (720 - 400) / 3 = 106, plus 200 gives 306.
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int box = (int) getResources().getDimension(R.dimen.more_size);
		int interval = (width - box * 2) / 3;
		
		interval += box;
		
		mProduct = mView.findViewById(R.id.vProduct);
		mProduct.setOnClickListener(this);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProduct.getLayoutParams();
		// Left-column tiles (product, agency, order) get the interval as right margin;
		// right-column tiles get it as left margin.
		lp.setMargins(0, 0, interval, 0);
		mProduct.setLayoutParams(lp);
		
		mProcedure = mView.findViewById(R.id.vProcedure);
		mProcedure.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams)mProcedure.getLayoutParams();		
		lp.setMargins(interval, 0, 0, 0);
		mProcedure.setLayoutParams(lp);
		
		mAgency = mView.findViewById(R.id.vAgency);
		mAgency.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams)mAgency.getLayoutParams();
		lp.setMargins(0, 0, interval, 0);
		mAgency.setLayoutParams(lp);
		
		mHairshop = mView.findViewById(R.id.vHairshop);
		mHairshop.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams)mHairshop.getLayoutParams();
		lp.setMargins(interval, 0, 0, 0);
		mHairshop.setLayoutParams(lp);		

		mOrder = mView.findViewById(R.id.vOrder);
		mOrder.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams)mOrder.getLayoutParams();
		lp.setMargins(0, 0, interval, 0);
		mOrder.setLayoutParams(lp);
		
		mPromotion = mView.findViewById(R.id.vPromotion);
		mPromotion.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams)mPromotion.getLayoutParams();
		lp.setMargins(interval, 0, 0, 0);
		mPromotion.setLayoutParams(lp);
		
		mIvNewProduct = (ImageView)mView.findViewById(R.id.ivNewProduct);
		mIvNewProcedure = (ImageView)mView.findViewById(R.id.ivNewProcedure);
		mIvNewPromotion = (ImageView)mView.findViewById(R.id.ivNewPromotion);
		
		// Runs after the badge views are looked up, so the badges are correct on first display.
		updateNewTag();
	}
	
	public void setReferenceListener(ReferenceListener listener){
		mListener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry before the superclass saves state, so the outgoing bundle always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// All six tile ids go to the listener unchanged; taps on other views are ignored.
		switch (id) {
		case R.id.vProduct:
		case R.id.vProcedure:
		case R.id.vAgency:
		case R.id.vHairshop:
		case R.id.vOrder:
		case R.id.vPromotion:
			mListener.onClickItem(v.getId());
			break;
		}
	}
	
	/**
	 * Each badge is shown when its NewTagManager check is true and removed from layout otherwise;
	 * the null checks make this a no-op before the view exists.
	 */
	public void updateNewTag(){
		if(mIvNewProduct != null)
			mIvNewProduct.setVisibility(NewTagManager.hasNewProduct(getActivity()) ? View.VISIBLE : View.GONE);
		
		if(mIvNewProcedure != null)
			mIvNewProcedure.setVisibility(NewTagManager.hasNewProcedure(getActivity()) ? View.VISIBLE : View.GONE);
		
		if(mIvNewPromotion != null)
			mIvNewPromotion.setVisibility(NewTagManager.hasNewPromotion(getActivity()) ? View.VISIBLE : View.GONE);
	}
}
