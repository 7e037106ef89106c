/*
 * Shows a remote image with an optional status marker, and every constructor inflates the view's
 * own layout. setComs starts an asynchronous Glide load into the main image and records an id and
 * an image value, which callers read back through the getters. The image background turns green
 * when the load succeeds and white when it fails. setStatus shows or removes the status marker.
 */
package cn.calnovo.sj.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cn.calnovo.sj.R;

public class ComsView extends FrameLayout {

    /**
     * Both views are found once in init and reused by every later call.
     */
    private ImageView mIvComs, mIvStatus;

    private String mUid;
    private String img;
    private boolean isStatus;

    public ComsView(@NonNull Context context) {
        super(context);
        init();
    }

    public ComsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this view as the root attaches the layout's views directly under this frame.
     */
    private void init() {
        View rootView = inflate(getContext(), R.layout.view_coms, this);
        mIvComs = rootView.findViewById(R.id.iv_coms);
        mIvStatus = rootView.findViewById(R.id.iv_status);
    }

    public void setComs(String url, String uid, String img) {
        Glide.with(getContext())
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        mIvComs.setBackgroundColor(0xFFffffff);
                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mIvComs.setBackgroundColor(0xFF1AB241);
                        // Returning false lets Glide still place the loaded drawable into the
                        // view.
                        return false;
                    }
                })
                .into(mIvComs);

        // These are stored right away, before the load finishes, so the getters reflect the latest
        // call even while the image is still loading.
        mUid = uid;
        this.img = img;
    }

    public String getImg() {
        return img;
    }

    public String getUid() {
        return mUid;
    }

    public void setStatus(boolean status) {
        isStatus = status;
        if(status){
            mIvStatus.setVisibility(VISIBLE);
        }else{
            // GONE is used rather than INVISIBLE, so the hidden marker takes no layout space.
            mIvStatus.setVisibility(GONE);
        }


    }
}
