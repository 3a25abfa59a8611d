/*
 * Provides the settings tab: it uses the Fragment default view and, once the view exists, restyles
 * the Activity's shared toolbar with the theme color and the settings title.
 */
package com.velvivio.tallavo.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velvivio.tallavo.R;

public class FragmentSettings extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds no layout of its own and returns whatever the base Fragment creates.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the toolbar to visible, brings it to the front, and sets the theme color and title.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.bringToFront();
        toolbar.setBackground(ContextCompat.getDrawable(getActivity(), R.color.ThemeColor));
        toolbar.setTitle(getString(R.string.drawer_settings));
    }
}
