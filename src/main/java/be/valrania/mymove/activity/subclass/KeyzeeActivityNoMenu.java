/*
 * Base for screens without the side menu. It looks up the service and runs the same setup sequence
 * as KeyzeeActivity, but shows loading with a ProgressBar from the layout instead of a dialog. It
 * also manages the cached AppUser: saveUser copies fields from the SDK user and persists them,
 * loginSuccess saves the user and opens Bookings, and cleanCache resets the user and can also
 * reset the SDK key cache and session. When a child returns RESULT_EXIT, this activity passes the
 * code up and finishes.
 */
package be.valrania.mymove.activity.subclass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.Bookings;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeActivity;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.error.ProcessError;
import be.valrania.mymove.error.ProcessErrorImpl;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.listener.KeyzeeListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.utils.AndroidUtils;

public abstract class KeyzeeActivityNoMenu extends FragmentActivity implements InterfaceKeyzeeActivity, InterfaceKeyzeeService
{
  /**
   * Uses 103 instead of KeyzeeActivity's 101, and only this class's updateUI reads it.
   */
  public static final byte UI_STATE_LOADING_CHANGE = 103;

  protected MainHandler handler;

  protected ProcessError processError;

  protected ServiceKeyzee service;

  /**
   * Not assigned here. loginSuccess and saveUser need a subclass to set it first, while cleanCache
   * checks it for null.
   */
  protected AppCache cache;

  protected boolean onLoading;

  /**
   * Null until a subclass sets it or cleanCache replaces it with an empty AppUser. initView,
   * loginSuccess and saveUser depend on it.
   */
  protected AppUser lastUser;

  /**
   * Looked up in initWidget. It is null when the layout has no icon_progress view, and then
   * loading changes show nothing.
   */
  protected ProgressBar iconProgress;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    handler = new MainHandler();

    service = ((KeyzeeApplication) getApplicationContext()).getService();
    if (service == null)
      ((KeyzeeApplication) getApplicationContext()).loadService(this);
    else
      init();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void init()
  {
    // Unlike KeyzeeActivity.init, there is no try/catch here, so an exception from any step
    // propagates out of onCreate.
    initValue();
    initView();
    initWidget();
    initListener();
    initDynamiqueContent();
  }

  @Override
  public void initView()
  {
    // Applies the last user's locale before initWidget looks up widgets; skipped while no last
    // user is known.
    if (lastUser != null)
      AndroidUtils.changeLanguage(this, lastUser.getLocale());
  }

  @Override
  public void initWidget()
  {
    iconProgress = (ProgressBar) findViewById(R.id.icon_progress);
    if (KeyzeeApplication.ENV != KeyzeeEnvironment.PRODUCTION)
    {
      ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
      if (view != null)
      {
        LayoutInflater inflater = LayoutInflater.from(KeyzeeActivityNoMenu.this);
        View ribbonView = inflater.inflate(R.layout.test_ribbon, view, false);
        view.addView(ribbonView);
      }
    }
  }

  @Override
  public void initListener()
  {

  }

  public ProcessError getProcessError()
  {
    if (processError == null)
      processError = new ProcessErrorImpl(this);
    return processError;
  }

  @Override
  public void initValue()
  {

  }

  public ServiceKeyzee getService()
  {
    return service;
  }

  @Override
  public void initDynamiqueContent()
  {
    // Replays the stored flag so the ProgressBar found in initWidget matches it.
    changeLoading(onLoading);
  }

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

  protected void changeLoading(boolean onLoading)
  {
    this.onLoading = onLoading;
    // Posted through MainHandler instead of changing visibility directly, so callers on background
    // threads still update the view on the main thread.
    Message message = new Message();
    message.what = UI_STATE_LOADING_CHANGE;
    message.obj = this.onLoading;
    handler.sendMessage(message);
  }

  protected void loadingMode()
  {
    if (iconProgress != null)
    {
      iconProgress.setVisibility(View.VISIBLE);
    }
  }

  protected void loadingCompleteMode()
  {
    if (iconProgress != null)
    {
      // INVISIBLE keeps the bar's layout space, so surrounding views don't shift when loading
      // toggles.
      iconProgress.setVisibility(View.INVISIBLE);
    }

  }

  protected void loginSuccess()
  {
    // Needs cache and lastUser set. The user is saved before Bookings opens with
    // SYNCRONIZE_SERVER, and then this screen finishes.
    cache.saveLastUser(lastUser);
    startActivity(Bookings.initBooking(this, Bookings.SYNCRONIZE_SERVER));
    finish();
  }

  protected void saveUser(KeyzeeUser kUser)
  {
    lastUser.setId(kUser.getId());
    // The call-center phone comes from the user's account, so kUser must have an account. The
    // copied fields are persisted right away.
    lastUser.setCallCenterPhone(kUser.getAccount().getCallCenterNumber());
    lastUser.setLocale(kUser.getLanguage());
    lastUser.setRole(kUser.getRole());
    cache.saveLastUser(lastUser);
  }

  protected void cleanCache(boolean withSdk)
  {
    // lastUser is replaced rather than set to null, so later saveUser calls still have an object
    // to fill.
    lastUser = new AppUser();
    if (cache != null)
      cache.resetUser();
    // With withSdk true the SDK key cache is cleared and the user session ends; with false only
    // the app-side user is reset.
    if (withSdk && service != null)
    {
      service.cleanKeyCache();
      service.endUserSession();
    }
  }

  public class MainHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      updateUI(msg.what, msg.obj);
    }
  }

  protected void updateUI(int what, Object obj)
  {
    switch (what)
    {
    // Same loading toggle as KeyzeeActivity, but the failure is also printed with its stack trace.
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
        Log.e("(FATAL) app crash", "error occured while updating UI : " + e.getMessage());
        e.printStackTrace();
      }
      break;
    }
  }

  public void setService(ServiceKeyzee service)
  {
    this.service = service;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // When a child exits with RESULT_EXIT, this activity passes the same code to its own caller
    // and finishes, so the exit keeps moving back through activities that handle it this way.
    if (resultCode == KeyzeeActivity.RESULT_EXIT)
    {
      setResult(KeyzeeActivity.RESULT_EXIT);
      finish();
    }
  }

  public boolean dismissFragments(String... tags)
  {
    boolean somethingdismiss = false;
    for (String string : tags)
    {
      DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(string);
      if (dialog != null)
      {
        somethingdismiss = true;
        dialog.dismiss();
      }
    }
    // True if at least one tag matched; with tags a and b where only b is showing, b is dismissed
    // and the result is true.
    return somethingdismiss;
  }

}
