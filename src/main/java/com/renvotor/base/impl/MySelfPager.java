/*
 * Builds the profile tab. initData hides the base header bar and its search and scan buttons,
 * inflates the profile layout, fills it from the stored login user and then adds it to the base
 * content frame. Both the header setting button and the setting row inside the layout open
 * SettingActivity for a result with the logout request code, each behind a fast double-click
 * guard.
 */
package com.renvotor.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvotor.activity.SettingActivity;
import com.renvotor.base.BasePager;
import com.renvotor.domain.User;
import com.renvotor.global.ConstantValues;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

/**
 *  我的View
 */
public class MySelfPager extends BasePager {

    /**
     * Holds the inflated profile layout, because initViewAndData looks up its children here, so it
     * must be assigned before that call.
     */
    private View view;


    public MySelfPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initData() {

        //View的基本操作
        view = View.inflate(mActivity, R.layout.activity_myself, null);
        tv_title.setText("我");
        ib_sousuo.setVisibility(View.GONE);

        rl_root_top_header.setVisibility(View.GONE);

        ib_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ZhgmUtils.isFastDoubleClick()) {
                    return;
                }
                Intent setting = new Intent(mActivity, SettingActivity.class);
                mActivity.startActivityForResult(setting,ConstantValues.logout);


            }
        });
        ib_saoma.setVisibility(View.GONE);


        // Must run after the inflation above, since it reads its views out of view.
        initViewAndData();


        //2.将自定义的View对象添加到BasePager的FrameLayout当中去
        fl_content.addView(view);



    }

    public void initViewAndData() {

        User user = ZhgmUtils.getLoginUser(mActivity);
        ImageView mIvHead = view.findViewById(R.id.iv_tou);
        TextView tv_nickname = view.findViewById(R.id.tv_nickname);
        final TextView tv_account = view.findViewById(R.id.tv_account);


        // A missing login user throws before either setText runs. The exception is caught and
        // printed, so both labels keep their layout defaults.
        try {
            tv_account.setText("校卡号:" + user.getAccount());
            tv_nickname.setText(user.getNickname());
        }catch (Exception e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.activity_myself_rl_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ZhgmUtils.isFastDoubleClick()) {
                    return;
                }
                mActivity.startActivityForResult(new Intent(mActivity, SettingActivity.class), ConstantValues.logout);
            }
        });
    }

}
