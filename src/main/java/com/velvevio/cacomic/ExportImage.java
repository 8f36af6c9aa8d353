/*
 * Collects export options for a comic (a filename, comic strip or animated GIF output, a frame
 * delay and a folder name) and returns them to the calling activity as result extras. onCreate
 * first restores the last saved choices from the "ExportPrefs" preferences, then attaches
 * listeners that update the fields as the user changes the controls. The Save button checks the
 * filename, builds the result Intent, writes the choices back to preferences and finishes. The
 * fields selectedDelay, selectedDelayValue, selectedLocation and selectedSaveType are the state
 * shared between those listeners and the save handler.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ExportImage extends AppCompatActivity {
    public EditText txtFilename;
    public RadioGroup radioGroup;
    public RadioButton rbAnimatedGIF;
    public RadioButton rbComicStrip;
    public Button btnSave;
    public LinearLayout panelGIFOptions;


    public SeekBar seekbarFrameDelay;
    public TextView lblFrameDelay;
    /**
     * Seekbar position from 0 to 4. It is stored so the slider can be put back in the same place
     * next time, while selectedDelay holds the matching label text.
     */
    private int selectedDelayValue;
    /**
     * Label text for the chosen delay, also sent as the frame_delay extra. For example, position 3
     * gives "2 seconds".
     */
    private String selectedDelay;
    public Button btnSaveLocation;
    public TextView lblSaveLocation;
    /**
     * One of the names in saveLocations. It is sent as the save_location extra and shown in
     * lblSaveLocation.
     */
    private String selectedLocation;
    private String[] saveLocations;
    /**
     * Holds "comicstrip" or "gif". The stored value decides which radio button starts checked, and
     * the value read at save time is sent as save_type.
     */
    public String selectedSaveType;
    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_image);

        txtFilename = findViewById(R.id.txtFilename );
        radioGroup = findViewById(R.id.radioGroup);
        rbAnimatedGIF = findViewById(R.id.rbAnimatedGIF);
        rbComicStrip = findViewById(R.id.rbComicStrip );
        btnSave = findViewById(R.id.btnSave );
        panelGIFOptions = findViewById(R.id.panelGIFOptions);

        seekbarFrameDelay = findViewById(R.id.seekbarFrameDelay);
        lblFrameDelay = findViewById(R.id.lblFrameDelay);

        btnSaveLocation = findViewById(R.id.btnSaveLocation);
        lblSaveLocation = findViewById(R.id.lblSaveLocation);

        // Private preferences that hold the choices from the last successful save. Only the Save
        // handler writes to them.
        prefs = getSharedPreferences("ExportPrefs", Context.MODE_PRIVATE);
        // The order matters, because the picker dialog's item index is mapped back to these names
        // by position.
        saveLocations = new String[]{"Pictures", "Download", "DCIM"};
        selectedLocation = prefs.getString("selectedLocation", "Pictures");
        lblSaveLocation.setText("Save in " + selectedLocation);

        // Both defaults describe seekbar position 2 ("1 second"), so on a first run the label and
        // the slider agree.
        selectedDelay = prefs.getString("selectedDelay", "1 second");
        selectedDelayValue = prefs.getInt("selectedDelayValue", 2);
        // The listener is not attached yet, so restoring the position does not run the switch
        // below, and the stored label text is shown as it was saved.
        seekbarFrameDelay.setProgress(selectedDelayValue);
        lblFrameDelay.setText("Delay between frames: " + selectedDelay);
        // Limits the slider to the five positions that the switch in onProgressChanged maps to
        // labels.
        seekbarFrameDelay.setMax(4);

        selectedSaveType = prefs.getString("selectedSaveType", "comicstrip");
        // A stored value other than these two leaves both radio buttons unchecked, and the panel
        // keeps the visibility set in the layout.
        if (selectedSaveType.equals("gif")) {

            rbAnimatedGIF.setChecked(true);
            panelGIFOptions.setVisibility(View.VISIBLE);

        } else if (selectedSaveType.equals("comicstrip")){
            rbComicStrip.setChecked(true);
            panelGIFOptions.setVisibility(View.GONE);
        }

        seekbarFrameDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the selectedDelay variable based on the progress value
                selectedDelayValue = progress;
                // Turns the slider position into label text, for example progress 1 becomes "500
                // ms". Any position outside 0 to 4 falls back to "1 second".
                switch (progress) {
                    case 0:
                        selectedDelay = "0";
                        break;
                    case 1:
                        selectedDelay = "500 ms";
                        break;
                    case 2:
                        selectedDelay = "1 second";
                        break;
                    case 3:
                        selectedDelay = "2 seconds";
                        break;
                    case 4:
                        selectedDelay = "3 seconds";
                        break;
                    default:
                        selectedDelay = "1 second";
                        break;
                }

                // Update the TextView with the selectedDelay value
                lblFrameDelay.setText("Delay between frames: " + selectedDelay);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not needed for this implementation
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not needed for this implementation
            }
        });


        // Only the panel visibility changes here. The save type itself is read from the radio
        // group when Save is pressed.
        rbAnimatedGIF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelGIFOptions.setVisibility(View.VISIBLE);
            }
        });
        rbComicStrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelGIFOptions.setVisibility(View.GONE);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation records the failing field in focusView and sets cancel, so focus
                // moves to that field instead of saving.
                boolean cancel = false;
                View focusView = null;

                // Check for a non-empty filename.
                if (TextUtils.isEmpty(txtFilename.getText().toString().trim())) {
                    txtFilename.setError("Please enter filename");
                    focusView = txtFilename;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();

                } else {
                    // Find the selected radio button ID
                    int selectedId = radioGroup.getCheckedRadioButtonId();

                    // Create an Intent to pass data to the main activity
                    Intent intent = new Intent();
                    intent.putExtra("filename", txtFilename.getText().toString());


                    // If neither button is checked, selectedSaveType keeps the value loaded from
                    // preferences.
                    if (selectedId == R.id.rbComicStrip) {
                        selectedSaveType = "comicstrip";
                    } else if (selectedId == R.id.rbAnimatedGIF) {
                        selectedSaveType = "gif";

                    }

                    intent.putExtra("save_type", selectedSaveType);
                    intent.putExtra("frame_delay", selectedDelay);
                    intent.putExtra("save_location", selectedLocation);

                    // Set the result and finish the activity
                    setResult(RESULT_OK, intent);


                    // Preferences are written only on a successful save, so leaving the screen
                    // another way keeps the previous choices. commit writes them synchronously,
                    // before finish runs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("selectedSaveType", selectedSaveType);
                    editor.putString("selectedDelay", selectedDelay);
                    editor.putInt("selectedDelayValue", selectedDelayValue);
                    editor.putString("selectedLocation", selectedLocation);
                    editor.commit();

                    finish();
                }
            }
        });

        // The chosen folder updates the label straight away, but it is only persisted when Save is
        // pressed.
        btnSaveLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExportImage.this);
                builder.setTitle("Choose save location");

                // which is the tapped item's index in saveLocations, for example 1 gives
                // "Download". Any other index falls back to "Pictures".
                builder.setItems(saveLocations, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Handle selected location
                        switch (which) {
                            case 0:
                                selectedLocation = "Pictures";
                                break;
                            case 1:
                                selectedLocation = "Download";
                                break;
                            case 2:
                                selectedLocation = "DCIM";
                                break;
                            default:
                                selectedLocation = "Pictures";
                                break;
                        }

                        lblSaveLocation.setText("Save in " + selectedLocation);
                    }
                });

                builder.create().show();
            }
        });
    }
}
