/*
 * Base for the SDK's fragments that turns resource names into ids through ResourceUtil, using the
 * host activity as context, so subclasses can look up layouts, views and drawables by name;
 * onCreateView only defers to the platform.
 */
package com.ixtalor.paysdk.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.paysdk.util.ResourceUtil;

public class BaseFragment extends Fragment {
    protected int getLayoutRes(String name) {
        return ResourceUtil.getLayoutId(getActivity(), name);
    }

    protected int getViewId(String name) {
        return ResourceUtil.getId(getActivity(), name);
    }

    protected int getDrawableRes(String name) {
        return ResourceUtil.getDrawableId(getActivity(), name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
