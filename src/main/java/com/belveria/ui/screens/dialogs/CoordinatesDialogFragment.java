/*
 * Lets the user type a position as decimal degrees, degrees-minutes-seconds or UTM and turns it
 * into an Android Location. getContentView builds the three input panels and keeps every input
 * view in the fields map under its id name. It also wires the way spinner so only the chosen panel
 * shows and all inputs are cleared. The OK button runs computeLocation, which reads the selected
 * way's inputs from that map and stores a Location in mLocation or sets it to null. On null the
 * error text appears and the dialog stays open; otherwise the activity is notified and the dialog
 * closes.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

import java.util.HashMap;

public class CoordinatesDialogFragment extends DialogFragment implements GLVDialog {
    //========================================================
    //                      CONSTANTS
    //========================================================
    private static final String[] ways = new String[]{
            App.getGlobalResources().getString(R.string.word_decimal),
            App.getGlobalResources().getString(R.string.word_dms),
            App.getGlobalResources().getString(R.string.utm)};
    /**
     * Order matters: index 1 is south, and both the DMS latitude and the UTM hemisphere treat
     * position 1 as the southern side.
     */
    private static final String[] NS = new String[]{App.getGlobalResources().getString(com.fenvelin.libs.R.string.cardinality_abrev_north), App.getGlobalResources().getString(com.fenvelin.libs.R.string.cardinality_abrev_south)};
    /**
     * Index 0 is west, and computeLocation negates DMS longitude for every position except 1, so
     * west yields negative longitudes.
     */
    private static final String[] WE = new String[]{App.getGlobalResources().getString(com.fenvelin.libs.R.string.cardinality_abrev_west), App.getGlobalResources().getString(com.fenvelin.libs.R.string.cardinality_abrev_east)};
    private static final String[] Z = new String[]{"1", "2", "3", "4"};

    //========================================================
    //                      VARIABLES
    //========================================================
    private Location mLocation;
    /**
     * Copied from the arguments in onCreateDialog and 0 until then.
     */
    private int mTag;

    //========================================================
    //                      FIELDS
    //========================================================
    HashMap<String, View> fields;
    /**
     * Positions 0, 1 and 2 mean decimal, DMS and UTM, in the order of the ways labels. The panel
     * switcher and computeLocation both rely on that order.
     */
    AppCompatSpinner spiWay;
    /**
     * Starts invisible so it keeps its space in the layout, and is made visible when OK finds no
     * valid location.
     */
    TextView txtError;


    //========================================================
    //                      FACTORY
    //========================================================
    public static CoordinatesDialogFragment newInstance(int tag) {
        CoordinatesDialogFragment fragment = new CoordinatesDialogFragment();

        //Save the tag
        Bundle b = new Bundle();
        // The tag goes into the arguments so it survives fragment re-creation; show and
        // onCreateDialog both read it back from there.
        b.putInt("tag", tag);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public Bundle getBundle(){
        return null;
    }

    @Override
    public int getDialogTag(){
        return mTag;
    }

    public void show(FragmentActivity activity){
        // The activity must implement ActivitySimpleDialogListener or a RuntimeException is thrown
        // before anything is shown. The fragment tag joins "dialog" with the tag, so tag 7 is
        // shown as "dialog7".
        if(!(activity instanceof ActivitySimpleDialogListener)) throw new RuntimeException("The activity must implements ActivitySimpleDialogListener!");
        super.show(activity.getSupportFragmentManager(), "dialog" + getArguments().getInt("tag"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; the AlertDialog builder below supplies its own
        // style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setView(getContentView(getContext()));
        // This listener stays empty because onShow replaces the button's click handler. A handler
        // set here would let the dialog close even when the input is invalid.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do here. Listener will be overrided later in this case
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               // The activity hears of the dismissal only if it implements ActivityDialogListener;
               // the dialog closes either way.
               if(getActivity() instanceof ActivityDialogListener){
                   ((ActivityDialogListener) getActivity()).onDialogDismiss(CoordinatesDialogFragment.this);
               }
               dismiss();
           }
        });
        // Disables back-press and outside-touch dismissal, so the dialog ends only through its
        // buttons.
        this.setCancelable(false);

        final AlertDialog mAlertDialog = builder.create();
        // The positive button is only available once the dialog is shown, so its handler is
        // swapped in here.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Check if valid location has been entered
                        computeLocation();
                        // computeLocation leaves mLocation null on any parse or range failure. The
                        // dialog then stays open with the error text showing.
                        if(mLocation == null){
                            //Error
                            txtError.setVisibility(View.VISIBLE);
                        }else{
                            // On success the activity receives this dialog and the code 35. From
                            // this point getLocation returns the computed value.
                            if(getActivity() instanceof ActivitySimpleDialogListener){
                                ((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(CoordinatesDialogFragment.this, 35);
                            }
                            dismiss();
                        }
                    }
                });
            }
        });
        return mAlertDialog;
    }


    private View getContentView(Context context) {
        //view
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_at_coordinates2, null);
        // Holds a fresh Location under provider "fenvelin" until computeLocation replaces it or
        // sets it to null.
        mLocation = new Location("fenvelin");

        fields = new HashMap<>();

        //Get layouts
        final LinearLayout llDecimal = (LinearLayout) layout.findViewById(R.id.llDecimal);
        final LinearLayout llDMS = (LinearLayout) layout.findViewById(R.id.llDMS);
        final LinearLayout llUTM = (LinearLayout) layout.findViewById(R.id.llUTM);

        //get text fields
        TextView txtDecimal_Lat = (TextView) layout.findViewById(R.id.txtDecimal_Lat);
        TextView txtDecimal_Lon = (TextView) layout.findViewById(R.id.txtDecimal_Lon);

        AppCompatSpinner spiDMS_Lat = (AppCompatSpinner) layout.findViewById(R.id.spiDMS_Lat);
        AppCompatSpinner spiDMS_Lon = (AppCompatSpinner) layout.findViewById(R.id.spiDMS_Lon);

        final TextView txtDMS_Lat_D = (TextView) layout.findViewById(R.id.txtDMS_Lat_D);
        final TextView txtDMS_Lat_M = (TextView) layout.findViewById(R.id.txtDMS_Lat_M);
        final TextView txtDMS_Lat_S = (TextView) layout.findViewById(R.id.txtDMS_Lat_S);

        TextView txtDMS_Lon_D = (TextView) layout.findViewById(R.id.txtDMS_Lon_D);
        final TextView txtDMS_Lon_M = (TextView) layout.findViewById(R.id.txtDMS_Lon_M);
        final TextView txtDMS_Lon_S = (TextView) layout.findViewById(R.id.txtDMS_Lon_S);

        TextView txtUTM_X = (TextView) layout.findViewById(R.id.txtUTM_X);
        TextView txtUTM_Y = (TextView) layout.findViewById(R.id.txtUTM_Y);
        TextView txtUTM_Z = (TextView) layout.findViewById(R.id.txtUTM_Z);

        AppCompatSpinner spiUTM_H = (AppCompatSpinner) layout.findViewById(R.id.spiUTM_H);

        // These keys must match the strings computeLocation looks up. A mismatched key yields a
        // null view, whose use throws inside computeLocation's try and ends with no location.
        fields.put("txtDecimal_Lat", txtDecimal_Lat);
        fields.put("txtDecimal_Lon", txtDecimal_Lon);
        fields.put("spiDMS_Lat", spiDMS_Lat);
        fields.put("spiDMS_Lon", spiDMS_Lon);
        fields.put("txtDMS_Lat_D", txtDMS_Lat_D);
        fields.put("txtDMS_Lat_M", txtDMS_Lat_M);
        fields.put("txtDMS_Lat_S", txtDMS_Lat_S);
        fields.put("txtDMS_Lon_D", txtDMS_Lon_D);
        fields.put("txtDMS_Lon_M", txtDMS_Lon_M);
        fields.put("txtDMS_Lon_S", txtDMS_Lon_S);
        fields.put("txtUTM_X", txtUTM_X);
        fields.put("txtUTM_Y", txtUTM_Y);
        fields.put("txtUTM_Z", txtUTM_Z);
        fields.put("spiUTM_H", spiUTM_H);

        //Get the way chooser and set correct view
        spiWay = (AppCompatSpinner) layout.findViewById(R.id.spiWay);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,ways);
        spiWay.setAdapter(adapter);
        spiWay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    //Decimal
                    llDecimal.setVisibility(View.VISIBLE);
                    llDMS.setVisibility(View.GONE);
                    llUTM.setVisibility(View.GONE);
                }else if(position == 1){
                    //DMS
                    llDecimal.setVisibility(View.GONE);
                    llDMS.setVisibility(View.VISIBLE);
                    llUTM.setVisibility(View.GONE);
                }else{
                    //UTM
                    llDecimal.setVisibility(View.GONE);
                    llDMS.setVisibility(View.GONE);
                    llUTM.setVisibility(View.VISIBLE);
                }

                //Reset Location
                mLocation = new Location("fenvelin");
                resetAllFields();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        txtError = (TextView) layout.findViewById(com.fenvelin.libs.abo.R.id.txtError);
        txtError.setVisibility(View.INVISIBLE);


        // Both spinners start on index 0, so latitude defaults to north and longitude to west.
        ArrayAdapter<String> adapDMS_Lat = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,NS);
        ArrayAdapter<String> adapDMS_Lon = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,WE);
        spiDMS_Lat.setAdapter(adapDMS_Lat);
        spiDMS_Lon.setAdapter(adapDMS_Lon);
        txtDMS_Lat_M.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // A decimal point in the minutes means fractional minutes, so seconds are emptied
                // and hidden. computeLocation also rejects minutes with a point alongside
                // non-empty seconds.
                if(charSequence.toString().contains(".")){
                    //No seconds anymore
                    txtDMS_Lat_S.setText("");
                    txtDMS_Lat_S.setVisibility(View.GONE);
                }else{
                    //Seconds allowed
                    txtDMS_Lat_S.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        txtDMS_Lon_M.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Same rule for longitude: minutes of "12.5" empty and hide the seconds field, and
                // removing the point shows it again.
                if(charSequence.toString().contains(".")){
                    //No seconds anymore
                    txtDMS_Lon_S.setText("");
                    txtDMS_Lon_S.setVisibility(View.GONE);
                }else{
                    //Seconds allowed
                    txtDMS_Lon_S.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The UTM hemisphere reuses the north/south labels, and computeLocation reads position 1
        // as south.
        ArrayAdapter<String> adapUTM_H = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,NS);
        spiUTM_H.setAdapter(adapUTM_H);

        return layout;
    }

    /**
     * Reset all dropdown and text fields
     */
    private void resetAllFields() {
        // A spinner is not a TextView, so each view meets at most one of the two checks: text
        // fields are emptied and spinners return to their first entry.
        for(String key : fields.keySet()){
            View v = fields.get(key);
            if(v instanceof TextView) ((TextView)v).setText("");
            if(v instanceof AppCompatSpinner) ((AppCompatSpinner)v).setSelection(0);
        }
    }

    /**
     * Compute the location of the chosen location method and write it in mLocation
     */
    private void computeLocation() {
        //get the choosed way
        try{
            if(spiWay.getSelectedItemPosition() == 0){
                //Decimal
                TextView txtDecimal_Lat = (TextView) fields.get("txtDecimal_Lat");
                TextView txtDecimal_Lon = (TextView) fields.get("txtDecimal_Lon");

                String slat = txtDecimal_Lat.getText().toString();
                String slon = txtDecimal_Lon.getText().toString();
                // Blank inputs count as zero, so two empty boxes give latitude 0 and longitude 0.
                // Non-numeric text throws and is caught below.
                if(slat.equals("")) slat = "0";
                if(slon.equals("")) slon = "0";

                double latitude  = Double.parseDouble(slat);
                double longitude = Double.parseDouble(slon);

                // The bounds are inclusive: exactly 90 or -180 passes, while 90.1 fails.
                if(StrictMath.abs(latitude) > 90) throw new Exception("Latitude can't go up to 90");
                if(StrictMath.abs(longitude) > 180) throw new Exception("Longitude can't go up to 180");

                mLocation = new Location("fenvelin");
                mLocation.setLatitude(latitude);
                mLocation.setLongitude(longitude);
            }else if(spiWay.getSelectedItemPosition() == 1){
                //DMS
                AppCompatSpinner spiDMS_Lat = (AppCompatSpinner) fields.get("spiDMS_Lat");
                AppCompatSpinner spiDMS_Lon = (AppCompatSpinner) fields.get("spiDMS_Lon");

                TextView txtDMS_Lat_D = (TextView) fields.get("txtDMS_Lat_D");
                TextView txtDMS_Lat_M = (TextView) fields.get("txtDMS_Lat_M");
                TextView txtDMS_Lat_S = (TextView) fields.get("txtDMS_Lat_S");

                TextView txtDMS_Lon_D = (TextView) fields.get("txtDMS_Lon_D");
                TextView txtDMS_Lon_M = (TextView) fields.get("txtDMS_Lon_M");
                TextView txtDMS_Lon_S = (TextView) fields.get("txtDMS_Lon_S");

                //Latitude
                String latD = txtDMS_Lat_D.getText().toString();
                String latM = txtDMS_Lat_M.getText().toString();
                String latS = txtDMS_Lat_S.getText().toString();

                // Reached only when seconds were filled before a point was typed in the minutes,
                // since the text watcher empties the seconds afterwards.
                if(latM.contains(".") && !latS.equals("")) throw new Exception("Cannot set degrees minutes in decimal with seconds");
                // Blank parts count as zero. For example, 40, 30, 36 gives 40 + 30/60 + 36/3600 =
                // 40.51, and minutes "30.5" with no seconds gives about 40.5083. Only the total is
                // range-checked, so 10 degrees 90 minutes is accepted as 11.5.
                if(latD.equals("")) latD = "0";
                if(latM.equals("")) latM = "0";
                if(latS.equals("")) latS = "0";
                double latitude = Double.parseDouble(latD);
                latitude += Double.parseDouble(latM) / 60D;
                latitude += Double.parseDouble(latS) / 3600D;
                // The sign is applied after summing, so 40° 30' 36" south becomes -40.51.
                if(spiDMS_Lat.getSelectedItemPosition() == 1) latitude = -latitude;

                if(StrictMath.abs(latitude) > 90) throw new Exception("Latitude can't go up to 90");

                //Longitude
                String lonD = txtDMS_Lon_D.getText().toString();
                String lonM = txtDMS_Lon_M.getText().toString();
                String lonS = txtDMS_Lon_S.getText().toString();

                if(lonM.contains(".") && !lonS.equals("")) throw new Exception("Cannot set degrees minutes in decimal with seconds");
                if(lonD.equals("")) lonD = "0";
                if(lonM.equals("")) lonM = "0";
                if(lonS.equals("")) lonS = "0";
                double longitude = Double.parseDouble(lonD);
                longitude += Double.parseDouble(lonM) / 60D;
                longitude += Double.parseDouble(lonS) / 3600D;
                // Every position but 1 (east) negates, so 3 degrees 42 minutes west gives -3.7.
                if(spiDMS_Lon.getSelectedItemPosition() != 1) longitude = -longitude;

                if(StrictMath.abs(longitude) > 180) throw new Exception("Longitude can't go up to 180");

                mLocation = new Location("fenvelin");
                mLocation.setLatitude(latitude);
                mLocation.setLongitude(longitude);
            }else if(spiWay.getSelectedItemPosition() == 2){
                //UTM
                AppCompatSpinner spiUTM_H = (AppCompatSpinner) fields.get("spiUTM_H");

                TextView txtUTM_X = (TextView) fields.get("txtUTM_X");
                TextView txtUTM_Y = (TextView) fields.get("txtUTM_Y");
                TextView txtUTM_Z = (TextView) fields.get("txtUTM_Z");

                String sx = txtUTM_X.getText().toString();
                String sy = txtUTM_Y.getText().toString();
                String sz = txtUTM_Z.getText().toString();

                // A blank easting or northing becomes 0, but a blank zone throws because there is
                // no default zone.
                if(sx.equals("")) sx = "0";
                if(sy.equals("")) sy = "0";
                if(sz.equals("")) throw new Exception("Zone must be defined");

                double x = Double.parseDouble(sx);
                double y = Double.parseDouble(sy);
                int z = Integer.parseInt(sz);
                // Zones outside 1 to 60 are rejected before projecting.
                if(z < 1 || z > 60) throw new Exception("Zone must be between 1 and 60");
                boolean isSouth = spiUTM_H.getSelectedItemPosition() == 1;

                UTMCoordinate utm = new UTMCoordinate(x, y, z, "", isSouth);
                UTMProjection projection = new UTMProjection();
                com.fenvelin.libs.maps.Location loc = projection.project(utm, 0);

                // Only the projected latitude and longitude are copied into the Android Location
                // returned by getLocation.
                mLocation = new Location("fenvelin");
                mLocation.setLatitude(loc.getLatitude());
                mLocation.setLongitude(loc.getLongitude());
            }
        }catch(Exception e) {
            // Every failure ends here and leaves mLocation null, which the OK handler reads as
            // invalid input. That includes NumberFormatException, the range checks and the zone
            // checks.
            e.printStackTrace();
            mLocation = null;
        }
    }


    /**
     * Get the computed location by the user
     */
    public Location getLocation() {
        // Null after a failed attempt. Otherwise it is the last Location set by getContentView, a
        // way change or a successful computeLocation.
        return mLocation;
    }
}
