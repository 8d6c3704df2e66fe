/*
 * Shows a full-screen, always-on compass that turns a needle to the device heading and lets the
 * user pick one of several dial styles and backgrounds. When launched to create a shortcut, it
 * only returns a shortcut intent pointing back at itself and finishes. Otherwise onCreate loads
 * the last chosen style and background ids from the first row of the "compass" table and applies
 * the matching drawables to the view. The menu dialogs change those ids, and onPause writes them
 * back. Orientation events are delivered only between onResume and onPause; each one goes to the
 * view and updates the direction text.
 */
package com.zaldato.ALICECompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class SensorCompass extends Activity {
	private final String TAG = "ALICECompass";
	private SensorManager mSensorManager = null;
	private SensorCompassView mCompass = null;
	// 当前显示的样式索引
	private int styleId = 0;
	// 当前显示的背景索引
	private int backgroundId = 0;
	// 显示所有的样式列表索引
	private HashMap<Integer, Style> styles;
	// 显示所有的背景
	private HashMap<Integer, Integer> backgrounds;
	// 背景
	private AbsoluteLayout backgroundView;
	// 持久化数据库
	private SensorCompassDatabase dbHelper;
	private SQLiteDatabase db;
	// 持久化数据库相关的字段
	public static final String STYLE = "Style";
	public static final String BACKGROUND = "Background";
	
	/**
	 * Pairs the dial face drawable with its needle drawable. Instances live in the styles map,
	 * keyed by the style dialog's position.
	 */
	private class Style {
		
		Style(int surface, int pointer) {
			surfaceId = surface;
			pointerId = pointer;
		}
		public int surfaceId;
		public int pointerId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 查找Shortcut
        Intent intent = getIntent();
        String action = intent.getAction();
       
        // 请求创建快捷方式时返回快捷方式信息
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action))
        {
            // Shortcut branch: it builds an intent that opens this activity, hands it to the
            // caller with a name and icon, and finishes without building the compass screen.
            final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(this, this.getClass().getName());
            
            // Then, set up the container intent (the response to the caller)
            final Intent resultIntent =  new Intent();
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_compass));
            
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
           
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Now, return the result to the launcher
            setResult(RESULT_OK, resultIntent);
            finish();
        }
		else {
			// 全屏、屏幕常亮
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// setContentView must come after requestWindowFeature, because Android rejects window
			// features requested once content is set.
			setContentView(R.layout.sensor_compass);
			
			// 从持久化数据库中寻找默认样式
			dbHelper = new SensorCompassDatabase(this, null);
			db = dbHelper.getWritableDatabase();
			// Only the first row is read. With no rows, or a missing column, the ids stay 0, which
			// selects the first style and the first background.
			Cursor c = db.query("compass", null, null, null, null, null, null);
			if(c.moveToFirst() && !c.isAfterLast()) {
				if(c.getColumnIndex(STYLE) >= 0)
					styleId = c.getInt(c.getColumnIndex(STYLE));
				if(c.getColumnIndex(BACKGROUND) >= 0)
					backgroundId = c.getInt(c.getColumnIndex(BACKGROUND));
			}
			c.close();
			
			mCompass = findViewById(R.id.compass_view);
		    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		    
		    // 如果没有传感器弹框提示
		    if(mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty()) {
		    	// The activity still runs without the sensor. onResume then registers no listener,
		    	// so the needle never moves.
		    	Toast.makeText(this, R.string.no_compass, Toast.LENGTH_LONG).show();
		    }
		    
		    // 总共有三张图片(背景、表针、表面)
		    styles = new HashMap<Integer, Style>();
		    // Keys equal positions in R.array.style_items, because the style dialog stores its
		    // chosen position as styleId and looks it up here. Key 2 is the style that gets
		    // special handling below and in the style dialog.
		    styles.put(0, new Style(R.drawable.safari_compass, R.drawable.safari_needle));
		    styles.put(1, new Style(R.drawable.iphone_compass, R.drawable.iphone_needle));
		    styles.put(2, new Style(R.drawable.wg_night_compass, R.drawable.night_needle));
		    styles.put(3, new Style(R.drawable.sinan_compass, R.drawable.sinan_needle));
		    styles.put(4, new Style(R.drawable.songsailor_compass, R.drawable.songsailor_needle));
		    
		    // Keys must match positions in R.array.bg_items: the Background dialog's chosen position is the key.
		    backgrounds = new HashMap<Integer, Integer>();
		    backgrounds.put(0, R.drawable.bg_wood);
		    backgrounds.put(1, R.drawable.wood_pale_blue_pine);
		    backgrounds.put(2, R.drawable.wood_metallic_gold_green);
		    
		    backgrounds.put(3, R.drawable.cloudy_sky_blue);
		    backgrounds.put(4, R.drawable.cloudy_sky_coral);
		    backgrounds.put(5, R.drawable.bamboo_light_blue);
		    backgrounds.put(6, R.drawable.bamboo_steel);
		    backgrounds.put(7, R.drawable.stream);
		    backgrounds.put(8, R.drawable.rain_heavy);
		    
		    backgroundView = findViewById(R.id.compass_bg);
		    // For style 2, onCreate sets only the needle. The background view and the dial surface
		    // keep whatever the layout gives them.
		    if(styleId != 2) {	// 非夜光表
		    	backgroundView.setBackgroundResource(backgrounds.get(backgroundId));
			    mCompass.setSurfaceDrawable(styles.get(styleId).surfaceId);
			    mCompass.setPointerDrawable(styles.get(styleId).pointerId);
		    }
		    else {	// 夜光表情况
		    	mCompass.setPointerDrawable(styles.get(styleId).pointerId);
		    }
		    
			// 处理广告显示在页面底部
		    ViewGroup.LayoutParams lp = new AbsoluteLayout.LayoutParams(
		    		this.getResources().getDisplayMetrics().widthPixels, 
		    		80, 
		    		0, 
		    		this.getResources().getDisplayMetrics().heightPixels - 80);
		    // Places the ad strip across the full width, 80 px tall, on the bottom edge. For
		    // example, on an 800 px high display its top sits at y = 720.
		    View layout = this.findViewById(R.id.AdLinearLayout);
		    layout.setLayoutParams(lp);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// 创建Options菜单
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		
		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onStart, so the drawables already applied in onCreate are not
		// reapplied here. The restored ids only affect each dialog's preselected item and the next
		// save in onPause.
		styleId = savedInstanceState.getInt(STYLE);
		backgroundId = savedInstanceState.getInt(BACKGROUND);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		outState.putInt(STYLE, styleId);
		outState.putInt(BACKGROUND, backgroundId);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The dialog preselects the current background and stores the picked position. Under style
		// 2 the choice is kept but not shown; it appears when a non-night style is chosen, because
		// that branch reapplies backgrounds.get(backgroundId).
		case R.id.menuBackground:// 背景
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_background_title)
			.setSingleChoiceItems(R.array.bg_items, backgroundId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					backgroundId = which;
					dialog.dismiss();
					if(styleId != 2) {
						backgroundView.setBackgroundResource(backgrounds.get(backgroundId));
					}
				}
			})
			.show();
			break;
		case R.id.menuStyle: // 表样式
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_style_title)
			.setSingleChoiceItems(R.array.style_items, styleId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking style 2 paints the background black and passes 0 to
					// setSurfaceDrawable, which frees the surface bitmap so no dial face is drawn.
					// Any other style restores the chosen background and its face. The needle is
					// reloaded in both cases.
					styleId = which;
					dialog.dismiss();
					
					if(styleId != 2) { // 非夜光表
						backgroundView.setBackgroundResource(backgrounds.get(backgroundId));
						mCompass.setSurfaceDrawable(styles.get(styleId).surfaceId);
					}
					else {
						backgroundView.setBackgroundColor(Color.BLACK);
						mCompass.setSurfaceDrawable(0);
					}
					
					mCompass.setPointerDrawable(styles.get(styleId).pointerId);
				}
			})
			.show();
			break;
		case R.id.menuCalibrate: // 校准
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_calibrate_title)
			.setMessage(R.string.calibrate_desc)
			.setNegativeButton("关闭", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			break;
		case R.id.menuInfo: // 关于
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
		default:
			break;
		}
		
		// Returns false on every path, including items it has handled.
		return false;
	}
	
	@Override
	protected void onPause() {
		// Ok, unregister and go away
		mSensorManager.unregisterListener(mSensorEventListener);
		
		// 保存上次选中的值
		ContentValues values = new ContentValues();
		// The choices are saved on each pause, so they survive the activity being stopped or
		// killed. onCreate reads them back.
		values.put(STYLE, styleId);
		values.put(BACKGROUND, backgroundId);
	
		Cursor c = db.query("compass", null, null, null, null, null, null);
		// If a row exists, the first row is updated by its _id; otherwise one is inserted.
		// Repeated pauses therefore rewrite the same row instead of adding new ones.
		if(c.moveToFirst() && !c.isAfterLast()) {
			// 如果已经存在更新
			int pos = c.getColumnIndex("_id");
			db.update("compass", values, "_id = " 
					+ String.valueOf(c.getInt(pos)), null);
		}
		else {
			// 插值
			db.insert("compass", null, values);
		}
		c.close();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Listens to the first orientation sensor at SENSOR_DELAY_GAME. Together with the
		// unregister in onPause, this limits updates to the time the activity is in the
		// foreground.
		super.onResume();
		
		// Register this class as a listener for the orientation sensor
	    if(!mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty())
	    	mSensorManager.registerListener(mSensorEventListener,
					mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0),
					SensorManager.SENSOR_DELAY_GAME);
	}

	// 事件回调-传感器事件响应
	public final SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
			// Locks on the listener object itself, which keeps view updates from overlapping.
			synchronized (this) {
				
				if(mCompass != null)
					mCompass.setValue(event.values);
				
				// 显示方向和度数
				if(!(Math.abs(event.values[0] - 0.0f) < 1.0f)) {
					// The text and the redraw happen only when values[0] lies outside (-1, 1). For
					// example, 0.4 skips both, while 45.7 gives direction 45 and the text "<label>
					// 45 度". setValue above still runs for every event.
					int direction = (int)event.values[0];
					String direction_text = mCompass.getDirection(event.values) + " " + direction + " 度";
					TextView direction_view = findViewById(R.id.direction);
					direction_view.setText(direction_text);
					
					if(mCompass != null)
						mCompass.invalidate(); 
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Closing the helper also closes the database obtained from it in onCreate.
		if(dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	/**
	 * onStart and onStop only pass through to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
