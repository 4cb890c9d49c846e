/*
 * Builds the menu rows from three parallel arrays indexed by list position: titles, icons and
 * target screens. A click looks up the screen at the clicked position. A null entry returns to the
 * home content through HomeActivity.showMainView; any other entry starts that activity. The static
 * sShown points at the attached menu, so the static dismiss() can reach it without a reference.
 * The host must be a HomeActivity, because onAttach casts to it.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrolia.smartbracelet.activity.FriendsActivity;
import com.melrolia.smartbracelet.activity.HealthCenterActivity;
import com.melrolia.smartbracelet.activity.HomeActivity;
import com.melrolia.smartbracelet.activity.LevelChooserActivity;
import com.melrolia.smartbracelet.activity.MyTeamActivity;
import com.melrolia.smartbracelet.activity.ProfileActivity;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The left sliding menu of the home screen. "Today" slides the menu away to the home content;
 * every other entry opens its screen: the profile, the breathing practice, friends, my team and
 * the health centres.
 */
public class LeftConfigurationFragment extends CommonFragment implements AdapterView.OnItemClickListener {
    /**
     * TITLES, ICONS and SCREENS must keep the same length and order. onCreateView loops over
     * TITLES.length and indexes ICONS with the same i, and onItemClick indexes SCREENS by
     * position.
     */
    private static final int[] TITLES = { R.string.today_title, R.string.profile_title,
            R.string.practice_title, R.string.friends_title, R.string.my_team_title,
            R.string.health_center_title };
    private static final int[] ICONS = { R.drawable.health_setting_today, R.drawable.health_setting_profile,
            R.drawable.health_setting_practice, R.drawable.btn_icon_friend_normal,
            R.drawable.workout_icon_my_team, R.drawable.btn_icon_health_center_normal };
    /**
     * The null at index 0 marks "Today", which returns to the home content instead of opening an
     * activity.
     */
    private static final Class<?>[] SCREENS = { null, ProfileActivity.class, LevelChooserActivity.class,
            FriendsActivity.class, MyTeamActivity.class, HealthCenterActivity.class };

    /** The menu on the home screen now, for dismiss(). */
    private static LeftConfigurationFragment sShown;
    private HomeActivity mHomeActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity makes this cast throw ClassCastException.
        mHomeActivity = (HomeActivity) activity;
        // The most recently attached menu replaces any earlier one.
        sShown = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.left_configuration, null);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < TITLES.length; i++) {
            // The keys "icon" and "title" must match the from-array given to SimpleAdapter, or the
            // row views stay empty.
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("icon", ICONS[i]);
            row.put("title", getString(TITLES[i]));
            rows.add(row);
        }
        ListView list = (ListView) view.findViewById(R.id.list);
        // SimpleAdapter binds the from-keys to the to-ids by position: "icon" fills row_icon with
        // the drawable resource, and "title" fills row_title with the text.
        list.setAdapter(new SimpleAdapter(mHomeActivity, rows, R.layout.left_configuration_item,
                new String[] { "icon", "title" }, new int[] { R.id.row_icon, R.id.row_title }));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, and rows were added in array order, so the click position equals
        // the array index.
        if (SCREENS[position] == null) {
            mHomeActivity.showMainView();
        } else {
            startActivity(new Intent(mHomeActivity, SCREENS[position]));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared only if this menu is still the current one, so a newer menu attached before an
        // older one detaches is not lost.
        if (sShown == this) {
            sShown = null;
        }
    }

    /**
     * Slides the left menu away, back to the home content (DumpHistory2File calls it when a dump
     * has been processed).
     */
    public static void dismiss() {
        // Does nothing when no menu is attached.
        if (sShown != null) {
            sShown.mHomeActivity.showMainView();
        }
    }
}
