/*
 * Shows a static about screen. newInstance attaches the title resource, and onCreateView inflates
 * fragment_about. onViewCreated binds the views with ButterKnife, then setupView fills in the
 * application name, company, link and version texts. The Unbinder from onViewCreated is released
 * in onDestroyView before the base class tears down, so the bound views can only be used between
 * those two calls.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dalnora.internal.inventory.R;

/**
 * About fragment
 */
public class AboutFragment extends BaseFragment {
    /**
     * Creates the fragment and attaches the about title id through FragmentTraits.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.about_fragment_title);
        return fragment;
    }

    /**
     * The logo is bound but setupView does not set it, so it shows whatever the layout supplies.
     */
    @BindView(R.id.image_logo)
    ImageView iLogoImage;

    @BindView(R.id.application_name)
    TextView iApplicationNameText;

    @BindView(R.id.application_link)
    TextView iLinkText;

    @BindView(R.id.company_name_text)
    TextView iDescriptionText;

    @BindView(R.id.version_name)
    TextView iVersionText;

    private Unbinder iUnbinder;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must happen before setupView, which writes to the bound TextViews.
        iUnbinder = ButterKnife.bind(this, view);

        setupView();
    }

    @Override
    public void onDestroyView() {
        iUnbinder.unbind();

        super.onDestroyView();
    }

    private void setupView() {
        // The version text comes from a fixed string, giving "v. 1.00.062".
        final String applicationVersion = String.format("v. %s", "1.00.062");

        iApplicationNameText.setText(R.string.about_application_name);
        iDescriptionText.setText(R.string.about_application_company_name);
        iLinkText.setText(R.string.about_application_link);
        iVersionText.setText(applicationVersion);
    }
}
