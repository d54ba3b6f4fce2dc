/*
 * Shows the start_titles array as a plain list, and a tap starts the activity whose class name has
 * the same position in start_classes.
 */
package com.MELTEREL;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections by title and opens the chosen one. The screens go Up to it.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.start_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are parallel: title i must pair with class name i, or the tap opens
        // another screen or indexes past the end.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.start_classes)[position]));
    }
}
