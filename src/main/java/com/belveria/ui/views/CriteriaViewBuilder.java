/*
 * Turns a criteria object into a row view along two separate paths: buildMandatoryView makes the
 * rows for mandatory criteria and buildView makes the rows for the rest. Each method tests the
 * criteria type with instanceof in a fixed order and inflates a layout for the first match. It
 * fills the name and value and, for image types, an icon loaded through Picasso. Both return null
 * when a criteria should not be shown or its type is not handled, so callers must skip null
 * results.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.Criteria;
import com.belveria.data.CriteriaBoolean;
import com.belveria.data.CriteriaImage;
import com.belveria.data.CriteriaMultipleText;
import com.belveria.data.CriteriaNumeric;
import com.belveria.data.CriteriaText;
import com.belveria.data.CriteriaTextImage;
import com.squareup.picasso.Picasso;

public class CriteriaViewBuilder {

    /**
     * Returns a row only for mandatory criteria; a boolean must also be true, so a mandatory false
     * boolean gives null. Because the branches are tested in order, a subclass of an
     * earlier-listed type is handled by that earlier branch.
     */
    public View buildMandatoryView(Context context, Criteria criteria) {
        if(criteria instanceof CriteriaBoolean) {
            CriteriaBoolean boolcriteria = (CriteriaBoolean)criteria;
            if(!boolcriteria.isMandatory()) return null;
            if(!boolcriteria.getValue()) return null;
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_boolean_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            TextView value = view.findViewById(R.id.txtStatValue);
            // The mandatory boolean row shows only the criteria name; the value label is hidden.
            value.setVisibility(View.GONE);
            txt.setText(boolcriteria.getName());
            return view;
        } else if(criteria instanceof CriteriaMultipleText) {
            CriteriaMultipleText stringcriteria = (CriteriaMultipleText)criteria;
            if(!stringcriteria.isMandatory()) return null;

            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_multiple_text_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            TextView value = view.findViewById(R.id.txtStatValue);
            // For mandatory multiple-text, numeric and text criteria the value label is hidden
            // too, so only the name appears.
            value.setVisibility(View.GONE);
            txt.setText(stringcriteria.getName());
            return view;
        } else if(criteria instanceof CriteriaNumeric) {
            CriteriaNumeric stringcriteria = (CriteriaNumeric)criteria;
            if(!stringcriteria.isMandatory()) return null;

            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_numeric_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            TextView value = view.findViewById(R.id.txtStatValue);
            value.setVisibility(View.GONE);
            txt.setText(stringcriteria.getName());
            return view;
        } else if(criteria instanceof CriteriaText) {
            CriteriaText stringcriteria = (CriteriaText)criteria;
            if(!stringcriteria.isMandatory()) return null;

            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_text_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            TextView value = view.findViewById(R.id.txtStatValue);
            value.setVisibility(View.GONE);
            txt.setText(stringcriteria.getName());
            return view;
        } else if(criteria instanceof CriteriaTextImage) {
            CriteriaTextImage imgcriteria = (CriteriaTextImage)criteria;
            if(!imgcriteria.isMandatory()) return null;

            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_text_image_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            TextView value = view.findViewById(R.id.txtStatValue);
            // Only the text-image mandatory row fills the value label, next to an icon loaded
            // asynchronously from the image URL.
            Picasso.with(context).load(Uri.parse(imgcriteria.getImageUrl())).into(img);
            value.setText(imgcriteria.getValue());
            txt.setText(imgcriteria.getName());
            return view;
        } else if(criteria instanceof CriteriaImage) {
            CriteriaImage imgcriteria = (CriteriaImage)criteria;
            if(!imgcriteria.isMandatory()) return null;
            // The image row has no value label; only the icon and the name are set.
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_image_mandatory, null);
            ImageView img = view.findViewById(R.id.imgStatIcon);
            TextView txt = view.findViewById(R.id.txtStatLabel);
            Picasso.with(context).load(Uri.parse(imgcriteria.getImageUrl())).into(img);
            txt.setText(imgcriteria.getName());
            return view;
            
        }
        return null;
    }

    /**
     * Returns a row for non-mandatory criteria, using item_criteria_boolean for most types and
     * hiding either its check mark or its value label depending on the type.
     */
    public View buildView(Context context, Criteria criteria) {
        if(criteria instanceof CriteriaBoolean) {
            CriteriaBoolean boolcriteria = (CriteriaBoolean)criteria;
            if(!boolcriteria.getValue()) return null;    // We don't display non-value criterias
            if(boolcriteria.isMandatory()) return null;  // mandatory criterias are managed by buildMandatoryView
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_boolean, null);
            ImageView check = view.findViewById(R.id.imgCheck);
            TextView name = view.findViewById(R.id.txtCriteriaName);
            TextView value = view.findViewById(R.id.txtCriteriaValue);

            name.setText(boolcriteria.getName());
            value.setVisibility(View.GONE);
            return view;
        } else if(criteria instanceof CriteriaMultipleText) {
            CriteriaMultipleText stringcriteria = (CriteriaMultipleText)criteria;
            // This branch has no mandatory check, so a multiple-text criteria gets a row here
            // whether or not it is mandatory; the row shows the name and value with the check mark
            // hidden.
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_boolean, null);
            ImageView check = view.findViewById(R.id.imgCheck);
            TextView name = view.findViewById(R.id.txtCriteriaName);
            TextView value = view.findViewById(R.id.txtCriteriaValue);

            name.setText(stringcriteria.getName());
            value.setText(stringcriteria.getValue());
            check.setVisibility(View.GONE);
            return view;
        } else if(criteria instanceof CriteriaNumeric) {
            CriteriaNumeric stringcriteria = (CriteriaNumeric)criteria;
            if(stringcriteria.isMandatory()) return null;  // mandatory criterias are managed by buildMandatoryView
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_boolean, null);
            ImageView check = view.findViewById(R.id.imgCheck);
            TextView name = view.findViewById(R.id.txtCriteriaName);
            TextView value = view.findViewById(R.id.txtCriteriaValue);

            name.setText(stringcriteria.getName());
            // Numeric rows show only the name; the check mark is not hidden and the value label
            // is.
            value.setVisibility(View.GONE);
            return view;
        } else if(criteria instanceof CriteriaText) {
            CriteriaText stringcriteria = (CriteriaText)criteria;
            if(stringcriteria.isMandatory()) return null;  // mandatory criterias are managed by buildMandatoryView
            View view;
            // Values longer than 50 characters use the long text layout, so a 51-character value
            // gets item_criteria_long_text while a 50-character one stays on the boolean row with
            // the check mark hidden; getValue must be non-null here.
            if(stringcriteria.getValue().length()>50) {
                view = LayoutInflater.from(context).inflate(R.layout.item_criteria_long_text, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.item_criteria_boolean, null);
                ImageView check = view.findViewById(R.id.imgCheck);
                check.setVisibility(View.GONE);
            }
            // Both layouts must provide txtCriteriaName and txtCriteriaValue, since these lookups
            // run after either branch.
            TextView name = view.findViewById(R.id.txtCriteriaName);
            TextView value = view.findViewById(R.id.txtCriteriaValue);
            name.setText(stringcriteria.getName());
            value.setText(stringcriteria.getValue());
            return view;
        } else if(criteria instanceof CriteriaTextImage) {
            CriteriaTextImage imgcriteria = (CriteriaTextImage)criteria;
            if(imgcriteria.isMandatory()) return null;
            View view = LayoutInflater.from(context).inflate(R.layout.item_criteria_text_image, null);
            TextView name = view.findViewById(R.id.txtCriteriaName);
            TextView value = view.findViewById(R.id.txtCriteriaValue);
            ImageView img = view.findViewById(R.id.img);
            name.setText(imgcriteria.getName());
            value.setText(imgcriteria.getValue());
            // Picasso fills the icon asynchronously, so the view is returned before the image has
            // loaded.
            Picasso.with(context).load(Uri.parse(imgcriteria.getImageUrl())).into(img);
            return view;
        } else return null;
    }
}
