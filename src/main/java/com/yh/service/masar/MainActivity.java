/*
 * Builds the launcher screen in code, with no layout file: one button for each entry in PORTALS,
 * labelled with its URL. Tapping a button starts BrowseActivity and passes that URL in the extra
 * "url".
 */
package com.yh.service.masar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity { //launcher: one button a portal, each opens its login page in BrowseActivity
    /**
     * The tests pick a button by its index in this array (0 to 3), so reordering it changes which
     * portal they open.
     */
    static final String[] PORTALS = {
            "https://massar.men.gov.ma/Account",
            "https://moutamadris.men.gov.ma/moutamadris/Account",
            "https://moutamadris.men.gov.ma/waliye/Account",
            "https://soutiensco.men.gov.ma"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String url : PORTALS) {
            Button button = new Button(this);
            button.setText(url);
            button.setOnClickListener(view -> startActivity(new Intent(this, BrowseActivity.class).putExtra("url", url)));
            list.addView(button);
        }
        setContentView(list);
    }
}
