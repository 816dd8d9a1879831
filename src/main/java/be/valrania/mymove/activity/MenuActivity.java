/*
 * Base activity with a sliding right-hand menu. onCreate installs a parent layout holding the
 * menu, a shadow and a content area, and the overridden setContentView inflates each subclass
 * layout into that content area. The menu button animates the decor view's scrollX to slide the
 * menu in or out. mRightMenuOpen is flipped when the animation starts, so the end listener sees
 * the target state and hides or shows the menu and shadow. Opening the menu refreshes the menu
 * fragment with getService(), which returns null here unless a subclass overrides it.
 */
package be.valrania.mymove.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import be.valrania.mymove.R;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.fragments.MenuFragment;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.utils.AndroidUtils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * Generic activity managing a sliding right menu.
 */
public class MenuActivity extends FragmentActivity {

    /**
     * Loaded in onCreate and shared with subclasses, which may replace them.
     */
    protected AppCache cache;
    protected AppUser lastUser;

    protected View mMenu;

    /**
     * Width in pixels of the part of the menu that stays uncovered. With a 300 px menu and a 60 px
     * margin, opening scrolls the decor to 240.
     */
    private int mMenuMargin;

    protected boolean mRightMenuOpen = false;

    private Button mRightMenuButton;

    /**
     * Listener to detect the opening of the right menu
     */
    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // By this point mRightMenuOpen already holds the new state. Closed hides the menu and
            // removes the shadow; open shows the shadow.
            final ImageView shadow = (ImageView) findViewById(R.id.shaddow);
            if (!mRightMenuOpen) {
                mMenu.setVisibility(View.INVISIBLE);
                shadow.setVisibility(View.GONE);
            } else {
                shadow.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the user
        this.cache = AppCache.getInstance(getApplicationContext());
        this.lastUser = cache.getLastUser();

        // The user's locale is applied before the layout is inflated.
        if (lastUser != null) {
            AndroidUtils.changeLanguage(this, this.lastUser.getLocale());
        }

        // Calls the superclass method because this class's override only inflates into
        // R.id.content, which does not exist until this parent layout is set.
        super.setContentView(R.layout.main_parent_layout);

        mMenu = findViewById(R.id.menu);
        mMenu.setVisibility(View.INVISIBLE);
        // Read once here and used by every open animation.
        mMenuMargin = getResources().getDimensionPixelSize(R.dimen.menu_margin);

        // Main content
        mRightMenuButton = (Button) findViewById(R.id.menu_button_right);
        mRightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateRightMenu();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // If the content container is missing, for example before onCreate has set the parent
        // layout, the call does nothing. Otherwise the previous content is removed first.
        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        if (content != null) {
            content.removeAllViewsInLayout();
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(layoutResID, content);
        }
    }

    /**
     * Set the background of the right menu button
     * 
     * @param idDrawable the drawable resource id
     */
    public void setRightButtonBackground(int idDrawable) {
        mRightMenuButton.setBackgroundResource(idDrawable);
    }

    protected void animateRightMenu() {
        // The menu is made visible before reading its width, so mMenu.getWidth() has a measured
        // value.
        mMenu.setVisibility(View.VISIBLE); // Make sure it's measured fully
        if (!mRightMenuOpen) {
            updateFaqs();
        }
        // Without a decor view nothing animates and mRightMenuOpen keeps its value.
        View decor = findViewById(R.id.decor);
        if (decor != null) {
            final AnimatorProxy proxy = AnimatorProxy.wrap(decor);

            ObjectAnimator anim = ObjectAnimator.ofInt(proxy, "scrollX",
                    mRightMenuOpen ? 0 : mMenu.getWidth() - mMenuMargin);
            anim.setDuration(200);
            anim.addListener(mAnimatorListener);
            anim.start();
            // hide the shadow during the animation
            final ImageView shadow = (ImageView) findViewById(R.id.shaddow);
            // The shadow is hidden while the animation runs; the end listener shows it again when
            // the menu ends up open.
            shadow.setVisibility(View.GONE);

            mRightMenuOpen = !mRightMenuOpen;
        }
    }

    public void updateFaqs() {

        // update the faq
        MenuFragment viewer = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu);
        if (viewer != null) {
            viewer.updateContent(getService());
        }
    }

    /**
     * Return the service
     * 
     * @return the service, null by default
     */
    public ServiceKeyzee getService() {
        // The menu fragment receives this null unless a subclass overrides the method.
        return null;
    }
}
