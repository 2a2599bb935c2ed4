/*
 * Shows a fixed list of six activity categories, lets the user pick one, and returns the chosen
 * category id to the calling screen. Each selection reported by the list adapter is also written
 * to app preferences straight away. Ignore finishes with a canceled result, and confirm finishes
 * with an OK result that carries the id. Fitness provider permissions are requested once the
 * screen is built.
 */
package com.belveria.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.belveria.data.Category;
import com.belveria.data.adapters.CategoryListSelectableAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class ChooseFitnessActivity extends FenvelinCompatActivity implements CategoryListSelectableAdapter.CategoryListSelectableAdapterListener {
    /**
     * Extra key under which the confirmed category id is placed in the result intent.
     */
    public static final String KEY_CHOOSED_FITNESS_ACTIVITY = "key_choosed_fitness_activity";

    public static final int REQUEST_CHOOSE_ACTIVITY = 9001;

    private ListView activitiesListView;
    private Button ignoreButton;
    private Button confirmButton;
    private List<Category> availableActivities;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_fitness_activity);

        this.activitiesListView = findViewById(R.id.activitiesList);
        this.ignoreButton = findViewById(R.id.ignoreButton);
        this.confirmButton = findViewById(R.id.confirmButton);


        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A canceled result is sent without an intent, so the caller gets no category id
                // on this path.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // The ids in this list are the values returned in the result and saved to preferences, so
        // changing one changes what callers receive.
        availableActivities = new ArrayList<>(Arrays.asList(
                new Category(100, "Pédestre", "https://static.cdn.example/trail-icons/100.png", null),
                new Category(200, "Vélo", "https://static.cdn.example/trail-icons/200.png", null),
                new Category(300, "Equestre", "https://static.cdn.example/trail-icons/300.png", null),
                new Category(103, "Course à pied", "https://static.cdn.example/trail-icons/103.png", null),
                new Category(500, "Ski", "https://static.cdn.example/trail-icons/500.png", null),
                new Category(900, "Autre", "https://static.cdn.example/trail-icons/900.png", null)
        ));
        for (Category c : availableActivities) {
            c.setIsChild(true);
        }

        final CategoryListSelectableAdapter adapter = new CategoryListSelectableAdapter(getBaseContext(),
                R.layout.activity_choose_fitness_activity,
                availableActivities);
        adapter.setListener(this);

        // The adapter is both the data source and the row click handler, so the selection it
        // tracks is the one read when confirm is pressed.
        activitiesListView.setOnItemClickListener(adapter);
        activitiesListView.setAdapter(adapter);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                // Whatever the adapter reports at confirm time is returned as is, including when
                // no row has been tapped.
                resultIntent.putExtra(KEY_CHOOSED_FITNESS_ACTIVITY, adapter.getSelectedCategoryId());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // This runs on every onCreate, so permissions are requested again each time the activity
        // is recreated.
        PlatformSpecificUtils.getFitnessProvider().askPermissions(this);
    }

    @Override
    public void categorySelected(int categoryId) {
        GLog.d("FITNESS_PROVIDER", "Category selected : "+categoryId);
        App.getPreferences().putInt("app.record.defaultCategoryTypeId", categoryId);
    }
}
