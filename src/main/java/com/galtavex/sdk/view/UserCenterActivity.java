/*
 * Hosts a tabbed user-center panel that slides in from the left with a fade over 300 ms. A
 * FragmentTabManager manages the tabs, and showFragment pushes extra screens into
 * fragment_container on the back stack. Back presses, the hide button and releasing a swipe all
 * reach hideWithAnimation, whose slide-out ends by finishing the activity. A tab switch removes
 * any pushed screen and records the current tab for analytics and the gift-tab flag. Intent extras
 * can request an immediate hide or open a fragment by class name.
 */
package com.galtavex.sdk.view;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.widget.SwipeBackLayout;
import com.galtavex.sdk.widget.tabhost.FragmentTabManager;
import com.galtavex.sdk.widget.tabhost.StableFragmentTabHost;

public class UserCenterActivity extends BaseActivity {

	private LinearLayout animView;
	private FrameLayout outAnimView;
	private Animation slideInAnim, fadeInAnim, slideOutAnim, fadeOutAnim;
	private FragmentTabManager tabManager;
	private int intentFlag;
	//   是否不是礼包界面
	boolean isNotGiftTab = true; 
	// 当前tab
	String currentTab;

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing instance. NEW_TASK is added only for an
	 * Application context, which has no task of its own to start into.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, UserCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Null means no pushed screen is showing; goBack uses this to choose between popping and
	 * collapsing.
	 */
	final Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(
				ResourceUtils.getViewId(this, "fragment_container"));
	}

	/**
	 * Uses the class name as both the tag and the back-stack name. Pop enter has no animation, and
	 * commitAllowingStateLoss lets this run after state is saved, at the risk of the change being
	 * lost on restore.
	 */
	public final void showFragment(Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(
						ResourceUtils.getAnimId(this, "kw_activity_right_in"),
						ResourceUtils.getAnimId(this, "kw_activity_stop"), 0,
						ResourceUtils.getAnimId(this, "kw_activity_right_out"))
				.replace(ResourceUtils.getViewId(this, "fragment_container"),
						fragment, fragment.getClass().getName())
				.addToBackStack(fragment.getClass().getName())
				.commitAllowingStateLoss();
	}

	@Override
	public void finish() {
		super.finish();
		// Drops the system close transition, because hideWithAnimation has already played its own.
		overridePendingTransition(0, 0);
	}

	/**
	 * 设置是否不是礼包界面
	 */
	public final void setNotGiftTab(boolean notGiftTab) {
		isNotGiftTab=notGiftTab;
	}

	@Override
	protected final int getLayoutId() {
		return ResourceUtils.getLayoutId(AppContext.application,
				"kw_activity_user_center");
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void onClickHide(View v) {
		Analytics.logEvent("ClickCollapse", currentTab);
		hideWithAnimation();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			intentFlag = bundle.getInt("intent_flag");
			// A flag of 1 asks for the panel to collapse right away.
			if (intentFlag == 1) {
				hideWithAnimation();
			}
			
			String fragClassName = bundle.getString("intent_user_center_jump");
			if (fragClassName != null) {
				// Needs a fragment class that Fragment.instantiate can create by name with no
				// arguments.
				showFragment(Fragment.instantiate(this, fragClassName));
			}
		}
		
        //  布局延伸到状态栏下
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Lets the layout extend under the status bar while keeping insets stable.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listeners stops the slide-out animation from calling finish after destroy.
		if (slideInAnim != null) {
			slideInAnim.setAnimationListener(null);
			slideInAnim = null;
		}
		if (fadeInAnim != null) {
			fadeInAnim.setAnimationListener(null);
			fadeInAnim = null;
		}
		if (slideOutAnim != null) {
			slideOutAnim.setAnimationListener(null);
			slideOutAnim = null;
		}
		if (fadeOutAnim != null) {
			fadeOutAnim.setAnimationListener(null);
			fadeOutAnim = null;
		}
	}

	@Override
	protected final void initView() {
		outAnimView = findViewByName("outAnimView");
		animView = findViewByName("animView");
		((SwipeBackLayout) outAnimView).setScrollThresHold(.4f);
		((SwipeBackLayout) outAnimView)
				.setReleaseListener(new SwipeBackLayout.ReleaseListener() {

					// Releasing the swipe layout collapses the panel the same way back does.
					public void onReleased() {
						hideWithAnimation();
					}
				});
		// Starts one view-width to the left and slides to rest. Both in-animations are created and
		// started only on the first call.
		if (slideInAnim == null) {
			slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f,
					Animation.ABSOLUTE, 0f);
			slideInAnim.setDuration(300);

			if (fadeInAnim == null) {
				fadeInAnim = new AlphaAnimation(0f, 1f);
				fadeInAnim.setDuration(300);
				animView.startAnimation(slideInAnim);
				outAnimView.startAnimation(fadeInAnim);
			}
		}

		currentTab = ResourceUtils.getString(UserCenterActivity.this,
				"kw_tab_home");
		tabManager = new FragmentTabManager(
				(StableFragmentTabHost) findViewByName("tabhost"),
				getSupportFragmentManager(), this);
		// The tab manager is told the orientation once, when the view is set up.
		tabManager.setLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		tabManager.setup();
		tabManager.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Analytics.logEvent("TabSwitch", tabId);
				currentTab = tabId;
				Fragment currentFragment = getCurrentFragment();
				// Any pushed screen is removed so that it does not cover the new tab's content.
				if (currentFragment != null) {
					getSupportFragmentManager().beginTransaction()
							.remove(currentFragment).commitAllowingStateLoss();
				}

				// The gift-tab flag is derived by comparing the tab id with the gift tab's
				// localized label.
				if (tabId.equals(ResourceUtils.getString(
						UserCenterActivity.this, "kw_tab_gift"))) {
					isNotGiftTab = false;
				} else {
					isNotGiftTab = true;
				}
			}
		});
	}

	/**
	 * 相当于物理back
	 */
	public final void goBack() {
		if (getCurrentFragment() == null) {
			Analytics.logEvent("BackCollapse", currentTab);
			hideWithAnimation();
		} else {
			// Pops the top pushed screen synchronously, so the next back press sees the updated
			// container.
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	public final void hideWithAnimation() {
		// The animations are built and started only on the first call, so a back press during a
		// swipe cannot restart them; finish runs when the slide-out ends.
		if (slideOutAnim == null) {
			slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0f,
					Animation.ABSOLUTE, 0f);
			slideOutAnim.setDuration(300);
			slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					finish();
				}
			});

			if (fadeOutAnim == null) {
				fadeOutAnim = new AlphaAnimation(1f, 0f);
				fadeOutAnim.setDuration(300);
				animView.startAnimation(slideOutAnim);
				outAnimView.startAnimation(fadeOutAnim);
			}
		}
	}

}
