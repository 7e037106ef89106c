/*
 * Screen for writing a new feedback entry. The activity binds four controls and forwards each
 * click to FeedbackAddDelegate, which opens the camera, previews the photo or submits. Activity
 * results are passed on to the delegate as well, so whatever the delegate launched, such as the
 * camera, reports back to it.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.FeedbackAddDelegate;

public class FeedbackAddActivity extends BaseActivity<FeedbackAddDelegate> implements View.OnClickListener {

    @Override
    protected Class<FeedbackAddDelegate> getDelegateClass() {
        return FeedbackAddDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.iv_back, R.id.id_feedback_add, R.id.id_feedback_img, R.id.btn_sure);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.id_feedback_add:
                viewDelegate.openCamera();
                break;
            case R.id.id_feedback_img:
                viewDelegate.look();
                break;
            case R.id.btn_sure:
                viewDelegate.commit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super, so the framework's own result handling happens first.
        viewDelegate.onActivityResult(requestCode, resultCode, data);
    }
}
