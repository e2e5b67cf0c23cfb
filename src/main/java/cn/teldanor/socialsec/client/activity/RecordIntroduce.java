/*
 * Shows a swipeable series of introduction frames in a ViewFlipper, with an image that marks the
 * current frame, and a button that moves on to a camera screen. Touches reach a GestureDetector,
 * which calls onFling; onFling picks a direction, sets the matching in and out animations and
 * flips only while no animation runs. A listener on the out animations raises isAnimationActive at
 * the start of a flip, then clears it and swaps the indicator image at the end. The button copies
 * the "ezid_entity" extra from this screen's intent to a camera activity chosen by SDK level, then
 * finishes.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.teldanor.socialsec.client.oversea.R;

import com.umeng.analytics.MobclickAgent;

public class RecordIntroduce extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Minimum horizontal travel, in pixels, between the first and last touch of a fling; shorter
	 * flings flip nothing.
	 */
	private static final int FLING_DISTANCE = 120;

	private ImageView indicateImage;

	private GestureDetector detector;

	private Button startRecordButton;

	private ViewFlipper viewFlipper;
	
	private Animation leftInAnimation;
	
	private Animation leftOutAnimation;
	
	private Animation rightInAnimation;
	
	private Animation rightOutAnimation;
	
	/**
	 * True from the start to the end of an out animation; onFling ignores flings while it is set,
	 * so a second flip cannot begin mid-transition.
	 */
	private boolean isAnimationActive=false;
	
	private Animation.AnimationListener animationListener=new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {
			isAnimationActive=true;
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			isAnimationActive=false;
			// By now the flipper shows the new frame, so its id picks the indicator drawable; a
			// view with any other id leaves the indicator unchanged.
			View view=viewFlipper.getCurrentView();
			if(view!=null){
				if(view.getId()==R.id.introduceFrame1View){
					indicateImage.setImageResource(R.drawable.image_recorde_introduce_indicate_1);
				}else if(view.getId()==R.id.introduceFrame2View){
					indicateImage.setImageResource(R.drawable.image_recorde_introduce_indicate_2);
				}else if(view.getId()==R.id.introduceFrame3View){
					indicateImage.setImageResource(R.drawable.image_recorde_introduce_indicate_3);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_introduce);

		startRecordButton = (Button) findViewById(R.id.startRecordButton);
		startRecordButton.setOnClickListener(this);

		indicateImage = (ImageView) findViewById(R.id.indicateImage);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		leftInAnimation = AnimationUtils.loadAnimation(RecordIntroduce.this, R.anim.push_left_in);
		leftOutAnimation = AnimationUtils.loadAnimation(RecordIntroduce.this, R.anim.push_left_out);
		rightInAnimation = AnimationUtils.loadAnimation(RecordIntroduce.this, R.anim.push_right_in);
		rightOutAnimation = AnimationUtils.loadAnimation(RecordIntroduce.this, R.anim.push_right_out);
		// The activity is its own gesture listener, and onTouchEvent feeds this detector every
		// touch it receives.
		detector = new GestureDetector(null, this);
		// Only the out animations carry the listener; each flip runs one of them, so the flag and
		// indicator update once per flip.
		leftOutAnimation.setAnimationListener(animationListener);
		rightOutAnimation.setAnimationListener(animationListener);
	}

	@Override
	public void onClick(View v) {
		// API 14 and newer open CameraActivity, older devices CameraExActivity; both get the same
		// extra, and finishing here keeps Back from returning to the introduction.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent i = new Intent(this, CameraActivity.class);
			i.putExtra("ezid_entity", getIntent().getSerializableExtra("ezid_entity"));
			startActivity(i);
			RecordIntroduce.this.finish();
		} else {
			Intent i = new Intent(this, CameraExActivity.class);
			i.putExtra("ezid_entity", getIntent().getSerializableExtra("ezid_entity"));
			startActivity(i);
			RecordIntroduce.this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An activity receives only the touches no child view consumed, so flings over a view that
		// handles touches do not flip frames.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean consumed=false;
		if (!isAnimationActive){
			 // Example: a fling from x=400 to x=250 gives 150 > 120 and shows the next frame,
			 // unless the last frame is already displayed.
			 if (e1.getX() - e2.getX() > FLING_DISTANCE) {// 左滑
				if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
					viewFlipper.setInAnimation(leftInAnimation);
					viewFlipper.setOutAnimation(leftOutAnimation);
					viewFlipper.showNext();
					consumed=true;
				}
			}else if (e1.getX() - e2.getX() < -FLING_DISTANCE) {// 右滑
				if (viewFlipper.getDisplayedChild() > 0) {
					viewFlipper.setInAnimation(rightInAnimation);
					viewFlipper.setOutAnimation(rightOutAnimation);
					viewFlipper.showPrevious();
					consumed=true;	
				}
			}
		}
		// True only when a flip was started.
		return consumed;	
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
