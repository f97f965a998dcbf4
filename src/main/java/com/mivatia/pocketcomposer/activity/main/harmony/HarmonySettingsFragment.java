/*
 * Shows the harmony function settings as a vertical list. onCreateView inflates the layout, keeps
 * the RecyclerView and wires the back and help buttons. onViewCreated then installs the toolbar,
 * makes sure the shared PrefsLoader exists, builds the adapter over it and submits the adapter's
 * loader to the task runner. onDestroyView saves ten generator settings into the activity's
 * SharedPreferences and removes the toolbar. recyclerView must be set in onCreateView before
 * onViewCreated uses it.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

import app.dialog.ActionDialog;
import app.dialog.InfoDialog;
import app.harmony.PrefsLoader;
import app.harmony.ScaleModelCompact;
import bravaro.BravaRoGenerator;

import java.util.Objects;

public class HarmonySettingsFragment extends Fragment
        implements View.OnClickListener, HarmonySettingsAdapter.SettingsHost {

    /**
     * This holds the PrefsLoader.instance singleton, so other screens share the same loader.
     */
    public PrefsLoader settings;
    public RecyclerView recyclerView;
    public HarmonySettingsAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        // Once the fragment is detached there is no activity, so nothing is saved and the toolbar
        // is left alone.
        if(activity == null){
            return;
        }

        SharedPreferences.Editor editor = activity.preferences.edit();
        Objects.requireNonNull(settings);
        // The cast needs the generator's settings to be a ScaleModelCompact array with at least
        // ten entries, and each one's tag is the preference key for its nameId.
        ScaleModelCompact[] scaleModelCompacts = (ScaleModelCompact[]) BravaRoGenerator.getInstance().settings;
        editor.putInt(scaleModelCompacts[0].tag, scaleModelCompacts[0].nameId);
        editor.putInt(scaleModelCompacts[1].tag, scaleModelCompacts[1].nameId);
        editor.putInt(scaleModelCompacts[2].tag, scaleModelCompacts[2].nameId);
        editor.putInt(scaleModelCompacts[3].tag, scaleModelCompacts[3].nameId);
        editor.putInt(scaleModelCompacts[4].tag, scaleModelCompacts[4].nameId);
        editor.putInt(scaleModelCompacts[5].tag, scaleModelCompacts[5].nameId);
        editor.putInt(scaleModelCompacts[6].tag, scaleModelCompacts[6].nameId);
        editor.putInt(scaleModelCompacts[7].tag, scaleModelCompacts[7].nameId);
        editor.putInt(scaleModelCompacts[8].tag, scaleModelCompacts[8].nameId);
        editor.putInt(scaleModelCompacts[9].tag, scaleModelCompacts[9].nameId);

        // apply writes in the background without blocking teardown.
        editor.apply();
        // This removes the toolbar that onViewCreated installed.
        activity.setSupportActionBar(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity == null){
            return;
        }
        activity.screenState.detach();
        activity.setSupportActionBar(view.findViewById(R.id.toolbar));
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The loader is created lazily from the activity and reused on later visits.
        if(PrefsLoader.instance == null){
            PrefsLoader.instance = new PrefsLoader(activity);
        }
        settings = PrefsLoader.instance;
        // Snaps the bottom section to 0 and disables tapping on it while this screen is shown.
        activity.sectionContainer.snapSectionTo(activity.bottomSection, 0);
        activity.sectionContainer.bottomTapEnabled = false;

        // The adapter gets both the loader and its buffer, and it reports back through this
        // fragment as its SettingsHost.
        adapter = new HarmonySettingsAdapter(activity, this, recyclerView,
                settings, settings.buffer);
        recyclerView.setAdapter(adapter);
        // Fixed size lets the RecyclerView skip a relayout when only the adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager2(activity, RecyclerView.VERTICAL, false));
        Objects.requireNonNull(adapter);
        // Submits the adapter's loader to AppConfig's task runner; this happens on every view creation.
        AppConfig.getInstance().taskRunner.submit(adapter.loader);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        int id = v.getId();

        // The back button navigates up, and the help button opens an info dialog whose accept and
        // reject do nothing.
        if (id == R.id.back_button) {
            activity.navController.navigateUp();
        } else if (id == R.id.help) {

            Resources resources = activity.getResources();
            InfoDialog message = InfoDialog.create(activity,
                    new ActionDialog.Listener() {
                        @Override public void onAccept() { }
                        @Override public void onReject() { }
                    }
            );

            String title = resources.getString(R.string.help);
            String msg = resources.getString(R.string.harmony_function_setting_summary);

            message.showInfo(title, msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No options menu is used; the toolbar buttons act through onClick instead.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_harmony_setting,
                container,
                false);
        // The casts require the back_button and help views in this layout to be IconButtons.
        recyclerView = rootView.findViewById(R.id.list);
        ((IconButton) rootView.findViewById(R.id.back_button)).setOnClickListener(this);
        ((IconButton) rootView.findViewById(R.id.help)).setOnClickListener(this);
        return rootView;
    }
}
