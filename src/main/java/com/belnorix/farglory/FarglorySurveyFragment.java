/*
 * Shows a survey web page. On creation it asks FargloryHawsRelatedHelper for four values, and the
 * onHawsRelatedCatch callback builds the survey URL from them. It then puts a WebFragment for that
 * URL into layout_webview.
 */
package com.belnorix.farglory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.WebFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FargloryHawsRelatedHelper;

public class FarglorySurveyFragment extends TabBaseFragment implements FargloryHawsRelatedHelper.OnHawsRelatedCatch{
    private FargloryHawsRelatedHelper mFargloryHawsRelatedHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet() == true)
            return inflater.inflate(R.layout.fragment_7_5_tab_survey_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_7_5_tab_survey, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (ConfigData.instance() == null) {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        mFargloryHawsRelatedHelper = new FargloryHawsRelatedHelper();
        // Registers this fragment as the listener; nothing is shown until onHawsRelatedCatch runs.
        mFargloryHawsRelatedHelper.load(this);
    }

    @Override
    public void onHawsRelatedCatch(String h, String c, String d, String k) {
        // The host comes from the system property "belnorix.host.web", falling back to
        // "survey.example". Each placeholder is replaced by its Uri.encode value, so c = "a b"
        // becomes C=a%20b. Because Uri.encode turns '@' into %40, an inserted value can never
        // create a placeholder for a later replace.
        final String url = ("http://" + System.getProperty("belnorix.host.web", "survey.example") + "/HA/CHT_10_ask.aspx?C=@c&H=@h&D=@d&K=@k").replace("@c", Uri.encode(c)).replace("@h", Uri.encode(h)).replace("@d", Uri.encode(d)).replace("@k", Uri.encode(k));
        TabBaseFragment w = WebFragment.create(url);
        FragmentManager fm = getFragmentManager();
        // The callback can arrive after the fragment has left its manager; it then returns without
        // showing anything.
        if (fm == null)
            return;
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_webview, w);
        // The state-loss variant lets the commit go through even if the callback arrives after the
        // activity has saved its state.
        ft.commitAllowingStateLoss();
    }
}
