package com.selvovia.messenger.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.R;
import com.selvovia.messenger.animations.AnimationListener;
import com.selvovia.messenger.interfaces.IGestureListener;
import com.selvovia.messenger.ui.widgets.CameraPreview;
import com.selvovia.messenger.utils.misc.ExceptionHandler;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to take a video or photo.
 * 
 */
public class CameraActivity extends BaseActivity implements IGestureListener {
	private static final List<Integer> DESIRED_CAMCORDER_PROFILES;

	static {
		DESIRED_CAMCORDER_PROFILES = new ArrayList<>();
		// The 720P, 480P and CIF constants exist from API 11, and QVGA from API 15. The order sets
		// preference, highest first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			DESIRED_CAMCORDER_PROFILES.add(CamcorderProfile.QUALITY_720P);
			DESIRED_CAMCORDER_PROFILES.add(CamcorderProfile.QUALITY_480P);
			DESIRED_CAMCORDER_PROFILES.add(CamcorderProfile.QUALITY_CIF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				DESIRED_CAMCORDER_PROFILES.add(CamcorderProfile.QUALITY_QVGA);
			}
		}
	}

	/**
	 * Instance of the exception handler for this activity. We need it to
	 * prevent leaks.
	 */
	private CameraActivityExceptionHandler exceptionHandler;
	/**
	 * Camera preview view.
	 */
	private CameraPreview cameraPreview;
	/**
	 * The button that invokes system native gallery to pick some media file. If
	 * activity is in video mode the video picking intent is invoked, otherwise
	 * the image picking intent is invoked.
	 */
	private ImageButton btnRollCamera;
	/**
	 * The button that captures the video or photo depending on the activity
	 * mode.
	 */
	private ImageButton btnCapture;
	/**
	 * The button that changes the camera from front to back and vice-versa.
	 */
	private ImageButton btnChangeCamera;
	/**
	 * Toggles between video (100) and photo (101) mode. It is disabled while a photo is taken or a
	 * video is recorded.
	 */
	private ImageButton btnChangeCameraMode;
	/**
	 * The button that changes the flash mode.
	 */
	private ImageButton btnFlash;
	/**
	 * The image view that shows in the place where we touch to autofocus the
	 * camera preview.
	 */
	private ImageView focus;
	/**
	 * Visible only while actionsHolder is hidden, and hidden while it is shown.
	 */
	private ImageButton itemOverflow;
	private View actionsHolder;
	/**
	 * Path of the selected video file.
	 */
	private String videoOutputFile;
	/**
	 * Path of the selected photo file.
	 */
	private String photoOutputFile;
	/**
	 * Whether current instance of activity is captuting photo.
	 */
	private boolean isCapturing;
	/**
	 * Whether current instance of activity is recording video.
	 */
	private boolean isRecording;
	/**
	 * Stores list of the desired video quality identifiers for each camera.
	 */
	private final SparseIntArray videoProfiles = new SparseIntArray();
	/**
	 * The camera that we use to take photo and/or video.
	 */
	private Camera camera;
	/**
	 * ID of the camera we use in the application.
	 */
	private int cameraId = -1;
	/**
	 * Current camera mode. The mode can be either 100 or 101.
	 */
	private int cameraMode = -1;
	/**
	 * Whether activity is currently switching camera.
	 */
	private boolean isCameraChanging;
	/**
	 * Type of the camera. The type can be CameraInfo.CAMERA_FACING_BACK or
	 * CameraInfo.CAMERA_FACING_FRONT. The constants are declared in the API
	 * definitions.
	 */
	private int cameraType = -1;
	/**
	 * Recording media recorder that we use to record video.
	 */
	private MediaRecorder mediaRecorder;
	/**
	 * Current rotation applied to the camera parameters.
	 */
	private int currentRotation;
	/**
	 * Focus image view width.
	 */
	private int focusWidth;
	/**
	 * Focus image view height.
	 */
	private int focusHeight;
	/**
	 * Display size without the action bar.
	 */
	private Point screenSize;
	/**
	 * A flag that indicates whether activity is in the process of finishing.
	 */
	private boolean isActivityFinished;
	/**
	 * The time passed from start of video recording, in seconds.
	 */
	private int currentSeconds;
	/**
	 * A TextView instance that shows how the time passed from start of video
	 * capturing.
	 */
	private TextView timerText;
	/**
	 * Bounds of the camera frame in the camera preview.
	 */
	private final Rect cameraFrameRect = new Rect();
	private OrientationEventListener orientationEventListener;
	/**
	 * Orientation change that is deferred while the camera is being switched.
	 */
	private Runnable orientationChangeTask;
	/**
	 * Last device orientation reported to the orientation listener.
	 */
	private int lastDeviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;

	/**
	 * Parameters of the camera that was active before the last switch, restored when switching
	 * back to it.
	 */
	private Camera.Parameters previousCameraParameters;
	/**
	 * Focus mode wanted for the current mode; updateUI sets it.
	 */
	private String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;

	/**
	 * Holds the activity weakly so the registered handler doesn't keep it alive. On an uncaught
	 * exception it frees the camera for other apps; onDestroy removes it.
	 */
	private static class CameraActivityExceptionHandler implements Thread.UncaughtExceptionHandler {
		final WeakReference<CameraActivity> activityRef;

		public CameraActivityExceptionHandler(CameraActivity instance) {
			activityRef = new WeakReference<>(instance);
		}

		@Override
		public void uncaughtException(final Thread thread, final Throwable ex) {
			final CameraActivity activity = activityRef.get();
			if (activity != null) {
				activity.releaseCamera();
			}
		}
	}

	/**
	 * Utility method to start CameraActivity in camera mode.
	 * 
	 * @param context
	 *            Activity that starts the camera.
	 * @param cameraMode
	 *            Camera mode that can be either 100 (video) or 101 (photo)
	 * @param photoPath
	 *            An absolute file path where camera will save photo.
	 * @param videoPath
	 *            An absolute file path where camera will save video.
	 * @param requestCode
	 *            Is used as REQUEST_CODE for startActivityForResult.
	 */
	public static void startActivityForResult(final Activity context, final int cameraMode,
			final String photoPath, final String videoPath, final int requestCode) {
		Intent intent = getCameraIntent(context, cameraMode, photoPath, videoPath);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Utility method that returns an intent to start camera activity.
	 * 
	 * @param context
	 *            Application context.
	 * @param cameraMode
	 *            Camera mode that can be either 100 (video) or 101 (photo)
	 * @param photoPath
	 *            An absolute file path where camera will save photo.
	 * @param videoPath
	 *            An absolute file path where camera will save video.
	 */
	public static Intent getCameraIntent(final Context context, final int cameraMode,
			final String photoPath, final String videoPath) {
		Intent intent = new Intent(context, CameraActivity.class);
		// These keys are used both for the request extras and for the result extras returned to
		// the caller.
		intent.putExtra("action_key", cameraMode);
		intent.putExtra("photo_output_key", photoPath);
		intent.putExtra("video_output_key", videoPath);
		return intent;
	}

	@Override
	protected int getDefaultTheme() {
		return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen awake during long recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(2130903064);

		ExceptionHandler.addHandler(exceptionHandler = new CameraActivityExceptionHandler(this));

		// finish() inside onCreate skips onResume and goes to onDestroy, which is why onDestroy
		// checks for uninitialised fields.
		if (!checkCameraHardware()) {
			showToast(2131231041, Toast.LENGTH_SHORT);
			finish();
		} else {
			screenSize = Helper.getDisplaySizeNoActionBar(this);

			initViews();
			initListeners();
			if (!initCamera()) {
				showToast(2131230784, Toast.LENGTH_SHORT);
				finish();
				return;
			}

			// Detect video profiles for each camera.
			initVideoProfiles();

			// With no extra, the activity opens in photo mode (101).
			int requestedAction = 101;
			if (null != getIntent()) {
				requestedAction = getIntent().getIntExtra("action_key", 101);
				videoOutputFile = getIntent().getStringExtra("video_output_key");
				photoOutputFile = getIntent().getStringExtra("photo_output_key");
			}

			// Initialize flash mode.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			if (null == parameters.getSupportedFlashModes()) {
				btnFlash.setVisibility(View.GONE);
			}

			// Initialize focus mode.
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (null != focusModes && focusModes.contains(focusMode)) {
				parameters.setFocusMode(focusMode);
			}

			// Set picture resolution.
			Camera.Size resolution = getSuitablePictureSize(parameters);
			parameters.setPictureSize(resolution.width, resolution.height);
			camera.setParameters(parameters);

			// Hide the camera switcher when there is only one camera.
			if (Camera.getNumberOfCameras() <= 1) {
				btnChangeCamera.setVisibility(View.GONE);
				// With only a front camera, hide the auto-focus and flash
				// controls.
				if (cameraType == CameraInfo.CAMERA_FACING_FRONT) {
					focus.setVisibility(View.GONE);
					btnFlash.setVisibility(View.GONE);
				}
			}

			updateUI(requestedAction);

			focusWidth = getResources().getDimensionPixelSize(2131492996);
			focusHeight = getResources().getDimensionPixelSize(2131492995);

			cameraPreview.setDisplay(getWindowManager().getDefaultDisplay());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause releases the camera, so it is reopened here with the type last used.
		if (null == camera) {
			camera = getCameraInstance(cameraType);
		}

		if (null == camera) {
			showToast(2131230784, Toast.LENGTH_SHORT);
			finish();
		} else {
			initViews();
			initListeners();
			orientationEventListener.enable();
			initVideoProfiles();

			// Initialize flash mode.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			if (null == parameters.getSupportedFlashModes()) {
				btnFlash.setVisibility(View.GONE);
			}

			// Initialize focus mode.
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (null != focusModes && focusModes.contains(focusMode)) {
				parameters.setFocusMode(focusMode);
			}

			// Set picture resolution.
			Camera.Size resolution = getSuitablePictureSize(parameters);
			parameters.setPictureSize(resolution.width, resolution.height);
			camera.setParameters(parameters);

			// Hide the camera switcher when there is only one camera.
			if (Camera.getNumberOfCameras() <= 1) {
				btnChangeCamera.setVisibility(View.GONE);
				// With only a front camera, hide the auto-focus and flash
				// controls.
				if (cameraType == CameraInfo.CAMERA_FACING_FRONT) {
					focus.setVisibility(View.GONE);
					btnFlash.setVisibility(View.GONE);
				}
			}

			cameraPreview.setCamera(camera, cameraId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because the Camera object is a shared resource, it's very
		// important to release it when the activity is paused.
		orientationEventListener.disable();
		stopCapturing();
		stopRecording();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExceptionHandler.removeHandler(exceptionHandler);
		// Views and listeners are not set up when the device has no camera.
		if (null != orientationEventListener) {
			orientationEventListener.disable();
		}
		stopCapturing();
		stopRecording();
		// cameraPreview is null only when onCreate finished before initViews.
		if (null != cameraPreview) {
			releaseCamera();
		}
		if (null != telephonyManager) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	protected boolean useTransitionAnimations() {
		return false;
	}

	private void stopCapturing() {
		if (isCapturing) {
			isCapturing = false;
			btnChangeCameraMode.setEnabled(true);
		}
	}

	private void stopRecording() {
		if (isRecording) {
			try {
				timer.cancel();
				currentSeconds = 0;
				// Resets the on-screen timer to 00:00:00 before stopping. stop() may throw; the
				// recorder is released either way.
				timerText
						.setText(String.format("%02d:%02d:%02d", (currentSeconds / 3600),
								((currentSeconds % 3600) / 60), (currentSeconds % 60)));
				mediaRecorder.stop();
			} catch (RuntimeException rte) {
				rte.printStackTrace();
			}
			releaseMediaRecorder();
		}
	}

	private void releaseMediaRecorder() {
		if (null != mediaRecorder) {
			mediaRecorder.reset(); // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
		}
		if (null != camera) {
			camera.lock(); // lock camera for later use
			camera.startPreview();
		}
		isRecording = false;
		btnChangeCameraMode.setEnabled(true);
	}

	/**
	 * Detect the desired video qualities.
	 */
	private void initVideoProfiles() {
		// Set video quality to highest desired
		// for both front and back cameras.
		int totalCams = Camera.getNumberOfCameras();
		for (int i = 0; i < totalCams; i++) {
			// Keyed by camera index, the same value as cameraId. On each resume, append with an
			// existing key overwrites it.
			videoProfiles.append(i, getSuitableCamcorderProfileId(i));
		}
	}

	/**
	 * Get access to the device camera. The back camera is tried first, then
	 * the front one.
	 * 
	 * @return false if no camera could be opened.
	 */
	private boolean initCamera() {
		cameraType = CameraInfo.CAMERA_FACING_BACK;
		camera = getCameraInstance(cameraType);
		if (null == camera) {
			cameraType = CameraInfo.CAMERA_FACING_FRONT;
			camera = getCameraInstance(cameraType);
			if (null == camera) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Will update the user interface depending on the mode. Tune up all
	 * buttons, show/hide elements that are specific to the current mode.
	 * 
	 * @param mode
	 *            New mode of the activity.
	 */
	private void updateUI(final int mode) {
		// cameraMode starts at -1, so the first call always applies. Repeating the current mode
		// does nothing.
		if (mode != cameraMode) {
			if (mode == 100) {
				btnChangeCameraMode.setImageResource(2130838583);
			} else {
				btnChangeCameraMode.setImageResource(2130838584);
			}
			// Auto focus animated image view is always hidden at the
			// beginning.
			focus.setVisibility(View.GONE);

			// Update UI for photo capturing mode.
			if (mode == 101) {
				// FOCUS_MODE_CONTINUOUS_PICTURE exists only from API 14.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
				} else {
					focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
				}
				btnCapture.setImageDrawable(getResources().getDrawable(2130838505));
				timerText.setText("");
			}
			// Update UI for video capturing mode.
			else if (mode == 100) {
				focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				btnCapture.setImageDrawable(getResources().getDrawable(2130838591));
				timerText.setText("00:00:00");
			}
			// Save current mode.
			cameraMode = mode;
			// The focus mode is written only to a back camera that supports it; it is also applied
			// in onCreate and onResume.
			if (null != camera && cameraType == CameraInfo.CAMERA_FACING_BACK) {
				Camera.Parameters parameters = camera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (null != focusModes && focusModes.contains(focusMode)) {
					parameters.setFocusMode(focusMode);
					camera.setParameters(parameters);
				}
			}
		}
	}

	/**
	 * The timer we use to calculate video capture time.
	 */
	private CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
		@Override
		public void onTick(final long millisUntilFinished) {
			if (cameraMode == 100) {
				// Counts up one second per tick. For example, 3725 seconds show as 01:02:05.
				CameraActivity.this.currentSeconds++;
				timerText.setText(String.format("%02d:%02d:%02d", currentSeconds / 3600,
						(currentSeconds % 3600) / 60, currentSeconds % 60));
			}
		}

		@Override
		public void onFinish() {
		}
	};

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera) {
			// The JPEG bytes are written off the main thread. A missing path or a path naming a
			// directory counts as failure.
			AsyncTaskEx<Void, Void, Boolean> task = new AsyncTaskEx<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(final Void... params) {
					boolean result = false;
					if (!TextUtils.isEmpty(photoOutputFile)) {
						File photoOutputFileObj = new File(photoOutputFile);
						if (!photoOutputFileObj.isDirectory()) {
							result = Helper.saveBytes(photoOutputFileObj, data);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					btnChangeCameraMode.setEnabled(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Camera.Parameters parameters = camera.getParameters();
						String currentFocusMode = parameters.getFocusMode();
						List<String> focusModes = parameters.getSupportedFocusModes();
						if (!TextUtils.equals(currentFocusMode, focusMode) && null != focusModes
								&& focusModes.contains(focusMode)) {
							parameters.setFocusMode(focusMode);
							camera.setParameters(parameters);
						}
					}
					// takePicture stops the preview, so on failure it is restarted for another
					// shot. On success the path is returned with RESULT_OK.
					if (!result) {
						btnFlash.setEnabled(true);
						btnChangeCamera.setEnabled(true);
						camera.startPreview();
					} else {
						System.gc();
						Intent data = new Intent();
						data.putExtra("action_key", 101);
						data.putExtra("photo_output_key", photoOutputFile);
						setResult(Activity.RESULT_OK, data);
						finish();
					}
					isCapturing = false;
				}
			};
			task.executeEx();
		}
	};

	/**
	 * onClick handler for the buttonChangeCamera button. Switches the camera
	 * unless a capture, a recording or another switch is in progress.
	 */
	private View.OnClickListener onChangeCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (!isCapturing && !isRecording && !isCameraChanging && null != camera) {
				isCameraChanging = true;
				switchCamera();
			}
		}
	};

	/**
	 * Opens the first camera with the given facing.
	 * 
	 * @param facing
	 *            Use CameraInfo.CAMERA_FACING_BACK or
	 *            CameraInfo.CAMERA_FACING_FRONT constants to define what camera
	 *            would you like to receive.
	 * @return The opened camera, or null if none could be opened.
	 */
	public Camera getCameraInstance(final int facing) {
		// Runs on the main thread and on the camera-switch background thread; the class lock keeps
		// cameraId and the open call consistent between them.
		synchronized (CameraActivity.class) {
			Camera c = null;
			// Stays -1 unless a camera of the requested facing opens. The orientation listener
			// ignores events while it is -1.
			cameraId = -1;
			CameraInfo cameraInfo = new CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == facing) {
					try {
						// Camera.open throws when the camera is busy. The loop then tries the next
						// camera with the same facing.
						c = Camera.open(i);
						c.setDisplayOrientation(0);
						cameraId = i;
						break;
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			return c;
		}
	}

	/**
	 * Initialize all views and save links to them.
	 */
	private void initViews() {
		cameraPreview = (CameraPreview) findViewById(R.id.cameraPreview);
		btnRollCamera = (ImageButton) findViewById(R.id.btnRoll);
		btnCapture = (ImageButton) findViewById(R.id.btnCapture);
		btnChangeCamera = (ImageButton) findViewById(R.id.btnChangeCamera);
		btnChangeCameraMode = (ImageButton) findViewById(R.id.btn_change_camera_mode);
		btnFlash = (ImageButton) findViewById(R.id.btnFlash);
		focus = (ImageView) findViewById(R.id.focus);
		itemOverflow = (ImageButton) findViewById(R.id.options);
		actionsHolder = findViewById(R.id.actionsHolder);
		timerText = (TextView) findViewById(R.id.txtTimer);
	}

	/**
	 * Set listeners for all controls in activity.
	 */
	private void initListeners() {
		cameraPreview.setGestureDetector(new GestureDetector(this,
				new com.selvovia.messenger.interfaces.GestureDetector(this)));

		btnRollCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				callPickFileIntent();
			}
		});

		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				capture();
			}
		});

		btnChangeCamera.setOnClickListener(onChangeCameraListener);

		btnChangeCameraMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				updateUI(cameraMode == 100 ? 101 : 100);
			}
		});

		btnFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				changeFlashMode();
			}
		});

		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(final int orientation) {
				lastDeviceOrientation = orientation;
				if (isRecording || isCapturing) {
					return;
				} else if (isCameraChanging) {
					// Only the latest orientation seen during a switch is kept; each event
					// replaces the previous task, and switchCamera runs it when it completes.
					orientationChangeTask = new Runnable() {
						@Override
						public void run() {
							onOrientationChanged(orientation);
							CameraActivity.this.orientationChangeTask = null;
						}
					};
				} else if (orientation == ORIENTATION_UNKNOWN || cameraId == -1) {
					return;
				} else {
					android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(cameraId, info);
					// Rounds to the nearest multiple of 90 and can reach 360. For example, 44
					// gives 0, 46 gives 90 and 350 gives 360; the modulo below folds 360 back into
					// 0..359 for the front camera.
					int roundedOrientation = (orientation + 45) / 90 * 90;
					int rotation = 0;
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// A front camera mirrors the image, so device rotation is subtracted from
						// the sensor orientation. For example, sensor 270 and device 90 give (270
						// - 90 + 360) % 360 = 180.
						rotation = (info.orientation - roundedOrientation + 360) % 360;
					} else { // back-facing camera
						// For the back camera the device rotation is added to the sensor
						// orientation.
						rotation = (info.orientation + roundedOrientation) % 360;
					}
					if (camera != null) {
						Camera.Parameters parameters = camera.getParameters();
						if (rotation != currentRotation) {
							currentRotation = rotation;
							parameters.setRotation(rotation);
							camera.setParameters(parameters);
							if (focus.getVisibility() == View.VISIBLE)
								focus.setVisibility(View.GONE);
						}
					}
				}
			}
		};

		if (null != telephonyManager) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(final int state, final String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				// A ringing call stops any capture or recording and frees the camera.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					stopCapturing();
					stopRecording();
					releaseCamera();
				}
			}
		};

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		itemOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showHideOptions();
			}
		});
	}

	private void showHideOptions() {
		// Swaps the overflow button and actionsHolder. The visible one scales or slides out while
		// the other appears, and fillAfter keeps each end state.
		final boolean shown = itemOverflow.getVisibility() == View.VISIBLE;

		float fromX = 1;
		float toX = 0;
		float fromY = 1;
		float toY = 0;

		// RELATIVE_TO_SELF 1 means an offset of one view width, so actionsHolder slides in from
		// its own right edge.
		float tFromX = 1;
		float tToX = 0;
		float tFromY = 0;
		float tToY = 0;
		float fromAlpha = 0;
		float toAlpha = 1;

		if (!shown) {
			toX = 1;
			toY = 1;
			fromY = 0;
			fromX = 0;
			tFromY = 0;
			tToY = 0;
			tFromX = 0;
			tToX = 1;
			fromAlpha = 1;
			toAlpha = 0;
		}

		ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(300);
		scaleAnimation.setFillAfter(true);

		AnimationListener scaleAnimationListener = new AnimationListener(itemOverflow) {
			@Override
			protected void onAnimationStartImpl(Animation animation) {
				itemOverflow.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onAnimationEndImpl(Animation animation) {
				if (shown) {
					itemOverflow.setVisibility(View.GONE);
				}
			}

		};
		scaleAnimation.setAnimationListener(scaleAnimationListener);

		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, tFromX, Animation.RELATIVE_TO_SELF, tToX,
				Animation.RELATIVE_TO_SELF, tFromY, Animation.RELATIVE_TO_SELF, tToY);
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(translateAnimation);
		set.addAnimation(alphaAnimation);
		set.setDuration(300);
		set.setFillAfter(true);

		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!shown) {
					actionsHolder.setVisibility(View.GONE);
				}
			}
		});
		scaleAnimationListener.startAnimation(scaleAnimation);
		if (shown) {
			actionsHolder.setVisibility(View.VISIBLE);
		}
		actionsHolder.startAnimation(set);
	}

	/**
	 * Capture video or photo depending on the mode. In photo mode the camera
	 * auto-focuses before the picture is taken; in video mode recording is
	 * started or, if already running, stopped.
	 */
	private void capture() {
		if (null != camera) {
			switch (cameraMode) {
			case 100:
				captureVideo();
				break;
			case 101:
				capturePhotoAfterFocus();
				break;
			}
		}
	}

	private void capturePhotoAfterFocus() {
		if (!isCapturing) {
			isCapturing = true;
			try {
				CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				// Front cameras skip autofocus and shoot at once.
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					capturePhoto();
				} else {
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(final boolean autoFocusSuccess, final Camera camera) {
							// Only on API 14 and later, where continuous focus modes may be
							// active: a failed focus retries once in FOCUS_MODE_AUTO. The picture
							// is then taken whatever the second result is.
							if (!autoFocusSuccess
									&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								Camera.Parameters parameters = camera.getParameters();
								String focusMode = parameters.getFocusMode();
								if (!TextUtils.equals(focusMode, Camera.Parameters.FOCUS_MODE_AUTO)) {
									parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
									camera.setParameters(parameters);
									camera.autoFocus(new Camera.AutoFocusCallback() {
										@Override
										public void onAutoFocus(final boolean success,
												final Camera camera) {
											capturePhoto();
										}
									});
									// Keeps the outer callback from taking a second picture.
									return;
								}
							}
							capturePhoto();
						}
					});
				}
			} catch (final RuntimeException e) {
				// Resets the flag so a later tap can try again after a camera error.
				isCapturing = false;
			}
		}
	}

	private void capturePhoto() {
		try {
			camera.takePicture(null, null, jpegCallback);
			// Mode, flash and camera switching stay disabled until jpegCallback handles the
			// result.
			btnChangeCameraMode.setEnabled(false);
			btnFlash.setEnabled(false);
			btnChangeCamera.setEnabled(false);
		} catch (final RuntimeException e) {
			new AlertDialogPro.Builder(CameraActivity.this)
								.setTitle(2131231216).setMessage(2131230749)
								.setPositiveButton(getString(2131231222), null)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(final DialogInterface dialog) {
										// A failed takePicture ends the activity once the dialog
										// is dismissed.
										finish();
									}
								}).show();
			isCapturing = false;
		}
	}

	/**
	 * Starts recording video to the output video file. If recording is already
	 * running, stops it, returns RESULT_OK with the video file to the caller
	 * and finishes the activity.
	 */
	private void captureVideo() {
		if (!isRecording && !isActivityFinished) {
			CamcorderProfile profile;
			try {
				// Looks up the quality chosen for this camera index by initVideoProfiles. A
				// missing key reads as 0.
				profile = CamcorderProfile.get(cameraId, videoProfiles.get(cameraId));
			} catch (RuntimeException e) {
				showToast("Can't get video profile.", Toast.LENGTH_SHORT);
				return;
			}

			// Update parameters to turn on/off flash.
			try {
				// The preview is stopped before the flash parameters change. A failure here is
				// only logged, so recording setup continues.
				camera.stopPreview();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			Camera.Parameters parameters = camera.getParameters();
			if (Camera.Parameters.FLASH_MODE_ON.equals(parameters.getFlashMode())
					&& cameraType == CameraInfo.CAMERA_FACING_BACK) {
				// FLASH_MODE_ON fires only for still pictures, so on the back camera it becomes a
				// continuous torch while recording.
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}

			// Step 1: Unlock and set camera to MediaRecorder
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);

			// Step 2: Set sources
			mediaRecorder.setPreviewDisplay(cameraPreview.getSurface());
			// Sources must be set before setOutputFile and setProfile, and setProfile before
			// prepare(); MediaRecorder throws if this order is changed.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Step 3: Set the output file and a CamcorderProfile
			mediaRecorder.setOutputFile(videoOutputFile);
			mediaRecorder.setProfile(profile);
			// If camera currently is back-facing, set orientation to 90, otherwise to
			// 270
			if (cameraType == CameraInfo.CAMERA_FACING_FRONT) {
				currentRotation = 270;
			} else {
				currentRotation = 90;
			}
			try {
				Log.d(CameraActivity.class.getSimpleName(), "setting orientation hint: "
						+ currentRotation);
				mediaRecorder.setOrientationHint(currentRotation);
			} catch (final RuntimeException e) {
				Crashlytics.logException(e);
				Log.e(CameraActivity.class.getSimpleName(), "can't set orientation hint");
			}

			// Step 4: Prepare configured MediaRecorder
			btnChangeCameraMode.setEnabled(false);

			// Set before prepare() so that stopRecording sees a recording in progress. On any
			// failure below, releaseMediaRecorder resets it to false and re-enables the mode
			// button.
			isRecording = true;
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
				timer.cancel();
				currentSeconds = 0;
				timer.start();
				btnFlash.setEnabled(false);
				btnChangeCamera.setEnabled(false);
			} catch (final IOException e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				releaseMediaRecorder();
			} catch (final RuntimeException e) {
				e.printStackTrace();
				releaseMediaRecorder();
			}
		} else if (!isActivityFinished) {
			// Second tap while recording: stop, then return the file and finish. stop() throws
			// when almost no data was recorded, so the recorder is released either way.
			timer.cancel();
			boolean stopped = false;
			try {
				mediaRecorder.stop();
				stopped = true;
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
			releaseMediaRecorder();
			// With no output path, or when stop failed, the activity finishes without setting
			// RESULT_OK.
			if (stopped && !TextUtils.isEmpty(videoOutputFile)) {
				Intent data = new Intent();
				data.putExtra("action_key", 100);
				data.putExtra("video_output_key", videoOutputFile);
				setResult(Activity.RESULT_OK, data);
			}
			// Blocks any further tap from starting a new recording after finish().
			isActivityFinished = true;
			finish();
		}
	}

	/**
	 * We cycle through camera flash modes (Auto, On, Off). When user touches
	 * flash button we display flash mode he is switching to now and set the
	 * mode to camera.
	 */
	private void changeFlashMode() {
		// The front camera never gets flash changes.
		if (null != camera && cameraType != CameraInfo.CAMERA_FACING_FRONT) {
			Camera.Parameters parameters = camera.getParameters();
			if (null != parameters.getSupportedFlashModes()) {
				String currentFlashMode = parameters.getFlashMode();
				// The cycle is auto, then on, then off, then auto again; the icon shows the new
				// mode. Any other mode is written back unchanged, and a null mode is not written.
				if (Camera.Parameters.FLASH_MODE_AUTO.equals(currentFlashMode)) {
					currentFlashMode = Camera.Parameters.FLASH_MODE_ON;
					btnFlash.setImageDrawable(getResources().getDrawable(2130838544));
				} else if (Camera.Parameters.FLASH_MODE_ON.equals(currentFlashMode)) {
					currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
					btnFlash.setImageDrawable(getResources().getDrawable(2130838543));
				} else if (Camera.Parameters.FLASH_MODE_OFF.equals(currentFlashMode)) {
					currentFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
					btnFlash.setImageDrawable(getResources().getDrawable(2130838542));
				}
				if (null != currentFlashMode) {
					parameters.setFlashMode(currentFlashMode);
					camera.setParameters(parameters);
				}
			}
		}
	}

	/**
	 * Switch camera type: front and back. The current camera is released and
	 * the other camera is opened in the background. If that fails, the camera
	 * of the current type is opened again with its previous parameters.
	 */
	private void switchCamera() {
		new AsyncTaskEx<Void, Void, Camera>() {
			// Volatile because these are written on the background thread and read on the main
			// thread.
			private volatile boolean isFlashPresent;
			private volatile Camera.Parameters parametersBackup;

			@Override
			protected void onPreExecute() {
				showProgressDialog(2131231162);
				// Parameters are saved and the camera released before the other one is opened off
				// the main thread.
				parametersBackup = camera.getParameters();
				releaseCamera();
			}

			@Override
			protected Camera doInBackground(final Void... params) {
				int toggledCameraType = cameraType == CameraInfo.CAMERA_FACING_BACK ? CameraInfo.CAMERA_FACING_FRONT
						: CameraInfo.CAMERA_FACING_BACK;
				Camera camera = getCameraInstance(toggledCameraType);
				if (null != camera) {
					cameraType = toggledCameraType;
					// -1 never equals a computed rotation, so the first orientation event after a
					// switch always writes setRotation to the new camera.
					currentRotation = -1;
					if (previousCameraParameters != null) {
						// Applies the parameters this camera had before the last switch. The
						// backup then becomes the parameters to restore when switching back.
						camera.setParameters(previousCameraParameters);
					}
					Camera.Parameters parameters = camera.getParameters();
					if (parameters.getSupportedFlashModes() != null) {
						isFlashPresent = true;
					}
					previousCameraParameters = parametersBackup;
				} else {
					// When the other camera can't be opened, the camera of the current type is
					// reopened with its saved parameters. cameraType is left unchanged.
					ThreadSafeHelper.broadcastToast(2131230782, Toast.LENGTH_SHORT);
					camera = getCameraInstance(cameraType);
					if (null != camera) {
						camera.setParameters(parametersBackup);
					}
				}
				return camera;
			}

			@Override
			protected void onPostExecute(final Camera newCamera) {
				hideProgressDialog();
				isCameraChanging = false;
				// The field may become null here when both opens failed.
				camera = newCamera;
				if (null != newCamera) {
					cameraPreview.setCamera(newCamera, cameraId);
					Camera.Parameters cameraParameters = newCamera.getParameters();
					Camera.Size resolution = getSuitablePictureSize(cameraParameters);
					cameraParameters.setPictureSize(resolution.width, resolution.height);
					newCamera.setParameters(cameraParameters);
					// Call orientation listener immediately.
					orientationEventListener.onOrientationChanged(lastDeviceOrientation);
					if (cameraType == CameraInfo.CAMERA_FACING_BACK) {
						if (isFlashPresent) {
							btnFlash.setVisibility(View.VISIBLE);
						} else {
							btnFlash.setVisibility(View.GONE);
						}
						btnChangeCamera.setImageDrawable(getResources().getDrawable(2130838501));
					} else {
						btnChangeCamera.setImageDrawable(getResources().getDrawable(2130838502));
						if (isFlashPresent) {
							btnFlash.setVisibility(View.VISIBLE);
						} else {
							btnFlash.setVisibility(View.GONE);
						}
					}
				}
				// Applies an orientation change that arrived while the switch was running.
				if (orientationChangeTask != null) {
					orientationChangeTask.run();
				}
			}
		}.executeEx();
	}

	/**
	 * Attempt to invoke picking intent. Supported file types are images or
	 * videos.
	 */
	private void callPickFileIntent() {
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		if (cameraMode == 100) {
			intent.setType("video/*");
		} else {
			intent.setType("image/*");
		}
		// Without a matching app, startActivityForResult would throw ActivityNotFoundException.
		if (null == getPackageManager().resolveActivity(intent, 0)) {
			showToast("There are no available applications to pick file.", Toast.LENGTH_SHORT);
		} else {
			// 20000 is matched in onActivityResult.
			startActivityForResult(intent, 20000);
		}
	}

	/**
	 * Check if this device has a camera.
	 */
	private boolean checkCameraHardware() {
		PackageManager manager = getPackageManager();
		return null != manager
				&& (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || manager
						.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	/**
	 * A safe way to release the camera and set it to null.
	 */
	private void releaseCamera() {
		// When the preview holds this same camera, it is handed back through setCamera(null, 0)
		// and the field is cleared. So the stopPreview/release below runs only for a camera the
		// preview does not hold.
		if (cameraPreview.getCamera() == camera) {
			cameraPreview.setCamera(null, 0);
			camera = null;
		}
		if (null != camera) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@SuppressLint("NewApi")
	private static int getSuitableCamcorderProfileId(final int cameraId) {
		// Returns the first entry of DESIRED_CAMCORDER_PROFILES, highest first, that this camera
		// supports, and QUALITY_HIGH when none is supported. Before API 11 the list is empty and
		// QUALITY_HIGH is always used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			for (int i = 0; i < DESIRED_CAMCORDER_PROFILES.size(); i++) {
				if (CamcorderProfile.hasProfile(cameraId, DESIRED_CAMCORDER_PROFILES.get(i))) {
					return DESIRED_CAMCORDER_PROFILES.get(i);
				}
			}
			int lastIndex = 0;
			for (@SuppressWarnings("unused") Integer profile : DESIRED_CAMCORDER_PROFILES) {
				lastIndex++;
			}
			return CamcorderProfile.QUALITY_HIGH;
		} else {
			return CamcorderProfile.QUALITY_HIGH;
		}
	}

	private Camera.Size getSuitablePictureSize(final Camera.Parameters cameraParameters) {
		List<Camera.Size> supportedSizes = cameraParameters.getSupportedPictureSizes();
		Point screenSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// getRealSize (API 17) includes system bars, getSize needs API 13, and older releases use
		// the deprecated width and height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(screenSize);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(screenSize);
		} else {
			screenSize.set(display.getWidth(), display.getHeight());
		}
		return Helper.getOptimalSize(supportedSizes, screenSize.x, screenSize.y, true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 20000 && resultCode == RESULT_OK) {
			// A result without a URI shows a toast and keeps the camera open.
			if (null == data.getData()) {
				showToast(2131230790, Toast.LENGTH_SHORT);
			} else {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("action_key", cameraMode);
				if (cameraMode == 100) {
					String selectedFile = Helper.getVideoPathFromUri(this, data.getData());
					resultIntent.putExtra("video_output_key", selectedFile);
					setResult(RESULT_OK, resultIntent);
				} else {
					String selectedFile = Helper.getImagePathFromUri(this, data.getData());
					resultIntent.putExtra("photo_output_key", selectedFile);
					setResult(RESULT_OK, resultIntent);
				}
				finish();
			}
		}
	}

	@Override
	public void onTap(final MotionEvent event) {
		if (cameraPreview.isReady()) {
			if (cameraType == CameraInfo.CAMERA_FACING_BACK) {
				cameraPreview.getCameraFrameRect(cameraFrameRect);
				float x = event.getX();
				float y = event.getY();
				int left, right, top, btm;
				// Builds a focusWidth x focusHeight box centred on the touch and clamped to the
				// screen. Near an edge the box is pinned to that edge instead of being centred.
				if ((x - focusWidth / 2) > 0 && (x + focusWidth / 2) < screenSize.x) {
					left = (int) x - focusWidth / 2;
					right = left + focusWidth;
				} else if ((x - focusWidth / 2) < 0) {
					left = 0;
					right = focusWidth;
				} else {
					right = screenSize.x;
					left = right - focusWidth;
				}
				if ((y - focusHeight / 2) > 0 && (y + focusHeight / 2) < screenSize.y) {
					top = (int) y - focusHeight / 2;
					btm = top + focusHeight;
				} else if ((y - focusHeight / 2) < 0) {
					top = 0;
					btm = focusHeight;
				} else {
					btm = screenSize.y;
					top = btm - focusHeight;
				}
				Rect touchRect = new Rect(left, top, right, btm);
				// Shifts the box back inside the camera frame. For example, with the frame top at
				// 200 and the box top at 100, offsetY is 100 and the box moves down to 200; a box
				// already inside needs no shift.
				if (!cameraFrameRect.contains(touchRect)) {
					int offsetX = Math.max(cameraFrameRect.left - touchRect.left, 0)
							+ Math.min(cameraFrameRect.right - touchRect.right, 0);
					int offsetY = Math.max(cameraFrameRect.top - touchRect.top, 0)
							+ Math.min(cameraFrameRect.bottom - touchRect.bottom, 0);
					touchRect.offset(offsetX, offsetY);
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) focus
						.getLayoutParams();
				assert params != null;
				params.setMargins(touchRect.left, touchRect.top, 0, 0);
				focus.setLayoutParams(params);
				focus.setImageDrawable(getResources().getDrawable(2130838487));
				focus.setVisibility(View.VISIBLE);
				submitFocusAreaRect(touchRect);
				if (itemOverflow.getVisibility() == View.GONE) {
					showHideOptions();
				}
			}
		}
	}

	private void submitFocusAreaRect(final Rect touchRect) {
		// Make sure cameraPreview is still ready and camera is not null.
		if (cameraPreview.isReady() && camera != null) {
			Camera.Parameters cameraParameters = camera.getParameters();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Point size = Helper.getDisplaySize(this);
				int halfWidth = size.x / 2;
				int halfHeight = size.y / 2;
				// Scales screen pixels to the -1000..1000 focus-area space. For example, at a
				// width of 1080, scaleX is about 0.926, so x 270 maps to -500, x 540 to 0 and x 1080
				// to 1000.
				double scaleX = 1000d / (double) size.x;
				double scaleY = 1000d / (double) size.y;
				Rect focusArea = new Rect();
				focusArea.left = toFocusAreaCoordinate(touchRect.left, halfWidth, scaleX);
				focusArea.right = toFocusAreaCoordinate(touchRect.right, halfWidth, scaleX);
				focusArea.top = toFocusAreaCoordinate(touchRect.top, halfHeight, scaleY);
				focusArea.bottom = toFocusAreaCoordinate(touchRect.bottom, halfHeight, scaleY);
				// A camera with no focus areas returns here without calling autoFocus at all.
				if (cameraParameters.getMaxNumFocusAreas() == 0) {
					return;
				}
				try {
					List<Camera.Area> areaList = new ArrayList<>();
					// 1000 is the top of the 1..1000 weight range Camera.Area accepts.
					areaList.add(new Camera.Area(focusArea, 1000));
					cameraParameters.setFocusAreas(areaList);
					camera.setParameters(cameraParameters);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			// Cancels any focus run still in progress so the new area takes effect on this
			// autoFocus call.
			camera.cancelAutoFocus();
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (final RuntimeException e) {
				// Auto-focus failures are ignored.
			}
		}
	}

	/**
	 * Maps a screen coordinate to the camera focus area coordinates, where
	 * the screen middle is 0:
	 * <ul>
	 * <li>k = 1000 / screen size;</li>
	 * <li>If size < screen middle: (screen middle - size) * -2k;</li>
	 * <li>Otherwise: (size - screen middle) * 2k.</li>
	 * </ul>
	 * 
	 * @param size_ (left, top, right or bottom) rectF bound.
	 * @param screenMiddle_ Half of screen size
	 * @param coeff_ Screen coefficient
	 * @return Value between -1000 and 1000
	 */
	private static int toFocusAreaCoordinate(int coordinate, int screenMiddle, double scale) {
		int result;
		if (coordinate < screenMiddle) {
			result = (int) (-2 * (screenMiddle - coordinate) * scale);
		} else {
			result = (int) (2 * (coordinate - screenMiddle) * scale);
		}
		return result;
	}

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(final boolean success, final Camera camera) {
			focus.setImageDrawable(getResources().getDrawable(2130838486));
			// The focus indicator changes image when focus completes and hides 500 ms later.
			Handler removeHandler = new Handler(getMainLooper());
			removeHandler.postDelayed(new Runnable() {
				public void run() {
					focus.setVisibility(View.GONE);
				}
			}, 500);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// A hidden overflow button means the actions are open. Back first collapses them and
		// leaves the screen only when a capture or recording is running.
		if (itemOverflow.getVisibility() == View.GONE) {
			showHideOptions();
			if (isCapturing || isRecording) {
				stopCapturing();
				stopRecording();
				releaseCamera();
				super.onBackPressed();
			}
		} else {
			stopCapturing();
			stopRecording();
			releaseCamera();
			super.onBackPressed();
		}
	}
}
