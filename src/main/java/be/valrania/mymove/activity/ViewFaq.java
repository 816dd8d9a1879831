/*
 * Displays one FAQ entry passed as a Serializable extra: initViewFaq builds the intent, onCreate
 * calls init to read the entry back, and initView fills the title and content views.
 */
package be.valrania.mymove.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;

public class ViewFaq extends Activity {

    public static final String KEY_FAQ = "key_faq";
    private KeyzeeFaq mFaq;

    public static Intent initViewFaq(Context context, KeyzeeFaq faq) {
        Intent intent = new Intent().setClass(context, ViewFaq.class);
        intent.putExtra(KEY_FAQ, faq);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        mFaq = (KeyzeeFaq) getIntent().getSerializableExtra(KEY_FAQ);
        initView();
    }

    protected void initView() {
        setContentView(R.layout.activity_view_faq);

        TextView title = (TextView) findViewById(R.id.faq_title);
        // A missing extra makes getSerializableExtra return null, which leaves both views at their
        // layout defaults.
        if (title != null && mFaq != null) {
            title.setText(mFaq.getTitle());
        }

        TextView content = (TextView) findViewById(R.id.faq_content);
        if (content != null && mFaq != null) {
            content.setText(mFaq.getContent());
        }
    }
}
