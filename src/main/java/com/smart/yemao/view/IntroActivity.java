/*
 * Shows a pager of five intro images, one fragment per image, with a radio-button indicator that
 * follows the selected page. Reaching the last page reveals and animates the start button. Tapping
 * it, or pressing Enter or D-pad center on that page, stores a flag so the intro is not shown
 * again, opens WelcomeActivity and finishes. The bitmaps decoded here belong to this activity and
 * are recycled in onDestroy.
 */
package com.smart.yemao.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.smart.yemao.R;
import com.smart.yemao.TvApplication;
import com.smart.yemao.Utility;

import java.util.ArrayList;

public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener 
{
	public static final String TAG="IntroActivity";
	private LayoutInflater mLayoutInflater;
	private ViewPager mViewPager;
	private RadioGroup mIndicatorPanel;
	private TextView mExitButton;
	private ArrayList<IntroFragment> mIntroFragmentList;
	private int[] mImageIdList = new int[] {R.drawable.intro1,R.drawable.intro2,R.drawable.intro3,R.drawable.intro4,R.drawable.intro5 };
	private ArrayList<Bitmap> mImageList=new ArrayList<Bitmap>();
	private Animation mExitButtonAnimation;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_intro);

		mExitButtonAnimation = AnimationUtils.loadAnimation(this,R.anim.intro_exit_button_show);

		mLayoutInflater=getLayoutInflater();
		mViewPager=(ViewPager)this.findViewById(R.id.viewpager);
		mIndicatorPanel=(RadioGroup)this.findViewById(R.id.indicator_panel);
		mExitButton=(TextView)this.findViewById(R.id.btn_exit);
		mExitButton.setText(application.uiLocalManager.getLabelString("startUse"));
		mExitButton.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				
				// Writes false under the show-intro setting; commit is synchronous, so the value
				// is stored before the activity switches.
				SharedPreferences.Editor editor = application.sharedPreferences.edit();
		        editor.putBoolean(TvApplication.Setting_Show_Intro,false);
		        editor.commit();

		        startActivity(new Intent( IntroActivity.this,WelcomeActivity.class));
		        finish();
		        // Called after startActivity and finish so the fade replaces the default window
		        // transition.
		        overridePendingTransition(R.anim.window_fade_in,R.anim.window_fade_out);
			}
		});
		mIntroFragmentList=new ArrayList<IntroFragment>();
		for(int imageId : mImageIdList){
			Bitmap bm = Utility.decodeBitmap(application.resources, imageId);
			mImageList.add(bm);

			IntroFragment fragment = new IntroFragment();
			// The fragment holds the same Bitmap object kept in mImageList, which onDestroy
			// recycles.
			fragment.bitmap=bm;
			mIntroFragmentList.add(fragment);

			View indicator=mLayoutInflater.inflate(R.layout.control_intro_indicator,mIndicatorPanel,false);
			// The id equals the child count before the add, so the indicators get ids 0 to 4,
			// matching page indexes; check(index) in onPageSelected relies on this.
			indicator.setId(mIndicatorPanel.getChildCount());
			mIndicatorPanel.addView(indicator);
		}

		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()){
			@Override public int getCount() {
				return mIntroFragmentList.size();
			}
			@Override public Fragment getItem(int position) {
				return mIntroFragmentList.get(position);
			}
		});

		// Selects the first indicator to match the first page shown.
		mIndicatorPanel.check(0);
	}

	@Override 
	protected void onDestroy() {

		for(Bitmap bitmap: mImageList){
			bitmap.recycle();
		}
		mImageList.clear();

		super.onDestroy();
	}

	@Override 
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override 
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override 
	public void onPageSelected(int index) {
		mIndicatorPanel.check(index);
		// Only the first arrival at the last page (index 4 of 5) shows the button; once visible it
		// stays visible, so returning to that page does not replay the animation.
		if(	index == mIntroFragmentList.size()-1 && mExitButton.getVisibility()!=View.VISIBLE){
			mExitButton.setVisibility(View.VISIBLE);
			mExitButton.requestFocus();
			mExitButton.startAnimation(mExitButtonAnimation);
		}
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// mImageIdList.length equals the fragment count, so this detects the last page; other
		// keys, or these keys on earlier pages, fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)  
				&& mViewPager.getCurrentItem() == mImageIdList.length -1 ) {
			mExitButton.performClick();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
