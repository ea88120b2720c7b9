/*
 * Plays a start-up splash screen as a custom View: a title screen, an optional sound prompt
 * answered by touch or key, then a staged logo animation, after which the subclass is told through
 * onAnimationFinished. A RefreshRec handler drives it, calling changeBackImage about every 85 ms.
 * Each tick runs update, which advances currentState and animiState from the shared timer, and
 * requests a redraw. onDraw then calls paint, which draws the frame for the current state and
 * increments timer, so timer counts drawn frames rather than ticks. Once refreshing is cleared,
 * the next tick releases the bitmaps and music and stops the handler.
 */
package cn.telvebex.animation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

public abstract class OpeningAnimation extends View {

	private boolean refreshing = true;
	private Image[] logoSplash;
	private Image starSplash;
	private Image saSplash;
	private Image miniTitle;
	private Image[] logoM;
	private Image strImage;
	private Image bgImage;
	/**
	 * Allocated at screen size on every draw and handed to Graphics, which paints onto the view's
	 * canvas; cleanSplash recycles the latest one.
	 */
	Bitmap img;
	Graphics graphics;
	/**
	 * Lower third of the star image, rebuilt on each title-screen draw and recycled in
	 * cleanSplash.
	 */
	Bitmap newMap;
	private MediaPlayer music;

	private int screenW;
	private int screenH;

	/**
	 * Last key code from keyPressed or a touch; processKey reads it and update resets it to 0 on
	 * state changes.
	 */
	private int keySplash;

	private boolean displaySoundAsk;
	/**
	 * Static, so the sound choice outlives this view; set by processKey and passed to
	 * onAnimationFinished.
	 */
	public static boolean Music_On = false;
	// 启动屏的各个状态
	private static final int STATE_DRAW_STAR = 0;
	private static final int STATE_DRAW_SOUNDASK = 1;
	private static final int STATE_DRAW_LOGO = 2;
	private static final int STATE_DESTROYED = 3;
	// 动画的各个阶段比变量
	private static final int ANIMI_0 = 0;
	private static final int ANIMI_1 = 1;
	private static final int ANIMI_2 = 2;
	private static final int ANIMI_3 = 3;

	private int animiState;

	private int currentState;

	private boolean alive;

	/**
	 * Incremented once per paint and reset by update at each stage change; in ANIMI_2 it is also
	 * the row index into animiInfo.
	 */
	private int timer;

	/**
	 * Target tick interval in milliseconds; changeBackImage waits out whatever update leaves of
	 * it.
	 */
	private static final long paintTime = 85;

	private static final int delayTime = 20;

	// 背景信息
	private int[] bgInfo;
	// 动画信息
	private int[][] animiInfo = { { -1, -1, -1 }, { -1, 0, -1 },
			{ -1, -1, -1 }, { -1, 0, 1 }, { 1, -1, 2 }, { 2, 0, 1 },
			{ 1, -1, 2 }, { -1, -2, 0 }, { 0, -4, -1 }, { -1, -3, 0 },
			{ -2, -3, -1 }, { -4, -3, 0 }, { -3, -3, -1 }, { -3, -3, -2 },
			{ -3, -3, -3 } };
	/**
	 * Pixel factor for the -2 frame code: pieces are drawn step * 2 = 6 pixels below centre.
	 */
	private int step = 3;

	Activity activity;

	RefreshRec refreshHandler;

	Resources res = null;

	/**
	 * Image.context is set before initSplash loads assets, because the string factory reads it.
	 */
	public OpeningAnimation(Activity activity) {
		super(activity);

		this.activity = activity;
		Image.context = activity;

		try {
			// res is used later to look up the opening_sound raw resource; if the lookup fails it
			// stays null.
			res = activity.getPackageManager().getResourcesForApplication(
					activity.getApplicationInfo());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Display display = activity.getWindowManager().getDefaultDisplay();
		screenW = display.getWidth();
		screenH = display.getHeight();

		// 根据分辨率对背景动画的坐标进行调整
		if (screenW == 480) {
			// The first three entries are the x positions of the three logo pieces drawn in
			// ANIMI_2 and ANIMI_3, shifted for 480 and 320 pixel wide screens.
			bgInfo = new int[] { 115, 205, 305, 54 };
		} else if (screenW == 320) {
			bgInfo = new int[] { 35, 125, 225, 54 };
		} else {
			bgInfo = new int[] { -5, 85, 185, 54 };
		}

		// 载入闪屏资源
		initSplash(80, true, activity);
	}

	/**
	 * 初始化闪屏界面
	 */
	public void initSplash(int splashTime, boolean displaySoundAsk,
			Context context) {
		this.displaySoundAsk = displaySoundAsk;
		alive = true;
		try {
			logoSplash = new Image[3];
			logoSplash[0] = Image.createImage("/OpeningAnimation/splogo.png");
			logoSplash[1] = Image.createImage("/OpeningAnimation/logo.png");
			logoSplash[2] = Image.createImage("/OpeningAnimation/cplogo.png");
			logoM = new Image[3];
			logoM[0] = Image.createImage("/OpeningAnimation/logoM.png");
			logoM[1] = Image.createImage("/OpeningAnimation/logoM0.png");
			logoM[2] = Image.createImage("/OpeningAnimation/logoM1.png");
			strImage = Image.createImage("/OpeningAnimation/str.png");
			starSplash = Image.createImage("/OpeningAnimation/star.png");
			saSplash = Image.createImage("/OpeningAnimation/soundAsk.png");
			miniTitle = Image.createImage("/OpeningAnimation/title.png");
			bgImage = Image.createImage("/OpeningAnimation/bg.png");
		} catch (Exception e) {
		}
		// 初始化动画引擎
		refreshHandler = new RefreshRec(); // 启动动画
		// The first tick runs 50 ms later; from then on each tick schedules the next one itself.
		refreshHandler.sleep(50);
	}

	/**
	 * 释放闪屏所用的图片和声音资源,避免OOM
	 */

	public void cleanSplash() {

		// Expects every image, img and newMap to exist; an exception here is caught by
		// destroySplash.
		for (int i = 0; i < 3; i++) {
			logoSplash[i].getBitmap().recycle();
			logoM[i].getBitmap().recycle();
			logoSplash[i] = null;
			logoM[i] = null;
		}
		img.recycle();
		newMap.recycle();
		if (scaledImage != null) {
			scaledImage.recycle();
		}
		starSplash.getBitmap().recycle();
		saSplash.getBitmap().recycle();
		strImage.getBitmap().recycle();
		miniTitle.getBitmap().recycle();
		bgImage.getBitmap().recycle();

		newMap = null;
		img = null;
		graphics = null;
		logoSplash = null;
		logoM = null;
		starSplash = null;
		saSplash = null;
		strImage = null;
		miniTitle = null;
		bgImage = null;

		if (music != null) {
			try {
				if (music.isPlaying()) {
					music.stop();
				}
				music.release();
				music = null;

			} catch (Exception e) {
				System.gc();
			}
		}
		System.gc();
	}

	public void update() {
		// 根据当前状态和按键值更新状态
		switch (currentState) {
		case STATE_DRAW_STAR:
			// The title shows for 20 drawn frames, about 1.7 s at the 85 ms tick.
			if (timer >= 20) {
				if (displaySoundAsk) {
					currentState = STATE_DRAW_SOUNDASK;
				} else {
					currentState = STATE_DRAW_LOGO;
				}
				timer = 0;
				keySplash = 0;
			}
			break;

		case STATE_DRAW_SOUNDASK:
			// Stays on the sound prompt until processKey sees a yes or no code.
			if (processKey()) {
				timer = 0;
				currentState = STATE_DRAW_LOGO;
				keySplash = 0;
			}
			break;

		case STATE_DRAW_LOGO: // 根据动画信息获取动画状态,并更新动画状态
			// Music starts once, on the first logo tick after sound was chosen; a failed lookup or
			// create is swallowed and the animation goes on silently.
			if (music == null && Music_On) {
				try {
					music = MediaPlayer.create(activity, res.getIdentifier(
							"opening_sound", Type.RAW, activity.getPackageName()));
					music.start();

				} catch (Exception e) {

				}
			}

			switch (animiState) {
			// ANIMI_0 holds the assembled logo for 8 frames, ANIMI_1 slides it down for 3, ANIMI_2
			// walks one animiInfo row per frame, and ANIMI_3 holds the final pieces for 20.
			case ANIMI_0:
				if (timer >= 8) {
					timer = 0;
					animiState = ANIMI_1;
				}
				break;
			case ANIMI_1:
				if (timer >= 3) {
					timer = 0;
					animiState = ANIMI_2;
				}
				break;
			case ANIMI_2:
				// Extra redraws between two updates can carry timer past a threshold, so each stage
				// moves on once its threshold is reached or passed.
				if (timer >= animiInfo.length) {
					timer = 0;
					animiState = ANIMI_3;
				}
				break;
			case ANIMI_3:
				if (timer >= 20) {
					timer = 0;
					// The next tick reaches STATE_DESTROYED and finishes.
					currentState = STATE_DESTROYED;
				}
				break;
			}
			break;

		case STATE_DESTROYED: // 启动动画结束
			alive = false;
			refreshing = false;
			// Alive and refreshing are cleared first, so the next tick tears down the screen instead
			// of updating again.
			onAnimationFinished(Music_On);
			break;

		}
	}

	/**
	 * 启动画面播放完毕后处理
	 * 
	 * @param musicOn
	 *            游戏声音状态，true：开 false：关
	 */
	public abstract void onAnimationFinished(boolean musicOn);

	/**
	 * 清除屏幕
	 */
	private void clearScreen(Graphics g) {
		// setColor forces full alpha, so this paints opaque black.
		g.setColor(0x000000);
		g.fillRect(0, 0, screenW, screenH);
	}

	static boolean paused = false;

	/**
	 * 暂停
	 */
	protected void onPause() {
		// Dropping pending messages stops the ticks; paused is static and tells onResume to start
		// them again.
		paused = true;
		unloadPage();
	}

	/**
	 * 恢复时需要继续刷屏
	 */
	public void onResume() {
		if (paused) {
			refreshHandler = new RefreshRec(); // 启动动画
			refreshHandler.sleep(50);
		}
	}

	public void onShow() {
	}

	public void unloadPage() {
		// 暂停动画
		if (refreshHandler != null) {
			refreshHandler.removeMessages(0);
			refreshHandler = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new screen-sized bitmap is allocated on every frame.
		img = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888);
		graphics = new Graphics(canvas, img);
		paint(graphics);
	}

	protected void paint(Graphics g) {

		// 根据状态切换渲染内容
		switch (currentState) {
		case STATE_DRAW_STAR:
			// 刷背景色
			clearScreen(g);
			// 绘制标题
			g.drawImage(miniTitle.getBitmap(), screenW / 2
					- miniTitle.getWidth() / 2, screenH / 4, Graphics.TOP
					| Graphics.HCENTER);
			// 截取星形图的下三分之一
			newMap = Bitmap.createBitmap(starSplash.getBitmap(), 0, starSplash
					.getHeight()
					/ 3 * 2, starSplash.getWidth(), starSplash.getHeight() / 3,
					null, true);
			// Resets the clip to the full screen.
			g.setClip(0, 0, screenW, screenH);
			break;
		case STATE_DRAW_SOUNDASK:
			// 刷背景色
			clearScreen(g);

			// 绘制标题
			g.drawImage(miniTitle.getBitmap(), screenW / 2
					- miniTitle.getWidth() / 2, screenH / 4, Graphics.TOP
					| Graphics.HCENTER);
			// 绘制提示框
			g.setClip(0, 0, screenW, screenH);
			// Scaled to screen width keeping its aspect ratio: a 240x80 image on a 480-wide screen
			// becomes 480x160, then is placed flush with the bottom edge.
			scaledImage = Bitmap.createScaledBitmap(saSplash.getBitmap(),
					screenW, saSplash.getBitmap().getHeight() * screenW
							/ saSplash.getBitmap().getWidth(), false);
			g.drawImage(scaledImage, 0, screenH - scaledImage.getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);

			break;
		case STATE_DRAW_LOGO:
			// 刷背景色
			clearScreen(g);
			// 绘制背景
			g.drawImage(bgImage.getBitmap(), screenW / 2 - bgImage.getWidth()
					/ 2, screenH / 2 - bgImage.getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);

			switch (animiState) {

			// timer starts at 0 in this stage, so logo and text move down 0, 10 and 20 px over its
			// three frames.
			case ANIMI_1:
				// 绘制整体
				g
						.drawImage(logoSplash[1].getBitmap(), screenW / 2
								- logoSplash[1].getWidth() / 2
								- strImage.getWidth() / 2, screenH / 2
								- logoSplash[1].getHeight() / 2 + timer * 10,
								Graphics.HCENTER | Graphics.VCENTER);
				// Logo and text are offset by half of each other's width so the pair is centred as
				// one block.
				g.drawImage(strImage.getBitmap(), screenW / 2
						- strImage.getWidth() / 2 + logoSplash[1].getWidth()
						/ 2, screenH / 2 - strImage.getHeight() / 2 + timer
						* 10, Graphics.LEFT | Graphics.VCENTER);
				break;

			case ANIMI_0:
				// 绘制整体
				g.drawImage(logoSplash[1].getBitmap(), screenW / 2
						- logoSplash[1].getWidth() / 2 - strImage.getWidth()
						/ 2, screenH / 2 - logoSplash[1].getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(strImage.getBitmap(), screenW / 2
						- strImage.getWidth() / 2 + logoSplash[1].getWidth()
						/ 2, screenH / 2 - strImage.getHeight() / 2,
						Graphics.LEFT | Graphics.VCENTER);
				break;

			case ANIMI_2:
				// A redraw before the update that ends this stage draws the table's last row again.
				if (timer >= animiInfo.length) {
					timer = animiInfo.length - 1;
				}
				// 绘制背景动画.如果为正数直接取到渲染对应范围的logo;如果为负数,有特殊需求
				for (int i = 0; i < 3; i++) {
					// Each animiInfo row holds one code per piece: 0 to 2 draws that logoM image,
					// -2 draws the matching logoSplash piece 6 px low, -3 at centre, -4 2 px high,
					// and -1 draws nothing. Row 4, {1, -1, 2}, draws logoM[1] at bgInfo[0] and
					// logoM[2] at bgInfo[2].
					if (animiInfo[timer][i] >= 0) {
						g
								.drawImage(logoM[animiInfo[timer][i]]
										.getBitmap(), bgInfo[i], screenH / 2
										- logoM[animiInfo[timer][i]]
												.getHeight()
										/ 2, Graphics.HCENTER
										| Graphics.VCENTER);
					} else if (animiInfo[timer][i] == -2) {
						// 小图下移的特殊效果
						g.drawImage(logoSplash[i].getBitmap(), bgInfo[i],
								screenH / 2 + step * 2
										- logoSplash[i].getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);

					} else if (animiInfo[timer][i] == -3) {
						// 整动画停止状态下,小图多停留一点时间
						g.drawImage(logoSplash[i].getBitmap(), bgInfo[i],
								screenH / 2 - logoSplash[i].getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);
					} else if (animiInfo[timer][i] == -4) {
						// 小图上移的特殊效果
						g.drawImage(logoSplash[i].getBitmap(), bgInfo[i],
								screenH / 2 - 2 - logoSplash[i].getHeight()
										/ 2, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				break;

			case ANIMI_3:
				// 画最后一帧,避免拼接不全
				for (int i = 0; i < 3; i++) {
					// The three logoSplash pieces at centre height make up the finished logo.
					g.drawImage(logoSplash[i].getBitmap(), bgInfo[i],
							screenH / 2 - logoSplash[i].getHeight() / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}

			break;
		}

		// timer advances per draw, not per tick; update compares it with each stage's threshold.
		timer++;
	}

	/**
	 * Returns true only for a recognised answer; a touch in the bottom-left fifth sends -21 and
	 * one in the bottom-right sends -22.
	 */
	public boolean processKey() {
		switch (keySplash) {
		// 开启声音
		case -21:
		case 21:
		case -6:
			Music_On = true;
			return true;

		// 关闭声音
		case -22:
		case 22:
		case -7:
			Music_On = false;
			return true;

		default:
			return false;
		}
	}

	/**
	 * Only update and the invalidate request are timed, since drawing happens later on the UI
	 * thread. If update takes 5 ms the next tick comes 80 ms later; if it overruns 85 ms, 10 ms
	 * later.
	 */
	public void changeBackImage() {
		if (refreshing) {
			long begin = System.currentTimeMillis();
			update();
			postInvalidate();
			long end = System.currentTimeMillis();
			if (end - begin < paintTime) {
				try {
					refreshHandler.sleep(paintTime - (end - begin));
				} catch (Exception e) {
				}
			} else {
				refreshHandler.sleep(10);
			}
		} else {
			// No new tick is scheduled once refreshing is false.
			destroySplash();
		}
	}

	class RefreshRec extends Handler {// 定时刷新动画的处理器

		@Override
		public void handleMessage(Message msg) {
			changeBackImage();
		}

		/**
		 * Removing message 0 first keeps at most one tick pending, so repeated sleep calls only
		 * move it.
		 */
		public void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	public void keyPressed(int keyCode) {
		keySplash = keyCode;
	}

	public void pointerReleased(int x, int y) {
		// On a 480x800 screen, yes needs x <= 96 and y >= 640, and no needs x > 384 and y >= 640.
		if (x <= screenW / 5 && y >= screenH * 4 / 5) {
			keyPressed(-21); // "是"
		} else if (x > screenW * 4 / 5 && y >= screenH * 4 / 5) {
			keyPressed(-22); // "否"
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Down and up both report their point, so one tap in a button area sets keySplash twice to
		// the same value.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pointerReleased(x, y);
			break;
		case MotionEvent.ACTION_UP:
			pointerReleased(x, y);
			break;
		}
		// Returning true consumes the gesture, so the ACTION_UP of the same touch also arrives.
		return true;
	}

	/**
	 * 销毁启动界面
	 */
	public void destroySplash() {
		// cleanSplash runs before unloadPage; an exception from either is printed and not
		// rethrown.
		try {
			cleanSplash();
			unloadPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prompt image scaled to screen width, rebuilt on each sound-prompt draw; it stays null if
	 * that screen is never drawn, which cleanSplash checks.
	 */
	private Bitmap scaledImage;

	/**
	 * Resource type names for Resources.getIdentifier; only RAW is used here.
	 */
	public static final class Type {
		public static final String ANIM = "anim";
		public static final String COLOR = "color";
		public static final String DRAWABLE = "drawable";
		public static final String DIMEN = "dimen";
		public static final String MENU = "menu";
		public static final String ID = "id";
		public static final String LAYOUT = "layout";
		public static final String RAW = "raw";
		public static final String PLURALS = "plurals";
		public static final String STRING = "string";
		public static final String ARRAY = "array";
		public static final String STYLE = "style";
	}
}
