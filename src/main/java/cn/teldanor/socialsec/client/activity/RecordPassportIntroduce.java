/*
 * Shows two swipeable introduction frames with a PageIndicatorView, and its button runs a
 * two-photo capture through TakenPicActivity before handing on to RecordIntroduce. Swiping works
 * as in RecordIntroduce: onFling flips while no out animation runs, and the listener on the out
 * animations tracks that and sets the indicator page. The entity read from the starting intent
 * supplies the passport id that names both photo files. Each capture returns to onActivityResult,
 * where the request code decides the next step: a passport photo leads to the certificate capture,
 * and a certificate photo starts RecordIntroduce with the entity and finishes this screen.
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
import android.widget.ViewFlipper;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.Utils;
import cn.teldanor.socialsec.client.view.PageIndicatorView;

import com.umeng.analytics.MobclickAgent;

public class RecordPassportIntroduce extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Minimum horizontal travel, in pixels, for a fling to flip a frame.
	 */
	private static final int FLING_DISTANCE = 120;

	private PageIndicatorView indicateImage;

	private GestureDetector detector;

	private Button startRecordButton;

	private ViewFlipper viewFlipper;
	
	private Animation leftInAnimation;
	
	private Animation leftOutAnimation;
	
	private Animation rightInAnimation;
	
	private Animation rightOutAnimation;
	
	/**
	 * Raised at the start of an out animation and cleared at its end; onFling does nothing while
	 * it is true.
	 */
	private boolean isAnimationActive=false;
	
	/**
	 * Read once in onCreate; both photo paths and the hand-off to RecordIntroduce depend on it,
	 * and the click handler dereferences it, so the starting intent must carry this extra.
	 */
	private EzidEntity ezidEntity;
	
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
			// The current view is the frame just flipped to; its id maps to indicator page 0 or 1.
			View view=viewFlipper.getCurrentView();
			if(view!=null){
				if(view.getId()==R.id.introduceFrame1View){
					indicateImage.setCurrentPage(0);
				}else if(view.getId()==R.id.introduceFrame2View){
					indicateImage.setCurrentPage(1);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_passport_introduce);
		
		ezidEntity=(EzidEntity) getIntent().getSerializableExtra("ezid_entity");

		startRecordButton = (Button) findViewById(R.id.startRecordButton);
		startRecordButton.setOnClickListener(this);

		indicateImage = (PageIndicatorView) findViewById(R.id.indicateImage);
		// Two pages, matching the two frame ids the animation listener recognises.
		indicateImage.setTotalPage(2);
		indicateImage.setCurrentPage(0);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		leftInAnimation = AnimationUtils.loadAnimation(RecordPassportIntroduce.this, R.anim.push_left_in);
		leftOutAnimation = AnimationUtils.loadAnimation(RecordPassportIntroduce.this, R.anim.push_left_out);
		rightInAnimation = AnimationUtils.loadAnimation(RecordPassportIntroduce.this, R.anim.push_right_in);
		rightOutAnimation = AnimationUtils.loadAnimation(RecordPassportIntroduce.this, R.anim.push_right_out);
		// The activity acts as its own gesture listener; onTouchEvent forwards every touch to this
		// detector.
		detector = new GestureDetector(null, this);
		// Only out animations get the listener; one runs per flip, so the flag and page update
		// once per flip.
		leftOutAnimation.setAnimationListener(animationListener);
		rightOutAnimation.setAnimationListener(animationListener);
	}

	@Override
	public void onClick(View v) {
		Intent takePictureIntent=new Intent(this,TakenPicActivity.class);
		// resolveActivity returns null when no activity matches the intent, and the click then
		// does nothing.
		if(takePictureIntent.resolveActivity(getPackageManager())!=null){
			// The first photo is the passport page. onActivityResult continues from here.
			takePictureIntent.putExtra("extra_pic_path", Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE_PASSPORT,ezidEntity.getPassportId()).getAbsolutePath());
			takePictureIntent.putExtra("extra_taken_pic_tip", "请拍摄您的护照(包含照片的页)");
			// The request code tells onActivityResult that the passport photo came back.
			startActivityForResult(takePictureIntent, Constants.ACTIVITY_REQ_PIC_PASSPORT_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only success moves on. Any other result leaves the user on this screen, and
		// pressing the button again restarts from the first photo.
		if(requestCode==Constants.ACTIVITY_REQ_PIC_PASSPORT_CODE&&resultCode==Constants.ACTIVITY_RET_CODE_SUCCESS){
			Intent takePictureIntent=new Intent(this,TakenPicActivity.class);
			// The same resolve check guards the second capture; if it fails the flow stops after
			// the first photo.
			if(takePictureIntent.resolveActivity(getPackageManager())!=null){
				takePictureIntent.putExtra("extra_pic_path", Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE_CERT_PAPER,ezidEntity.getPassportId()).getAbsolutePath());
				takePictureIntent.putExtra("extra_taken_pic_tip", "请拍摄您的使领馆证明文件");
				// The second photo is the consulate's certificate, for the same passport id.
				startActivityForResult(takePictureIntent, Constants.ACTIVITY_REQ_PIC_CERT_CODE);
			}
		}else  if(requestCode==Constants.ACTIVITY_REQ_PIC_CERT_CODE&&resultCode==Constants.ACTIVITY_RET_CODE_SUCCESS){
			// After both photos the entity moves on to RecordIntroduce, which passes it to the
			// camera screen.
			Intent i = new Intent(this, RecordIntroduce.class);
			i.putExtra("ezid_entity", ezidEntity);
			startActivity(i);
			RecordPassportIntroduce.this.finish();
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
		// Only touches not consumed by a child view reach here and the detector.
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
			 if (e1.getX() - e2.getX() > FLING_DISTANCE) {// 左滑
				// With two frames getChildCount() - 1 is 1, so a left fling on frame 0 shows frame
				// 1 and on frame 1 does nothing.
				if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
					viewFlipper.setInAnimation(leftInAnimation);
					viewFlipper.setOutAnimation(leftOutAnimation);
					viewFlipper.showNext();
					consumed=true;
				}
			}else if (e1.getX() - e2.getX() < -FLING_DISTANCE) {// 右滑
				// A right fling on frame 1 returns to frame 0; on frame 0 it does nothing.
				if (viewFlipper.getDisplayedChild() > 0) {
					viewFlipper.setInAnimation(rightInAnimation);
					viewFlipper.setOutAnimation(rightOutAnimation);
					viewFlipper.showPrevious();
					consumed=true;	
				}
			}
		}
		// True only when a flip started.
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
