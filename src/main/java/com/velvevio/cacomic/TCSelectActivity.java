/*
 * Shows a selectable list whose kind comes from the selectionType and selectionSubType extras. The
 * activity hands the extras, the "SelectPrefs" preferences and the screen density to
 * SelectionRecyclerViewAdapter. It then reopens the list at the position saved in those
 * preferences under a key built from both types.
 */
package com.velvevio.cacomic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TCSelectActivity extends AppCompatActivity {

    private static final String TAG = "TCSelectActivity";
    private SelectionRecyclerViewAdapter mAdapter;
    private RecyclerView recyclerView;
    private TextView instructionText;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_select);

        float density  = getResources().getDisplayMetrics().density;
        // getInt returns 0 for a missing key, but the extras Bundle itself must exist or the next
        // line throws.
        Bundle b = getIntent().getExtras();
        SharedPreferences sp = getSharedPreferences("SelectPrefs", MODE_PRIVATE);
        int selectionType = b.getInt("selectionType");
        int selectionSubType = b.getInt("selectionSubType");
        // For example, selectionType 2 and subtype 1 give the key "selectionType2,1"; with nothing
        // saved, the list opens at position 0.
        int lastPosition = sp.getInt("selectionType" + String.valueOf(selectionType) + "," + String.valueOf(selectionSubType), 0);
        Log.d(TAG, "selectionType=" + selectionType + ", selectionSubType=" + selectionSubType);
        instructionText = findViewById(R.id.instruction);
        fab = findViewById(R.id.fab);
        // The instruction text and the close button appear only for poses.
        if (selectionType != SelectionRecyclerViewAdapter.POSES) {
            instructionText.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
        }
        recyclerView = findViewById(R.id.recyclerView);
        mAdapter = new SelectionRecyclerViewAdapter(this, sp, b, density);
        recyclerView.setAdapter(mAdapter);

        RecyclerView.LayoutManager mLayoutManager;
        // Characters, memes and type 9 use a single column and all others use a 3-column grid. The
        // cast below works for both because GridLayoutManager extends LinearLayoutManager.
        if (selectionType == SelectionRecyclerViewAdapter.CHARACTERS || selectionType == SelectionRecyclerViewAdapter.MEMES || selectionType == 9) {
            mLayoutManager = new LinearLayoutManager(getApplicationContext());
        } else {
            mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        }
        ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(lastPosition, 20);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button appears only for poses, so this listener only ever fires there;
                // finishing returns to the previous screen.
                finish();
            }
        });
    }
}
