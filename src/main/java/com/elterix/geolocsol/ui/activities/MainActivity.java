package com.elterix.geolocsol.ui.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.services.AppUpdateService;
import com.elterix.geolocsol.ui.fragments.AlertFragment;
import com.elterix.geolocsol.ui.fragments.HistoryFormFragment;
import com.elterix.geolocsol.ui.fragments.MapFragment;
import com.elterix.geolocsol.ui.fragments.ReportKmFragment;
import com.elterix.geolocsol.ui.fragments.SettingsFragment;

/**
 * Main screen shown after login: one of the five screens at a time, picked from the bottom
 * navigation. Each screen's options menu shows in the action bar.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        // Tapping the screen already shown keeps it as it is.
        navigation.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
            }
        });

        // After a recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            showFragment(new MapFragment());
            new AppUpdateService().CheckVersionFromServer(this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_map:
                showFragment(new MapFragment());
                return true;
            case R.id.navigation_alerts:
                showFragment(new AlertFragment());
                return true;
            case R.id.navigation_history:
                showFragment(new HistoryFormFragment());
                return true;
            case R.id.navigation_report:
                showFragment(new ReportKmFragment());
                return true;
            case R.id.navigation_settings:
                showFragment(new SettingsFragment());
                return true;
        }
        return false;
    }

    private void showFragment(Fragment fragment) {
        // MapFragment's static timer is not stopped by the fragment itself, and each onResume
        // starts it again. It is stopped whenever the map leaves the screen, so a new MapFragment
        // restarts a single countdown.
        MapFragment.timer.cancel();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MapFragment.timer.cancel();
    }

    /**
     * MapFragment asks for the location permissions through this activity, so the answer comes
     * here and is handed on to the screen shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
