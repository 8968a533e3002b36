/*
 * Hosts the reference section: a list fragment whose item clicks push web, shop, store, order or
 * promotion fragments onto the back stack, each sliding in from the right. The fields keep the
 * most recently pushed fragment of each kind, so back handling and push handling can reach
 * whichever one is on top. Intent extras from a notification replay the same click path after
 * setup. An incoming push either reloads the page already shown or is posted as a system
 * notification whose extras feed back into onCreate.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.PushNotificationData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.fragment.HairShopFindAddressFragment;
import com.ixvato.vsns.hairbotox.fragment.HairShopFragment;
import com.ixvato.vsns.hairbotox.fragment.HairShopRegisterFragment;
import com.ixvato.vsns.hairbotox.fragment.OrderFragment;
import com.ixvato.vsns.hairbotox.fragment.PromotionFragment;
import com.ixvato.vsns.hairbotox.fragment.ReferenceFragment;
import com.ixvato.vsns.hairbotox.fragment.StoreFragment;
import com.ixvato.vsns.hairbotox.fragment.WebFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;

public class ReferenceActivity extends FragmentActivityBase {

	//	fragment
	private ReferenceFragment mReferenceFragment;
	private WebFragment mWebFragment;
	private HairShopFragment mHairShopFragment;
	private HairShopRegisterFragment mHairShopRegisterFragment;
	private HairShopFindAddressFragment mHairShopFindAddressFragment;
	private OrderFragment mOrderFragment;
	private StoreFragment mStoreFragment;
	private PromotionFragment mPromotionFragment;

	/**
	 * Every branch pushes a new fragment and overwrites the matching field, so the field always
	 * points at the latest instance and not at older copies lower in the back stack.
	 */
	private ReferenceFragment.ReferenceListener mReferenceListener = new ReferenceFragment.ReferenceListener() {
		@Override
		public void onClickItem(int id) {
			switch (id) {
			case R.id.vProduct:	//	상품
				initializeActionBar(R.string.product, R.drawable.btn_ab_back_magenta_selector);

				mWebFragment = WebFragment.newInstance("http://app.salon.example/wordpress/?page_id=15", null);
				FragmentUtil.addFragment(ReferenceActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				// Product, procedure and promotion record the visit, then refresh both the tab
				// badge and the list's new tag so that both reflect the same state.
				NewTagManager.openProduct(ReferenceActivity.this);
				mTabManager.updateReference();
				mReferenceFragment.updateNewTag();
				break;
			case R.id.vProcedure:	//	비법
				initializeActionBar(R.string.information, R.drawable.btn_ab_back_magenta_selector);

				mWebFragment = WebFragment.newInstance("http://app.salon.example/wordpress/?page_id=16", null);
				FragmentUtil.addFragment(ReferenceActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				NewTagManager.openProcedure(ReferenceActivity.this);
				mTabManager.updateReference();
				mReferenceFragment.updateNewTag();
				break;
			case R.id.vAgency:	//	대리점
				initializeActionBar(R.string.store, R.drawable.btn_ab_back_magenta_selector);

				mStoreFragment = StoreFragment.newInstance("http://app.salon.example/wordpress/?page_id=18");
				FragmentUtil.addFragment(ReferenceActivity.this, mStoreFragment, StoreFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				break;
			case R.id.vHairshop:	//	헤어샵
				initializeActionBar(R.string.hairshop, R.drawable.btn_ab_back_magenta_selector);

				mHairShopFragment = HairShopFragment.newInstance("http://app.salon.example/wordpress/?page_id=17");
				FragmentUtil.addFragment(ReferenceActivity.this, mHairShopFragment, HairShopFragment.TAG,
						FragmentUtil.SLIDING_FROM_RIGHT);

				// The listeners are chained: the shop list opens registration, and registration
				// opens the address search, so each inner listener is attached to the fragment
				// that was just created.
				mHairShopFragment.setHairShopListener(new HairShopFragment.HairShopListener() {
					@Override
					public void onClickRegisterHairShop() {
						mHairShopRegisterFragment = HairShopRegisterFragment.newInstance();
						FragmentUtil.addFragment(ReferenceActivity.this, mHairShopRegisterFragment, HairShopRegisterFragment.TAG,
								FragmentUtil.SLIDING_FROM_RIGHT);

						mHairShopRegisterFragment.setHairShopRegisterListener(new HairShopRegisterFragment.HairShopRegisterListener() {
							@Override
							public void onClickFindAddress() {
								mHairShopFindAddressFragment = HairShopFindAddressFragment.newInstance();
								FragmentUtil.addFragment(ReferenceActivity.this, mHairShopFindAddressFragment, HairShopFindAddressFragment.TAG,
										FragmentUtil.SLIDING_FROM_RIGHT);

								mHairShopFindAddressFragment.setHairShopAddressListener(new HairShopFindAddressFragment.HairShopAddressListener() {
									@Override
									public void onSelected(String zipCode, String address) {
										// The address screen is popped first, and then the result
										// goes to the registration fragment that lies beneath it.
										FragmentUtil.popFragment(ReferenceActivity.this);
										mHairShopRegisterFragment.setAddress(zipCode, address);
									}
								});
							}

							@Override
							public void onSuccessRegister() {
								// After a successful registration the form is popped and the shop
								// list under it is reloaded, so the new entry appears.
								FragmentUtil.popFragment(ReferenceActivity.this);
								mHairShopFragment.refresh();
							}
						});
					}
				});
				break;
			case R.id.vOrder:	//	주문
				// A login level above 2 gets a dialog and returns before any fragment is pushed.
				if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_2) {
					BaseDialog dialog = new BaseDialog(ReferenceActivity.this, R.string.enable_above_blue, new int[] { R.string.ok });
					dialog.show();
					return;
				}

				mOrderFragment = OrderFragment.newInstance();
				FragmentUtil.addFragment(ReferenceActivity.this, mOrderFragment, OrderFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				break;
			case R.id.vPromotion:	//	프로모션
				openPromotion(null);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VsnsApp.setActivity(this);

		initializeActionBar(R.string.reference, R.drawable.btn_ab_back_magenta_selector);
		initializeTabBar(Tab.REFERENCE);

		setInflateContent(R.layout.activity_main);

		// On a fresh start the root list fragment is created. After a restore, the fragment
		// manager has already re-added it, so it is looked up by tag instead.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mReferenceFragment = ReferenceFragment.newInstance();
			ft.replace(R.id.containerFragment, mReferenceFragment, ReferenceFragment.TAG);
			ft.commit();
		} else {
			mReferenceFragment = (ReferenceFragment) getSupportFragmentManager().findFragmentByTag(ReferenceFragment.TAG);
			mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			mHairShopFragment = (HairShopFragment) getSupportFragmentManager().findFragmentByTag(HairShopFragment.TAG);
			mStoreFragment = (StoreFragment) getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
			mPromotionFragment = (PromotionFragment) getSupportFragmentManager().findFragmentByTag(PromotionFragment.TAG);
		}
		// The listener is set in both cases because the restored instance comes back without it.
		mReferenceFragment.setReferenceListener(mReferenceListener);

		FragmentManager fm = getSupportFragmentManager();
		// When the back stack becomes empty the tab bar and reference title return. Otherwise the
		// tab bar is hidden, and only the shop and registration screens get a new title; others
		// keep the title set when they were opened.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (FragmentUtil.getTopFragmentTag(ReferenceActivity.this) == null) {
					initializeTabBar(Tab.REFERENCE);
					setTitle(R.string.reference);
				} else {
					if (FragmentUtil.getTopFragmentTag(ReferenceActivity.this).equals(HairShopFragment.TAG)) {
						setTitle(R.string.hairshop);
					} else if (FragmentUtil.getTopFragmentTag(ReferenceActivity.this).equals(HairShopRegisterFragment.TAG)) {
						setTitle(R.string.hairshop_register);
					}
					initializeTabBar(Tab.NONE);
				}
			}
		});

		// A notification built by sendPushNotification carries push_intent "push_private" and a
		// post_type, which is mapped to the matching list click. For example, "hbknowhow" opens
		// the procedure page. After recreation the restored back stack already holds that page.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && savedInstanceState == null) {
			if (bundle.containsKey("push_intent") && bundle.getString("push_intent").equals("push_private")) {
				final String type = bundle.getString("post_type");
				if (type.equals("hbproduct")) {
					mReferenceListener.onClickItem(R.id.vProduct);
				} else if (type.equals("hbknowhow")) {
					mReferenceListener.onClickItem(R.id.vProcedure);
				} else if (type.equals("hbpromotion")) {
					mReferenceListener.onClickItem(R.id.vPromotion);
				}
			} else if (bundle.containsKey("url") && bundle.getString("type").equals("hbpromotion")) {
				openPromotion(bundle.getString("url"));
			}
		}
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle outState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook sign-in of a promotion share (PromotionFragment) finishes here.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A fixed entry is written before the superclass saves state, so the saved bundle is never
		// empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations turns off the closing transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// When a web, shop or store screen is on top, the switch breaks, and the up button goes to
		// the superclass. Every other screen, including an empty stack, is handled as a back
		// press.
		case android.R.id.home:
			String tag = FragmentUtil.getTopFragmentTag(this);
			if (tag != null && (tag.equals(WebFragment.TAG) || tag.equals(HairShopFragment.TAG) || tag.equals(StoreFragment.TAG))) {
				break;
			}
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// For a web, shop, store or promotion screen, the activity pops only when that fragment's
		// onBackPressed returns false. For example, a web page with history returns true and stays
		// put. Any other top tag, or none, pops at once.
		if ((WebFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this))) ? !mWebFragment.onBackPressed()
				: (HairShopFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this))) ? !mHairShopFragment.onBackPressed()
						: StoreFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)) ? !mStoreFragment.onBackPressed()
								: !PromotionFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)) || !mPromotionFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Shared by the list click and the intent extras. A null url lets PromotionFragment open only
	 * its base page.
	 */
	private void openPromotion(String url) {
		initializeActionBar(R.string.promotion, R.drawable.btn_ab_back_magenta_selector);

		mPromotionFragment = PromotionFragment.newInstance("http://app.salon.example/wordpress/?page_id=19", url);
		FragmentUtil.addFragment(ReferenceActivity.this, mPromotionFragment, PromotionFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
		NewTagManager.openPromotion(this);
		mTabManager.updateReference();
		// Same badge refresh as the product and procedure clicks.
		mReferenceFragment.updateNewTag();
	}

	public void handlePushNotification(PushNotificationData push) {
		// A page is reloaded in place only when it is on top and still at its base page for the
		// push's post type. For example, an "hbproduct" push with the product page showing reloads
		// that page and posts no notification.
		if (WebFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this))) {
			if (push.mPostType.equals("hbproduct") && mWebFragment.getCurrentUrl().equals("http://app.salon.example/wordpress/?page_id=15")) {
				mWebFragment.reLoad();
				return;
			} else if (push.mPostType.equals("hbknowhow") && mWebFragment.getCurrentUrl().equals("http://app.salon.example/wordpress/?page_id=16")) {
				mWebFragment.reLoad();
				return;
			}
		} else if (PromotionFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this))) {
			if (push.mPostType.equals("hbpromotion") && mPromotionFragment.getCurrentUrl().equals("http://app.salon.example/wordpress/?page_id=19")) {
				mPromotionFragment.reLoad();
				return;
			}
		}
		// Every other case falls through to a system notification.
		sendPushNotification(push);
	}

	public void sendPushNotification(final PushNotificationData push) {
		// These keys match what onCreate reads, so tapping the notification reopens this activity
		// on the matching item.
		Bundle bundle = new Bundle();
		bundle.putString("push_intent", "push_private");
		bundle.putString("post_id", push.mPostId);
		bundle.putString("post_type", push.mPostType);
		bundle.putString("user_id", push.mUserId);
		NotificationUtils.sendPrivateNotification(ReferenceActivity.this, push.mTitle, push.mMessage, bundle);
	}
}
