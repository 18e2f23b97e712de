/*
 * Lists every stored call in _id order as a two-line row, with the name above the number, read
 * through MySQLiteHelper's cursor.
 */
package com.ixnolix.halloween;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class CreateOrChooseCallActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag 0 asks the adapter for no content observer, so the list does not requery when rows
        // are added after it is built.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                new MySQLiteHelper(this).getAllCallItems(), new String[]{"name", "number"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }
}
