/*
 * Runs a service screen with two pagers: an image banner that turns itself every 5 seconds, and a
 * two-page fragment pager kept in step with two radio tabs. initWidget must run before
 * initViewPager, because the fragment adapter reads the list that initWidget fills. A news request
 * fills mTagImgs, which the banner adapter, the timer task and the request callback all share. The
 * timer task only posts a message, and the handler moves the banner. onDestroyView stops the
 * timer.
 */
package cn.calnovo.sj.fragment.delegate;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.fragment.NewsFragment;
import cn.calnovo.sj.fragment.ProductFragment;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.support.BaseFragment;
import cn.calnovo.sj.ui.FeedbackAddActivity;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.util.Utils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceDelegate extends BaseDelegate {

    /**
     * Empty until the news request returns; while it stays empty the banner has no pages.
     */
    private List<ImageView> mTagImgs = new ArrayList<>();

    private MainAdapter mainAdapter;
    private MainFragmentAdapter mainFragmentAdapter;
    private ViewPager mainViewPager;
    private ViewPager mainFragmentViewPager;
    RadioButton rbTab0;
    RadioButton rbTab1;

    /**
     * Page the timer steps from. Page selection sets it, so after a manual swipe the auto-play
     * continues from the user's page.
     */
    private int autoCurrIndex = 0;

    private Timer timer = new Timer();
    private static final int UPTATE_VIEWPAGER = 0;

    private static final String ARTICLE_LATEST_PARAM = "param";
    private String mParam;

    /**
     * Steps forward with animation. Page 0 is the wrap from the last image, so it jumps there
     * instead of scrolling back across every page.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPTATE_VIEWPAGER:
                    if (msg.arg1 != 0) {
                        mainViewPager.setCurrentItem(msg.arg1);
                    } else {
                        //false:不要动画效果
                        mainViewPager.setCurrentItem(msg.arg1, false);
                    }
                    break;
            }
        }
    };
    private List<BaseFragment> fragmentList = new ArrayList<>();

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_service;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // Clearing first keeps exactly two fragments if this runs again.
        fragmentList.clear();
        fragmentList.add(new NewsFragment());
        fragmentList.add(new ProductFragment());
    }

    public void initViewPager(Fragment fragment) {

        mainViewPager = get(R.id.viewpager0);
        mainAdapter = new MainAdapter();
        mainViewPager.setAdapter(mainAdapter);
        mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                autoCurrIndex = position;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // First fires after 5 s, then every 5 s. With 3 images at index 2 (size - 1), the index
        // becomes -1, so arg1 is 0 and the banner jumps to the first image. At index 0, arg1 is 1.
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = UPTATE_VIEWPAGER;
                if (autoCurrIndex == mTagImgs.size() - 1) {
                    autoCurrIndex = -1;
                }//定时换图片
                message.arg1 = autoCurrIndex + 1;
                mHandler.sendMessage(message);
            }
        }, 5000, 5000);

        mainFragmentViewPager = get(R.id.viewpager1);
        rbTab0 = get(R.id.rb_service_tab0);
        rbTab1 = get(R.id.rb_service_tab1);
        // Uses the child manager because these pages live inside the given host fragment.
        mainFragmentAdapter = new MainFragmentAdapter(fragment.getChildFragmentManager());
        mainFragmentViewPager.setAdapter(mainFragmentAdapter);
        // Keeps the tabs checked to match swipes. setChecked does not fire the tabs' click
        // listeners, so the two directions do not call each other.
        mainFragmentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    rbTab0.setChecked(true);
                } else if (position == 1) {
                    rbTab1.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        rbTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragmentViewPager.setCurrentItem(0);
            }
        });

        rbTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragmentViewPager.setCurrentItem(1);
            }
        });

        ApiManager.getInstance().news(SharedPreferencesUtil.getString(getActivity(), "token"), "2")
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        mTagImgs.clear();

                        List<Map<String, Object>> news = (List<Map<String, Object>>) object;

                        for (Map<String, Object> map : news) {
                            ImageView imageView = new ImageView(getActivity());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The URL is the images.url system property, or a built-in default,
                            // followed by the entry's img value. The default icon shows while the
                            // image loads and if it fails.
                            Glide.with(getActivity()).load(System.getProperty("images.url", "http://images.example") + MapUtil.toString(map.get("img"))).placeholder(R.mipmap.icon_news_defualt).error(R.mipmap.icon_news_defualt).into(imageView);
                            mTagImgs.add(imageView);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // If nothing loaded, for example on failure or an empty result, one
                        // default-icon page keeps the banner from being blank. The adapter is told
                        // after any change to the list.
                        if (mTagImgs.isEmpty()) {
                            ImageView imageView = new ImageView(getActivity());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageResource(R.mipmap.icon_news_defualt);
                            mTagImgs.add(imageView);
                        }
                        mainAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Each banner view is its own page key, so isViewFromObject compares identity. destroyItem
     * finds the view by position, so it relies on the list still holding that view there.
     */
    private class MainAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mTagImgs.get(position));
            return mTagImgs.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mTagImgs.get(position));
        }

        @Override
        public int getCount() {
            return mTagImgs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Returns the instances made in initWidget rather than new ones.
     */
    private class MainFragmentAdapter extends FragmentPagerAdapter {
        public MainFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    public void openAddFeedback() {
        Utils.openActivity(getActivity(), FeedbackAddActivity.class);
    }

    /**
     * Stops the banner timer with the view; a new view gets a new delegate and timer.
     */
    public void onDestroyView() {
        timer.cancel();
    }

}
