/*
 * Shows turn-by-turn guidance inside a card. A one-second timer started by activate() posts
 * refreshRoadbook() to the main thread. That method reads the GPSTrackerService's trail-following
 * checker and shows either a warning state (outside the trail, waiting for GPS, join the trail) or
 * the current instruction. An orientation instruction is drawn as a rotating arrow, and a route
 * instruction as SVG images with distance, next step and intersection. triggerNotification()
 * separately fills a larger card variant and, when the "wider" preference is on, grows the card
 * and shrinks it again after the given duration, with mLastTriggerTime linking the two steps. The
 * overflow button opens a popup that toggles the navigation preferences read here.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.cardview.widget.CardView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.OrientationInstruction;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.RouteInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfoTextFormatter;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.adapters.PopupMenuAdapter;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.RouteInstructionSVGModifier;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationView extends FrameLayout
{
    private View rootView;
    private View defaultView;
    private ImageView imgRoadbook;
    private TextView txtRoadbook;
    private TextView txtAdditionalInfo;
    private View vwNextInstruction;
    private ImageView imgNextRoadbook;
    private CardView cvInstruction;
    /**
     * Non-null only between activate() and deactivate(); deactivate() nulls it so a later
     * activate() starts with a new timer.
     */
    private Timer refreshTimer;
    /**
     * Timestamp of the notification that enlarged the card, or -1 while the card is at normal
     * size; a delayed shrink acts only if its own timestamp still matches this value.
     */
    private long mLastTriggerTime;
    private LinearLayout llIntersection;
    private ImageView imgIntersection;
    private TextView txtIntersectionDistance;
    private View bigView;
    private ImageView imgBigRoadbook;
    private TextView txtBigRoadbook;
    /**
     * Raw direction of the last orientation instruction, never the +360 adjusted value, used as
     * the start angle of the next arrow rotation; starts at 0.
     */
    private float lastArrowRotation;
    private ImageButton imbMore;

    public NavigationView(@NonNull Context context)
    {
        super(context);
        mLastTriggerTime= -1L;
        setupLayout();
    }

    public NavigationView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        mLastTriggerTime= -1L;
        setupLayout();
    }

    private void setupLayout()
    {
        // Inflated without a parent, so the root's own layout params are ignored and the
        // MATCH_PARENT width / WRAP_CONTENT height params below apply when it is added.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_navigation, null);
        vwNextInstruction= rootView.findViewById(R.id.vwNextInstruction);
        imgNextRoadbook= rootView.findViewById(R.id.imgNextRoadbook);
        cvInstruction= rootView.findViewById(R.id.cvInstruction);

        // The normal-size content starts visible and the enlarged content hidden;
        // maximizeViewIfNeeded and minimizeViewIfNeeded swap the two.
        defaultView= rootView.findViewById(R.id.vwDefaultView);
        defaultView.setVisibility(View.VISIBLE);
        imgRoadbook = rootView.findViewById(R.id.imgRoadbook);
        txtAdditionalInfo = rootView.findViewById(R.id.txtAdditionalInfo);
        txtRoadbook = rootView.findViewById(R.id.txtRoadbook);
        llIntersection= rootView.findViewById(R.id.llIntersection);
        imgIntersection= rootView.findViewById(R.id.imgIntersection);
        txtIntersectionDistance= rootView.findViewById(R.id.txtIntersectionDistance);

        bigView= rootView.findViewById(R.id.vwBigView);
        bigView.setVisibility(View.GONE);

        imgBigRoadbook = rootView.findViewById(R.id.imgBigRoadbook);
        txtBigRoadbook = rootView.findViewById(R.id.txtBigRoadbook);
        imbMore = rootView.findViewById(R.id.imbMore);
        imbMore.setOnClickListener(view -> displayPopup());
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(rootView, layoutParams);
    }

    /**
     * Rebuilds the menu on every open and sets the checkboxes from the same preference keys and
     * defaults used elsewhere in this class, so the shown state matches what the view does.
     */
    private void displayPopup()
    {

        ListPopupWindow popupWindow= new ListPopupWindow(getContext());
        popupWindow.setAnchorView(imbMore);
        popupWindow.setDropDownGravity(Gravity.BOTTOM);
        MenuInflater inflater= new MenuInflater(getContext());
        Menu menu = new MenuBuilder(getContext()).getRootMenu();
        inflater.inflate(R.menu.popup_routing, menu);
        menu.findItem(R.id.action_wider_instructions).setChecked(App.getPreferences().getBoolean("app.navigation.instruction.wider", true));
        menu.findItem(R.id.action_trigger_intermediates).setChecked(App.getPreferences().getBoolean("app.navigation.triggerIntermediates", false));
        popupWindow.setAdapter(new PopupMenuAdapter(getContext(), menu));
        popupWindow.setContentWidth(DPI.toPixels(280));
        popupWindow.setOnItemClickListener((adapterView, view, position, l) -> {
            // Disabled items are ignored and leave the popup open.
            if(menu.getItem(position).isEnabled() == false)return;
            if(menu.getItem(position).getItemId() == R.id.action_wider_instructions)
            {
                boolean value=App.getPreferences().getBoolean("app.navigation.instruction.wider", true);

                // Only the preference is written; the next triggerNotification reads it in
                // maximizeViewIfNeeded, and a card already enlarged still shrinks because
                // minimizeViewIfNeeded checks visibility instead of the preference.
                App.getPreferences().putBoolean("app.navigation.instruction.wider", !value);
            }
            if(menu.getItem(position).getItemId() == R.id.action_trigger_intermediates)
            {
                boolean value=App.getPreferences().getBoolean("app.navigation.triggerIntermediates", false);
                App.getPreferences().putBoolean("app.navigation.triggerIntermediates", !value);
                // Reload the running service's checker so the changed intermediate setting takes
                // effect at once; if the service is not running, the preference is only stored.
                GPSTrackerService service= (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
                if(service != null)
                {
                    service.getTrailFollowingChecker().reload();
                }
            }
            if(menu.getItem(position).getItemId() == R.id.action_settings)
            {
                Intent intent= new Intent(getContext(), SettingsActivity.class);
                // Opens the settings screen directly on the navigation preferences fragment, with
                // the header list hidden.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NavigationPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                getContext().startActivity( intent);
            }
            // Every enabled item closes the popup after its action.
            popupWindow.dismiss();
        });
        popupWindow.setModal(true);
        popupWindow.show();
    }

    public void activate()
    {
        refreshTimer= new Timer("refreshtimertrail");

        // First refresh runs immediately (delay 0), then every 1000 ms.
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {

                // TimerTask runs on the timer's background thread, so the refresh is posted to the
                // main looper, where view changes must be made.
                new Handler(Looper.getMainLooper()).post(() -> refreshRoadbook());
            }
        }, 0, 1000);
    }

    public void deactivate()
    {
        if(refreshTimer != null)
        {
            // cancel stops future runs, purge drops cancelled tasks from the queue, and nulling
            // the field lets deactivate be called again without effect.
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer= null;
        }
    }


    /**
     * Actions to do when a notification is triggered like showing maneuver etc...
     * @param notification
     */
    public void triggerNotification(Navigation.Notification notification, final long durationMS)
    {
        byte[] svgBytes = notification.image();
        // A notification without an image only blanks the small roadbook icon; it neither fills
        // nor enlarges the big card.
        if(svgBytes == null)
        {
            imgRoadbook.setImageBitmap(null);
            imgRoadbook.setVisibility(View.INVISIBLE);
        }else
        {
            String svgString = new String(svgBytes, StandardCharsets.UTF_8);


            RouteInstructionSVGModifier svgModifier = new RouteInstructionSVGModifier(DPI.toPixels(200));
            // A notification without text still shows its image, but greyed and paired with the
            // default instruction string set below.
            if(notification.getText() == null)svgModifier.greyed();
            Drawable imageDrawable = svgModifier.makeDrawable(getContext(), svgString);
            if(imageDrawable != null)
            {
                imgBigRoadbook.setVisibility(View.VISIBLE);
                imgBigRoadbook.setImageDrawable(imageDrawable);

            }
            else
            {
                imgBigRoadbook.setVisibility(View.INVISIBLE);
                imgBigRoadbook.setImageBitmap(null);
            }

            if(notification.getText() == null)
            {
                txtBigRoadbook.setText(R.string.route_default_instruction);
            }else
            {
                String textToDisplay = notification.getText(new StringProcessor()
                {
                    @Override
                    public String process(String id, Object... formatParameters)
                    {
                        // Instruction texts arrive as string-resource names plus format arguments;
                        // only the first argument is passed to getString.
                        final int resourceId = AndroidUtils.getResourceIdFromResourceName(id, R.string.class);
                        if(formatParameters.length > 0)return App.getGlobalResources().getString(resourceId, formatParameters[0]);
                        return App.getGlobalResources().getString(resourceId);
                    }
                });
                txtBigRoadbook.setText(textToDisplay);
            }
            // Selecting the text view lets a marquee-ellipsized label scroll; minimizeViewIfNeeded
            // clears the selection again.
            txtBigRoadbook.setSelected(true);
            final long currentTimeMS = System.currentTimeMillis();
            maximizeViewIfNeeded(currentTimeMS);
            // Handler() binds to the calling thread's Looper, so this method must run on a thread
            // that has one; the captured timestamp ties the delayed shrink to this call.
            new Handler().postDelayed(() -> minimizeViewIfNeeded(currentTimeMS), durationMS);
        }
    }

    /**
     * Does nothing while the card is already enlarged, so the token keeps the first notification's
     * time. Example: triggers at T1 and T2 (before T1 + duration) enlarge once; the shrink queued
     * for T2 finds mLastTriggerTime == T1 and returns, while the one for T1 shrinks the card. With
     * the wider preference off, the token stays -1 and the queued shrink also returns.
     */
    private void maximizeViewIfNeeded(final long currentTS)
    {
        if(mLastTriggerTime != -1L)
        {
            return;
        }
        boolean isWider= App.getPreferences().getBoolean("app.navigation.instruction.wider", true);
        if(isWider)
        {
            bigView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            // Animates cvInstruction's layout height from DPI.toPixels(115) to DPI.toPixels(260)
            // over 200 ms; the token is set only when the card is enlarged.
            ResizeAnimation animation= new ResizeAnimation(cvInstruction, DPI.toPixels(115) , DPI.toPixels(260));
            animation.setDuration(200);
            cvInstruction.startAnimation(animation);
            mLastTriggerTime= currentTS;
        }
    }

    private void minimizeViewIfNeeded(final long currentTS)
    {
        // Only the shrink queued by the call that enlarged the card passes this check.
        if(mLastTriggerTime != currentTS)
        {
            return;
        }
        // The card was enlarged, even if the setting was turned off since.
        boolean isWider= bigView.getVisibility() == View.VISIBLE;
        if(isWider)
        {
            bigView.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);


            ResizeAnimation animation= new ResizeAnimation(cvInstruction, DPI.toPixels(260) , DPI.toPixels(115));
            animation.setDuration(200);
            cvInstruction.startAnimation(animation);
        }
        txtBigRoadbook.setSelected(false);
        // Reset the token so the next notification can enlarge the card again.
        mLastTriggerTime= -1L;
    }

    /**
     * Runs once a second on the main thread and does nothing until the service and its
     * trail-following checker exist. The more button is shown only when the guide-mode preference
     * is 0, though the branches below may hide or reshow it.
     */
    private void refreshRoadbook()
    {
        boolean displayMoreButton= App.getPreferences().getInt("app.logic.currentGuideMode", 0) == 0;
        GPSTrackerService service = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        if (service == null || service.getTrailFollowingChecker() == null)
        {
            return;
        }
        imbMore.setVisibility(displayMoreButton ? View.VISIBLE : View.GONE);
        ProgressInfo progressInfo = service.getTrailFollowingChecker().getNavInfo();
        ProgressInfoTextFormatter progressInfoTextFormatter = new ProgressInfoTextFormatter(progressInfo);

        // Alarm states 1 and 2 take precedence over the GPS states. The three warning branches
        // share one style: an accent card, a white upright warning icon, and hidden next-step and
        // intersection rows. They differ only in text, and this branch also hides the more button.
        if (service.getOutsideAlarmState() == 1
                || service.getOutsideAlarmState() == 2)
        {
            txtAdditionalInfo.setText("");
            imgRoadbook.setImageResource(com.fenvelin.libs.R.drawable.ic_baseline_warning_24);
            imgRoadbook.setColorFilter(Color.WHITE);
            // clearAnimation drops the fillAfter arrow rotation left by updateRoadbookByAngle, so
            // the warning icon is drawn upright.
            imgRoadbook.clearAnimation();
            imgRoadbook.setRotation(0);
            imgRoadbook.setPadding(DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5));
            txtRoadbook.setText(R.string.word_outside_of_trail);
            txtRoadbook.setTextColor(Color.WHITE);
            cvInstruction.setCardBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            cvInstruction.setForeground(null);
            llIntersection.setVisibility(View.GONE);
            vwNextInstruction.setVisibility(View.GONE);
            imbMore.setColorFilter(Color.WHITE);
            imbMore.setVisibility(View.GONE);
        }else if (progressInfoTextFormatter.getStateInfo() == ProgressInfo.STATE_WAITING_FOR_GPS)
        {
            txtAdditionalInfo.setText("");
            imgRoadbook.setImageResource(com.fenvelin.libs.R.drawable.ic_baseline_warning_24);
            imgRoadbook.setColorFilter(Color.WHITE);
            imgRoadbook.clearAnimation();
            imgRoadbook.setRotation(0);
            imgRoadbook.setPadding(DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5));
            txtRoadbook.setText(R.string.word_searching_gps);
            txtRoadbook.setTextColor(Color.WHITE);
            cvInstruction.setCardBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            cvInstruction.setForeground(null);
            llIntersection.setVisibility(View.GONE);
            vwNextInstruction.setVisibility(View.GONE);
            imbMore.setColorFilter(Color.WHITE);
        } else if (progressInfoTextFormatter.getStateInfo() == ProgressInfo.STATE_JOIN_TRAIL_TO_BEGIN)
        {
            txtAdditionalInfo.setText("");
            imgRoadbook.setImageResource(com.fenvelin.libs.R.drawable.ic_baseline_warning_24);
            imgRoadbook.setColorFilter(Color.WHITE);
            imgRoadbook.clearAnimation();
            imgRoadbook.setRotation(0);
            imgRoadbook.setPadding(DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5), DPI.toPixels(5));
            txtRoadbook.setText(R.string.word_join_trail);
            txtRoadbook.setTextColor(Color.WHITE);
            cvInstruction.setCardBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            cvInstruction.setForeground(null);
            llIntersection.setVisibility(View.GONE);
            vwNextInstruction.setVisibility(View.GONE);
            imbMore.setColorFilter(Color.WHITE);
        }else
        {
            // Restores the normal white card styling first, since an earlier refresh may have left
            // warning colours.
            cvInstruction.setForeground(App.getGlobalResources().getDrawable(R.drawable.bg_card_instruction));
            imgRoadbook.setColorFilter(null);
            imgRoadbook.setPadding(0, 0, 0, 0);
            txtRoadbook.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
            cvInstruction.setCardBackgroundColor(Color.WHITE);
            imbMore.setColorFilter(Color.BLACK);

            Navigation.Instruction navInstruction = service.getTrailFollowingChecker().getRoadbookInstruction();
            // With no instruction the styling is restored, but the previous texts and images stay
            // as they were.
            if(navInstruction == null)
            {
                return;
            }

            if(navInstruction instanceof OrientationInstruction)
            {
                OrientationInstruction orientationInstruction = (OrientationInstruction) navInstruction;
                updateRoadbookByAngle(orientationInstruction);
            }else
            {
                // Any instruction that is not an OrientationInstruction is treated as a
                // RouteInstruction.
                RouteInstruction routeInstruction = (RouteInstruction) navInstruction;
                updateRoadbookByImage(routeInstruction);
            }

        }
    }

    /**
     * Shows a rotating arrow and the user-facing angle instead of an image, hiding the next-step,
     * intersection and more views.
     */
    private void updateRoadbookByAngle(OrientationInstruction orientationInstruction)
    {
        vwNextInstruction.setVisibility(View.GONE);


        double angle = orientationInstruction.getDirection();

        double oldAngle= lastArrowRotation;

        imgRoadbook.setVisibility(View.INVISIBLE);
        txtAdditionalInfo.setVisibility(View.VISIBLE);
        txtRoadbook.setText(R.string.word_follow_arrow);

        llIntersection.setVisibility(View.GONE);
        imgRoadbook.setPadding(DPI.toPixels(20), DPI.toPixels(20), DPI.toPixels(20), DPI.toPixels(20));
        imgRoadbook.setImageResource(R.drawable.img_arrow);
        imbMore.setVisibility(View.GONE);
        double newAngle = angle;
        double a= Math.abs(oldAngle - angle);
        // Rotate the short way round across the 0/360 boundary
        if(a > 180)
        {
            // Example: old 350, new 10 gives a = 340; the smaller value is the new angle, so it
            // becomes 370 and the arrow turns 350→370, 20° clockwise. Old 10, new 350 makes
            // oldAngle 370, giving 370→350.
            if(Math.min(oldAngle, angle) != oldAngle)
            {
                angle= angle + 360;
            }else
                {
                oldAngle = oldAngle + 360;
            }
        }
        // Rotates about the image centre (0.5, 0.5 relative to the view itself).
        RotateAnimation rotateAnimation= new RotateAnimation((float)oldAngle, (float)angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        float angleToDisplay= orientationInstruction.getAngleForUser();
        // Locale number format with no fraction digits, so a user angle of 42.6 shows as "43°".
        DecimalFormat format= (DecimalFormat) DecimalFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        txtAdditionalInfo.setText(format.format(angleToDisplay) + "°");
        rotateAnimation.setDuration(500);
        // fillAfter keeps the arrow at the end angle after the 500 ms animation, since the view's
        // own rotation property is not changed.
        rotateAnimation.setFillAfter(true);
        imgRoadbook.startAnimation(rotateAnimation);
        // Stores the angle before any +360 adjustment, so the next rotation starts from the
        // instruction's own value.
        lastArrowRotation = (float)newAngle;

    }

    /**
     * Draws the current route instruction's SVG at DPI.toPixels(80) with its distance and text. It
     * adds a next-step icon at 40 and a greyed intersection icon at 60 when present.
     */
    private void updateRoadbookByImage(RouteInstruction routeInstruction)
    {
        byte[] svgBytes = routeInstruction.image();
        // No image hides the icon and the next-step row but leaves the text, distance and
        // intersection views as they were.
        if(svgBytes == null)
        {
            imgRoadbook.setImageBitmap(null);
            imgRoadbook.setVisibility(View.INVISIBLE);
            vwNextInstruction.setVisibility(View.GONE);
        }
        else
        {
            String svgString = new String(svgBytes, StandardCharsets.UTF_8);

            RouteInstructionSVGModifier svgModifier = new RouteInstructionSVGModifier(DPI.toPixels(80));
            Drawable imageDrawable = svgModifier.makeDrawable(getContext(), svgString);
            if(imageDrawable != null)
            {
                imgRoadbook.setVisibility(View.VISIBLE);
                imgRoadbook.setImageDrawable(imageDrawable);
            }
            else
            {
                imgRoadbook.setVisibility(View.INVISIBLE);
                imgRoadbook.setImageBitmap(null);
            }
            // Undo any arrow rotation left over from orientation mode.
            imgRoadbook.clearAnimation();
            imgRoadbook.setRotation(0);
            DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(2);
            txtAdditionalInfo.setText(distanceFormatter.format(routeInstruction.getDistance()));
            txtRoadbook.setText(StringUtils.nullToBlank(routeInstruction.getText()));
            txtAdditionalInfo.setVisibility(View.VISIBLE);
            imbMore.setVisibility(View.VISIBLE);

            // The next-step row is shown only when a next instruction exists and has an image.
            if(routeInstruction.next() != null)
            {
                byte[] nextByte = routeInstruction.next().image();
                if(nextByte != null)
                {
                    String nextSVG = new String(nextByte, StandardCharsets.UTF_8);
                    svgModifier = new RouteInstructionSVGModifier(DPI.toPixels(40));
                    Drawable nextDrawable = svgModifier.makeDrawable(getContext(), nextSVG);
                    imgNextRoadbook.setImageDrawable(nextDrawable);
                    vwNextInstruction.setVisibility(View.VISIBLE);
                }
                else
                {
                    vwNextInstruction.setVisibility(View.GONE);
                }
            }else
            {
                vwNextInstruction.setVisibility(View.GONE);
            }

            if(routeInstruction.intersection() != null)
            {
                Navigation.Instruction intersection= routeInstruction.intersection();
                // The intersection is cast to RouteInstruction to read its distance, which uses
                // the same formatter as the main distance.
                RouteInstruction ri= (RouteInstruction)intersection;
                llIntersection.setVisibility(View.VISIBLE);
                String intersectionSVG= new String(routeInstruction.intersection().image(), StandardCharsets.UTF_8);
                svgModifier = new RouteInstructionSVGModifier(DPI.toPixels(60));
                Drawable intersectionDrawable= svgModifier.greyed().makeDrawable(getContext(), intersectionSVG);
                imgIntersection.setImageDrawable(intersectionDrawable);

                txtIntersectionDistance.setText(distanceFormatter.format(ri.getDistance()));
            }
            else
            {
                llIntersection.setVisibility(View.GONE);
            }

        }

    }

    private void updateRoadbookNotInTrail()
    {

    }

    /**
     * Animates a view's layout height by writing LayoutParams.height on each frame: height = from
     * + (to - from) * t. Example: 115→260 at t = 0.5 gives 115 + 145 * 0.5 = 187.5, truncated to
     * 187. The last frame leaves the params at the target height, so the size stays after the
     * animation ends.
     */
    static final class ResizeAnimation extends Animation
    {
        protected final int originalHeight;
        protected float perValue;
        protected final View view;

        public ResizeAnimation(final View view, final int fromHeight, final int toHeight)
        {
            this.view = view;
            originalHeight = fromHeight;
            perValue = (toHeight - fromHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation)
        {
            final ViewGroup.LayoutParams p = view.getLayoutParams();
            p.height = (int) (originalHeight + perValue * interpolatedTime);
            // requestLayout makes the changed height get measured and laid out again.
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds()
        {
            // Tells the framework this animation changes the view's size.
            return true;
        }
    }
}
