package com.alnevik.phonestock.mainfragment;

import android.support.v4.app.Fragment;

/**
 * 可处理返回键的Fragment，由BackHandledInterface交给宿主Activity
 */
public abstract class BackHandlerFragment extends Fragment {
}
