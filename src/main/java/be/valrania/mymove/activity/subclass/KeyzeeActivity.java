/*
 * Base activity that takes the Keyzee service from the application and then runs initValue,
 * initView, initWidget, initListener and initDynamiqueContent in that order. Loading changes go
 * through changeLoading, which posts a message to MainHandler so that updateUI shows or hides a
 * modal progress dialog on the main thread. SDK errors, key-function errors and access-denied
 * states all go to one lazily built ProcessError. Logout clears the cached user, ends the module
 * and user sessions and opens Login. accessDeniedState only opens Login and sets
 * RESULT_ACCESS_DENIED, and the parent's onActivityResult does the cleanup for that code.
 */
package be.valrania.mymove.activity.subclass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.Login;
import be.valrania.mymove.activity.MenuActivity;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeActivity;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.error.ProcessError;
import be.valrania.mymove.error.ProcessErrorImpl;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyzeeListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.sdk.utils.LogUtils;

/**
 * Subclasses that override an init hook need to call super to keep what it provides here: the
 * progress dialog, the test ribbon or the loading replay.
 */
public abstract class KeyzeeActivity extends MenuActivity implements
		KeyFunctionListener, InterfaceKeyzeeActivity, InterfaceKeyzeeService
{

	// result
	public static final int BOOKING_CAR_ACTIVITY_RESULT = 401;
	public static final int BOOKING_CAR_PREVIEW_ACTIVITY_RESULT = 402;
	public static final int KEY_ACTIVITY_RESULT = 403;
	public static final int VEHICLE_PLANNING_RESULT = 405;
	public static final int CAMERA_ACTIVITY_RESULT = 404;

	
	/**
	 * If you need to return a result from your activity to an another one. if
	 * you use this constant and if you don't add a suffix, all the application
	 * is disconnect and return to the login screen.
	 */
	public static final int RESULT_ACCESS_DENIED = 3000;

	/************************************************************************************************************
	 ************************************************************************************************************
	 ************************************************************************************************************
	 * RESULT
	 ************************************************************************************************************
	 ************************************************************************************************************
	 ************************************************************************************************************
	 */
	/**
	 * Reservation success
	 */
	public static final int RESULT_RESERVATION_CREATED = 4000;
	
	/**
	 * Reservation updated
	 */
	public static final int RESULT_RESERVATION_UPDATED = 4001;
	/**
	 * User cancel
	 */
	public static final int RESULT_RESERVATION_CANCELED = 4002;
	/**
	 * Maximum return
	 */
	public static final int RESULT_RESERVATION_RESTITUTION = 4003;
	/**
	 * Synchronize reservation
	 */
	public static final int RESULT_RESERVATION_SYNC = 4004;
	/**
	 * Extense a reservation
	 */
	public static final int RESULT_RESERVATION_EXTENTED = 4005;
	/**
	 * Reservation invalid state
	 */
	public static final int RESULT_RESERVATION_INVALID_STATE = 4006;
	/**************************************************************************
	 **************************************************************************
	 **************************************************************************
	 * KeyActivity
	 **************************************************************************
	 **************************************************************************
	 **************************************************************************/
	/**
	 * Reservation is cancel by a check in api
	 */
	public static final int RESULT_KEY_CHECKIN_CANCELED = 4010;
	/**
	 * If you the control box have an error or if the vehicle stop the refresh or
	 * control box have an error
	 */
	public static final int RESULT_KEY_LOSE_CONNECTION = 4011;

	/**
	 * User oare disconnected of bluetooth
	 */
	public static final int RESULT_KEY_DISCONNECTION = 4012;
	
	public static final int RESULT_KEY_ERROR = 4011;
	
	/**
	 * User want back to the reservation Activity
	 */
	public static final int RESULT_KEY_BACK = 4013;
	
	
	
	
	/**
	 * You return to the application home. No new activity must be open
	 */
	public static final int RESULT_EXIT = 4020;
	
	
	/**
	 * Update interface UI Change the display if the activity is on loading or
	 * not
	 */
	public static final byte UI_STATE_LOADING_CHANGE = 101;
	
	
	/**
	 * Built in onCreate and used by every loading change, so sendMessage and changeLoading must
	 * not be called before onCreate.
	 */
	protected MainHandler handler;

	/**
	 * Created once by initView. While it is null, loadingMode and loadingCompleteMode do nothing.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * onLoading holds the last value passed to changeLoading, and initDynamiqueContent replays it
	 * after setup.
	 */
	protected boolean onPause, onLoading;

	/**
	 * Built on first use by getProcessError, so read it through that method instead of directly.
	 */
	protected ProcessError processError;

	/**
	 * Null until the application provides a service, either at onCreate or through setService;
	 * init skips every setup step while it is null.
	 */
	protected ServiceKeyzee service;

	protected KeyzeeUser keyzeeUser;

	protected final Handler mSyncServicePollingHandler = new Handler();

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new MainHandler();

		// If the application already holds a service, setup runs at once. Otherwise loadService
		// receives this activity, which implements InterfaceKeyzeeService, and init is not called
		// here.
		service = ((KeyzeeApplication) getApplicationContext()).getService();
		if (service == null)
		{
			((KeyzeeApplication) getApplicationContext()).loadService(this);
		}
		else
		{
			init();
		}
	}

	@Override
	public void init()
	{
		// An exception from any step is logged and the remaining steps are skipped; for example, a
		// failure in initValue leaves the activity without its progress dialog or ribbon.
		try
		{
			if (service != null)
			{
				// initValue runs first so the SDK is re-authenticated before the views and
				// listeners are built.
				initValue();
				initView();
				initWidget();
				initListener();
				initDynamiqueContent();
			}
		}
		catch (Exception e)
		{
			LogUtils.addException(e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void initView()
	{
		// The guard makes repeated init calls reuse one dialog. The dialog is not cancelable, so
		// the back key can't dismiss it while loading.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(KeyzeeActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.loading));
		}
	}

	@Override
	public void initWidget()
	{
		// Outside production a test ribbon is laid over the content root; each call adds one more
		// ribbon view.
		if (KeyzeeApplication.ENV != KeyzeeEnvironment.PRODUCTION)
		{
			ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
			if (view != null)
			{
				LayoutInflater inflater = LayoutInflater
						.from(KeyzeeActivity.this);
				View ribbonView = inflater.inflate(R.layout.test_ribbon, view,
						false);
				view.addView(ribbonView);
			}
		}
	}

	@Override
	public void initListener()
	{

	}

	@Override
	public void initValue()
	{
		// Re-authenticates with the stored login and password only when a last user is known and
		// the SDK session is not already authenticated. The returned State goes to ProcessError
		// whatever its outcome.
		if (lastUser != null && service != null && !service.isAuthenticated())
		{
			State authenticateSdk = service.authenticateSdk(lastUser.getLogin(), lastUser.getPassword());
			
			getProcessError().processError(authenticateSdk);
		}

	}

	@Override
	public void initDynamiqueContent()
	{
		// Replays the current loading flag, so if loading was switched on before setup, the dialog
		// built in initView now shows.
		changeLoading(onLoading);
	}

	@Override
	public void onFunctionDone(KeyzeeKeyFunction function)
	{

		// LOCK and UNLOCK share the door sound, and every other key function plays the start
		// sound.
		switch (function)
		{
		case UNLOCK:
		case LOCK:
			playSound(this, R.raw.control_unlock_car_door);
			break;
		default:
			playSound(this, R.raw.control_start_car);
			break;

		}
	}

	@Override
	public void onError(final KeyzeeKeyFunction function, StateModule state)
	{
		// ProcessError receives only the state's code, not the StateModule itself.
		getProcessError().processError(state.getCode());
	}

	public void doCallCentre()
	{
		String toDial = null;
		// check treats null and empty alike, so with no user or a blank user phone the number from
		// resources is used. ACTION_DIAL only opens the dialer with the number filled in; it does
		// not place the call.
		if (lastUser==null || check(lastUser.getCallCenterPhone()))
		{
			toDial = getResources().getString(R.string.call_center_number);
  		}
		else
		{
			toDial = lastUser.getCallCenterPhone();
		}
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + toDial)));
	}

	/**
	 * Listener for SDK calls: completion clears the loading flag, and access-denied and error
	 * states both go through the same ProcessError.
	 */
	public class KeyzeeListenerImpl implements KeyzeeListener
	{
		@Override
		public void onProcessDone()
		{
			changeLoading(false);
		}

		@Override
		public void onAccesDenied(State state)
		{
			getProcessError().processError(state);

		}

		@Override
		public void onError(State state)
		{
			getProcessError().processError(state);
		}
	}

	/**
	 * If true, the loading mode is actived. You can disable or desable the
	 * control here
	 * 
	 * @param onLoading
	 */
	protected void changeLoading(boolean onLoading)
	{
		// The flag is stored before posting so initDynamiqueContent can replay it; the actual show
		// or hide happens later, when MainHandler handles the message.
		this.onLoading = onLoading;
		sendMessage(UI_STATE_LOADING_CHANGE, this.onLoading);
	}

	protected void sendMessage(int what)
	{
		// Sends no payload. UI_STATE_LOADING_CHANGE needs a Boolean, so this form suits other
		// codes that a subclass's updateUI handles.
		sendMessage(what, null);
	}

	protected void sendMessage(int what, Object object)
	{
		// The handler was created on the main thread in onCreate, so handleMessage and updateUI
		// run there even when this is called from a background callback.
		Message message = new Message();
		message.what = what;
		message.obj = object;
		handler.sendMessage(message);
	}

	protected void loadingMode()
	{
		// Returns early when initView has not built the dialog or the dialog is already showing,
		// so two true values in a row lead to one show call.
		if (progressDialog == null || progressDialog.isShowing())
		{
			return;
		}
		progressDialog.show();
	}

	protected void loadingCompleteMode()
	{
		if (progressDialog == null || !progressDialog.isShowing())
		{
			return;
		}
		progressDialog.dismiss();

	}

	@Override
	public void onBackPressed()
	{
		// While mRightMenuOpen is set, back runs animateRightMenu instead of leaving. Otherwise
		// canGoback chooses between finishing and asking for confirmation.
		if (mRightMenuOpen)
		{
			animateRightMenu();
		}
		else if (canGoback())
		{
			finish();
		}
		else
		{
			cannotGoBack();
		}

	}

	/**
	 * A subclass returns false here to make back open the exit confirmation from cannotGoBack
	 * instead of finishing.
	 */
	protected boolean canGoback()
	{
		return true;
	}

	protected boolean canRefresh()
	{
		return false;
	}

	protected void cannotGoBack()
	{
		// Not cancelable, so only the two buttons close the dialog: OK finishes the activity and
		// Cancel just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.warning_message_exit_app)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								KeyzeeActivity.this.finish();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public ServiceKeyzee getService()
	{
		return service;
	}

	public void doStartActivity(Intent intent)
	{
		startActivity(intent);
	}

	public ProcessError getProcessError()
	{
		// Built lazily with this activity, so each activity holds one instance.
		if (processError == null)
			processError = new ProcessErrorImpl(this);
		return processError;
	}

	public static void playSound(Context context, int soundId)
	{
		// Each call creates its own player, and the completion listener releases it when the sound
		// ends, so overlapping sounds don't share a player.
		final MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mediaPlayer.release();
			}
		});
	}

	public void closeBluetooth()
	{
		if (service != null)
		{
			// Ends only the module session and leaves the user session open, unlike logout.
			service.endModuleSession();
		}
	}

	public class MainHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Forwards what and obj, so a subclass can add message codes by overriding updateUI.
			updateUI(msg.what, msg.obj);
		}
	}

	protected void updateUI(int what, Object obj)
	{
		// Only UI_STATE_LOADING_CHANGE is handled here, and any other code is ignored unless a
		// subclass overrides this method. A failed Boolean cast or a dialog error is caught and
		// logged.
		switch (what)
		{
		case UI_STATE_LOADING_CHANGE:
			try
			{
				if ((Boolean) obj)
				{
					loadingMode();
				}
				else
				{
					loadingCompleteMode();
				}
			}
			catch (Exception e)
			{
				Log.e("(FATAL) app crash",
						"error occured while updating UI : " + e.getMessage());
			}
			break;
		}
	}

	public void setService(ServiceKeyzee service)
	{
		// Only stores the service; setup still needs a separate call to init.
		this.service = service;
	}

  public void PopupLogout()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.popup_disconnect_confirm);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // OK logs out with no State, while Cancel closes the dialog and keeps the session.
        logout(null);
      }
    });
    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  public void logout(State state)
  {
    // The cached user is cleared first, then the module session and the user session end in that
    // order, and only then does Login open and this activity finish.
    if (cache != null)
      cache.resetUser();
    closeBluetooth();
    service.endUserSession();
    startActivity(Login.initLogin(getApplicationContext(), state, null, null));
    finish();
  }

  public boolean accessDeniedState(State state)
  {
    // RESULT_ACCESS_DENIED lets the activity that started this one run its access-denied cleanup
    // in onActivityResult. This method always reports the state as handled by returning true.
    setResult(RESULT_ACCESS_DENIED);
    startActivity(Login.initLogin(getApplicationContext(), state, null, null));
    finish();
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // When a child returns RESULT_ACCESS_DENIED, this activity closes the module session and
    // clears the cached user before the usual result handling.
    if (resultCode == RESULT_ACCESS_DENIED)
    {
      closeBluetooth();
      if (cache != null)
        cache.resetUser();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void sleep(int time) {
    try {
			// Blocks the calling thread for time milliseconds, so on the main thread the UI
			// freezes that long; an interrupt is only logged.
			Thread.sleep(time);
		} catch (Exception e) {
			log(e);
		}
  }

  /*****************************************************************************************************
  ****************************************************************************************************
  ****************************************************************************************************
  * UTILS 
  ****************************************************************************************************
  ****************************************************************************************************
  ****************************************************************************************************/

  public void log (Exception exception)
  {
    exception.printStackTrace();
  }
  
  public void log (String string)
  {
    Log.e(this.getClass().getSimpleName(), string);
  }
  public boolean check(String string)
  {
    // True for null or empty. A whitespace-only string counts as filled, so " " returns false.
    return string == null || string.length() == 0;
  }
  
  public KeyzeeUser getAuthenticatedUser ()
  {
    // Returns null when there is no service or it is not authenticated, so callers need a null
    // check.
    if (service != null && service.isAuthenticated())
      return service.getAuthenticatedUser();
    return null;
  }
  
  public void dismissFragments(String... tags)
  {
    for (String string : tags)
    {
      // Tags with no fragment are skipped. Each fragment found is cast to DialogFragment, so every
      // tag must belong to a dialog fragment.
      DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(string);

      if (dialog != null)
        dialog.dismiss();
    }
  }
}
