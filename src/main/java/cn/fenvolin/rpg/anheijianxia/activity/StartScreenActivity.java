/*
 * Runs the game's start screen: it wires the continue, new-game, load and info buttons, shows the
 * hero from save slot 0 or the quicksave preferences, and starts play through the shared GameSetup
 * with a mode and slot. onCreate checks runtime permissions and, only when phone-state and
 * write-storage access are granted, starts a one-shot AsyncTask whose completion schedules a
 * one-second Timer and posts message 2 to startHandler. That handler scans installed apps and
 * starts a background thread that keeps the application's play time synced from network time
 * servers. Each timer tick derives a period index from that play time, redraws the time label and
 * can exit the app once every listed application flag is false. onResume disables the play buttons
 * when permissions, the app scan, or the stack and memory-map checks report a problem.
 */
package cn.fenvolin.rpg.anheijianxia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvolin.rpg.anheijianxia.GameSettings;
import cn.fenvolin.rpg.anheijianxia.LauncherHelper;
import cn.fenvolin.rpg.anheijianxia.GameSetup;
import cn.fenvolin.rpg.anheijianxia.R;
import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.save.SaveHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class StartScreenActivity extends Activity {


	public StartScreenActivity() {
		// BlueStacks 模拟器的数据路径（未再使用）
		String[] emulatorPaths = { Environment.getDataDirectory() + "/data/com.bluestacks.appsettings/",
				Environment.getDataDirectory() + "/data/com.bluestacks.bstfolder/",
				Environment.getDataDirectory() + "/app-lib/com.bluestacks.home" };
	}

	/**
	 * Asks one NTP server with a 15000 ms timeout and returns the time the client reports, or -1
	 * when the request fails, which syncNtpTime treats as "try the next server".
	 */
	private long queryNtpTime(String server) {
		NtpClient c = new NtpClient();
		if (c.requestTime(server, 15000)) {
			return c.getNtpTime();
		}
		return -1;
	}
	/**
	 * Callers use mode 0 to continue, 1 for a new hero and 2 to load a slot. LoadingActivity reads
	 * these from the setup object.
	 */
	private void startGame(int gameMode, int slot, String newHeroName) {
		// The three values go into the application-wide setup object before the activity starts;
		// nothing is put in the Intent itself, so LoadingActivity depends on this order.
		GameSetup setup = ShusanApplication.getAppFrom(this).getGameSetup();
		setup.gameMode = gameMode;
		setup.slot = slot;
		setup.newHeroName = newHeroName;
		startActivity(new Intent(this, LoadingActivity.class));
	}

	/**
	 * Continue is enabled exactly when a save exists, while new game is only ever enabled here,
	 * never disabled, so the disabling done in onCreate and onResume must run after this call to
	 * stick. With a save the name is copied into the hidden input, and a later reset with nulls
	 * shows the input still holding that name.
	 */
	private void refreshHeroView(String currentHeroName, String status) {
		this.continueButton.setEnabled(hasSave);
		if (permissionsGranted){
			this.newGameButton.setEnabled(true);	
		}		
		if (hasSave) {
			this.heroNameView.setText(currentHeroName + " " + status);
			this.heroNameInput.setText(currentHeroName);
			this.heroNameInput.setVisibility(View.GONE);
		} else {
			this.heroNameView.setText(R.string.startscreen_enterheroname);
			this.heroNameInput.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the server's Date header in epoch milliseconds after a 10000 ms connect timeout;
	 * URLConnection.getDate gives 0 when the header is absent, and any IOException yields -1. The
	 * finally block disconnects HTTP connections on both paths.
	 */
	private long queryHttpDate(String strURL) {
		URLConnection ucon = null;
		try {
			URL url = new URL(strURL);
			ucon = url.openConnection();
			ucon.setConnectTimeout(10000);
			ucon.connect();
			return ucon.getDate();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ucon instanceof HttpURLConnection) {
				((HttpURLConnection) ucon).disconnect();
			}
		}
		return -1;

	}
	/** 获取手机卡的IMSI（用户识别码）
	 */
	private static String getSubscriberId2(Context context) {
		// Reading the subscriber ID needs the READ_PHONE_STATE permission that onCreate gates on;
		// isTelecomSim handles a null result.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	
		return manager.getSubscriberId();
	}
	private void showToast(String str){
		Toast.makeText(StartScreenActivity.this,str ,Toast.LENGTH_LONG).show();
	}
	//判断Xposed框架
		public static boolean detectXposed( Context context) {
			// Throwing and catching a local exception is only a way to capture the current call
			// stack. The result is true if a second ZygoteInit frame appears or if any of the
			// three named hook-entry frames is found; otherwise it stays false.
			try {
				throw new Exception("blah");
			} catch (Exception e) {
				int zygoteInitCount = 0;
				StackTraceElement[] stackTraceElement = e.getStackTrace();
				boolean isxposed = false;
				for (StackTraceElement stackTrace : stackTraceElement) {
					if (stackTrace.getClassName().equals(
							"com.android.internal.os.ZygoteInit")) {
						zygoteInitCount++;
						if (zygoteInitCount == 2) {						
							isxposed = true;
						}
					}
					if (stackTrace.getClassName().equals("com.saurik.substrate.MS$2")
							&& stackTrace.getMethodName().equals("invoked"))
						isxposed = true;
					if (stackTrace.getClassName().equals("de.robv.android.xposed.XposedBridge")
							&& stackTrace.getMethodName().equals("main")) {						
						isxposed = true;

					}
					if (stackTrace.getClassName().equals("de.robv.android.xposed.XposedBridge")
							&& stackTrace.getMethodName().equals("handleHookedMethod")) {
						
						isxposed = true;

					}
				}
				
				return isxposed;
			}

		}

	/**
	 * With no active network this returns false; otherwise it is true only for a Wi-Fi network
	 * type.
	 */
	private static boolean isWifiConnected(Context context) {  
		//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager manager = (ConnectivityManager) context  
				.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();  
		if(networkInfo != null){  
			return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;   
		}  
		return false;  	
	}  	

	/**
	 * Returns false within 2000 ms of the application's last active time; otherwise it stamps the
	 * current time as the new last active time and returns true. onTimerTick uses it so the exit
	 * waits 2 s after the last resume, pause or focus change.
	 */
	private boolean isCooldownElapsed() {
		long currentTime = System.currentTimeMillis();

		if ((currentTime - ShusanApplication.getInstance().getLastActiveTime()) < 2000L) {
			return false;
		} else {
			ShusanApplication.setLastActiveTime(currentTime);
			return true;
		}
	}
	/**
	 * Limits network time sync to one attempt per 35000 ms; the sync thread polls it every 2 s, so
	 * with lastNtpCheck at 0 (at start or after onPause) the next poll syncs at once.
	 */
	private boolean isNtpDue() {
		long currentTime = System.currentTimeMillis();

		if ((currentTime - this.lastNtpCheck) < 35000L) {
			return false;
		} else {
			this.lastNtpCheck = currentTime;
			return true;
		}
	}

	/**
	 * Same gate with a 135000 ms window; when it opens and the turn count is positive it also
	 * increments elapsedCount. onTimerTick calls it only for that side effect and ignores the
	 * return value.
	 */
	private boolean isHttpDue() {
		long currentTime = System.currentTimeMillis();

		if ((currentTime - this.lastHttpCheck) < 135000L) {
			return false;
		} else {
			this.lastHttpCheck = currentTime;
			if (ShusanApplication.getTurnCount() > 0) {
				elapsedCount++;
			}
			return true;
		}
	}
	/**
	 * Confirming does not delete any save; it only clears hasSave and redraws, which shows the
	 * name input so the next new-game tap goes to startNewHero.
	 */
	private void showNewGameConfirm() {
		new AlertDialog.Builder(this).setTitle(R.string.startscreen_newgame)
				.setMessage(R.string.startscreen_newgame_confirm)
				.setIcon(android.R.drawable.ic_delete)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int w) {
						hasSave = false;
						refreshHeroView(null, null);
					}
				}).setNegativeButton(android.R.string.cancel, null).create()
				.show();
	}

	private void startNewHero() {
		// Surrounding whitespace is trimmed, so a blank name shows the prompt toast instead of
		// starting mode 1.
		String heroName = this.heroNameInput.getText().toString().trim();

		if ((heroName != null) && (heroName.length() > 0)) {
			startGame(1, 0, heroName);
		} else {
			Toast.makeText(this, R.string.startscreen_enterheroname,
					Toast.LENGTH_SHORT).show();
		}
	}

	
	private Button masterButton;
	private Button loadButton;
	private Button newGameButton;
	private Button rankButton;
	private TextView heroNameView;
	private EditText heroNameInput;
	/**
	 * Set in onResume from slot 0 or the quicksave preferences; decides between the confirm dialog
	 * and a new hero on the new-game button.
	 */
	private boolean hasSave = false;
	
	/**
	 * Set true in onCreate before the startup task so that onResume keeps the play buttons
	 * disabled until checkInstalledTools clears it.
	 */
	private boolean cheatDetected = false;
	private TimerTask timerTask;
	/**
	 * Read by the background sync thread; setting it false in onDestroy ends that thread's loop
	 * within one 2 s sleep.
	 */
	volatile boolean running = true;
	/**
	 * Starts true; onCreate and onResume set it false unless phone-state and write-storage
	 * permissions are both granted.
	 */
	boolean permissionsGranted = true;
	/**
	 * Tried in array order by syncNtpTime.
	 */
	private String[] ntpServers = { "cn.pool.ntp.org", "s2g.time.edu.cn",
			"ntp1.aliyun.com", "s2d.time.edu.cn", "ntp.glnet.edu.cn",
			"ntp-sz.chl.la", "ntp.gwadar.cn", "tw.pool.ntp.org" };
	/**
	 * Tried in order by syncHttpTime; the last entry repeats the first.
	 */
	private String[] httpServers = { "https://www.taobao.com",
			"http://www.baidu.com", "http://www.bjtime.cn",
			"http://www.ntsc.ac.cn", "https://www.taobao.com" };
	// 定义一个Handler
	Handler timerHandler = new Handler() {
		// Runs onTimerTick on the UI thread that created this handler, once for each message the
		// timer task posts.
		public void handleMessage(Message msg) {
			StartScreenActivity.this.onTimerTick();
			super.handleMessage(msg);
		}
	};

	/**
	 * onCreate and onResume request any of these that are missing with request code 2, but only
	 * the first two gate play.
	 */
	private static final String[] requiredPermissions = new String[] { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Zero means never checked, so the first isNtpDue call always passes.
	 */
	public long lastNtpCheck = 0L;
	public long lastHttpCheck = 0L;
	/**
	 * Counted up by onTimerTick on each tick where the stored turn count is positive and differs
	 * from the freshly derived value.
	 */
	public long timeChangeCount = 2L;
	public long elapsedCount = 0L;
	private Button continueButton;

	/**
	 * Reused by onCreate and onResume; cleared before each permission scan so stale entries are
	 * not requested again.
	 */
	List<String> missingPermissions = new ArrayList<String>();

	/**
	 * Background loop that wakes every 2 s and, when isNtpDue allows, refreshes play time: over
	 * HTTP for a SIM that isTelecomSim accepts, over NTP otherwise. An interrupt only cuts one
	 * sleep short.
	 */
	public class TimeSyncThread extends Thread {

		public void run() {
			while (running) {
				if (isNtpDue()) {
					if (isTelecomSim(StartScreenActivity.this)) {
						syncHttpTime();
					} else {
						syncNtpTime();
					}
				}
				try {
					sleep(2000L);
				} catch (InterruptedException localInterruptedException) {
				}
			}
		}
	}


	/**
	 * Does no background work; onPostExecute runs on the UI thread after the task finishes, and
	 * that is where the timer and the startHandler message are set up.
	 */
	class StartupTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... arg0) {
					
			return null;
		}

		protected void onPostExecute(String strJson) {			
			// The task only posts message 1 to timerHandler, moving each tick from the Timer's own
			// thread onto the UI thread.
			timerTask = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					StartScreenActivity.this.timerHandler.sendMessage(message);
				}
			};
			// 立即开始，之后每1000毫秒执行一次
			timer.schedule(timerTask, 0L, 1000L);
			
			// Message 2 makes startHandler run the installed-app scan and start the sync thread.
			startHandler
			.sendEmptyMessage(2);
			
		}
	}
	/**
	 * One Timer for the activity's lifetime; onDestroy cancels it, which also stops the tick task.
	 */
	private final Timer timer = new Timer();
	/**
	 * Stops at the first server that answers. From index 5 on, each failure sets play time to 0
	 * before the next server is tried, so if servers 0 through 5 fail and 6 succeeds, the value is
	 * briefly 0 and then server 6's time.
	 */
	protected void syncNtpTime() {
		for (int i = 0; i < ntpServers.length; i++) {
			long ntpTime = queryNtpTime(ntpServers[i]);
			if (ntpTime != -1L) {
				ShusanApplication.setPlayTime(ntpTime);
				return;
			} else if (i > 4) // 多次询问都失败了，就归零计时
			{
				ShusanApplication.setPlayTime(0L);
			}

		}

	}
	/**
	 * Stops at the first server whose query does not return -1; only a failure at index 4, the
	 * last of the five entries, sets play time to 0. A missing Date header gives 0 from
	 * queryHttpDate, which is stored like any other answer.
	 */
	protected void syncHttpTime() {
		for (int i = 0; i < this.httpServers.length; i++) {
			long httpTime = queryHttpDate(this.httpServers[i]);
			if (httpTime != -1L) {
				ShusanApplication.setPlayTime(httpTime);
				return;
			}

			if (i > 3) // 最后一次询问都失败了，就归零计时
			{
				ShusanApplication.setPlayTime(0L);
			}

		}

	}

	/**
	 * Appended to the time label only when it differs from its initial value.
	 */
	int rawShichen = 11989;
	/**
	 * The exit check compares every named application flag, flagT included, against false, so
	 * setting flagT in onStart, onCreate or on focus gain keeps it from firing until something
	 * clears flagT.
	 */
	public void onTimerTick() {
		// 所有标志均为false且冷却时间已过时，自动退出游戏
		if ((ShusanApplication.getInstance().flagA == false)
				&& (ShusanApplication.getInstance().flagB == false)
				&& (ShusanApplication.getInstance().flagC == false)
				&& (ShusanApplication.getInstance().flagD == false)
				&& (ShusanApplication.getInstance().flagE == false)
				&& (ShusanApplication.getInstance().flagF == false)
				&& (ShusanApplication.getInstance().flagG == false)
				&& (ShusanApplication.getInstance().flagH == false)
				&& (ShusanApplication.getInstance().flagI == false)
				&& (ShusanApplication.getInstance().flagJ == false)
				&& (ShusanApplication.getInstance().flagK == false)
				&& (ShusanApplication.getInstance().flagL == false)
				&& (ShusanApplication.getInstance().hasFocus == false)
				&& (ShusanApplication.getInstance().flagN == false)
				&& (ShusanApplication.getInstance().flagO == false)
				&& (ShusanApplication.getInstance().flagP == false)
				&& (ShusanApplication.getInstance().flagQ == false)
				&& (ShusanApplication.getInstance().flagR == false)
				&& (ShusanApplication.getInstance().flagS == false)
				&& (ShusanApplication.getInstance().flagT == false)
				&& (ShusanApplication.getInstance().flagU == false)
				&& (ShusanApplication.getInstance().flagV == false)
				&& (ShusanApplication.getInstance().flagW == false) ) {
			if (isCooldownElapsed()){
				ShusanApplication.getInstance().exitApp();
			}
		}

		
		// Play time is divided by 100000 and reduced mod 1000000: for example 1700012345678 ms
		// gives 17000123, then 123. A play time of 0, as after onPause or a failed sync, forces
		// the value to 0.
		long playTime = ShusanApplication.getPlayTime();
		long scaledPlaytime = playTime / 100000L;
		int currentChengShi = (int) (scaledPlaytime % 1000000L % 1000000L);

		if (!("1000000mo".equals(1000000 + "mo")))
			currentChengShi = 0;

		if (playTime == 0L) {
			currentChengShi = 0;
		}

		// 统计切换次数
		if (ShusanApplication.getTurnCount() > 0) {
			if (ShusanApplication.getTurnCount() != currentChengShi)  {
				timeChangeCount++;
			}
			isHttpDue();
		}
		// The stored turn count is replaced by the derived value only when the application's turn
		// label equals that count followed by "mo"; otherwise the label keeps drawing from the old
		// count.
		if (ShusanApplication.getTurnLabel()
				.equals(ShusanApplication.getTurnCount() + "mo")) {
			ShusanApplication.setTurnCount(currentChengShi);
			
		}
		// An empty message makes shichenHandler redraw the time label on the UI thread.
		Message message = new Message();
		shichenHandler.sendMessage(message);
	}
	public Handler shichenHandler = new Handler() {
		// Each period spans ten counts and the index wraps every twelve periods: a count of 123
		// gives 12 % 12 = 0, the first name, and 57 gives 5. A negative count leaves a negative
		// remainder and falls through to the last name. Zero play time shows the wait message
		// whatever the count.
		public void handleMessage(Message msg) {
			TextView s = (TextView) StartScreenActivity.this
					.findViewById(R.id.startscreen_fengshui);
			ShusanApplication.getExpRate();
			ShusanApplication.getGoldRate();
			String shichen = "";

			int shichenNum = ShusanApplication.getTurnCount();
			shichenNum = shichenNum / 10 % 12;
			if (ShusanApplication.getPlayTime() == 0L)
				shichen = "获取时辰值需要开启网络权限或稍后5秒";
			else if (shichenNum == 0)
				shichen = "子时";
			else if (shichenNum == 1)
				shichen = "丑时";
			else if (shichenNum == 2)
				shichen = "寅时";
			else if (shichenNum == 3)
				shichen = "卯时";
			else if (shichenNum == 4)
				shichen = "辰时";
			else if (shichenNum == 5)
				shichen = "巳时";
			else if (shichenNum == 6)
				shichen = "午时";
			else if (shichenNum == 7)
				shichen = "未时";
			else if (shichenNum == 8)
				shichen = "申时";
			else if (shichenNum == 9)
				shichen = "酉时";
			else if (shichenNum == 10)
				shichen = "戌时";
			else if (shichenNum == 11) {
				shichen = "亥时";
			} else {
				shichen = "无时";
			}
			ShusanApplication.getTurnCount();
			if (StartScreenActivity.this.rawShichen != 11989)
				s.setText("当前时辰:" + shichen
						+ StartScreenActivity.this.rawShichen);
			else
				s.setText("当前时辰:" + shichen);
		}
	};
	public  Handler startHandler = new Handler() {

		// Runs on the UI thread, so the app scan's toasts and its direct onResume call happen
		// there; the sync thread starts only after the scan returns, whatever its result.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				cheatDetected = checkInstalledTools();
				TimeSyncThread syncThread = new TimeSyncThread();
				syncThread.start();//启动异步线程同步网络时间

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case 7:
			setupLoadObserver();
			break;

		case 9:
			// A missing "slot" extra loads slot 1.
			if (resultCode == RESULT_OK) {
				startGame(2, data.getIntExtra("slot", 1), null);
			}
			break;

		default:
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ShusanApplication application = ShusanApplication.getAppFrom(this);
		application.applyWindowFlags(this);
		// Setting flagT makes the exit check in onTimerTick fail until something clears it.
		ShusanApplication.getInstance().flagT = true;

		running = true;
		setContentView(R.layout.startscreen);
		TextView v = (TextView) findViewById(R.id.startscreen_version);
		v.setText("v2.8版,QQ交流群：123456789");

		this.heroNameView = ((TextView) findViewById(R.id.startscreen_currenthero));
		this.heroNameInput = ((EditText) findViewById(R.id.startscreen_enterheroname));
		this.continueButton = ((Button) findViewById(R.id.startscreen_continue));
		this.continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				StartScreenActivity.this.startGame(0, 0, null);
			}
		});
		this.newGameButton = ((Button) findViewById(R.id.startscreen_newgame));
		this.newGameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (StartScreenActivity.this.hasSave)
					StartScreenActivity.this.showNewGameConfirm();
				else
					StartScreenActivity.this.startNewHero();
			}
		});
		((Button) findViewById(R.id.startscreen_about))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						StartScreenActivity.this.startActivity(new Intent(
								StartScreenActivity.this, AboutActivity.class));
					}
				});
		
		this.rankButton =  ((Button) findViewById(R.id.startscreen_paihang));
		this.rankButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartScreenActivity.this.startActivity(new Intent(
						StartScreenActivity.this, Paihang01.class));
			}
		});
		this.masterButton =  ((Button) findViewById(R.id.startscreen_dashi05));
		this.masterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartScreenActivity.this.startActivity(new Intent(
						StartScreenActivity.this, AboutActivity01.class));
			}
		});
		
		
		this.loadButton = ((Button) findViewById(R.id.startscreen_load));
		this.loadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LauncherHelper.showLoadDialog(StartScreenActivity.this);
			}
		});
		Resources res = getResources();
		application.getGameSetup().loadResources(res);
		setupLoadObserver();		
		TextView m = (TextView) findViewById(R.id.startscreen_fengshui);	
		
		// Collects every required permission not yet granted and requests them together with code
		// 2; the answer arrives in onRequestPermissionsResult.
		missingPermissions.clear();
		for (int i = 0; i < requiredPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(requiredPermissions[i]);
			}

		}
		// 开始提交请求权限
		if (!missingPermissions.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					missingPermissions.toArray(new String[missingPermissions.size()]),
					2);
		}
		
		// Phone state is checked before storage, so with both missing only the phone-state message
		// is shown. In either failure case all three play buttons are disabled and no startup task
		// runs, so neither the timer nor the sync thread starts; onResume can later set
		// permissionsGranted true but never starts the task.
		if (ContextCompat.checkSelfPermission(this,  
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			m.setText("游戏获取手机信息权限被屏蔽，请开启获取手机信息权限,然后重启游戏！！");
			continueButton.setEnabled(false);
			newGameButton.setEnabled(false);	
			permissionsGranted = false;
			loadButton.setEnabled(false);
			
		} else {
			if (ContextCompat.checkSelfPermission(this,  
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				m.setText("游戏读写存储权限被屏蔽，请开启读写存储权限,然后重启游戏！！");							
				continueButton.setEnabled(false);
				newGameButton.setEnabled(false);		
				permissionsGranted = false;
				loadButton.setEnabled(false);
				
			} else {
				permissionsGranted = true;				
				// Presumes detection until checkInstalledTools clears it, so the onResume that
				// follows onCreate keeps play disabled meanwhile.
				cheatDetected = true;
				// Above API 12 the task runs on the thread-pool executor; older devices use plain
				// execute.
				if (Build.VERSION.SDK_INT > 12) {
					new StartupTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				} else {
					new StartupTask().execute(new String[0]);
				}
			}
		}

	
	}

	@Override
	protected void onDestroy() {
		// Ends the sync thread's loop and cancels the tick timer before the activity goes away.
		running = false;
		if (this.timer != null) {
			this.timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing play time and turn count makes the label show the wait message, and resetting
		// lastNtpCheck lets the sync thread fetch fresh time on its next poll. The last-active
		// stamp restarts the 2 s cooldown used by the exit check.
		ShusanApplication.setPlayTime(0L);
		ShusanApplication.setTurnCount(0);
		lastNtpCheck = 0;		
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		

	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// Only request code 2 is handled: for each denied permission a toast explains the
		// requirement, but only when the system reports that a rationale should be shown.
		if (requestCode == 2) {

			for (int i = 0; i < grantResults.length; i++) {

				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {							
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							permissions[i])) {
						showToast("权限未申请，游戏需要获取手机信息和读写存储的权限，请开启权限,然后重启游戏！！");
					}
				}

			}
		}

		super
				.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stamping the last-active time first restarts the exit cooldown on every resume.
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		//暂停游戏再进来权限可能关闭
		if (!permissionsGranted) {			
			// Re-checks only when an earlier check failed, in the same order as onCreate;
			// permissions granted in the meantime set the flag true.
			missingPermissions.clear();
			for (int i = 0; i < requiredPermissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this,
						requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(requiredPermissions[i]);
				}

			}
			// 开始提交请求权限
			if (!missingPermissions.isEmpty()) {
				ActivityCompat.requestPermissions(
						this,
						missingPermissions.toArray(new String[missingPermissions
								.size()]), 2);
			}

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {			
				permissionsGranted = false;			
			} else if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {												
				permissionsGranted = false;
			} else {
				permissionsGranted = true;
			}
		}
		// Clears application-wide mode, slot and per-slot state before re-reading the hero from
		// slot 0.
		ShusanApplication.gameMode = 0;
		ShusanApplication.setSaveSlot(0);
		ShusanApplication.setSlotOneState(null);
		ShusanApplication.setSlotTwoState(null);
		ShusanApplication.setSlotThreeState(null);
		SaveHelper.SaveSlot slot = SaveHelper.readSlot(this, 0);
		String name = null;
		String detail = null;

		// Slot 0 wins when it has a player name; otherwise the quicksave preferences supply the
		// name and a "level N" detail, with -1 when no level is stored. No name from either source
		// means no save.
		if (slot != null && (name = slot.playerName) != null) {
			detail = slot.summary;
		} else {

			SharedPreferences qs = getSharedPreferences("quicksave", 0);

			name = qs.getString("playername", null);
			if (name != null){
				detail = "level " + qs.getInt("level", -1);
			}
		}

		this.hasSave = (name != null);

		refreshHeroView(name, detail);

		// Runs the new-version hook once per version value; see isFirstLaunchOfVersion.
		if (isFirstLaunchOfVersion()) {
			LauncherHelper.onNewVersion(this);
		}
		
		// Load is enabled only when SaveHelper lists at least one save.
		List slotList = SaveHelper.listSaves(this);
		this.loadButton.setEnabled(!slotList.isEmpty());
		
		readCpuInfo();

		// These three checks run after refreshHeroView and the load-button update, so any one of
		// them leaves all three play buttons disabled; only the hook check also shows a toast.
		if (cheatDetected) {
			continueButton.setEnabled(false);
			newGameButton.setEnabled(false);
			this.loadButton.setEnabled(false);
		}
		if (!permissionsGranted){
			continueButton.setEnabled(false);
			newGameButton.setEnabled(false);
			this.loadButton.setEnabled(false);			
		}
		if (detectXposed(this)  || detectHookFramework()) {
			continueButton.setEnabled(false);
			newGameButton.setEnabled(false);
			this.loadButton.setEnabled(false);
			Toast.makeText(StartScreenActivity.this, "游戏不支持外挂，xposed等！",Toast.LENGTH_LONG).show();
		}
		
	}

	private String readCpuInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("abi: ").append(Build.CPU_ABI).append("n");
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(
						"/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					sb.append(aLine + "n");
				}
				br.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * Each line of /proc/<pid>/maps ending in .so or .jar adds its last space-separated field, the
	 * mapped file path, to a set. Any path containing either of the two hook-library names marks
	 * the process as hooked. Any exception is logged and whatever was found so far is returned,
	 * false if reading failed before the loop.
	 */
	public static boolean detectHookFramework() {
		boolean hooked = false;
		try {
			Set<String> libraries = new HashSet<String>();
			int pid = android.os.Process.myPid();
			String mapsPath = "/proc/" + pid + "/maps";
			BufferedReader reader = new BufferedReader(new FileReader(mapsPath));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.endsWith(".so") || line.endsWith(".jar")) {
					int n = line.lastIndexOf(" ");
					libraries.add(line.substring(n + 1));
				}
			}
			for (String library : libraries) {
				if (library.contains("com.saurik.substrate")) {

					hooked = true;
				}
				if (library.contains("XposedBridge.jar")) {

					hooked = true;
				}
			}
			reader.close();
		} catch (Exception e) {
			Log.wtf("HookDetection", e.toString());
		}

		return hooked;
	}

	/**
	 * Returns true once per value of currentVersion: it writes 1170 with a synchronous commit, so
	 * later launches read 1170 and return false until the constant is raised above the stored
	 * value.
	 */
	private boolean isFirstLaunchOfVersion() {
		SharedPreferences prefs = getSharedPreferences("lastversion", 0);
		int lastVersion = prefs.getInt("lastversion", 0);
		int currentVersion = 1170;
		if (lastVersion >= currentVersion) {
			return false;
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("lastversion", currentVersion);
		e.commit();
		return true;
	}

	/**
	 * 将当前界面注册为加载观察者
	 */
	private void setupLoadObserver() {
		// Attaches this activity to the settings object and makes that object the observer of the
		// shared game setup; onCreate and result code 7 both call it.
		ShusanApplication application = ShusanApplication.getAppFrom(this);
		GameSettings observer = application.getSettings();
		observer.attach(this);
		application.getGameSetup().setObserver(observer);
	}

	/**
	 * Above API 23 no scan is made: the flag is cleared and onResume is called directly so the
	 * buttons are refreshed without the detection block. Otherwise a null list or fewer than three
	 * installed apps counts as detection, as does any app whose label contains one of the listed
	 * strings; the first match shows its label in a toast and returns true.
	 */
	public boolean checkInstalledTools() {
		if (Build.VERSION.SDK_INT > 23) {
			// 判断安卓版本高于6.0
			cheatDetected = false;
			onResume();
			return false;
		} else {
			PackageManager packageManager = getPackageManager();
			List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

			if (packages == null) {
				Toast.makeText(this, "无所需权限！！！", Toast.LENGTH_LONG).show();
				cheatDetected = true;
				return true;
			} else if (packages.size() < 3) {
				Toast.makeText(this, "无所需权限！！！！", Toast.LENGTH_LONG).show();
				cheatDetected = true;
				return true;
			}
			for (ApplicationInfo pf : packages) {
				String label = pf.loadLabel(packageManager).toString();
				if (label.contains("Guardian") || label.contains("八门")
						|| label.contains("GG大玩家") || label.contains("吾爱破解")
						|| label.contains("Xposed") || label.contains("幸运内购")
						|| label.contains("红色葫芦侠") || label.contains("熊猫侠游戏助手")
						|| label.contains("晃游修改") || label.contains("烧饼")
						|| label.contains("手机游侠") || label.contains("修改器")
						|| label.contains("GameCIH2") || label.contains("泡椒游侠")
						|| label.contains("幸运破解") || label.contains("叉叉助手")
						|| label.contains("GG助手") || label.contains("卓大师游戏")
						|| label.contains("互撸瞎") || label.contains("萌萌哒")) {

					Toast.makeText(StartScreenActivity.this,
							"不支持修改器外挂，请先卸载外挂程序！"+label, Toast.LENGTH_LONG)
							.show();
					cheatDetected = true;
					return true;
				}

			}
			cheatDetected = false;
			onResume();
			return false;
		}
	}

	/**
	 * 检测是否是电信卡
	 */
	public boolean isTelecomSim(Context context) {
		// 获取sim卡的IMSI
		String subscriberId = getSubscriberId2(context);
		// A null IMSI or an active Wi-Fi connection both send the sync thread to NTP; only a
		// non-Wi-Fi connection with the 46003 prefix selects HTTP.
		if (subscriberId == null) {
			return false;
		}
		// IMSI前缀46003表示中国电信
		if (isWifiConnected(this)){
			return false;
		}
		if (subscriberId.startsWith("46003")) {
			return true;
		} else {
			return false;
		}

	}
	@Override
	public void onStart() {
		super.onStart();
		// Set again on every start so returning to this screen keeps the exit check in onTimerTick
		// from firing.
		ShusanApplication.getInstance().flagT = true;

	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Every focus change restarts the exit cooldown. On gaining focus flagT is set and every
		// other flag the exit check reads is cleared except flagW, which is left as it was.
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		if (hasFocus) {
			ShusanApplication.getInstance().flagT = true;
			ShusanApplication.getInstance().flagA = false;
			ShusanApplication.getInstance().flagB = false;
			ShusanApplication.getInstance().flagC = false;
			ShusanApplication.getInstance().flagD = false;
			ShusanApplication.getInstance().flagE = false;
			ShusanApplication.getInstance().flagF = false;
			ShusanApplication.getInstance().flagG = false;
			ShusanApplication.getInstance().flagH = false;
			ShusanApplication.getInstance().flagI = false;
			ShusanApplication.getInstance().flagJ = false;
			ShusanApplication.getInstance().flagK = false;
			ShusanApplication.getInstance().flagL = false;
			ShusanApplication.getInstance().hasFocus = false;
			ShusanApplication.getInstance().flagN = false;
			ShusanApplication.getInstance().flagO = false;
			ShusanApplication.getInstance().flagP = false;
			ShusanApplication.getInstance().flagQ = false;
			ShusanApplication.getInstance().flagR = false;
			ShusanApplication.getInstance().flagS = false;
			ShusanApplication.getInstance().flagU = false;
			ShusanApplication.getInstance().flagV = false;
		}
	}

}
