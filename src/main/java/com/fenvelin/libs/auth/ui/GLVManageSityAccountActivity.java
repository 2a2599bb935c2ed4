/*
 * Shows the logged-in user's avatar and login name, and turns five text links into browser
 * launches of account pages on the SSO host. onCreate reads the user once from the
 * GLVSityAccountDataManager singleton and wires each link to its handler. Each handler fetches an
 * auth token at click time and appends it to that page's URL, so no token is held by the activity.
 */
package com.fenvelin.libs.auth.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.auth.R;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.ssoclient.entities.Users;
import com.fenvelin.ssoclient.utils.C;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.transforms.RoundTransform;

public class GLVManageSityAccountActivity extends FenvelinCompatActivity {

    public static final String EXTRA_USER_PSEUDO = ":userPseudo";
    public static final String EXTRA_USER_ID = ":userId";

    private ImageView imgUserIcon;
    private TextView txtUsername;

    private TextView txtMyCoords;
    private TextView txtChangeEmail;
    private TextView txtAccountSecurity;
    private TextView txtNotifications;
    private TextView txtDeleteAccount;

    /**
     * Set only when a logged-in user exists, so with no user they keep their defaults of 0 and
     * null.
     */
    private int mUserID;
    private String mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_sity_account);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgUserIcon = findViewById(R.id.imgUserIcon);
        txtUsername = findViewById(R.id.txtUsername);

        // With no logged-in user the avatar and name views keep whatever the layout gives them.
        final Users loggedUser = GLVSityAccountDataManager.instance().getLoggedUser();
        if(loggedUser!=null){
            mUserID = loggedUser.getIdUser();
            mUserName = loggedUser.getLogin();
            // The avatar is requested by numeric user id; the placeholder shows until the image
            // loads, and RoundTransform is applied before it is set on the view.
            Picasso.with(this).load("https://media.cdn.example/u/"+ mUserID).placeholder(R.drawable.img_default_user).transform(new RoundTransform()).into(imgUserIcon);
            txtUsername.setText(mUserName);
        }

        // links
        txtMyCoords = (TextView) findViewById(R.id.txtMyCoords);
        txtMyCoords.setOnClickListener(v-> goToMyCoordsPage());

        txtChangeEmail = (TextView) findViewById(R.id.txtChangeEmail);
        txtChangeEmail.setOnClickListener(v-> goToChangeEmailPage());

        txtAccountSecurity = (TextView) findViewById(R.id.txtAccountSecurity);
        txtAccountSecurity.setOnClickListener(v-> goToSecurityPage());

        txtNotifications = (TextView) findViewById(R.id.txtNotifications);
        txtNotifications.setOnClickListener(v-> goToNotificationsPage());

        txtDeleteAccount = (TextView) findViewById(R.id.txtDeleteAccount);
        txtDeleteAccount.setOnClickListener(v-> goToDeleteAccountPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                // After finishing, the break still hands the item to the base class, so the method
                // returns whatever the superclass returns.
                finish();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToMyCoordsPage() {
        // The token is requested on every click rather than cached, and the request runs on the
        // thread that delivers the click.
        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        // The URL is the SSO host plus "/?page=", a page name, "&nobg=true&ssotoken=" and the
        // token; the other four handlers differ only in the page name.
        IntentUtils.sendBrowserIntent(GLVManageSityAccountActivity.this, C.getSsoLoginHost()+"/?page=user_coords&nobg=true&ssotoken="+token);
    }

    private void goToChangeEmailPage() {
        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        IntentUtils.sendBrowserIntent(GLVManageSityAccountActivity.this, C.getSsoLoginHost()+"/?page=accnt_chg_mail&nobg=true&ssotoken="+token);
    }

    private void goToSecurityPage() {
        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        IntentUtils.sendBrowserIntent(GLVManageSityAccountActivity.this, C.getSsoLoginHost()+"/?page=accnt_chg_pwd&nobg=true&ssotoken="+token);
    }

    private void goToNotificationsPage() {
        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        IntentUtils.sendBrowserIntent(GLVManageSityAccountActivity.this, C.getSsoLoginHost()+"/?page=accnt_chg_subscriptions&nobg=true&ssotoken="+token);
    }

    private void goToDeleteAccountPage() {
        String token = GLVSityAccountDataManager.instance().getAuthTokenSynchronous();
        IntentUtils.sendBrowserIntent(GLVManageSityAccountActivity.this, C.getSsoLoginHost()+"/?page=accnt_delete&nobg=true&ssotoken="+token);
    }
}
