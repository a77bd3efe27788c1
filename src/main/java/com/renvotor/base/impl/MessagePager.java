/*
 * Fills the message tab by hiding the shared top header and inflating the message layout into the
 * base pager's content frame; it loads no data.
 */
package com.renvotor.base.impl;

import android.app.Activity;
import android.view.View;

import com.renvotor.base.BasePager;
import com.renvotor.zhgm.R;

/**
 * 消息 消息Frament对应的对象
 */

public class MessagePager extends BasePager {

    public MessagePager(Activity activity) {
        super(activity);
    }

    @Override
    public void initData() {

        rl_root_top_header.setVisibility(View.GONE);

        //1.View的基本操作
        View view=View.inflate(mActivity, R.layout.activity_message,null);
        //2.将自定义的View对象添加到BasePager的FrameLayout当中去
        fl_content.addView(view);


    }


}
