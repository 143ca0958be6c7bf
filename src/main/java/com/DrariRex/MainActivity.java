/*
 * Hosts the home screen. On a first creation it places HomeFragment in the main frame under the
 * tag "frag_home". On every creation it starts MainService. Its base context is wrapped by
 * ViewPump.
 */
package com.DrariRex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.DrariRex.Fragment.HomeFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is skipped when state is restored, because the fragment manager brings back the
        // saved fragment itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_layout_main, new HomeFragment(), "frag_home")
                    .commit();
        startService(new Intent(this, MainService.class));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
