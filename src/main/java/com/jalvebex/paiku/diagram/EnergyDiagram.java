/*
 * Shows a popup-style screen that counts five statistics up from zero to values passed in the
 * launching intent. onCreate reads the values, zeroes the text views, tiles the background and
 * plays a 200 ms open scale with a dim fade-in. When the open scale ends, startTimer runs a task
 * every 50 ms that posts 11 progressively scaled value maps to DiagramHandler and then cancels
 * itself. Back plays the reverse animations and finishes when the close scale ends; onDestroy and
 * the task share the timer field under a lock on the activity.
 */
package com.jalvebex.paiku.diagram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 正能量评分的绘图界面
 */
public class EnergyDiagram extends BaseActivity {

	/*统一调用背景层*/
	private View dimBackgroundView = null;
	/**
	 * Scaled by the open and close animations, whose end callbacks start the timer and call
	 * finish().
	 */
	private LinearLayout frameLayout = null;
	private LinearLayout contentLayout = null;
	
	TextView totalEnergyView = null;
	TextView praisedCountView = null;
	TextView totalCommentCountView = null;
	TextView viewCountView = null;
	TextView viewUsersCountView = null;
	
	/**
	 * Target values read from the intent extras in onCreate; each stays 0 when no extras are
	 * given.
	 */
	long totalEnergy = 0;
	int viewUsers = 0;
	int viewCount = 0;
	int totalCommentValue = 0;
	int praisedCount = 0;
	
	/**计步*/
	int tickCount = 0;
	/**计时器*/
	Timer timer = null;
	
	/**
	 * Created at the end of onCreate; the timer thread posts value maps to it, keyed by text view
	 * id.
	 */
	DiagramHandler handler = null;
	
	/**
	 * 根据总步数基准值进行缩放，逢基准值放大为总数
	 * @param value :目标值
	 * @param base :数值缩放的基准值，
	 * @param step :缩放后的步数，目标值将在基准值步数范围内均匀递增数到指定值，
	 * @return 目标值逢缩放基准值的缩放后的值
	 */
	private int scaleValue(int value, int base, int step) {
		// Number of base-sized chunks, rounded up: value 45 with base 10 gives 5, so each step
		// adds 5. At step 3 the result is min(45, 15) = 15, and from step 9 on it is 45. Because
		// times * base is at least value, step 10 reaches the target when base is 10.
		int times = (int) Math.ceil((float)value / base);
		// Zero or negative values give times <= 0 and are returned unchanged, so they show at
		// once.
		if (times > 0)
			return Math.min(value, times * step);
		else
			return value;
	}

	private ScaleAnimation closeAnimation = null;
	private ScaleAnimation openAnimation = null;
	final void startTimer() {
		// 每50毫秒递增一次各项显示数值，共11步
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Ticks 0 to 10 post 11 updates, and the next tick stops the timer.
				if (tickCount > 10) {
					// onDestroy may have cancelled and dropped the timer already.
					synchronized (EnergyDiagram.this) {
						// Checked under the same lock as onDestroy, so whichever side runs first
						// cancels and clears the field.
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
				}
				else {
					// Each value is scaled by the current tick; totalEnergy is cast to int first.
					Map<Integer, Integer> valMap = new HashMap<Integer, Integer>(5);
					valMap.put(R.id.energy_diagram_total_energy_value, scaleValue((int)totalEnergy, 10, tickCount));
					valMap.put(R.id.energy_diagram_praised_count, scaleValue(praisedCount, 10, tickCount));
					valMap.put(R.id.energy_diagram_total_comment_count, scaleValue(totalCommentValue, 10, tickCount));
					valMap.put(R.id.energy_diagram_view_count, scaleValue(viewCount, 10, tickCount));
					valMap.put(R.id.energy_diagram_view_users_count, scaleValue(viewUsers, 10, tickCount));
					// Sent as message what 0 with the map as its object, handing the text updates
					// from the timer's background thread to the handler.
					handler.sendMessage(handler.obtainMessage(0, valMap));
				}
				tickCount ++;
			}
		};
		// The first run is immediate and later runs come every 50 ms, so the updates span about
		// 500 ms.
		timer.schedule(task, 0, 50);
	}
	
	/**
	 * 使用物理按键退出时对此界面的特定动画效果并延迟退出
	 */
	@Override
	public void onBackPressed() {
		// super is not called: the activity finishes only when closeAnimation ends 200 ms later,
		// while the dim layer fades out and stays hidden through fill-after.
		frameLayout.startAnimation(closeAnimation);
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		((View) dimBackgroundView.getParent()).startAnimation(anim);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.energy_diagram);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing keys leave the 0 defaults; the view-user count is read from the key ending
			// in viewUser.
			totalEnergy = bundle.getLong("com.jalvebex.paiku.totalEnergy");
			praisedCount = bundle.getInt("com.jalvebex.paiku.praisedCount");
			totalCommentValue = bundle.getInt("com.jalvebex.paiku.totalCommentValue");
			viewCount = bundle.getInt("com.jalvebex.paiku.viewCount");
			viewUsers = bundle.getInt("com.jalvebex.paiku.viewUser");
		}
		
		dimBackgroundView = findViewById(R.id.view_dim_background);
		frameLayout = (LinearLayout) findViewById(R.id.energy_diagram_frame);
		contentLayout = (LinearLayout) findViewById(R.id.energy_diagram_content_lay);
		totalEnergyView = (TextView) findViewById(R.id.energy_diagram_total_energy_value);
		praisedCountView = (TextView) findViewById(R.id.energy_diagram_praised_count);
		totalCommentCountView = (TextView) findViewById(R.id.energy_diagram_total_comment_count);
		viewCountView = (TextView) findViewById(R.id.energy_diagram_view_count);
		viewUsersCountView = (TextView) findViewById(R.id.energy_diagram_view_users_count);
		
		/**背景底图，平铺显示*/
		Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.img_energy_diagram_background);
		BitmapDrawable bd = new BitmapDrawable(getResources(), bMap);
		// Repeats the bitmap in both directions to fill the content area instead of stretching it.
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		contentLayout.setBackgroundDrawable(bd);
		
		// Counts start at 0 and are raised by the timer updates.
		totalEnergyView.setText("0");
		praisedCountView.setText("0");
		totalCommentCountView.setText("0");
		viewCountView.setText("0");
		viewUsersCountView.setText("0");
		
		// Pivots at 0.5 relative to the view itself scale it about its centre, from 0.9 to full
		// size.
		openAnimation = new ScaleAnimation(0.9f, 1, 0.9f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Fill-after keeps the full size after the animation. Its end starts the count-up, so the
		// numbers only move once the frame has settled.
		openAnimation.setDuration(200);
		openAnimation.setFillAfter(true);
		openAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				startTimer();
			}
		});
		
		// Reverse of the open scale; its end calls finish(), which onBackPressed relies on to
		// close the screen.
		closeAnimation = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		closeAnimation.setDuration(200);
		closeAnimation.setFillAfter(true);
		closeAnimation.setAnimationListener(new Animation.AnimationListener() {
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
		frameLayout.startAnimation(openAnimation);
		
		// Fades in the parent of the dim layer alongside the open scale.
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(200);
		anim.setFillAfter(true);
		
		((View) dimBackgroundView.getParent()).startAnimation(anim);
		
		// Created here, before the open animation ends and starts the timer that uses it.
		handler = new DiagramHandler(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same lock as the timer task, so only the first side to get here cancels the
		// timer.
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
}
