/*
 * Base for the home screen's tabs. The constructor inflates a shared layout with a title bar,
 * three buttons and a content frame, then keeps references to them in public fields. Subclasses
 * fill fl_content in initData, which the constructor does not call, so the owner has to call it
 * after construction.
 */
package com.renvotor.base;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvotor.zhgm.R;

/**
 * 主页各个标签页的基类：标题栏加上由子类填充的FrameLayout
 */
public class BasePager {

    /**
     * The owning activity, used as the context for inflation; a pager is tied to the activity that
     * created it.
     */
    public Activity mActivity;
    public View mRootView;
    public RelativeLayout rl_root_top_header;
    public TextView tv_title;
    public Button ib_sousuo;
    public Button ib_setting;
    public Button ib_saoma;
    public FrameLayout fl_content;

    public BasePager(Activity activity) {
        mActivity = activity;
        // With no parent given, the layout's root gets no layout params until the view is added to
        // a container, which happens when a tab is shown.
        mRootView = View.inflate(mActivity, R.layout.base_pager, null);
        rl_root_top_header = mRootView.findViewById(R.id.rl_root_top_header);
        tv_title = mRootView.findViewById(R.id.tv_title);
        ib_sousuo = mRootView.findViewById(R.id.ib_sousuo);
        ib_setting = mRootView.findViewById(R.id.ib_setting);
        ib_saoma = mRootView.findViewById(R.id.ib_saoma);
        fl_content = mRootView.findViewById(R.id.fl_content);
    }

    /**
     * 由子类填充fl_content
     */
    public void initData() {
    }
}
